package com.atlassian.jira.issue.label;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class Label {
    private final String label;

    public Label(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
