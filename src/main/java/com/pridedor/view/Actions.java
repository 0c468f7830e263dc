/*
 * Groups board actions under a CSS class and an optional title for a toolbar; the views factories
 * build either an untitled group or one whose title is also passed as its name.
 */
package com.pridedor.view;

import java.util.List;

/**
 * A toolbar group of actions, titled with an i18n key or untitled.
 */
public class Actions {

    private final String cssClass;
    private final String text;
    private final List<Action> actions;

    public Actions(String name, String cssClass, String text, List<Action> actions) {
        this.cssClass = cssClass;
        this.text = text;
        this.actions = actions;
    }

    public Actions(String name, String cssClass, String text, List<Action> actions, boolean dropDown) {
        this(name, cssClass, text, actions);
    }

    public static Actions views(List<Action> actions, String cssClass) {
        return new Actions(null, cssClass, null, actions);
    }

    /**
     * A null title here gives the same group as the untitled factory.
     */
    public static Actions views(String title, List<Action> actions, String cssClass) {
        return new Actions(title, cssClass, title, actions);
    }

    public String getCssClass() {
        return cssClass;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the list it was given, so later changes by the caller show in the group.
     */
    public List<Action> getActions() {
        return actions;
    }
}
