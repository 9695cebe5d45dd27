/*
 * Builds a tree of catalog entries in which each node either holds child catalogs or is bound to a
 * list of files with a page index and a file index. Nodes are made through create, which rejects a
 * blank name. Nodes are then wired up with addChild or bindFiles. Each of those two methods
 * refuses to run once the other has succeeded on the same node, so a node ends up as either a
 * branch or a file leaf. All three bindFiles overloads funnel into the three-argument version,
 * which does the validation.
 */
package com.yh.scofd.agent.wrapper.model.catelog;

import com.yh.scofd.agent.extend.FileDataSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <b>说明：</b><br/>
 * 目录模型类。<br/>
 * <br/>
 * <b>父节点：</b>无<br/>
 * <br/>
 * <b>子节点：</b>本Catalog对象集合：{@link Catalog#children Catalog children}<br/>
 */
public class Catalog {

    /**
     * 创建并返回Catalog
     *
     * @param name 目录名称
     */
    public static Catalog create(String name) {
        // The name is checked by the private constructor, so a blank name throws here and no node
        // is returned.
        return new Catalog(name);
    }

    /**
     * 目录名称
     */
    private final String name;

    /**
     * 子节点
     */
    private final List<Catalog> children = new ArrayList<>();

    /**
     * 页索引
     */
    private Integer pageIndex;

    /**
     * 文件索引
     */
    private Integer fileIndex;

    /**
     * 文件对象
     */
    private List<FileDataSource> files;

    /**
     * StringUtils.isBlank treats null, "" and whitespace-only text such as "  " as blank, so all
     * of these are rejected.
     */
    private Catalog(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("目录名不能为空！");
        }
        this.name = name;
    }

    /**
     * 绑定文件到目录，文件索引为0
     *
     * @param files     多个文件
     * @param pageIndex 页索引
     */
    public Catalog bindFiles(List<FileDataSource> files, Integer pageIndex) {
        // The file index defaults to 0, which is always in range because the three-argument
        // overload rejects an empty list.
        return bindFiles(files, pageIndex, 0);
    }

    public Catalog bindFiles(List<FileDataSource> files) {
        // Both the page index and the file index default to 0.
        return bindFiles(files, 0, 0);
    }

    /**
     * 绑定多个文件到目录
     *
     * @param files     文件列表
     * @param pageIndex 页索引
     * @param fileIndex 文件索引
     */
    public Catalog bindFiles(List<FileDataSource> files, Integer pageIndex, Integer fileIndex) {
        //验证必填字段
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("目录【" + getName() + "】的文件列表不能为空！");
        }
        if (pageIndex == null || pageIndex < 0) {
            throw new IllegalArgumentException("目录【" + getName() + "】的【PageIndex】参数必须≥0！");
        }
        // The valid file indexes run from 0 to size minus 1. With three files, 0, 1 and 2 pass,
        // while 3 or -1 throw.
        if (fileIndex == null || (fileIndex < 0 || fileIndex > files.size() - 1)) {
            throw new IllegalArgumentException("目录【" + getName() + "】的【FileIndex】参数必须≥0并且<=文件总个数-1！");
        }
        //检查是否已有子节点
        if (!children.isEmpty()) {
            // This check mirrors the one in addChild, so a node that already has children can
            // never also carry files.
            throw new IllegalArgumentException("目录【" + getName() + "】已添加子节点，不可再添加文件！");
        }
        //添加文件和分页信息
        this.files = files;
        // Each successful call overwrites all three fields, so calling bindFiles again replaces
        // the earlier binding instead of adding to it.
        this.pageIndex = pageIndex;
        this.fileIndex = fileIndex;
        return this;
    }

    /**
     * 添加子节点
     *
     * @param child 子目录对象
     */
    public Catalog addChild(Catalog child) {
        //若已添加文件，则不可再添加子节点
        if (null != files && !files.isEmpty()) {
            // bindFiles never stores an empty list, so files is either null or non-empty, and this
            // test amounts to "bindFiles has succeeded on this node".
            throw new IllegalArgumentException("目录【" + getName() + "】已添加文件列表，不可再添加子节点！");
        }
        //添加子节点
        this.children.add(child);
        return this;
    }

    /*********
     *Getter
     *********/
    public String getName() {
        return name;
    }

    public List<Catalog> getChildren() {
        // Returns the node's own list rather than a copy.
        return children;
    }

    public Integer getFileIndex() {
        return fileIndex;
    }

    public List<FileDataSource> getFiles() {
        // Stays null until bindFiles succeeds. After that it is the list the caller passed in.
        return files;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }
}
