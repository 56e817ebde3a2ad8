package com.atlassian.jira.project;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.List;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class Project {
    private final Long id;
    private final String key;
    private final List<IssueType> issueTypes;

    public Project(Long id, String key, List<IssueType> issueTypes) {
        this.id = id;
        this.key = key;
        this.issueTypes = issueTypes;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public List<IssueType> getIssueTypes() {
        return issueTypes;
    }
}
