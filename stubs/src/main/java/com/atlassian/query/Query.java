package com.atlassian.query;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class Query {
    public final Long customFieldId;
    public final String like;

    public Query(Long customFieldId, String like) {
        this.customFieldId = customFieldId;
        this.like = like;
    }
}
