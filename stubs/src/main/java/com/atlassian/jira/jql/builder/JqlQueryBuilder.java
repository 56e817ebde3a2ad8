package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

/** Stand-in for the host's API (Jira is not to be had here): builds the one clause the plug-in builds. */
public class JqlQueryBuilder {
    private Long customFieldId;
    private String like;

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder();
    }

    public JqlQueryBuilder where() {
        return this;
    }

    public JqlQueryBuilder customField(Long id) {
        customFieldId = id;
        return this;
    }

    public JqlQueryBuilder like(String value) {
        like = value;
        return this;
    }

    public Query buildQuery() {
        return new Query(customFieldId, like);
    }
}
