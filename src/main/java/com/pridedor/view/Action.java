package com.pridedor.view;

/**
 * A link or menu entry of a board. The text is an i18n key, or an HTML-escaped literal (filter
 * names); the href is HTML-ready and "#" when the action is disabled.
 */
public class Action {

    private final String href;
    private final String cssClass;
    private final String text;
    private String icon;
    private String listClass;

    public Action(String href, String cssClass, String text) {
        this.href = href;
        this.cssClass = cssClass;
        this.text = text;
    }

    public String getHref() {
        return href;
    }

    public String getCssClass() {
        return cssClass;
    }

    public String getText() {
        return text;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setListClass(String listClass) {
        this.listClass = listClass;
    }
}
