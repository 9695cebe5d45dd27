/*
 * Wraps a file and fills an ordered map with its metadata (Name, Format, CreationDate, ModDate and
 * Size) at construction. Callers can add or overwrite entries afterwards through customProperties.
 */
package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.wrapper.Utils;
import lombok.Getter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashMap;
import java.util.Map;

public class Attachment {

    @Getter
    private File file;

    @Getter
    private Map<String, String> customs = new LinkedHashMap<>();

    private Attachment() {
    }

    public Attachment(File file) {
        this();
        this.file = file;
        // String.replace strips every occurrence of the dot-plus-suffix text, not only the
        // trailing one.
        customs.put("Name", file.getName().replace("." + Utils.getSuffix(file.getName()), ""));
        customs.put("Format", Utils.getSuffix(file.getName()));
        // If the attributes cannot be read, the trace is printed, both date entries are skipped
        // and Size is still added.
        try {
            BasicFileAttributes attr = Files.readAttributes(Paths.get(file.getAbsolutePath()), BasicFileAttributes.class);
            customs.put("CreationDate", attr.creationTime().toString());
            customs.put("ModDate", attr.lastModifiedTime().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        customs.put("Size", file.length() + "");
    }

    @Deprecated
    public void addAttachmentCustomProperties(String key, String value) {
        customProperties(key, value);
    }

    public void customProperties(String key, String value) {
        if (customs == null) {
            customs = new LinkedHashMap<>();
        }
        // An existing key such as Name is overwritten in place and keeps its original position in
        // the map.
        customs.put(key, value);
    }
}
