/*
 * Collects the inputs for building an archive and hands them back through getters: one template
 * file, one cover map, one attachment list, any number of form maps, and two flags. Each data item
 * is wrapped with its page ID in a Group. Template, cover and attachments are replaced on every
 * call, while form data accumulates in call order.
 */
package com.yh.scofd.agent.wrapper.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArchiveInfo implements ArchiveInfoImpl {

    /**
     * 是否需要解压文件
     */
    private boolean unzipFile;

    /**
     * 是否需要解析附件文件（文件不解析）
     */
    private boolean parseAttachDir;

    private File temp;

    /**
     * Stays null until addCoverData runs.
     */
    private Group<Integer, String, Object> groupCover;
    private Group<Integer, String, Object> groupAttachment;
    /**
     * Final and returned directly by getGroupForms, so callers share and can modify this same
     * list.
     */
    private final List<Group<Integer, String, Object>> groupForms = new ArrayList<>();

    @Override
    public void addTemplateFile(File templateFile) {
        this.temp = templateFile;
    }

    @Override
    public void addCoverData(int pageID, Map<String, String> coverData) {
        // Cover groups carry a null column name; only the attachment group has one.
        this.groupCover = new Group<>(pageID, null, coverData);
    }

    @Override
    public void addAttachments(int pageID, String columnName, List<Attachment> attachments) {
        this.groupAttachment = new Group<>(pageID, columnName, attachments);
    }

    @Override
    public void addFormData(int pageID, Map<String, String> formData) {
        Group<Integer, String, Object> groupForm = new Group<>(pageID, null, formData);
        // Entries are appended, so repeated page IDs give separate entries.
        this.groupForms.add(groupForm);
    }

    public boolean isUnzipFile() {
        return unzipFile;
    }

    public void setUnzipFile(boolean unzipFile) {
        this.unzipFile = unzipFile;
    }

    public boolean isParseAttachDir() {
        return parseAttachDir;
    }

    public void setParseAttachDir(boolean parseAttachDir) {
        this.parseAttachDir = parseAttachDir;
    }

    public File getTemp() {
        return temp;
    }

    public Group<Integer, String, Object> getGroupCover() {
        return groupCover;
    }

    public Group<Integer, String, Object> getGroupAttachment() {
        return groupAttachment;
    }

    public List<Group<Integer, String, Object>> getGroupForms() {
        return groupForms;
    }
}
