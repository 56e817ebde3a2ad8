package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface LocaleManager {
    Locale getLocaleFor(ApplicationUser user);
}
