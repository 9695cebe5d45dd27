package com.yh.scofd.agent.wrapper.model;

/**
 * 页码信息
 *
 *
 */
public class PageNumInfo {

    /**
     * 设置如下格式（开始页码设置为 1）
     * <pre>
     * 第1页，共10页
     * </pre>
     */
    public static final String STYLE_A = "第{CURRENT_PAGE}页，共{TOTAL_PAGE}页";

    /**
     * 设置如下格式（开始页码设置为 1）
     * <pre>
     * 1-10
     * </pre>
     */
    public static final String STYLE_B = "{CURRENT_PAGE}-{TOTAL_PAGE}";

    /**
     * 设置如下格式（开始页码设置为 1）
     * <pre>
     * 1/10
     * </pre>
     */
    public static final String STYLE_C = "{CURRENT_PAGE}/{TOTAL_PAGE}";

    /**
     * 页码的 x 坐标
     */
    private float x = 0;

    /**
     * 页码的 y 坐标
     */
    private float y = 0;

    /**
     * 字体大小
     */
    private double fontSize = 4;

    /**
     * 字体颜色
     */
    private String fontColor = "#000000";

    /**
     * 使用字体名，例如：宋体、微软雅黑
     */
    private String fontName;

    /**
     * 使用字体路径
     */
    private String fontPath;

    /**
     * 编号起始方向
     */
    private int startDirection;

    /**
     * 起始页码
     */
    private int beginPageIndex = 1;

    /**
     * 开始显示的页码
     */
    private int beginShowNumber = 1;

    /**
     * 添加页码的对称规则
     */
    private int symmetryRule;

    /**
     * 自适应
     */
    private boolean enableScale;

    // 左下、中下、右下和左上、中上、右上
    /**
     * 左下
     */
    public static final int BottomLeft = -1;

    /**
     * 中下
     */
    public static final int BottomCenter = 0;

    /**
     * 右下
     */
    public static final int BottomRight = 1;

    /**
     * 左上
     */
    public static final int TopLeft = 2;

    /**
     * 中上
     */
    public static final int TopCenter = 3;

    /**
     * 右上
     */
    public static final int TopRight = 4;

    /**
     * 页码样式
     */
    private String style;

    /**
     * get <code>x</code> value
     *
     * @return float <code>x</code>
     */
    public float getX() {

        return this.x;
    }

    /**
     * get <code>y</code> value
     *
     * @return float <code>y</code>
     */
    public float getY() {

        return this.y;
    }

    /**
     * get <code>fontSize</code> value
     *
     * @return double <code>fontSize</code>
     */
    public double getFontSize() {

        return this.fontSize;
    }

    /**
     * get <code>fontColor</code> value
     *
     * @return String <code>fontColor</code>
     */
    public String getFontColor() {

        return this.fontColor;
    }

    /**
     * get <code>fontName</code> value
     *
     * @return String <code>fontName</code>
     */
    public String getFontName() {

        return this.fontName;
    }

    /**
     * get <code>fontPath</code> value
     *
     * @return String <code>fontPath</code>
     */
    public String getFontPath() {

        return this.fontPath;
    }

    /**
     * get <code>startDirection</code> value
     *
     * @return int <code>startDirection</code>
     */
    public int getStartDirection() {

        return this.startDirection;
    }

    /**
     * get <code>beginPageIndex</code> value
     *
     * @return int <code>beginPageIndex</code>
     */
    public int getBeginPageIndex() {

        return this.beginPageIndex;
    }

    /**
     * get <code>beginShowNumber</code> value
     *
     * @return int <code>beginShowNumber</code>
     */
    public int getBeginShowNumber() {

        return this.beginShowNumber;
    }

    /**
     * get <code>symmetryRule</code> value
     *
     * @return int <code>symmetryRule</code>
     */
    public int getSymmetryRule() {

        return this.symmetryRule;
    }

    /**
     * get <code>enableScale</code> value
     *
     * @return boolean <code>enableScale</code>
     */
    public boolean isEnableScale() {

        return this.enableScale;
    }

    /**
     * get <code>style</code> value
     *
     * @return String <code>style</code>
     */
    public String getStyle() {

        return this.style;
    }

    /**
     * set value to <code>x</code>
     *
     * @param x
     *            到最左侧的距离
     */
    public void setX(float x) {

        this.x = x;
    }

    /**
     * set value to <code>y</code>
     *
     * @param y
     *            到最下侧的距离
     */
    public void setY(float y) {

        this.y = y;
    }

    /**
     * set value to <code>fontSize</code>
     *
     * <pre>
     * 默认 4
     * </pre>
     *
     * @param fontSize
     *            字体大小
     */
    public void setFontSize(double fontSize) {

        // Stored as given, with no range check. The default of 4 applies only while this is never
        // called.
        this.fontSize = fontSize;
    }

    /**
     * set value to <code>fontColor</code>
     * <pre>
     * 默认：#000000
     * </pre>
     *
     * @param fontColor
     *            字体颜色
     */
    public void setFontColor(String fontColor) {

        this.fontColor = fontColor;
    }

    /**
     * set value to <code>fontName</code>
     *
     * @param fontName
     *            字体名称
     */
    public void setFontName(String fontName) {

        this.fontName = fontName;
    }

    /**
     * set value to <code>fontPath</code>
     *
     * @param fontPath
     *            字体位置
     */
    public void setFontPath(String fontPath) {

        this.fontPath = fontPath;
    }

    /**
     * set value to <code>startDirection</code>
     *
     * @param startDirection 开始方向
     */
    public void setStartDirection(int startDirection) {

        // Any int is accepted. This class keeps no link between this value and the BottomLeft to
        // TopRight constants.
        this.startDirection = startDirection;
    }

    /**
     * set value to <code>beginPageIndex</code>
     *
     * @param beginPageIndex 起始页码
     */
    public void setBeginPageIndex(int beginPageIndex) {

        // Any int is stored unchanged, including zero or negatives. The default is 1.
        this.beginPageIndex = beginPageIndex;
    }

    /**
     * set value to <code>beginShowNumber</code>
     *
     * @param beginShowNumber 开始显示的页码
     */
    public void setBeginShowNumber(int beginShowNumber) {

        // Kept independent of beginPageIndex; nothing here ties the two values together.
        this.beginShowNumber = beginShowNumber;
    }

    /**
     * set value to <code>symmetryRule</code>
     *
     * @param symmetryRule 添加页码的对称规则
     */
    public void setSymmetryRule(int symmetryRule) {

        this.symmetryRule = symmetryRule;
    }

    /**
     * set value to <code>enableScale</code>
     *
     * @param enableScale 自适应
     */
    public void setEnableScale(boolean enableScale) {

        this.enableScale = enableScale;
    }

    /**
     * set value to <code>style</code>
     *
     * @param style 页码样式
     */
    public void setStyle(String style) {

        // Left null until set. STYLE_A, STYLE_B and STYLE_C are ready-made templates built from
        // the {CURRENT_PAGE} and {TOTAL_PAGE} placeholders.
        this.style = style;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof PageNumInfo))
            return false;
        final PageNumInfo other = (PageNumInfo) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass overrides
        // canEqual to reject plain PageNumInfo instances.
        if (!other.canEqual(this))
            return false;
        // Float.compare is used rather than == so that NaN equals NaN and 0.0f differs from -0.0f.
        // This matches the bit patterns hashed by Float.floatToIntBits in hashCode; plain == would
        // let two equal objects hash differently.
        if (Float.compare(this.getX(), other.getX()) != 0)
            return false;
        if (Float.compare(this.getY(), other.getY()) != 0)
            return false;
        // Same rule for fontSize: Double.compare here pairs with Double.doubleToLongBits in
        // hashCode.
        if (Double.compare(this.getFontSize(), other.getFontSize()) != 0)
            return false;
        if (this.getStartDirection() != other.getStartDirection())
            return false;
        if (this.getBeginPageIndex() != other.getBeginPageIndex())
            return false;
        if (this.getBeginShowNumber() != other.getBeginShowNumber())
            return false;
        if (this.getSymmetryRule() != other.getSymmetryRule())
            return false;
        if (this.isEnableScale() != other.isEnableScale())
            return false;
        // Reference fields are compared null-safely: two nulls are equal, and null never equals a
        // non-null value.
        final Object this$fontColor = this.getFontColor();
        final Object other$fontColor = other.getFontColor();
        if (this$fontColor == null ? other$fontColor != null : !this$fontColor.equals(other$fontColor))
            return false;
        final Object this$fontName = this.getFontName();
        final Object other$fontName = other.getFontName();
        if (this$fontName == null ? other$fontName != null : !this$fontName.equals(other$fontName))
            return false;
        final Object this$fontPath = this.getFontPath();
        final Object other$fontPath = other.getFontPath();
        if (this$fontPath == null ? other$fontPath != null : !this$fontPath.equals(other$fontPath))
            return false;
        final Object this$style = this.getStyle();
        final Object other$style = other.getStyle();
        if (this$style == null ? other$style != null : !this$style.equals(other$style))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields to equals must override this to accept only its own type.
     * Otherwise a base instance could equal a subclass instance but not the reverse.
     */
    protected boolean canEqual(Object other) {
        return other instanceof PageNumInfo;
    }

    /**
     * This must hash exactly the fields equals compares, no more and no fewer. Adding a field to
     * only one of the two breaks hashed collections. Multiplication overflow wraps silently, which
     * does no harm to a hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + Float.floatToIntBits(this.getX());
        result = result * PRIME + Float.floatToIntBits(this.getY());
        final long $fontSize = Double.doubleToLongBits(this.getFontSize());
        // Folds the 64-bit pattern into 32 bits by XORing the high and low halves. For example,
        // the default 4.0 has bits 0x4010000000000000, giving 0x40100000.
        result = result * PRIME + (int) ($fontSize >>> 32 ^ $fontSize);
        result = result * PRIME + this.getStartDirection();
        result = result * PRIME + this.getBeginPageIndex();
        result = result * PRIME + this.getBeginShowNumber();
        result = result * PRIME + this.getSymmetryRule();
        // Distinct constants make true and false contribute different values.
        result = result * PRIME + (this.isEnableScale() ? 79 : 97);
        final Object $fontColor = this.getFontColor();
        // A null field adds the constant 43 instead of throwing, in line with the null-safe
        // comparison in equals.
        result = result * PRIME + ($fontColor == null ? 43 : $fontColor.hashCode());
        final Object $fontName = this.getFontName();
        result = result * PRIME + ($fontName == null ? 43 : $fontName.hashCode());
        final Object $fontPath = this.getFontPath();
        result = result * PRIME + ($fontPath == null ? 43 : $fontPath.hashCode());
        final Object $style = this.getStyle();
        result = result * PRIME + ($style == null ? 43 : $style.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists every field that equals compares, fontPath included, so two objects that print
        // differently are never equal.
        return "PageNumInfo(x=" + this.getX() + ", y=" + this.getY() + ", fontSize=" + this.getFontSize() + ", fontColor=" + this.getFontColor() + ", fontName=" + this.getFontName() + ", fontPath=" + this.getFontPath() + ", startDirection=" + this.getStartDirection() + ", beginPageIndex=" + this.getBeginPageIndex() + ", beginShowNumber=" + this.getBeginShowNumber() + ", symmetryRule=" + this.getSymmetryRule() + ", enableScale=" + this.isEnableScale() + ", style=" + this.getStyle() + ")";
    }
}
