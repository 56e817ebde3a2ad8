package com.atlassian.jira.issue.history;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class ChangeItemBean {
    private final String to;

    public ChangeItemBean(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }
}
