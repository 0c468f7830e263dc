package com.pridedor.view;

/**
 * A status badge: label and text are i18n keys, cssClass colours it.
 */
public class Status {

    private final String label;
    private final String text;
    private final String cssClass;

    public Status(String label, String text, String cssClass) {
        this.label = label;
        this.text = text;
        this.cssClass = cssClass;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }

    public String getCssClass() {
        return cssClass;
    }
}
