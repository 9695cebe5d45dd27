/*
 * Holds an HTML source and its page layout, set through chained setters that each return this. The
 * source may be a file, URI, path or text, and nothing here picks among them or checks that one is
 * set. Page size stays 0 until set. Margin stays null until a setMargin overload runs.
 */
package com.yh.scofd.agent.wrapper.model;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

public class HtmlInfo {

    private File file;
    private URI uri;
    private Path path;
    private String text;
    private float pageWidth;
    private float pageHeight;
    private String margin;

    public HtmlInfo setFile(File file) {
        this.file = file;
        return this;
    }

    public HtmlInfo setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public HtmlInfo setPath(Path path) {
        this.path = path;
        return this;
    }

    public HtmlInfo setText(String text) {
        this.text = text;
        return this;
    }

    public HtmlInfo setPageSize(float pageWidth, float pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        return this;
    }

    /**
     * Applies one value to all four sides; for example, 10 gives "10.0 10.0 10.0 10.0".
     */
    public HtmlInfo setMargin(double value) {
        return setMargin(value, value);
    }

    public HtmlInfo setMargin(double topBottom, double leftRight) {
        return setMargin(topBottom, leftRight, topBottom, leftRight);
    }

    public HtmlInfo setMargin(double top, double left, double bottom, double right) {
        // %s prints each double with Double.toString, so 5 becomes "5.0"; the values are joined in
        // the order top, left, bottom, right.
        this.margin = String.format("%s %s %s %s", top, left, bottom, right);
        return this;
    }

    public File getFile() {
        return file;
    }

    public URI getUri() {
        return uri;
    }

    public Path getPath() {
        return path;
    }

    public String getText() {
        return text;
    }

    public float getPageWidth() {
        return pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    public String getMargin() {
        return margin;
    }
}
