package com.pridedor.project.version;

import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.google.common.base.Predicate;

/**
 * Helpers for project versions.
 */
public class Versions {

    public static final Predicate<Version> notArchivedVersions = new Predicate<Version>() {
        @Override
        public boolean apply(Version version) {
            return !version.isArchived();
        }
    };

    /**
     * The link to the people panel of the version's project page; null without a version or when
     * no project holds it.
     */
    public static String getPeopleVersionLink(Version version) {
        if (version == null) {
            return null;
        }
        for (Project project : ComponentAccessor.getOSGiComponentInstanceOfType(ProjectManager.class).getProjectObjects()) {
            for (Version projectVersion : project.getVersions()) {
                if (projectVersion.getId().equals(version.getId())) {
                    return "/browse/" + project.getKey() + "/fixforversion/" + version.getId()
                            + "#selectedTab=is.origo.jira.tempo-plugin%3Atempo-version-people-panel";
                }
            }
        }
        return null;
    }
}
