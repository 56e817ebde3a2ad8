package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class Comment {
    private final Long id;
    private final ApplicationUser author;
    private final String body;

    public Comment(Long id, ApplicationUser author, String body) {
        this.id = id;
        this.author = author;
        this.body = body;
    }

    public Long getId() {
        return id;
    }

    public ApplicationUser getAuthorApplicationUser() {
        return author;
    }

    public String getBody() {
        return body;
    }
}
