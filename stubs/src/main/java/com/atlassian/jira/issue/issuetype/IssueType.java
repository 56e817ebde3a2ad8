package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class IssueType extends IssueConstant {
    public IssueType(String id, String name) {
        super(id, name);
    }
}
