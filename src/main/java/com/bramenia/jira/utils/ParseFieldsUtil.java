/*
 * Static helpers that turn JSON strings into display text or values for issue fields. Simple
 * objects are read through a Jackson ObjectMapper into a HashMap and one key is used. Arrays are
 * walked with org.json and formatted line by line. parseValidationSteps hands each step's
 * attachment list to parseAttachments, which gathers attachment data into a map that is returned
 * alongside the formatted text. The methods share only constant key names and hold no state.
 */
package com.bramenia.jira.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParseFieldsUtil {
    private static final String TEXT = "text";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String DETAIL = "detail";
    private static final String CODENAME = "codename";
    private static final String LINK = "link";
    private static final String CATEGORY = "category";
    private static final String SLUG = "slug";
    private static final String PARENT = "parent";
    private static final String DISPLAY = "display";

    public static final String ATTACHMENTS = "attachments";
    public static final String ATTACHMENTS_CAPITAL = "Attachments";
    /**
     * Result-map key for the formatted step text; it holds the same string as DISPLAY.
     */
    public static final String STEPS = "display";
    public static final String URL = "url";
    public static final String FILE_NAME = "file_name";
    public static final String TYPE = "type";

    public static final String IP_ADDRESS = "ip_address";
    public static final String PORT = "port";
    public static final String PORT_TYPE = "port_type";


    public static final String parseStatus(String statusJson) throws Exception {
        // Returns the value under "text", or null when the object has no such key.
        HashMap<String, String> statusMap = new ObjectMapper().readValue(statusJson, HashMap.class);
        return statusMap.get(TEXT);
    }

    public static final String parseCommentId(String commentJson) throws Exception {
        HashMap<String, Integer> synackCommentMap = new ObjectMapper().readValue(commentJson, HashMap.class);
        return synackCommentMap.get(ID).toString();
    }

    /**
     * Empties the caller's list, then appends the name of each array element in order, so the list
     * rather than the return value carries the result.
     */
    public static final String parseLabels(String labelJson, List<String> valueLabelsArray) throws Exception {
        valueLabelsArray.clear();
        JSONArray jsonarray = new JSONArray(labelJson);
        for (int i = 0; i < jsonarray.length(); i++) {
            JSONObject jsonobject = jsonarray.getJSONObject(i);
            valueLabelsArray.add(jsonobject.getString(NAME));
        }
        return null;
    }

    /**
     * Returns a map with two entries: ATTACHMENTS holds an id-to-"url|file_name" map gathered from
     * every step, and STEPS holds one text block per step, each ended by a blank line.
     */
    public static final Map<String, Object> parseValidationSteps(String validationStepsJson) throws Exception {
        Map<String, Object> validationStepsMap = new HashMap<String, Object>();
        StringBuilder sb = new StringBuilder();
        JSONArray jsonArray = new JSONArray(validationStepsJson);

        Map<Integer, String> attachmentsMap = new HashMap<Integer, String>();
        // The attachments map is stored before the loop and filled by reference as each step is
        // parsed.
        validationStepsMap.put(ATTACHMENTS, attachmentsMap);
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // Get inner JSONArray and parse it
            String attachmentsTag = parseAttachments(jsonObject, attachmentsMap);
            // For {"number":1,"detail":"Open page","port":443} this step yields "1. Open
            // page\nPort: 443", followed by any attachment tags and a blank line.
            sb.append(jsonObject.getInt(NUMBER)).append(". ").append(jsonObject.getString(DETAIL));
            if(StringUtils.isNotEmpty(jsonObject.optString(URL))) {
                sb.append("\n").append(URL.toUpperCase()).append(": ").append(jsonObject.getString(URL));
            }
            if(StringUtils.isNotEmpty(jsonObject.optString(IP_ADDRESS))) {
                // capitalize only upper-cases letters after whitespace, so "ip_address" becomes
                // "Ip_address" and then "Ip address".
                sb.append("\n").append(WordUtils.capitalize(IP_ADDRESS).replace("_", " ")).append(": ").append(jsonObject.getString(IP_ADDRESS));
            }
            // optInt gives 0 for a missing or non-numeric port, so such ports, and a port of zero,
            // are left out.
            if(jsonObject.optInt(PORT) > 0) {
                sb.append("\n").append(WordUtils.capitalize(PORT)).append(": ").append(jsonObject.getInt(PORT));
            }
            if(StringUtils.isNotEmpty(jsonObject.optString(PORT_TYPE))) {
                sb.append("\n").append(WordUtils.capitalize(PORT_TYPE).replace("_"," ")).append(": ").append(jsonObject.getString(PORT_TYPE));
            }
            sb.append(attachmentsTag).append("\n\n");
        }
        validationStepsMap.put(STEPS, sb.toString());
        return validationStepsMap;
    }

    /**
     * Reads the "Attachments" array and falls back to "attachments". Each entry is stored under
     * its id as "url|file_name", so a repeated id keeps the last entry. Each entry also adds a
     * line "[^file_name]" to the returned tag text, which is "" when there are no attachments.
     */
    public static String parseAttachments(JSONObject jsonObject, Map<Integer, String> attachmentsMap) {
        StringBuilder attachmentsTag = new StringBuilder();
        JSONArray jsonArrayAttachments = jsonObject.optJSONArray(ATTACHMENTS_CAPITAL);
        jsonArrayAttachments = jsonArrayAttachments == null ? jsonObject.optJSONArray(ATTACHMENTS) : jsonArrayAttachments;
        if (jsonArrayAttachments != null){
            for (int j = 0; j < jsonArrayAttachments.length(); j++) {
                JSONObject jsonObjectAttachment = jsonArrayAttachments.getJSONObject(j);
                attachmentsMap.put(jsonObjectAttachment.getInt(ID), jsonObjectAttachment.getString(URL)+"|"+jsonObjectAttachment.getString(FILE_NAME));
                attachmentsTag.append("\n[^").append(jsonObjectAttachment.getString(FILE_NAME)).append(']');

            }
        }
        return attachmentsTag.length() > 0 ? attachmentsTag.toString() : "";
    }

    public static final String parseListing(String listingJson) throws Exception {
        HashMap<String, Integer> listingMap = new ObjectMapper().readValue(listingJson, HashMap.class);
        StringBuilder sb = new StringBuilder();
        // A key missing from the JSON makes its line end in the text null.
        sb.append(StringUtils.capitalize(CODENAME)).append(": ").append(listingMap.get(CODENAME))
                .append("\n").append(StringUtils.capitalize(LINK)).append(": ").append(listingMap.get(LINK))
                .append("\n").append(StringUtils.capitalize(CATEGORY)).append(": ").append(listingMap.get(CATEGORY))
				.append("\n").append(StringUtils.capitalize(SLUG)).append(": ").append(listingMap.get(SLUG));
        return sb.toString();
    }

    public static final String parseCategory(String categoryJson) throws Exception {
        HashMap<String, String> categoryMap = new ObjectMapper().readValue(categoryJson, HashMap.class);
        // {"parent":"Web","display":"XSS"} gives "Web > XSS".
        return categoryMap.get(PARENT) + " > " + categoryMap.get(DISPLAY);
    }

    public static final String parseExploitableLocations(String exploitableLocationsJson) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray jsonArray = new JSONArray(exploitableLocationsJson);

        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // Each element's type is written first under a 1-based number, then removed so the
            // loop below prints only the remaining keys; element 0 {"type":"url","value":"/a"}
            // gives "1. type: url\nvalue: /a\n\n".
            sb.append(i+1).append(". ").append(TYPE).append(": ").append(jsonObject.getString(TYPE)).append("\n");
            jsonObject.remove(TYPE);

            for(String key : jsonObject.keySet()) {
                sb.append(key).append(": ").append(jsonObject.get(key).toString()).append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
