/*
 * Parameters are public fields, and build() returns the builder's single bean, so setting a value
 * after build() changes beans already returned.
 */
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class CreateAttachmentParamsBean {
    public File file;
    public String filename;
    public String contentType;
    public ApplicationUser author;
    public Issue issue;
    public boolean copySourceFile;

    public static class Builder {
        private final CreateAttachmentParamsBean bean = new CreateAttachmentParamsBean();

        public Builder file(File file) {
            bean.file = file;
            return this;
        }

        public Builder filename(String filename) {
            bean.filename = filename;
            return this;
        }

        public Builder contentType(String contentType) {
            bean.contentType = contentType;
            return this;
        }

        public Builder author(ApplicationUser author) {
            bean.author = author;
            return this;
        }

        public Builder issue(Issue issue) {
            bean.issue = issue;
            return this;
        }

        public Builder copySourceFile(boolean copySourceFile) {
            bean.copySourceFile = copySourceFile;
            return this;
        }

        public CreateAttachmentParamsBean build() {
            return bean;
        }
    }
}
