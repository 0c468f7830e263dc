package com.pridedor.view;

/**
 * A toggle link. The url ends with "&amp;"; the link appends paramName with the toggled value, so
 * following it switches the toggle and the board saves the new value as a preference.
 */
public class FilterAction extends Action {

    private final boolean active;

    public FilterAction(String paramName, String url, String text, boolean active) {
        super(url + paramName + "=" + !active, "tempo-spinner", text);
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
