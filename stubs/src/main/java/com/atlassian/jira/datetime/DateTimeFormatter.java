// Stand-in for the issue tracker host: the date formatter type (the plug-in only declares a field of it).
package com.atlassian.jira.datetime;

public class DateTimeFormatter {
}
