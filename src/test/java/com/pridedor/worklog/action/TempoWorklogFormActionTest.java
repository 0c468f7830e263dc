/*
 * Tests the worklog move and split form action. Each test signs in as jane, builds the
 * TempoWorklogForm action from the container, gives it the request parameters, calls doDefault and
 * renders the view for the returned result. A formtype of move picks the move page, and without it
 * the split page is shown. Unknown keys, and unknown, missing or non-numeric ids, still answer
 * input with a not-found message, while a signed-out user gets error.
 */
package com.pridedor.worklog.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.ContainerTest;

class TempoWorklogFormActionTest extends ContainerTest {

    // The first seeded worklog: jane's 2h on TST-1, 2026-12-01.
    private static final String WORKLOG_ID = "10000";

    @BeforeEach
    void login() {
        container.login("jane");
    }

    /** TempoWorklogForm!default.jspa with the parameters: the result, then the page the user gets. */
    private String open(String... params) throws Exception {
        WorklogAction action = (WorklogAction) container.createAction("TempoWorklogForm");
        MockHttpServletRequest request = form(params);
        action.setRequest(request);
        String result = action.doDefault();
        // The result name comes first so that each assertion checks both the action outcome and
        // the rendered page in one string, such as "input <html>..." for a found worklog.
        return result + " " + render("TempoWorklogForm", result, action, request);
    }

    @Test
    void seededWorklogOpensInItsMoveOrSplitForm() throws Exception {
        String move = open("key", "TST-1", "id", WORKLOG_ID, "formtype", "move");
        assertTrue(move.startsWith("input <html>\n<head><title>Move worklog</title>"), move);
        assertTrue(move.contains("<p>Date: 01/Dec/26</p>"), move);
        // The form posts back to the REST worklogs path, built from the issue key and the worklog
        // id.
        assertTrue(move.contains("<form method=\"post\" action=\"/rest/tempo-rest/1.0/worklogs/TST-1/" + WORKLOG_ID + "/\">"), move);
        // Without formtype, the same worklog opens in the split form.
        String split = open("key", "TST-1", "id", WORKLOG_ID);
        assertTrue(split.startsWith("input <html>\n<head><title>Split worklog</title>"), split);
    }

    @Test
    void unknownKeyOrMissingIdLeavesNoFormAndNoUserGivesError() throws Exception {
        // Each failed lookup still answers input rather than error, so the page is rendered with a
        // not-found message; (?s) lets .* span the page's newlines.
        assertTrue(open("key", "TST-99", "id", WORKLOG_ID, "formtype", "move").matches("(?s)input .*<p>The worklog was not found</p>.*"));
        assertTrue(open("key", "TST-1", "id", "99999", "formtype", "move").matches("(?s)input .*<p>The worklog was not found</p>.*"));
        assertTrue(open("key", "TST-1", "formtype", "move").matches("(?s)input .*<p>The worklog was not found</p>.*"));
        assertTrue(open("key", "TST-1", "id", "abc").matches("(?s)input .*<p>The worklog was not found</p>.*"));
        // Signing out comes last because the earlier cases run as jane; with no user, the action
        // answers error.
        container.login(null);
        assertTrue(open("key", "TST-1", "id", WORKLOG_ID, "formtype", "move").startsWith("error "));
    }
}
