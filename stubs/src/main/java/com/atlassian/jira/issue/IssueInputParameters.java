/*
 * Records values in public fields and a map; only a custom field's first value is kept, and the
 * screen-check and default-value setters do nothing.
 */
package com.atlassian.jira.issue;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class IssueInputParameters {
    /** The values given, by field id ("summary", "customfield_10100", ...). */
    public final Map<String, Object> values = new LinkedHashMap<>();
    public Long projectId;
    public String issueTypeId;
    public String reporterId;

    public IssueInputParameters setProjectId(Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public IssueInputParameters setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
        return this;
    }

    public IssueInputParameters setReporterId(String reporterId) {
        this.reporterId = reporterId;
        return this;
    }

    public IssueInputParameters setSummary(String summary) {
        values.put("summary", summary);
        return this;
    }

    public IssueInputParameters setDescription(String description) {
        values.put("description", description);
        return this;
    }

    public IssueInputParameters addCustomFieldValue(String customFieldId, String... value) {
        values.put(customFieldId, value[0]);
        return this;
    }

    public void setSkipScreenCheck(boolean skipScreenCheck) {
    }

    public void setApplyDefaultValuesWhenParameterNotProvided(boolean applyDefaultValues) {
    }
}
