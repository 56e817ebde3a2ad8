package com.atlassian.modzdetector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class IOUtils {
    public static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        for (int n; (n = in.read(buffer)) > 0; total += n) {
            out.write(buffer, 0, n);
        }
        return total;
    }
}
