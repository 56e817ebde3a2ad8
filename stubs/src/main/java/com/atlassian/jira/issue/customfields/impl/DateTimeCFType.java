package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.util.Date;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class DateTimeCFType implements CustomFieldType<Date, Date> {
}
