/*
 * Immutable key and value holder; Packet serializes each through its key and value fields.
 */
package com.yh.scofd.agent.wrapper.model;

public class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K key() {
        return key;
    }

    public V value() {
        return value;
    }
}
