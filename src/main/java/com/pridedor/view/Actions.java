package com.pridedor.view;

import java.util.List;

/**
 * A toolbar group of actions: a drop-down under a titled trigger, or a row of buttons.
 */
public class Actions {

    private final String name;
    private final String cssClass;
    private final String text;
    private final List<Action> actions;
    private final boolean dropDown;

    public Actions(String name, String cssClass, String text, List<Action> actions) {
        this(name, cssClass, text, actions, true);
    }

    public Actions(String name, String cssClass, String text, List<Action> actions, boolean dropDown) {
        this.name = name;
        this.cssClass = cssClass;
        this.text = text;
        this.actions = actions;
        this.dropDown = dropDown;
    }

    /**
     * An untitled group, rendered as buttons.
     */
    public static Actions views(List<Action> actions, String cssClass) {
        return new Actions(null, cssClass, null, actions, false);
    }

    /**
     * A drop-down titled with the i18n key title.
     */
    public static Actions views(String title, List<Action> actions, String cssClass) {
        return new Actions(title, cssClass, title, actions, true);
    }

    public String getName() {
        return name;
    }

    public String getCssClass() {
        return cssClass;
    }

    public String getText() {
        return text;
    }

    public List<Action> getActions() {
        return actions;
    }

    public boolean isDropDown() {
        return dropDown;
    }
}
