package com.atlassian.jira.issue;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class IssueConstant {
    private final String id;
    private final String name;

    public IssueConstant(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
