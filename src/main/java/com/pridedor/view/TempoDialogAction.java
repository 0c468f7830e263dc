package com.pridedor.view;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base of the dialogs that the boards link to. The workflow dialogs have one command a step: a GET
 * shows the step's form (workflowdialog.vm), which posts back to the same link; the POST takes the
 * step and returns to the board. A step that is refused shows its message instead of the form.
 */
public abstract class TempoDialogAction extends JiraWebActionSupport {

    protected final TempoServiceFactory factory;

    private final Map<String, String> fields = Maps.newLinkedHashMap();
    private String titleKey;
    protected String errorKey;

    protected TempoDialogAction(TempoServiceFactory factory) {
        this.factory = factory;
    }

    /**
     * The request parameter, "" when there is none.
     */
    protected String param(String name) {
        return StringUtils.defaultString(request.getParameter(name));
    }

    protected String encode(String value) {
        return factory.getTempoHelper().URLEncode(value);
    }

    protected boolean isPost() {
        return "POST".equals(request.getMethod());
    }

    /**
     * The step's form: its title, the message that refuses it (null when none) and the values it
     * names (label key, value, ...).
     */
    protected String input(String titleKey, String errorKey, String... labelsAndValues) {
        this.titleKey = titleKey;
        this.errorKey = errorKey;
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            fields.put(labelsAndValues[i], StringEscapeUtils.escapeHtml(labelsAndValues[i + 1]));
        }
        return "input";
    }

    /**
     * The link of the dialog, HTML-escaped, where its form posts to.
     */
    public String getFormPath() {
        return StringEscapeUtils.escapeHtml(request.getRequestURI() + "?" + StringUtils.defaultString(request.getQueryString()));
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getErrorKey() {
        return errorKey;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public TempoServiceFactory getFactory() {
        return factory;
    }
}
