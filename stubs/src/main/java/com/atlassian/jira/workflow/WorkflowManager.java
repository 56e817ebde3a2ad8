package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface WorkflowManager {
    JiraWorkflow getWorkflow(Long projectId, String issueTypeId);

    JiraWorkflow getWorkflow(Issue issue);
}
