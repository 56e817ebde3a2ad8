/*
 * Checks the parsers that turn Synack's JSON into Jira text, and the field list preparation, by
 * calling them directly without any server.
 */
package com.bramenia.jira;

import com.bramenia.jira.utils.JiraFieldUtils;
import com.bramenia.jira.utils.ParseFieldsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The parsers and field rules that the sync rests on. */
public class RulesTest {

    @Test
    public void listingAndCategoryBecomeText() throws Exception {
        // A missing slug prints as null, and the category joins parent and display with " > ".
        assertEquals("Codename: C\nLink: l\nCategory: Web\nSlug: null",
                ParseFieldsUtil.parseListing("{\"codename\":\"C\",\"link\":\"l\",\"category\":\"Web\"}"));
        assertEquals("Web > XSS", ParseFieldsUtil.parseCategory("{\"parent\":\"Web\",\"display\":\"XSS\"}"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void validationStepsShowOnlyWhatIsGivenAndCollectAttachments() throws Exception {
        // Only values that are given appear: the second step's null url and port 0 are left out,
        // underscored keys become words such as Ip address, and attachments are found under either
        // spelling of the key.
        Map<String, Object> steps = ParseFieldsUtil.parseValidationSteps("[{\"number\":1,\"detail\":\"Open\",\"url\":\"https://s\","
                + "\"ip_address\":\"10.0.0.1\",\"port\":8080,\"port_type\":\"tcp\",\"attachments\":[{\"id\":5,\"url\":\"https://f\",\"file_name\":\"a.png\"}]},"
                + "{\"number\":2,\"detail\":\"Look\",\"url\":null,\"port\":0,\"Attachments\":[{\"id\":6,\"url\":\"https://g\",\"file_name\":\"b.png\"}]}]");
        assertEquals("1. Open\nURL: https://s\nIp address: 10.0.0.1\nPort: 8080\nPort type: tcp\n[^a.png]\n\n2. Look\n[^b.png]\n\n", steps.get("display"));
        // Attachments are keyed by id, each as url and file name joined by a bar; an empty array
        // gives an empty display.
        Map<Integer, String> attachments = (Map<Integer, String>) steps.get("attachments");
        assertEquals("https://f|a.png", attachments.get(5));
        assertEquals("https://g|b.png", attachments.get(6));
        assertEquals("", ParseFieldsUtil.parseValidationSteps("[]").get("display"));
    }

    @Test
    public void exploitableLocationsListEachKeyOnce() throws Exception {
        // Each location is numbered, lists its own keys once as key: value, and ends with a blank
        // line.
        assertEquals("1. type: url\nvalue: https://s\n\n2. type: ip\nport: 22\n\n",
                ParseFieldsUtil.parseExploitableLocations("[{\"type\":\"url\",\"value\":\"https://s\"},{\"type\":\"ip\",\"port\":22}]"));
    }

    @Test
    public void labelsReplaceTheListAndStatusAndCommentIdAreRead() throws Exception {
        List<String> labels = new ArrayList<>(Arrays.asList("old"));
        // parseLabels returns null and replaces the list's contents with the tag names, so old is
        // gone.
        assertNull(ParseFieldsUtil.parseLabels("[{\"id\":1,\"name\":\"high risk\"},{\"name\":\"web\"}]", labels));
        assertEquals(Arrays.asList("high risk", "web"), labels);
        assertEquals("Fixed", ParseFieldsUtil.parseStatus("{\"id\":3,\"text\":\"Fixed\"}"));
        assertEquals("42", ParseFieldsUtil.parseCommentId("{\"id\":42,\"body\":\"b\"}"));
    }

    @Test
    public void fieldsLoseIssueTypeAndAreSortedByName() {
        // A HashMap has no order, so the order of the result proves the sort by display name.
        Map<String, String> fields = new HashMap<>();
        fields.put("summary", "Summary");
        fields.put("issuetype", "Issue Type");
        fields.put("customfield_1", "Area");
        fields.put("description", "Description");
        Map<String, String> shown = JiraFieldUtils.sortFieldsByNames(JiraFieldUtils.removeIssueType(fields));
        assertEquals(Arrays.asList("Area", "Description", "Summary"), new ArrayList<>(shown.values()));
        assertFalse(shown.containsKey("issuetype"));
    }
}
