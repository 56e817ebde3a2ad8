package com.atlassian.jira.web.bean;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class PagerFilter {
    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter();
    }
}
