package com.atlassian.jira.user;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class UserUtils {
    public static ApplicationUser getUser(String name) {
        return ComponentAccessor.getComponentOfType(UserManager.class).getUserByName(name);
    }
}
