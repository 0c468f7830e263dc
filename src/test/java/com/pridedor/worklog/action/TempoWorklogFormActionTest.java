package com.pridedor.worklog.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ContainerTest;

class TempoWorklogFormActionTest extends ContainerTest {

    // The first seeded worklog: jane's 2h on TST-1, 2026-12-01.
    private static final String WORKLOG_ID = "10000";

    @BeforeEach
    void login() {
        container.login("jane");
    }

    private WorklogAction open(String key, String id, String formtype) {
        WorklogAction action = (WorklogAction) container.createAction("TempoWorklogForm");
        action.setRequest(formtype == null ? form("key", key, "id", id) : form("key", key, "id", id, "formtype", formtype));
        return action;
    }

    @Test
    void seededWorklogOpensInItsMoveOrSplitForm() {
        WorklogAction move = open("TST-1", WORKLOG_ID, "move");
        assertEquals("input", move.doDefault());
        assertEquals("01/Dec/26", move.getWorklogDate());
        assertEquals("tempo.actions.move", move.getForm().getTitleKey());
        assertEquals("/rest/tempo-rest/1.0/worklogs/TST-1/" + WORKLOG_ID + "/", move.getForm().getActionPath());

        WorklogAction split = open("TST-1", WORKLOG_ID, null);
        assertEquals("input", split.doDefault());
        assertEquals("tempo.actions.split", split.getForm().getTitleKey());
    }

    @Test
    void unknownKeyOrIdLeavesNoFormAndNoUserGivesError() {
        for (WorklogAction action : new WorklogAction[] {open("TST-99", WORKLOG_ID, "move"), open("TST-1", "99999", "move")}) {
            assertEquals("input", action.doDefault());
            assertNull(action.getForm());
            assertEquals("", action.getWorklogDate());
        }
        container.login(null);
        assertEquals("error", open("TST-1", WORKLOG_ID, "move").doDefault());
    }
}
