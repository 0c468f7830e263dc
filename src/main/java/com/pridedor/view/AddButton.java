package com.pridedor.view;

/**
 * The log-work or plan button of a board. Without an href the button opens the board's dialog.
 */
public class AddButton {

    private final String labelKey;
    private final String cssClass;
    private final String href;

    public AddButton(String labelKey, String cssClass, String name) {
        this(labelKey, cssClass, name, "#");
    }

    public AddButton(String labelKey, String cssClass, String name, String href) {
        this.labelKey = labelKey;
        this.cssClass = cssClass;
        this.href = href;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public String getCssClass() {
        return cssClass;
    }

    public String getHref() {
        return href;
    }
}
