// Stand-in for the issue tracker host: the base of web actions about issues.
package com.atlassian.jira.web.action;

public class IssueActionSupport extends JiraWebActionSupport {
}
