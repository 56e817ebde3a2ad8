package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class Status extends IssueConstant {
    public Status(String id, String name) {
        super(id, name);
    }
}
