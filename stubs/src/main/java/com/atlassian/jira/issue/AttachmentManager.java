package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.io.IOException;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface AttachmentManager {
    ChangeItemBean createAttachment(CreateAttachmentParamsBean bean) throws IOException;
}
