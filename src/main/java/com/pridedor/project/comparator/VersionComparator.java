/*
 * Sorts project versions by name, case-insensitively.
 */
package com.pridedor.project.comparator;

import com.atlassian.jira.project.version.Version;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * Orders versions by name, ignoring case.
 */
public class VersionComparator implements Comparator<Version> {

    @Override
    public int compare(Version v1, Version v2) {
        // A null name is read as the empty string, so nameless versions sort first instead of
        // throwing.
        return StringUtils.defaultString(v1.getName()).compareToIgnoreCase(StringUtils.defaultString(v2.getName()));
    }
}
