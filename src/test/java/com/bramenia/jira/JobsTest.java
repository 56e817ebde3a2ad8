/*
 * Drives the plug-in end to end through its REST paths, with a fresh Stands for each test: stored
 * settings and who may change them, the Synack connection test, the lists of fields and statuses
 * still free to map, project and issue type lookups, the test issue, sync in one or both
 * directions, and the scheduled sync job. Most tests call configure first so that fields and
 * statuses are mapped, then check the outcome through the plug-in and directly in Jira and Synack.
 * The host's scheduler is read to count sync jobs and see their intervals.
 */
package com.bramenia.jira;

import com.bramenia.jira.scheduler.SyncJobRunnerImpl;
import com.atlassian.scheduler.status.JobDetails;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** One test a job of the plug-in, called as its users call it. */
public class JobsTest {
    private Stands stands;

    @Before
    public void start() throws Exception {
        stands = new Stands();
    }

    @After
    public void stop() {
        stands.stop();
    }

    /**
     * Jobs registered under the sync runner's key; their count is how these tests tell whether a
     * sync is scheduled.
     */
    private List<JobDetails> syncJobs() {
        return stands.host.scheduler.getJobsByJobRunnerKey(SyncJobRunnerImpl.JOB_RUNNER_KEY);
    }

    /**
     * Gathers the text of each element of a JSON array or object, in iteration order, so lists
     * from the plug-in can be compared as plain strings.
     */
    private static List<String> values(JsonNode node) {
        List<String> values = new ArrayList<>();
        node.forEach(value -> values.add(value.asText()));
        return values;
    }

    @Test
    public void configurationIsStoredAndAChangedIntervalReschedules() throws Exception {
        // The first POST stores all eight settings with a token of t; the PUT then changes only
        // the token, since the later read shows TOKEN alongside the other stored values.
        assertEquals(201, stands.plugin("POST", "configuration", "{'url':'" + stands.synackUrl() + "','token':'t','username':'admin',"
                + "'projectKey':'10000','issueType':'10001','sourceOfTruth':'jira','commentSyncMode':null,'refreshInterval':'15'}").code);
        assertEquals(201, stands.plugin("PUT", "configuration", "{'token':'" + Stands.TOKEN + "'}").code);
        // The user dev, not the administrator, gets 403 on every way of changing the
        // configuration.
        assertEquals(403, stands.pluginAs("dev", "POST", "configuration", "{'token':'other'}").code);
        assertEquals(403, stands.pluginAs("dev", "PUT", "configuration", "{'token':'other'}").code);
        assertEquals(403, stands.pluginAs("dev", "DELETE", "configuration/1", null).code);
        JsonNode stored = stands.plugin("GET", "configuration", null).json();
        // All eight keys come back, and a null commentSyncMode stays a JSON null rather than
        // becoming text.
        assertEquals(8, stored.size());
        assertTrue(stored.get("commentSyncMode").isNull());
        assertEquals(Stands.TOKEN, stored.get("token").asText());
        assertEquals("jira", stored.get("sourceOfTruth").asText());
        // Synack's statuses are fetched with the stored url and token, so 200 shows those settings
        // are usable.
        assertEquals(200, stands.plugin("GET", "synack/statuses", null).code);
        assertEquals(304, stands.plugin("DELETE", "configuration/999", null).code);
    }

    @Test
    public void connectionTestAnswersSynacksStatus() throws Exception {
        // The connection test passes on Synack's answer: 200 for the right token, 401 for a wrong
        // one, and 403 for a user who is not the administrator.
        assertEquals(200, stands.plugin("POST", "synack/test", "{'url':'" + stands.synackUrl() + "','token':'" + Stands.TOKEN + "'}").code);
        assertEquals(401, stands.plugin("POST", "synack/test", "{'url':'" + stands.synackUrl() + "','token':'wrong'}").code);
        assertEquals(403, stands.pluginAs("dev", "POST", "synack/test", "{'url':'" + stands.synackUrl() + "','token':'" + Stands.TOKEN + "'}").code);
    }

    @Test
    public void fieldMappingsLeaveMappedFieldsOut() throws Exception {
        // Jira's fields for project 10000 and issue type 10001 come sorted by name and without
        // Issue Type, as JiraFieldUtils prepares them; natural String order is the same order
        // sortFieldsByNames uses.
        List<String> jiraFields = values(stands.plugin("GET", "jira/fields/10000/10001", null).json());
        List<String> sorted = new ArrayList<>(jiraFields);
        sorted.sort(null);
        assertEquals(sorted, jiraFields);
        assertFalse(jiraFields.contains("Issue Type"));
        assertTrue(jiraFields.contains("Summary"));
        // Synack offers 16 fields before anything is mapped.
        assertEquals(16, stands.plugin("GET", "synack/fields", null).json().size());

        // Mapping Summary to Title takes both out of the lists of what is still free to map; the
        // PUT then changes only the target of that one mapping.
        String id = stands.plugin("POST", "field", "{'source':'Summary','target':'Title'}").json().get("id").asText();
        assertFalse(values(stands.plugin("GET", "jira/fields/10000/10001", null).json()).contains("Summary"));
        assertFalse(values(stands.plugin("GET", "synack/fields", null).json()).contains("Title"));
        stands.plugin("PUT", "field/" + id, "{'target':'Description'}");
        assertEquals("Description", stands.plugin("GET", "field/" + id, null).json().get("target").asText());
        assertEquals(1, stands.plugin("GET", "field/all", null).json().size());
        stands.plugin("DELETE", "field/" + id, null);
        assertEquals(0, stands.plugin("GET", "field/all", null).json().size());
    }

    @Test
    public void statusMappingsLeaveMappedStatusesOut() throws Exception {
        stands.plugin("POST", "configuration", "{'url':'" + stands.synackUrl() + "','token':'" + Stands.TOKEN + "'}");
        // Jira offers 4 statuses for this project and issue type, Synack the 3 in the Stands data.
        assertEquals(4, stands.plugin("GET", "jira/statuses/10000/10001", null).json().size());
        assertEquals(3, stands.plugin("GET", "synack/statuses", null).json().size());

        stands.plugin("POST", "status", "{'source':'Open','target':'Pending Fix'}");
        assertFalse(values(stands.plugin("GET", "jira/statuses/10000/10001", null).json()).contains("Open"));
        // Once Open is mapped to Pending Fix, Pending Fix leaves Synack's list and the other two
        // keep their order.
        assertEquals(values(stands.plugin("GET", "synack/statuses", null).json()).toString(), "[Fixing, Fixed]");
        assertEquals("Open", stands.plugin("GET", "status/all", null).json().get(0).get("source").asText());
    }

    @Test
    public void projectsAndIssueTypes() throws Exception {
        // Projects come keyed by id with the project key as value, issue types keyed by id with
        // their name, and an unknown project key answers 204 No Content.
        assertEquals("SEC", stands.plugin("GET", "jira/projects", null).json().get("10000").asText());
        assertEquals("Bug", stands.plugin("GET", "jira/issue-types/SEC", null).json().get("10001").asText());
        assertEquals(204, stands.plugin("GET", "jira/issue-types/NONE", null).code);
    }

    @Test
    public void vulnerabilitiesAreShownAsText() throws Exception {
        stands.configure("synack", "synack_to_jira");
        // Vulnerabilities come as an object keyed by position, 0 and 1, each with the same 16
        // fields that synack/fields lists, and nested values such as Listing as JSON text.
        JsonNode vulnerabilities = stands.plugin("GET", "synack/vulnerabilities", null).json();
        assertEquals(2, vulnerabilities.size());
        assertEquals(16, vulnerabilities.get("0").size());
        assertEquals("v-21", vulnerabilities.get("0").get("Id").asText());
        assertTrue(vulnerabilities.get("0").get("Listing").asText().contains("\"codename\":\"BIRD\""));
    }

    @Test
    public void testIssueIsCreatedThroughTheFieldMappings() throws Exception {
        stands.configure("synack", "synack_to_jira");
        // Only POST creates the test issue; GET answers 405. The summary text names the mapping
        // itself, Summary and Description, not data from a vulnerability.
        assertEquals(405, stands.plugin("GET", "jira/issue", null).code);
        Stands.Answer created = stands.plugin("POST", "jira/issue", null);
        assertEquals(200, created.code);
        assertEquals("Issue created: SEC-1", created.body);
        assertEquals("Summary Using Description", stands.jira("GET", "SEC-1", null).json().get("fields").get("summary").asText());

        // The first listed mapping is the Summary one, so deleting it leaves the issue without a
        // summary and Jira's validation fails with 500 and its field error.
        stands.plugin("DELETE", "field/" + stands.plugin("GET", "field/all", null).json().get(0).get("id").asText(), null);
        Stands.Answer invalid = stands.plugin("POST", "jira/issue", null);
        assertEquals(500, invalid.code);
        assertTrue(invalid.body.contains("summary=You must specify a summary"));
    }

    @Test
    public void syncCreatesThenUpdatesOneIssuePerVulnerability() throws Exception {
        stands.configure("synack", "synack_to_jira");
        // The first sync creates SEC-1 for v-21 and SEC-2 for v-2; the second must find those
        // issues and update them, and the missing SEC-3 shows none was made twice, although v-21
        // holds v-2 as text.
        assertEquals(200, stands.plugin("POST", "jira/sync", null).code);
        Stands.Answer second = stands.plugin("POST", "jira/sync", null);
        assertEquals(200, second.code);
        assertTrue(second.body.contains("Issue updated: SEC-2"));
        assertEquals(404, stands.jira("GET", "SEC-3", null).code);

        JsonNode first = stands.jira("GET", "SEC-1", null).json().get("fields");
        // Each mapped field as Jira keeps it, for example category parent and display joined as
        // Web > XSS, and updated_at 2026-11-03T14:25:00.000Z cut to 2026-11-03T14:25; closed_at is
        // null for v-21, so its Closed field is null.
        assertEquals("Description v-21", first.get("summary").asText());
        assertEquals("Impact", first.get("description").asText());
        assertEquals("v-21", first.get("customfield_10100").asText());
        assertEquals("Web > XSS", first.get("customfield_10101").asText());
        assertEquals("Codename: BIRD\nLink: x\nCategory: Web\nSlug: bird", first.get("customfield_10102").asText());
        assertEquals("1. Open\nURL: https://s\nPort: 443\n[^shot-v-21.txt]\n\n", first.get("customfield_10103").asText());
        assertEquals("1. type: url\nvalue: https://s\n\n", first.get("customfield_10104").asText());
        assertEquals("2026-11-03T14:25", first.get("customfield_10105").asText());
        assertTrue(first.get("customfield_10106").isNull());
        // The tag high risk becomes the label high_risk, with the space turned to an underscore.
        assertEquals("[high_risk]", values(first.get("labels")).toString());
        // Synack's comment is posted as the admin with the Synack author in bold and its
        // attachment shown as a thumbnail; the two attachments are the step's file and log.txt.
        assertEquals("[Alex Admin: *Sam (Synack):* Seen on staging.\n\n!log.txt|thumbnail!]", values(first.get("comments")).toString());
        assertEquals(2, first.get("attachments").size());
        // Synack's Pending Fix maps back to Open and v-2's Fixed to Resolved, with v-2's closed_at
        // kept to the minute.
        assertEquals("Open", first.get("status").asText());
        JsonNode fixed = stands.jira("GET", "SEC-2", null).json().get("fields");
        assertEquals("Resolved", fixed.get("status").asText());
        assertEquals("2026-11-30T12:00", fixed.get("customfield_10106").asText());
    }

    @Test
    public void bothWaysCommentsAndJiraAsSourceOfTruthReachSynack() throws Exception {
        // With comments both ways, a Jira comment and transition 11 are made on SEC-1 while Synack
        // moves v-21 to Fixed; with Synack as source of truth the next sync leaves SEC-1 Resolved.
        stands.configure("synack", "both_ways");
        stands.plugin("POST", "jira/sync", null);
        stands.jira("POST", "SEC-1/comment", "{'body':'Fixed in review.'}");
        stands.jira("POST", "SEC-1/transitions", "{'transition':{'id':'11'}}");
        stands.synack("PUT", "v1/vulnerabilities/v-21", "{'status_id':3}");
        stands.plugin("POST", "jira/sync", null);
        assertEquals("Resolved", stands.jira("GET", "SEC-1", null).json().get("fields").get("status").asText());
        // After switching the source of truth to Jira, transition 32 is what the next sync pushes,
        // ending as Fixing in Synack.
        stands.plugin("POST", "configuration", "{'sourceOfTruth':'jira'}");
        stands.jira("POST", "SEC-1/transitions", "{'transition':{'id':'32'}}");
        assertEquals(200, stands.plugin("POST", "jira/sync", null).code);

        JsonNode comments = stands.synack("GET", "v1/vulnerabilities/v-21/comments", null).json();
        // Synack holds its own comment plus the Jira one, prefixed with the author and (Jira), and
        // Jira still has two comments, so the comment is not echoed back.
        assertEquals(2, comments.size());
        assertEquals("Alex Admin (Jira): Fixed in review.", comments.get(1).get("body").asText());
        JsonNode vulnerability = stands.synack("GET", "v1/vulnerabilities", null).json().get(0);
        assertEquals("Fixing", vulnerability.get("vulnerability_status").get("text").asText());
        assertEquals("high risk", vulnerability.get("tag_list").get(0).get("name").asText());
        assertEquals(2, stands.jira("GET", "SEC-1", null).json().get("fields").get("comments").size());
    }

    /**
     * Polls every 100 ms for up to 30 seconds for SEC-2, which exists only after a sync has run,
     * then asserts it is there.
     */
    private void awaitSync() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (stands.jira("GET", "SEC-2", null).code != 200 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(200, stands.jira("GET", "SEC-2", null).code);
    }

    @Test
    public void syncJobIsScheduledRescheduledAndUnscheduled() throws Exception {
        // The interval of 15 stored by configure leaves no job; posting an interval of 5 schedules
        // one, at 5 × 60000 = 300000 ms.
        stands.configure("synack", "synack_to_jira");
        assertEquals(0, syncJobs().size());
        stands.plugin("POST", "configuration", "{'refreshInterval':'5'}");
        assertEquals(1, syncJobs().size());
        assertEquals(5 * 60000, syncJobs().get(0).getJobConfig().getSchedule().getIntervalInMillis());
        awaitSync();

        // Stopping the host removes its jobs; starting it again on the same database schedules one
        // again from the stored configuration.
        stands.host.stop();
        assertEquals(0, syncJobs().size());
        stands.startHost();
        assertEquals(1, syncJobs().size());
        awaitSync();
        String jobId = syncJobs().get(0).getJobId().toString();
        // Changing the interval to 7 replaces the job with one of a new id rather than altering
        // the old one.
        stands.plugin("PUT", "configuration", "{'refreshInterval':'7'}");
        assertEquals(1, syncJobs().size());
        assertNotEquals(jobId, syncJobs().get(0).getJobId().toString());
        assertEquals(7 * 60000, syncJobs().get(0).getJobConfig().getSchedule().getIntervalInMillis());
    }
}
