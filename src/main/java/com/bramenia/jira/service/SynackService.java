/*
 * Client for the remote vulnerability API. It reads a base url and bearer token from stored
 * configuration, then sends GET, PUT and POST calls for statuses, tags, vulnerabilities and
 * comments, turning the JSON replies into maps. Each API method re-runs init first while url is
 * still null, so configuration saved after startup is picked up. Each method checks the HTTP
 * status code itself and returns null or a failed Result instead of throwing. SyncService reads
 * vulnerabilities through findAllVulnerabilities.
 */
package com.bramenia.jira.service;

import com.bramenia.jira.db.dao.ConfigurationDAO;
import com.bramenia.jira.db.dao.MappingDAO;
import com.bramenia.jira.db.entity.ConfigurationEntity;
import com.bramenia.jira.utils.ParseFieldsUtil;
import com.bramenia.jira.validator.Result;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SynackService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynackService.class);
    /**
     * These are the names of the configuration entries that hold the API base address and the
     * bearer token.
     */
    private static final String URL = "url";
    private static final String TOKEN = "token";
    private static final String STATUSES_ENDPOINT = "/v1/vulnerability_statuses";
    private static final String TAGS_ENDPOINT = "/v1/vulnerability_tags";
    /**
     * Same collection path as VULNERABILITIES_ENDPOINT plus a filter requesting attachments, and
     * only findAllVulnerabilities uses it.
     */
    private static final String GET_VULNERABILITIES_ENDPOINT = "/v1/vulnerabilities?filter[include_attachments]=1";
    private static final String VULNERABILITIES_ENDPOINT = "/v1/vulnerabilities";
    private static final String COMMENTS_URL = "/comments";
    private static final String COMMENT = "comment";
    private static final String BODY = "body";
    private static final String STATUS = "status_id";
    private static final String TAGS = "tags";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String USER = "User";
    /**
     * One transport is shared by all requests, and each builder makes a fresh request factory on
     * it with STATUS_TO_CALLER.
     */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    // Hands every answer to the code, whose own checks read Synack's status.
    private static final HttpRequestInitializer STATUS_TO_CALLER = request -> request.setThrowExceptionOnExecuteError(false);
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Numbered display names of the vulnerability fields passed on to issues.
     * findAllVulnerabilities reads each one from the JSON key made by lowercasing the name and
     * replacing spaces with underscores. For example, "Vulnerability Status" becomes
     * "vulnerability_status".
     */
    private static final Map<Integer, String> synackFields = new HashMap<Integer, String>() {{
        put(1, "Id");
        put(2, "Description");
        put(3, "Listing");
        put(4, "Vulnerability Status");
        put(5, "Cvss Final");
        put(6, "Category");
        put(7, "Validation Steps");
        put(8, "Impact");
        put(9, "Recommended Fix");
        put(10, "Link");
        put(11, "Title");
        put(12, "Tag List");
        put(13, "Exploitable Locations");
        put(14, "Resolved At");
        put(15, "Updated At");
        put(16, "Closed At");
    }};

    @Inject
    ConfigurationDAO configurationDAO;

    @Inject
    MappingDAO mappingDAO;

    /**
     * Both stay null until init finds both entries with values. The API methods test url to decide
     * whether to call init again.
     */
    private String url;
    private String token;

    /**
     * Runs after injection. It sets url and token together or not at all, and on any missing entry
     * or value it only logs.
     */
    @PostConstruct
    public void init() {
        ConfigurationEntity urlEntity = configurationDAO.findByName(URL);
        ConfigurationEntity tokenEntity = configurationDAO.findByName(TOKEN);
        if (urlEntity == null || urlEntity.getValue() == null || tokenEntity == null || tokenEntity.getValue() == null) {
            LOGGER.error("Empty/Null url or token");
        } else {
            url = urlEntity.getValue();
            token = tokenEntity.getValue();
        }
    }

    /* Auth */
    public void setAuthRequestHeader(HttpRequest request, String token) {
        HttpHeaders headers = request.getHeaders();
        headers.setAuthorization("Bearer " + token);
        request.setHeaders(headers);
    }

    /**
     * The three builders differ only in HTTP verb and set no headers, so callers add authorization
     * and content type.
     */
    public HttpRequest getHttpRequest(String url) throws Exception {
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(STATUS_TO_CALLER);
        return requestFactory.buildGetRequest(new GenericUrl(url));
    }

    public HttpRequest putHttpRequest(String url, HttpContent content) throws Exception {
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(STATUS_TO_CALLER);
        return requestFactory.buildPutRequest(new GenericUrl(url), content);
    }

    public HttpRequest postHttpRequest(String url, HttpContent content) throws Exception {
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(STATUS_TO_CALLER);
        return requestFactory.buildPostRequest(new GenericUrl(url), content);
    }

    /* Statuses */
    public Map<Integer, String> findAllStatuses() throws Exception {
        // This is the only method that checks isMinimumConfigurationAvailable. With no
        // configuration it returns an empty map, which makes updateStatus report the status as not
        // found.
        if (url == null) {
            init();
        }
        if (!isMinimumConfigurationAvailable()) {
            LOGGER.warn("No configuration for Synack API found");
            return new HashMap<>();
        }
        HttpRequest request = getHttpRequest(url + STATUSES_ENDPOINT);
        setAuthRequestHeader(request, token);
        HttpResponse response = request.execute();
        if (response == null) {
            LOGGER.error("No status found on Synack API");
            return null;
        } else if (response.getStatusCode() == 200) {
            // The body must be a JSON array of objects with "id" and "text". The map goes from id
            // to text, and a repeated id keeps its last text.
            JSONArray jsonArray = new JSONArray(response.parseAsString());
            Map<Integer, String> result = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                result.put(jsonObject.getInt(ID), jsonObject.getString("text"));
            }
            return result;
        } else {
            LOGGER.error("No status found on Synack API. Response: " + response.getStatusCode() + ", " + response.parseAsString());
            return null;
        }
    }

    public Result updateStatus(String vulnerabilityId, String status) throws Exception {
        if (url == null) {
            init();
        }
        Map<Integer, String> statusMap = findAllStatuses();
        // The id is found by exact, case-sensitive text match. For example, with statuses {3:
        // "Resolved"}, asking for "Resolved" sends status_id 3. If several ids share one text, the
        // first in map iteration order wins.
        Map.Entry<Integer, String> entry = statusMap.entrySet().stream()
                .filter(p -> p.getValue().equals(status))
                .findFirst()
                .orElse(null);
        if (entry != null) {
            Integer statusId = entry.getKey();
            Map<String, Integer> content = new HashMap<>();
            content.put(STATUS, statusId);
            // The body is the JSON object with status_id, sent by PUT to the vulnerability's own
            // path.
            HttpRequest request = putHttpRequest(url + VULNERABILITIES_ENDPOINT + "/" + vulnerabilityId, new JsonHttpContent(JSON_FACTORY, content));
            setAuthRequestHeader(request, token);
            HttpHeaders headers = request.getHeaders();
            headers.setContentType("application/json");
            request.setHeaders(headers);
            HttpResponse response = request.execute();
            // Any code of 300 or above, redirects included, counts as failure.
            if (response.getStatusCode() >= 300) {
                LOGGER.error("Error Updating status. Code: " + response.getStatusCode() + ", Message: " + response.parseAsString());
                return new Result(Boolean.FALSE, "Error Updating status. Code: " + response.getStatusCode() + ", Message: " + response.parseAsString());
            } else {
                // On success the Result message is the HTTP reason phrase, such as "OK".
                return new Result(Boolean.TRUE, response.getStatusMessage());
            }
        } else {
            LOGGER.error("Status not found on updating Synack: " + vulnerabilityId + ", " + status);
            return new Result(Boolean.FALSE, "Status not found on updating Synack: " + vulnerabilityId + ", " + status);
        }
    }

    /* Tags */
    public Map<Integer, String> findAllTags() throws Exception {
        if (url == null) {
            init();
        }
        HttpRequest request = getHttpRequest(url + TAGS_ENDPOINT);
        setAuthRequestHeader(request, token);
        HttpResponse response = request.execute();
        if (response == null) {
            LOGGER.error("No tags found on Synack API");
            return null;
        } else if (response.getStatusCode() == 200) {
            // Expects a JSON array of objects with "id" and "name", and yields a map from id to
            // name.
            JSONArray jsonArray = new JSONArray(response.parseAsString());
            Map<Integer, String> result = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                result.put(jsonObject.getInt(ID), jsonObject.getString(NAME));
            }
            return result;
        } else {
            LOGGER.error("No tags found on Synack API. Response: " + response.getStatusCode() + ", " + response.parseAsString());
            return null;
        }
    }

    public String addTag(String name) throws Exception {
        // A null or empty name returns null without sending any request.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        if (url == null) {
            init();
        }
        Map<String, String> content = new HashMap<>();
        content.put(NAME, name);
        HttpRequest request = postHttpRequest(url + TAGS_ENDPOINT, new JsonHttpContent(JSON_FACTORY, content));
        setAuthRequestHeader(request, token);
        HttpHeaders headers = request.getHeaders();
        headers.setContentType("application/json");
        request.setHeaders(headers);
        HttpResponse response = request.execute();
        if (response.getStatusCode() >= 300) {
            LOGGER.error("Error Creating tags. Code: " + response.getStatusCode() + ", Message: " + response.parseAsString());
            return null;
        } else {
            // On success this returns the raw body. updateTags parses it as the created tag's
            // object with id and name.
            return response.parseAsString();
        }
    }

    public String updateTags(String vulnerabilityId, List<String> tags) throws Exception {
        // A null or empty list returns null and sends nothing.
        if (CollectionUtils.isEmpty(tags)) {
            return null;
        }
        if (url == null) {
            init();
        }
        Map<Integer, String> tagsMap = findAllTags();
        for (String tag : tags) {
            // A tag counts as existing if its name matches as given, or with underscores turned
            // into spaces. For example, "sql_injection" matches a stored "sql injection", so no
            // tag is created for it. Missing tags are created and added to the local map under the
            // id the API returned.
            if (!tagsMap.values().contains(tag) && !tagsMap.values().contains(tag.replace("_", " "))) {
                String result = addTag(tag);
                // If creation fails, addTag returns null and that tag is left out of the update.
                if (StringUtils.isNotEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    tagsMap.put(jsonObject.getInt(ID), jsonObject.getString(NAME));
                }
            }
        }
        // Collects the id of every known tag whose name is in the request. For example, a request
        // ["a_b"] with known tags {7: "a b", 8: "c"} sends tags [7].
        List<Integer> tagsListToUpdate = new ArrayList<>();
        for (Integer key : tagsMap.keySet()) {
            // A tag matched by its name with spaces as underscores is sent too, as above.
            if (tags.contains(tagsMap.get(key)) || tags.contains(tagsMap.get(key).replace(" ", "_"))) {
                tagsListToUpdate.add(key);
            }
        }
        Map<String, List<Integer>> content = new HashMap<>();
        content.put(TAGS, tagsListToUpdate);
        HttpRequest request = putHttpRequest(url + VULNERABILITIES_ENDPOINT + "/" + vulnerabilityId, new JsonHttpContent(JSON_FACTORY, content));
        setAuthRequestHeader(request, token);
        HttpHeaders headers = request.getHeaders();
        headers.setContentType("application/json");
        request.setHeaders(headers);
        HttpResponse response = request.execute();
        if (response.getStatusCode() >= 300) {
            LOGGER.error("Error Updating tags. Code: " + response.getStatusCode() + ", Message: " + response.parseAsString());
            return null;
        } else {
            return response.parseAsString();
        }
    }

    /* Vulnerabilities */
    public Map<Integer, Map<String, String>> findAllVulnerabilities() throws Exception {
        if (url == null) {
            init();
        }
        HttpRequest request = getHttpRequest(url + GET_VULNERABILITIES_ENDPOINT);
        setAuthRequestHeader(request, token);
        HttpResponse response = request.execute();
        if (response != null && response.getStatusCode() == 200) {
            JSONArray jsonArray = new JSONArray(response.parseAsString());
            Map<Integer, Map<String, String>> resultMap = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, String> resultItem = new HashMap<>();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Each item gets one entry per synackFields name, holding the JSON value's
                // toString. Numbers or arrays therefore arrive as their JSON text. A missing key
                // makes JSONObject.get throw JSONException, which ends the whole call.
                for (String key : synackFields.values()) {
                    String keyFormatted = key.toLowerCase().replace(" ", "_");
                    resultItem.put(key, jsonObject.get(keyFormatted).toString());
                }
                // Keys are positions 0 to n-1 in the returned array, not vulnerability ids.
                resultMap.put(i, resultItem);
            }
            return resultMap;
        } else {
            LOGGER.error("No vulnerabilities found on Synack API. Response: " + response.getStatusCode() + ", " + response.parseAsString());
            return null;
        }
    }

    public Map<Integer, Map<String, Object>> findAllCommentsByVulnerabilityId(String vulnerabilityId) throws Exception {
        if (url == null) {
            init();
        }
        HttpRequest request = getHttpRequest(url + VULNERABILITIES_ENDPOINT + "/" + vulnerabilityId + COMMENTS_URL);
        setAuthRequestHeader(request, token);
        HttpResponse response = request.execute();
        if (response != null && response.getStatusCode() == 200) {
            JSONArray jsonArray = new JSONArray(response.parseAsString());
            Map<Integer, Map<String, Object>> resultMap = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Map<String, Object> commentMap = new HashMap<>();
                // Each comment needs a "User" object with a "name", plus a "body". The stored text
                // is the body prefixed by the author's name and a fixed source label inside
                // asterisks.
                String user = jsonObject.getJSONObject(USER).getString(NAME);
                commentMap.put(COMMENT, "*" + user + " (Synack):* " + jsonObject.getString(BODY));
                Map<Integer, String> attachmentsMap = new HashMap<>();
                // The map is stored in commentMap before parseAttachments fills it. This works
                // because both refer to the same map object.
                commentMap.put("attachments", attachmentsMap);
                ParseFieldsUtil.parseAttachments(jsonObject, attachmentsMap);
                // Keyed by the comment's remote id, unlike findAllVulnerabilities, which keys by
                // position.
                resultMap.put(jsonObject.getInt(ID), commentMap);
            }
            return resultMap;
        } else {
            LOGGER.error("No coments found on Synack API for vulnerability id: " + vulnerabilityId + ". Response: " + response.getStatusCode() + ", " + response.parseAsString());
            return null;
        }
    }

    /**
     * Posts a body field with the comment text. It returns the raw response body on success, or
     * null for any code of 300 or above.
     */
    public String createCommentByVulnerabilityId(String vulnerabilityId, String comment) throws Exception {
        if (url == null) {
            init();
        }
        Map<String, String> content = new HashMap<>();
        content.put(BODY, comment);
        HttpRequest request = postHttpRequest(url + VULNERABILITIES_ENDPOINT + "/" + vulnerabilityId + COMMENTS_URL, new JsonHttpContent(JSON_FACTORY, content));
        setAuthRequestHeader(request, token);
        HttpHeaders headers = request.getHeaders();
        headers.setContentType("application/json");
        request.setHeaders(headers);
        HttpResponse response = request.execute();
        if (response.getStatusCode() >= 300) {
            LOGGER.error("Error Creating comments. Code: " + response.getStatusCode() + ", Message: " + response.parseAsString());
            return null;
        } else {
            return response.parseAsString();
        }
    }

    /**
     * Returns the static map itself, so a caller's changes would alter what findAllVulnerabilities
     * reads.
     */
    public static Map<Integer, String> getSynackFields() {
        return synackFields;
    }

    /**
     * Both values must be non-null. Because init sets them together, url alone already tells
     * whether configuration was found.
     */
    private boolean isMinimumConfigurationAvailable() {
        return (url != null && token != null);
    }
}
