/*
 * Jira-side operations the sync relies on. They list projects, issue types, statuses and fields,
 * and create or update an issue from a field map.
 */
package com.bramenia.jira.service;

import com.bramenia.jira.validator.Result;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public interface JiraService {

    /**
     * SyncService calls this once before each batch of createOrUpdateIssue calls.
     */
    void refreshLists();

    Map<Long, String> findAllProjects();

    Map<String, String> findAllIssueTypesByProjectKey(String projectKey);

    Map<String, String> findAllStatusByProjectAndIssueType(Long projectId, String issueTypeId);

    Map<String, String> findAllFieldsByProjectAndIssueType(Long projectId, String issueTypeId);

    Result createOrUpdateIssue(Long projectId, String issueTypeId, Map<String, String> fields) throws Exception;

    /**
     * Whether the user of the current request is a Jira administrator.
     */
    boolean isAdministrator();

}
