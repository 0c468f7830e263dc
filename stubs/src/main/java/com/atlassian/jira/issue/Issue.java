// Stand-in for the issue tracker host: an issue.
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An issue; estimates are in seconds, null when unset. Equal issues have the same id.
 */
public class Issue {

    private final Long id;
    private final String key;
    private final Project project;
    private final IssueType issueType;
    private String summary;
    private String description;
    private Status status;
    private String resolution;
    private Long originalEstimate;
    private Long estimate;
    private User reporter;
    private User assignee;
    private final List<Issue> subTasks = Lists.newArrayList();
    private final List<User> watchers = Lists.newArrayList();
    private final List<Version> fixVersions = Lists.newArrayList();
    private final List<ProjectComponent> components = Lists.newArrayList();
    private final Map<Long, Object> customFieldValues = Maps.newHashMap();

    public Issue(Long id, String key, Project project, IssueType issueType, Status status) {
        this.id = id;
        this.key = key;
        this.project = project;
        this.issueType = issueType;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Project getProjectObject() {
        return project;
    }

    public IssueType getIssueTypeObject() {
        return issueType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Status getStatusObject() {
        return status;
    }

    public void setStatusObject(Status status) {
        this.status = status;
    }

    /**
     * The resolution's name; null while the issue is unresolved.
     */
    public String getResolution() {
        // Gives the resolution's name as a String; Jira's Issue returns a resolution object here,
        // not a name.
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public Long getOriginalEstimate() {
        return originalEstimate;
    }

    public void setOriginalEstimate(Long originalEstimate) {
        this.originalEstimate = originalEstimate;
    }

    /**
     * The remaining estimate.
     */
    public Long getEstimate() {
        return estimate;
    }

    /**
     * Takes effect on this object at once; in Jira such setters belong to MutableIssue and persist
     * only once the issue is stored.
     */
    public void setEstimate(Long estimate) {
        this.estimate = estimate;
    }

    public User getReporter() {
        return reporter;
    }

    public void setReporter(User reporter) {
        this.reporter = reporter;
    }

    public User getAssignee() {
        return assignee;
    }

    public void setAssignee(User assignee) {
        this.assignee = assignee;
    }

    /**
     * Makes this issue a sub-task of the parent.
     */
    public void setParentObject(Issue parent) {
        // Only appends this issue to the parent's list, again on a repeat call, and records no
        // parent here; Jira's MutableIssue sets this issue's parent instead.
        parent.subTasks.add(this);
    }

    public Collection<Issue> getSubTaskObjects() {
        return Lists.newArrayList(subTasks);
    }

    public List<User> getWatchers() {
        return Lists.newArrayList(watchers);
    }

    public void addWatcher(User user) {
        watchers.add(user);
    }

    public Collection<Version> getFixVersions() {
        return Lists.newArrayList(fixVersions);
    }

    public void addFixVersion(Version version) {
        fixVersions.add(version);
    }

    public Collection<ProjectComponent> getComponentObjects() {
        return Lists.newArrayList(components);
    }

    public void addComponent(ProjectComponent component) {
        components.add(component);
    }

    /**
     * The field's value on this issue; null means none.
     */
    public Object getCustomFieldValue(CustomField field) {
        return customFieldValues.get(field.getId());
    }

    public void setCustomFieldValue(CustomField field, Object value) {
        customFieldValues.put(field.getId(), value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Issue && id.equals(((Issue) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
