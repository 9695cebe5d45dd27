/*
 * Adds a third value, returned by type(), to the key and value handed to Pair.
 */
package com.yh.scofd.agent.wrapper.model;

public class Group<K, V, T> extends Pair<K, V> {

    private T type;

    public Group(K key, V value, T type) {
        super(key, value);
        this.type = type;
    }

    public T type() {
        return type;
    }

}
