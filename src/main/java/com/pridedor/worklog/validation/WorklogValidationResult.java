package com.pridedor.worklog.validation;

/**
 * Whether a user may change worklogs on an issue (editWorklogs) and whether a worklog row may be
 * changed as it stands (valid: editable and not in a closed timesheet).
 */
public class WorklogValidationResult {

    private final boolean valid;
    private final boolean editWorklogs;

    public WorklogValidationResult(boolean valid, boolean editWorklogs) {
        this.valid = valid;
        this.editWorklogs = editWorklogs;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isEditWorklogs() {
        return editWorklogs;
    }
}
