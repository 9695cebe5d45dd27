/*
 * Holds the parameters for one signing request: a certificate ID and password, plus either a text
 * appearance or an image appearance with its type string, a position and printable/visible flags.
 * All values come from the constructors and are only read back through getters. The constructors
 * chain down to the two-argument base, and any field a constructor does not set stays null or
 * false.
 */
package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.wrapper.PackEntry;

public class SignInfo {
    private String certID;
    private String password;
    private TextInfo textInfo;
    private MarkPosition position;
    private boolean printable;
    private boolean visible;
    private PackEntry image;
    private String type;

    /**
     * Base of the constructor chain; used alone it leaves the appearance, position and type null
     * and both flags false.
     */
    public SignInfo(String certID, String password) {
        this.certID = certID;
        this.password = password;
    }

    /**
     * Text-appearance variant: image and type remain null, and printable and visible remain false
     * unless the six-argument overload is used.
     */
    public SignInfo(String certID, String password, TextInfo textInfo, MarkPosition position) {
        this(certID, password);
        this.textInfo = textInfo;
        this.position = position;
    }

    public SignInfo(String certID, String password, TextInfo textInfo, MarkPosition position, boolean printable, boolean visible) {
        this(certID, password, textInfo, position);
        this.printable = printable;
        this.visible = visible;
    }

    /**
     * Image-appearance variant: textInfo remains null, so the image overloads and the text
     * overloads never both set an appearance.
     */
    public SignInfo(String certID, String password, PackEntry image, MarkPosition position, String type) {
        this(certID, password);
        this.image = image;
        this.position = position;
        this.type = type;
    }

    public SignInfo(String certID, String password, PackEntry image, MarkPosition position, String type, boolean printable, boolean visible) {
        this(certID, password, image, position, type);
        this.printable = printable;
        this.visible = visible;
    }

    public String getCertID() {
        return this.certID;
    }

    public String getPassword() {
        return this.password;
    }

    public TextInfo getTextInfo() {
        return this.textInfo;
    }

    public MarkPosition getPosition() {
        return this.position;
    }

    public boolean isPrintable() {
        return this.printable;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public PackEntry getImage() {
        return this.image;
    }

    public String getType() {
        return this.type;
    }
    
}
