package com.pridedor.view;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * What a board shows: the subject of the board (a user, project, team, account selection, search
 * or issue) over its Context.
 */
public abstract class ContextModel {

    protected final Context context;

    protected ContextModel(Context context) {
        this.context = context;
    }

    /**
     * The board's action alias, e.g. "TempoUserBoard".
     */
    public abstract String getAlias();

    /**
     * The board's title in plain text; it also starts the Excel file name.
     */
    public abstract String getHeader();

    /**
     * The URL parameters that re-open this board subject, HTML-escaped, each starting with "&amp;";
     * empty when there are none.
     */
    public abstract String getNavigationHtml();

    /**
     * The i18n key of the kind of board.
     */
    public abstract String getSubType();

    /**
     * The board's title as HTML.
     */
    public String getAvatarHtml() {
        return "<span class=\"tempo-avatar\">" + StringEscapeUtils.escapeHtml(getHeader()) + "</span>";
    }

    /**
     * One navigation parameter: "&amp;name=value", the value URL-encoded and HTML-escaped.
     */
    protected String navigationParam(String name, Object value) {
        return "&amp;" + name + "=" + StringEscapeUtils.escapeHtml(context.getFactory().getTempoHelper().URLEncode(String.valueOf(value)));
    }

    protected String getText(String key) {
        return context.getFactory().getLocalizationService().getMessage(key);
    }
}
