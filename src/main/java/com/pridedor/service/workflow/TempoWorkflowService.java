package com.pridedor.service.workflow;

import com.atlassian.jira.issue.Issue;

/**
 * Lets worklogs change on an issue that its workflow state has made read-only.
 */
public interface TempoWorkflowService {

    /**
     * Makes the issue editable if it is not, and returns what {@link #revertIssueStatus} needs to
     * undo that.
     */
    TempoWorkflowServiceImpl.PreviousStateHolder ensureIssueIsEditable(Issue issue);

    /**
     * Puts back the state taken by {@link #ensureIssueIsEditable}; does nothing when that changed
     * nothing.
     */
    void revertIssueStatus(Issue issue, TempoWorkflowServiceImpl.PreviousStateHolder previousState);
}
