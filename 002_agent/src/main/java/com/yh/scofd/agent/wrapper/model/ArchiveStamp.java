/*
 * Describes a table-style stamp: its placement (rotation, alpha, position, alignment), drawing
 * defaults for colours, fonts, line and column sizes and borders, an optional image, and a list of
 * data rows. Callers build it with a constructor, adjust it through setters, then append rows with
 * addRow. Each row is a DataRow whose style list stays the same length as its text list. A cell
 * without an explicit style gets a blank CellStyle whose font fields are null or zero and whose
 * alignment is CENTER and MIDDLE. The object only holds values; it checks none of them.
 */
package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.wrapper.Const;

import java.util.ArrayList;
import java.util.List;

public class ArchiveStamp {

    private int rotate;
    private float alpha;
    private float posX, posY;
    /**
     * Stays null unless set by the five-argument constructor or setIndex.
     */
    private int[] index;
    /**
     * Both alignments start as Absolute unless changed through the setters.
     */
    private Const.XAlign xAlign = Const.XAlign.Absolute;
    private Const.YAlign yAlign = Const.YAlign.Absolute;

    /**
     * Leaves index null; all styling fields keep their declared defaults.
     */
    public ArchiveStamp(int rotate, float alpha, float posX, float posY) {
        this.rotate = rotate;
        this.alpha = alpha;
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Same as the four-argument form, but also keeps the given index array itself rather than a
     * copy.
     */
    public ArchiveStamp(int rotate, float alpha, float posX, float posY, int[] index) {
        this.rotate = rotate;
        this.alpha = alpha;
        this.posX = posX;
        this.posY = posY;
        this.index = index;
    }

    /**
     * Stamp-wide styling defaults; ColumnWidths stays null and FirstColumnWidth stays 0 unless
     * set.
     */
    private String Color = "#ff0000";
    private String BorderColor = "#ff0000";
    private String FontColor = "#ff0000";
    private String FontName = "黑体";
    private double LineHeight = 17.0;
    private double ColumnWidth = 64.0;
    private double[] ColumnWidths;
    private double FontSize = 14;
    private double FirstColumnWidth;
    private float outerBorder = 2;
    private float innerBorder = 2;

    private ArchiveStampImage archiveStampImage;

    /**
     * Adds one row whose cells all get a blank CellStyle; called with no arguments, it adds an
     * empty row.
     */
    public void addRow(String... content) {
        this.dataRowList.add(new DataRow(content));
    }

    /**
     * Styles are matched to cells by index; a missing or short styles array falls back to blank
     * styles, as traced in DataRow.
     */
    public void addRow(String[] content, CellStyle[] styles) {
        this.dataRowList.add(new DataRow(content, styles));
    }

    public Const.XAlign getxAlign() {
        return xAlign;
    }

    public void setxAlign(Const.XAlign xAlign) {
        this.xAlign = xAlign;
    }

    public Const.YAlign getyAlign() {
        return yAlign;
    }

    public void setyAlign(Const.YAlign yAlign) {
        this.yAlign = yAlign;
    }

    public int getRotate() {
        return rotate;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public int[] getIndex() {
        return index;
    }

    public String getColor() {
        return Color;
    }

    public String getBorderColor() {
        return BorderColor;
    }

    public String getFontColor() {
        return FontColor;
    }

    public String getFontName() {
        return FontName;
    }

    public double getLineHeight() {
        return LineHeight;
    }

    public double getColumnWidth() {
        return ColumnWidth;
    }

    public double[] getColumnWidths() {
        return ColumnWidths;
    }

    public double getFontSize() {
        return FontSize;
    }

    public double getFirstColumnWidth() {
        return FirstColumnWidth;
    }

    public float getOuterBorder() {
        return outerBorder;
    }

    public float getInnerBorder() {
        return innerBorder;
    }

    public ArchiveStampImage getArchiveStampImage() {
        return archiveStampImage;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public void setIndex(int[] index) {
        this.index = index;
    }

    public void setColor(String Color) {
        this.Color = Color;
    }

    public void setBorderColor(String BorderColor) {
        this.BorderColor = BorderColor;
    }

    public void setFontColor(String FontColor) {
        this.FontColor = FontColor;
    }

    public void setFontName(String FontName) {
        this.FontName = FontName;
    }

    public void setLineHeight(double LineHeight) {
        this.LineHeight = LineHeight;
    }

    public void setColumnWidth(double ColumnWidth) {
        this.ColumnWidth = ColumnWidth;
    }

    public void setColumnWidths(double[] ColumnWidths) {
        this.ColumnWidths = ColumnWidths;
    }

    public void setFontSize(double FontSize) {
        this.FontSize = FontSize;
    }

    public void setFirstColumnWidth(double FirstColumnWidth) {
        this.FirstColumnWidth = FirstColumnWidth;
    }

    public void setOuterBorder(float outerBorder) {
        this.outerBorder = outerBorder;
    }

    public void setInnerBorder(float innerBorder) {
        this.innerBorder = innerBorder;
    }

    public void setArchiveStampImage(ArchiveStampImage archiveStampImage) {
        this.archiveStampImage = archiveStampImage;
    }

    /**
     * Replaces the row list outright; passing null makes later addRow calls throw
     * NullPointerException.
     */
    public void setDataRowList(List<DataRow> dataRowList) {
        this.dataRowList = dataRowList;
    }

    /**
     * Initialised during construction, so addRow works right after either constructor.
     */
    private List<DataRow> dataRowList = new ArrayList<>();

    /**
     * Returns the live list, so changes made through it alter this stamp's rows.
     */
    public List<DataRow> getDataRowList() {
        return dataRowList;
    }

    /**
     * Inner (non-static) class, so each row is tied to an enclosing ArchiveStamp; addRow creates
     * rows through this stamp.
     */
    public class DataRow{

        private List<String> dataList = new ArrayList<>();
        private List<CellStyle> styleList = new ArrayList<>();

        public DataRow(String... content) {
            // A null content array yields an empty row rather than an exception.
            if (null != content) {
                for (String item : content) {
                    this.dataList.add(item);
                    this.styleList.add(new CellStyle());
                }
            }
        }

        public DataRow(String[] content, CellStyle[] styles) {
            if (null != content) {
                for (int i = 0; i < content.length; i++) {
                    this.dataList.add(content[i]);
                    // Example: content {"a","b","c"} with styles {s} gives styles [s, blank,
                    // blank], and a null styles array gives three blank styles. Entries in styles
                    // beyond the length of content are ignored, and a null element is stored as it
                    // is.
                    this.styleList.add(styles == null || i >= styles.length ? new CellStyle() : styles[i]);
                }
            }
        }

        public List<String> getDataList() {
            return dataList;
        }

        public List<CellStyle> getStyleList() {
            return styleList;
        }

    }

    /**
     * Static nested class, so styles can be made without a stamp instance. Constructors that take
     * no alignment keep CENTER horizontally and MIDDLE vertically.
     */
    public static class CellStyle{

        private String fontName;
        private double fontSize;
        private String fontColor;
        private HorizontalAlign horizontalAlign = HorizontalAlign.CENTER;
        private VerticalAlign verticalAlign = VerticalAlign.MIDDLE;

        public CellStyle(String fontName, double fontSize, String fontColor) {
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.fontColor = fontColor;
        }

        public String getFontName() {
            return fontName;
        }

        public double getFontSize() {
            return fontSize;
        }

        public String getFontColor() {
            return fontColor;
        }

        public HorizontalAlign getHorizontalAlign() {
            return horizontalAlign;
        }

        public VerticalAlign getVerticalAlign() {
            return verticalAlign;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public void setFontSize(double fontSize) {
            this.fontSize = fontSize;
        }

        public void setFontColor(String fontColor) {
            this.fontColor = fontColor;
        }

        public void setHorizontalAlign(HorizontalAlign horizontalAlign) {
            this.horizontalAlign = horizontalAlign;
        }

        public void setVerticalAlign(VerticalAlign verticalAlign) {
            this.verticalAlign = verticalAlign;
        }

        /**
         * Blank style: font name and colour null, font size 0, default alignments.
         */
        public CellStyle() {
        }

        public CellStyle(String fontName, double fontSize, String fontColor, HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.fontColor = fontColor;
            this.horizontalAlign = horizontalAlign;
            this.verticalAlign = verticalAlign;
        }

        public enum VerticalAlign {
            /**
             * Absolute    绝对模式
             */
            Absolute,
            /**
             * TOP    顶部对齐
             */
            TOP,
            /***
             * MIDDLE    中部对齐
             */
            MIDDLE,
            /***
             * BOTTOM 底部对齐
             */
            BOTTOM
        }

        public enum HorizontalAlign {
            Absolute,LEFT,CENTER,RIGHT
        }

    }

}
