package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface CommentManager {
    List<Comment> getComments(Issue issue);

    Comment getCommentById(Long id);

    Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);
}
