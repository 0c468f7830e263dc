// Stand-in for the issue tracker host: the fields to set on an issue.
package com.atlassian.jira.issue;

public class IssueInputParameters {

    private String originalEstimate;

    /**
     * The original estimate as a duration such as "1h 30m".
     */
    public IssueInputParameters setOriginalEstimate(String originalEstimate) {
        this.originalEstimate = originalEstimate;
        return this;
    }

    public String getOriginalEstimate() {
        return originalEstimate;
    }
}
