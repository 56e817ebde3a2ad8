package com.atlassian.plugin;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class Plugin {
    private final String key;

    public Plugin(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
