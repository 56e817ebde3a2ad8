package com.bramenia.jira.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Prepares a map of Jira field ids to field names for display.
 */
public class JiraFieldUtils {
    private static final String ISSUE_TYPE_ID = "issuetype";

    /**
     * Drops the Issue Type field, which is chosen in the configuration rather than mapped.
     */
    public static Map<String, String> removeIssueType(Map<String, String> fields) {
        // Changes the caller's map in place and returns that same map; a read-only map throws
        // here.
        fields.remove(ISSUE_TYPE_ID);
        return fields;
    }

    public static Map<String, String> sortFieldsByNames(Map<String, String> fields) {
        // LinkedHashMap keeps the sorted order. Keys come from one map, so the merge function
        // never runs.
        return fields.entrySet().stream().sorted(Map.Entry.comparingByValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }
}
