// Stand-in for the issue tracker host: the date formatter type (the plug-in only holds a reference).
package com.atlassian.jira.datetime;

public class DateTimeFormatter {
}
