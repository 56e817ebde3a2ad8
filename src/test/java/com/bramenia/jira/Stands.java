/*
 * Starts the plug-in's host and a Synack server on free ports and calls both over HTTP as a user
 * would, giving each call's status and body back as an Answer. The host keeps its data in an
 * in-memory H2 database named per instance, so startHost can restart it on the same data while the
 * Synack server keeps running. configure sets up a full mapping that most tests rely on before
 * syncing.
 */
package com.bramenia.jira;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import stubs.JiraHost;
import stubs.SynackStandIn;

/**
 * Starts the plug-in in the Jira stand-in host (H2 in memory, free ports) and the Synack stand-in on
 * the data below, and calls them as a user does: in Jira as the administrator unless another user is
 * named. The first vulnerability's id holds the second's, as Jira's fuzzy search sees it.
 */
public class Stands {
    /**
     * The bearer token the Synack server expects, used in configurations and in direct Synack
     * calls.
     */
    public static final String TOKEN = "test-token";
    /**
     * Written with apostrophes for readability and turned into double quotes at the end, so the
     * data itself cannot contain an apostrophe. It holds three statuses, v-21 in Pending Fix
     * tagged high risk with one comment, and v-2 Fixed and closed.
     */
    private static final String SYNACK_DATA = ("{'token':'" + TOKEN + "','user':{'name':'Sam'},"
            + "'statuses':[{'id':1,'text':'Pending Fix'},{'id':2,'text':'Fixing'},{'id':3,'text':'Fixed'}],"
            + "'tags':[{'id':1,'name':'high risk'}],"
            + "'vulnerabilities':[" + vulnerability("v-21", 1, "Pending Fix", "[{'name':'high risk'}]", "null") + ","
            + vulnerability("v-2", 3, "Fixed", "[]", "'2026-11-30T12:00:00Z'") + "],"
            + "'comments':{'v-21':[{'id':50,'body':'Seen on staging.','User':{'name':'Sam'},"
            + "'attachments':[{'id':90,'url':'${base}/files/log.txt','file_name':'log.txt'}]}]},"
            + "'files':{'log.txt':'GET /search 200','shot.txt':'<script>'}}").replace('\'', '"');
    public JiraHost host;
    private final HttpServer synack;
    private final int synackPort = freePort();
    /**
     * A random UUID gives each instance its own database, and DB_CLOSE_DELAY=-1 keeps H2 from
     * dropping it when connections close, so a restarted host finds its data.
     */
    private final String database = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
    private int jiraPort;

    public Stands() throws Exception {
        synack = SynackStandIn.start(synackPort, SYNACK_DATA);
        startHost();
    }

    /**
     * The attachment id is 9 followed by the status id, so 91 for v-21 and 93 for v-2, and the
     * file name carries the vulnerability id, keeping the two attachments apart.
     */
    private static String vulnerability(String id, int statusId, String status, String tags, String closedAt) {
        return "{'id':'" + id + "','title':'Title " + id + "','description':'Description " + id + "','impact':'Impact',"
                + "'recommended_fix':'Fix','link':'l','cvss_final':6.1,'vulnerability_status':{'id':" + statusId + ",'text':'" + status + "'},"
                + "'listing':{'codename':'BIRD','link':'x','category':'Web','slug':'bird'},'category':{'parent':'Web','display':'XSS'},"
                + "'validation_steps':[{'number':1,'detail':'Open','url':'https://s','port':443,"
                + "'attachments':[{'id':9" + statusId + ",'url':'${base}/files/shot.txt','file_name':'shot-" + id + ".txt'}]}],"
                + "'tag_list':" + tags + ",'exploitable_locations':[{'type':'url','value':'https://s'}],"
                + "'resolved_at':null,'updated_at':'2026-11-03T14:25:00.000Z','closed_at':" + closedAt + "}";
    }

    /** (Re)starts the host on the same database, as a restart of Jira would. */
    public final void startHost() throws Exception {
        // A new port on each start, so calls read jiraPort afresh rather than keeping an old URL.
        jiraPort = freePort();
        host = new JiraHost(jiraPort, database, new File("stubs/jira-data.json"));
    }

    public void stop() {
        host.stop();
        synack.stop(0);
    }

    /** Stores all eight settings, then maps the fields and statuses. */
    public void configure(String sourceOfTruth, String commentSyncMode) throws Exception {
        plugin("POST", "configuration", "{'url':'" + synackUrl() + "','token':'" + TOKEN + "','username':'admin',"
                + "'projectKey':'10000','issueType':'10001','sourceOfTruth':'" + sourceOfTruth + "','commentSyncMode':'"
                + commentSyncMode + "','refreshInterval':'15'}");
        // Pairs are Jira field:Synack field, split on the colon into source and target; statuses
        // below follow the same form.
        String[] fields = {"Summary:Description", "Description:Impact", "Synack Id:Id", "Synack Category:Category",
            "Synack Listing:Listing", "Synack Validation Steps:Validation Steps", "Synack Exploitable Locations:Exploitable Locations",
            "Synack Updated:Updated At", "Synack Closed:Closed At", "Labels:Tag List"};
        for (String field : fields) {
            plugin("POST", "field", "{'source':'" + field.split(":")[0] + "','target':'" + field.split(":")[1] + "'}");
        }
        for (String status : new String[] {"Open:Pending Fix", "In Progress:Fixing", "Resolved:Fixed"}) {
            plugin("POST", "status", "{'source':'" + status.split(":")[0] + "','target':'" + status.split(":")[1] + "'}");
        }
    }

    public String synackUrl() {
        return "http://localhost:" + synackPort;
    }

    public Answer plugin(String method, String path, String body) throws Exception {
        return pluginAs("admin", method, path, body);
    }

    /** Calls the plug-in as a user of stubs/jira-data.json, whose password is the user's name. */
    public Answer pluginAs(String user, String method, String path, String body) throws Exception {
        return call(method, "http://localhost:" + jiraPort + "/jira/rest/synack/1.0/" + path, body, basic(user));
    }

    private static String basic(String user) throws Exception {
        // HTTP Basic with the user name also as password.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8"));
    }

    public Answer jira(String method, String path, String body) throws Exception {
        return call(method, "http://localhost:" + jiraPort + "/jira/rest/api/2/issue/" + path, body, basic("admin"));
    }

    public Answer synack(String method, String path, String body) throws Exception {
        return call(method, "http://localhost:" + synackPort + "/" + path, body, "Bearer " + TOKEN);
    }

    private static Answer call(String method, String url, String body, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The body's apostrophes become double quotes here, as in the Synack data, so tests can
        // write JSON with single quotes.
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.replace('\'', '"').getBytes("UTF-8"));
            }
        }
        int code = connection.getResponseCode();
        // Codes of 400 and above come on the error stream, which can be null, for example with no
        // body; an empty stream stands in then.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes the whole stream one token; with no token the body is the empty
        // string.
        Scanner text = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
        return new Answer(code, text.hasNext() ? text.next() : "");
    }

    private static int freePort() {
        // Binding port 0 lets the system pick a free port, which is read and released for the
        // server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A status code and the body that came with it. */
    public static class Answer {
        public final int code;
        public final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public JsonNode json() throws Exception {
            // Parses the body on each call; a body that is not JSON throws.
            return new ObjectMapper().readTree(body);
        }
    }
}
