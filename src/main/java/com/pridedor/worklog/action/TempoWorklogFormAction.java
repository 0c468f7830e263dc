package com.pridedor.worklog.action;

import com.pridedor.TempoServiceFactory;
import com.pridedor.view.TempoForm;

/**
 * The move and split form of one worklog (alias TempoWorklogForm). The form posts to the worklog's
 * REST path; the request parameter "formtype" picks move, anything else gives the split form.
 */
public class TempoWorklogFormAction extends WorklogAction {

    public TempoWorklogFormAction(TempoServiceFactory factory) {
        super(factory);
    }

    @Override
    public TempoForm getActionForm() {
        String titleKey = "move".equals(request.getParameter("formtype")) ? "tempo.actions.move" : "tempo.actions.split";
        return new TempoForm(titleKey, REST_PATH + getWorklog().getIssue().getKey() + "/" + getWorklog().getId() + "/");
    }
}
