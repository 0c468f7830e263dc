/*
 * Compares a form's attribute values with the configured worklog attributes. For each required
 * attribute whose value is missing or blank, it adds an error to the caller's collection. The
 * error is keyed by the attribute key and carries a localized message naming the attribute. Errors
 * already in the collection stay, so it is empty after the call only if it started empty and
 * nothing was missing.
 */
package com.pridedor.worklog.attribute;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.pridedor.TempoServiceFactory;

import is.origo.jira.plugin.admin.configuration.model.WorklogAttribute;
import is.origo.jira.plugin.rest.TempoErrorRepresentation;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Reports each required worklog attribute that a worklog form leaves empty.
 */
public class WorklogAttributeValidator {

    private final JiraAuthenticationContext authContext;
    private final TempoServiceFactory factory;

    public WorklogAttributeValidator(JiraAuthenticationContext authContext, TempoServiceFactory factory) {
        this.authContext = authContext;
        this.factory = factory;
    }

    /**
     * @param attributes the form's non-blank attribute values by attribute key
     */
    public void validate(Collection<TempoErrorRepresentation> errors, Map<String, String> attributes) {
        for (WorklogAttribute attribute : factory.getWorklogAttributeManager().getWorklogAttributes()) {
            // A missing key gives null, which isBlank treats like a blank value. The attributes
            // map itself must not be null.
            if (attribute.isRequired() && StringUtils.isBlank(attributes.get(attribute.getKey()))) {
                // Keying the error by attribute key ties it to that form field. The attribute's
                // display name fills the message parameter.
                errors.add(new TempoErrorRepresentation(attribute.getKey(),
                        authContext.getI18nHelper().getText("tempo.error.worklogAttributeRequired", attribute.getName())));
            }
        }
    }
}
