/*
 * Models a tree of named semantic items in which a node is either a leaf carrying a non-blank
 * value or a branch whose children are added through addChild. Which kind a node is depends on the
 * constructor used: the two-argument form makes a leaf, and the one-argument form makes a branch
 * with a null value. addChild refuses to attach children to a leaf, and it refuses to attach an
 * empty branch. A tree must therefore be filled from the bottom up.
 */
package com.yh.scofd.agent.wrapper.model.semantic;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>说明：</b><br/>
 * 语义项参数。<br/>
 * <br/>
 * <b>子节点：</b>本语义Semantic对象集合：{@link Semantic#children Semantic children}（没有则为null）；<br/>
 * <br/>
 * <b>注意：</b><br/>
 * 节点只能包含 value 或 children 之一。<br/>
 */
public class Semantic {
    /**
     * 语义名称
     */
    private String name;

    /**
     * 语义值
     */
    private String value;

    /**
     * 子语义Semantic集合，默认值为null。
     */
    private List<Semantic> children;

    /**
     * 有参构造函数
     *
     * @param name  语义名称
     * @param value 语义值
     */
    public Semantic(String name, String value) {
        //必要参数校验
        if (null == name || null == value || value.trim().isEmpty() || name.trim().isEmpty()) {
            // A value made only of whitespace, such as " ", fails the trim check and is rejected
            // just like null.
            throw new IllegalArgumentException("必要参数name与value不可为空");
        }
        //参数赋值
        this.name = name;
        this.value = value;
        //初始化子节点为null
        this.children = null;
    }

    /***
     * 有参构造函数
     * @param name 语义名称
     */
    public Semantic(String name) {
        //必要参数校验
        if (null == name || name.trim().isEmpty()) {
            throw new IllegalArgumentException("必要参数name不可为空");
        }
        this.name = name;
        // A null value is what marks this node as a branch. Its children list stays null until the
        // first successful addChild.
        this.value = null;
    }

    /**
     * 添加子节点。
     *
     * @param child 子节点对象
     */
    public Semantic addChild(Semantic child) {
        //若含有value值，且添加子节点，则报错。
        if (null != this.value) {
            // A leaf with a value keeps a null children list for its whole life.
            throw new IllegalArgumentException("含有value的叶子节点不可添加子节点！");
        }
        //若添加的子节点为空，则报错
        if (null == child) {
            throw new IllegalArgumentException("子节点不可为空！");
        }
        //若添加的子节点既没有值也没有子节点，则报错
        if (null == child.getValue() && null == child.getChildren()) {
            // A branch built with the one-argument constructor has no children yet, so it is
            // rejected here. Its own children must be added before it is attached to its parent.
            throw new IllegalArgumentException("子节点必须包含value值或children集合！");
        }
        //若添加的子节点既有值又有子节点，则报错
        if (null != child.getValue() && null != child.getChildren()) {
            throw new IllegalArgumentException("子节点不可同时包含value与children集合！");
        }
        //若子节点集合尚未创建，则创建
        if (this.children == null) {
            // The list is created lazily, so an empty branch keeps returning null from
            // getChildren.
            this.children = new ArrayList<>();
        }
        //添加子节点
        this.children.add(child);
        return this;
    }

    /**
     * Returns null, not an empty list, for leaves and for branches that have no children yet.
     * Callers must test for null before iterating.
     */
    public List<Semantic> getChildren() {
        return children;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
