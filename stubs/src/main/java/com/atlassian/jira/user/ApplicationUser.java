package com.atlassian.jira.user;

import java.util.Locale;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class ApplicationUser {
    public final String name;
    public final Locale locale;
    private final String displayName;

    public ApplicationUser(String name, String displayName, Locale locale) {
        this.name = name;
        this.displayName = displayName;
        this.locale = locale;
    }

    public String getDisplayName() {
        return displayName;
    }
}
