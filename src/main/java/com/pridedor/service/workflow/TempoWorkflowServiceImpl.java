package com.pridedor.service.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.Status;

import org.apache.log4j.Logger;

/**
 * Makes a read-only issue editable for the time a worklog changes by giving it an editable copy
 * of its status (same name and sequence), and puts the original status back afterwards.
 */
public class TempoWorkflowServiceImpl implements TempoWorkflowService {
    private static final Logger log = Logger.getLogger(TempoWorkflowServiceImpl.class);

    /**
     * The issue's status from before {@link #ensureIssueIsEditable}; null when the issue was
     * editable already.
     */
    public static class PreviousStateHolder {
        private final Status status;

        public PreviousStateHolder(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    private final IssueManager issueManager;

    public TempoWorkflowServiceImpl(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    @Override
    public PreviousStateHolder ensureIssueIsEditable(Issue issue) {
        if (issue == null || issueManager.isEditable(issue)) {
            return new PreviousStateHolder(null);
        }
        Status status = issue.getStatusObject();
        log.debug("Making " + issue.getKey() + " editable, status was " + status.getName());
        issue.setStatusObject(new Status(status.getName(), status.getSequence(), true));
        return new PreviousStateHolder(status);
    }

    @Override
    public void revertIssueStatus(Issue issue, PreviousStateHolder previousState) {
        if (issue != null && previousState != null && previousState.getStatus() != null) {
            issue.setStatusObject(previousState.getStatus());
        }
    }
}
