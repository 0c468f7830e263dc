package com.pridedor.view;

/**
 * A board in the board menu: its action alias and i18n key. An adminOnly board is listed only to
 * team leaders; a separator closes the menu group after the board.
 */
public class ViewType {

    private final String alias;
    private final String i18nKey;
    private final boolean adminOnly;
    private final boolean separator;

    public ViewType(String alias, String i18nKey) {
        this(alias, i18nKey, false, false);
    }

    public ViewType(String alias, String i18nKey, boolean adminOnly, boolean separator) {
        this.alias = alias;
        this.i18nKey = i18nKey;
        this.adminOnly = adminOnly;
        this.separator = separator;
    }

    public String getAlias() {
        return alias;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public boolean isAdminOnly() {
        return adminOnly;
    }

    public boolean isSeparator() {
        return separator;
    }
}
