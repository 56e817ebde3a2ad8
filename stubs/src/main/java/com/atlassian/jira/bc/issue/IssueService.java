/*
 * Declares issue create, update and transition, each checked by a validate call whose result the
 * matching action then takes.
 */
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface IssueService {
    IssueInputParameters newIssueInputParameters();

    CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters);

    IssueResult create(ApplicationUser user, CreateValidationResult result);

    UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters parameters);

    IssueResult update(ApplicationUser user, UpdateValidationResult result);

    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters parameters);

    IssueResult transition(ApplicationUser user, TransitionValidationResult result);

    /** An issue, or the errors by field that stopped it. */
    class IssueResult {
        private final Issue issue;
        private final Map<String, String> errorCollection;

        public IssueResult(Issue issue, Map<String, String> errorCollection) {
            this.issue = issue;
            this.errorCollection = errorCollection;
        }

        public boolean isValid() {
            return errorCollection.isEmpty();
        }

        public Issue getIssue() {
            return issue;
        }

        /**
         * A plain field-to-message map in this stub, where Jira gives an ErrorCollection object.
         */
        public Map<String, String> getErrorCollection() {
            return errorCollection;
        }
    }

    class CreateValidationResult extends IssueResult {
        public CreateValidationResult(Issue issue, Map<String, String> errorCollection) {
            super(issue, errorCollection);
        }
    }

    class UpdateValidationResult extends IssueResult {
        public final IssueInputParameters parameters;

        public UpdateValidationResult(Issue issue, Map<String, String> errorCollection, IssueInputParameters parameters) {
            super(issue, errorCollection);
            this.parameters = parameters;
        }
    }

    class TransitionValidationResult extends IssueResult {
        public final Status destination;

        public TransitionValidationResult(Issue issue, Map<String, String> errorCollection, Status destination) {
            super(issue, errorCollection);
            this.destination = destination;
        }
    }
}
