/*
 * Sorts project components by name, case-insensitively.
 */
package com.pridedor.project.comparator;

import com.atlassian.jira.bc.project.component.ProjectComponent;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * Orders components by name, ignoring case.
 */
public class ComponentComparator implements Comparator<ProjectComponent> {

    @Override
    public int compare(ProjectComponent c1, ProjectComponent c2) {
        // A null name becomes the empty string, so nameless components sort first instead of
        // throwing.
        return StringUtils.defaultString(c1.getName()).compareToIgnoreCase(StringUtils.defaultString(c2.getName()));
    }
}
