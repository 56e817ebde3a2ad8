package com.atlassian.jira.issue.label;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface LabelManager {
    Set<Label> getLabels(Long issueId);

    Label addLabel(ApplicationUser user, Long issueId, String label, boolean sendNotification);
}
