// Stand-in for the issue tracker host: worklog input, made by its builder.
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

/**
 * Durations are texts such as "1h 30m"; WorklogService reads the fields.
 */
public class WorklogInputParametersImpl implements WorklogInputParameters, WorklogAdjustmentAmountInputParameters, WorklogNewEstimateInputParameters {

    final Issue issue;
    final String timeSpent;
    final Long worklogId;
    final Date startDate;
    final String comment;
    final String groupLevel;
    final String roleLevelId;
    final String newEstimate;

    private WorklogInputParametersImpl(Builder builder) {
        this.issue = builder.issue;
        this.timeSpent = builder.timeSpent;
        this.worklogId = builder.worklogId;
        this.startDate = builder.startDate;
        this.comment = builder.comment;
        this.groupLevel = builder.groupLevel;
        this.roleLevelId = builder.roleLevelId;
        this.newEstimate = builder.newEstimate;
    }

    public static Builder issue(Issue issue) {
        return new Builder(issue);
    }

    public static class Builder {

        private final Issue issue;
        private String timeSpent;
        private Long worklogId;
        private Date startDate;
        private String comment;
        private String groupLevel;
        private String roleLevelId;
        private String newEstimate;

        private Builder(Issue issue) {
            this.issue = issue;
        }

        public Builder timeSpent(String timeSpent) {
            this.timeSpent = timeSpent;
            return this;
        }

        public Builder worklogId(Long worklogId) {
            this.worklogId = worklogId;
            return this;
        }

        public Builder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder groupLevel(String groupLevel) {
            this.groupLevel = groupLevel;
            return this;
        }

        public Builder roleLevelId(String roleLevelId) {
            this.roleLevelId = roleLevelId;
            return this;
        }

        /**
         * Not kept: the stand-in's auto-adjusting calls lower the estimate by the time spent.
         */
        public Builder adjustmentAmount(String adjustmentAmount) {
            // In the host, the amount given here is what the remaining estimate is lowered by.
            return this;
        }

        public Builder newEstimate(String newEstimate) {
            this.newEstimate = newEstimate;
            return this;
        }

        public WorklogInputParameters build() {
            return new WorklogInputParametersImpl(this);
        }

        public WorklogAdjustmentAmountInputParameters buildAdjustmentAmount() {
            return new WorklogInputParametersImpl(this);
        }

        public WorklogNewEstimateInputParameters buildNewEstimate() {
            return new WorklogInputParametersImpl(this);
        }
    }
}
