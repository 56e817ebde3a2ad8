package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface SearchService {
    SearchResults searchOverrideSecurity(ApplicationUser user, Query query, PagerFilter pager);
}
