/*
 * Checks what the plug-in's REST endpoints answer when a sync fails Jira's validation, when a Jira
 * status maps to a status Synack does not have, and when a mapping id is unknown. Each test starts
 * a fresh Stands configured with Synack as source of truth and comments going from Synack to Jira.
 */
package com.bramenia.jira;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the plug-in answers when Jira or Synack refuses, or an id is unknown. */
public class ErrorPathsTest {
    private Stands stands;

    @Before
    public void start() throws Exception {
        stands = new Stands();
        stands.configure("synack", "synack_to_jira");
    }

    @After
    public void stop() {
        stands.stop();
    }

    @Test
    public void syncWithAnUnknownUserOrProjectIsInvalid() throws Exception {
        // Only the username is posted here; the sync then answers 500 with the Result as JSON,
        // whose message lists Jira's field errors by field.
        stands.plugin("POST", "configuration", "{'username':'nobody'}");
        Stands.Answer unknownUser = stands.plugin("POST", "jira/sync", null);
        assertEquals(500, unknownUser.code);
        assertTrue(unknownUser.body.contains("\"result\":false,\"message\":\"Error validating issue: {reporter="));

        stands.plugin("POST", "configuration", "{'username':'admin','projectKey':'99'}");
        Stands.Answer unknownProject = stands.plugin("POST", "jira/sync", null);
        assertEquals(500, unknownProject.code);
        assertTrue(unknownProject.body.contains("{pid=No project with id 99.}"));
    }

    @Test
    public void statusThatSynackDoesNotKnowIsNotSent() throws Exception {
        stands.plugin("POST", "jira/sync", null);
        // Closed is mapped to Archived, which is not among Synack's three statuses, so pushing
        // SEC-1's status from Jira fails on v-21.
        stands.plugin("POST", "status", "{'source':'Closed','target':'Archived'}");
        stands.plugin("POST", "configuration", "{'sourceOfTruth':'jira'}");
        stands.jira("POST", "SEC-1/transitions", "{'transition':{'id':'13'}}");
        Stands.Answer sync = stands.plugin("POST", "jira/sync", null);
        assertEquals(500, sync.code);
        assertTrue(sync.body.contains("Status not found on updating Synack: v-21, Archived"));
        // Synack still shows Pending Fix, so the failed status was never written there.
        assertEquals("Pending Fix", stands.synack("GET", "v1/vulnerabilities", null).json().get(0).get("vulnerability_status").get("text").asText());
    }

    @Test
    public void unknownMappingIdsAreRefused() throws Exception {
        // Unknown field and status ids answer 500, while deleting an unknown configuration id
        // answers 304 Not Modified.
        assertEquals(500, stands.plugin("PUT", "field/999", "{'target':'Title'}").code);
        assertEquals(500, stands.plugin("DELETE", "status/999", null).code);
        assertEquals(304, stands.plugin("DELETE", "configuration/999", null).code);
    }
}
