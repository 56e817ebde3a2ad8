/*
 * Runs one sync pass. It fetches every vulnerability through SynackService and creates or updates
 * a Jira issue for each one, in the configured project and issue type.
 */
package com.bramenia.jira.service;

import com.bramenia.jira.db.dao.ConfigurationDAO;
import com.bramenia.jira.validator.Result;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service
public class SyncService {

    @Inject
    JiraService jiraService;

    @Inject
    SynackService synackService;

    @Inject
    ConfigurationDAO configurationDAO;

    public Map<Integer, Result> syncIssues() throws Exception {
        // The stored "projectKey" value is parsed as a Long below, so it must hold a numeric
        // project id.
        String projectId = configurationDAO.findByName("projectKey").getValue();
        String issueTypeId = configurationDAO.findByName("issueType").getValue();

        Map<Integer, Map<String, String>> resultMap = synackService.findAllVulnerabilities();

        Map<Integer, Result> result = new HashMap<>();
        jiraService.refreshLists();
        // Results are keyed by each vulnerability's position in the fetched list, not by its
        // remote id.
        for (Integer key : resultMap.keySet()) {
            result.put(key, jiraService.createOrUpdateIssue(Long.parseLong(projectId), issueTypeId, resultMap.get(key)));
        }
        return result;
    }
}
