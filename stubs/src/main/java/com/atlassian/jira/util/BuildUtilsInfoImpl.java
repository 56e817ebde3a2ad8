package com.atlassian.jira.util;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class BuildUtilsInfoImpl {
    /** The version of Jira that the host stand-in answers for. */
    public String getVersion() {
        return "8.20.0";
    }
}
