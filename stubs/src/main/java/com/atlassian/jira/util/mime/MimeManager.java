package com.atlassian.jira.util.mime;

import java.io.InputStream;
import java.net.URLConnection;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class MimeManager {
    /**
     * The stream is ignored; Jira reads its mime types from it.
     */
    public MimeManager(InputStream mimeTypes) {
    }

    public String getSuggestedMimeType(String filename) {
        String type = URLConnection.guessContentTypeFromName(filename);
        return type == null ? "application/octet-stream" : type;
    }
}
