/*
 * Builds the JSON payload for forwarding one or several messages and turns it into a request body
 * string. build checks the mode and message ids and returns a payload object, toRequestBody copies
 * that payload's non-empty fields after a targetProjectId key, and isApprovalRequired reads a flag
 * from the server reply. Both build and toRequestBody use MutableJsonObject and MutableJsonArray,
 * nested subclasses that keep their own insertion-ordered storage and write their own JSON text
 * through stringify and escape, so keys come out in the order they were put.
 */
package com.galvitia.boss;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ForwardPayloads {
    private ForwardPayloads() {
    }

    /**
     * Any mode starting with "single" needs exactly one id; every other mode needs a non-empty
     * list. A null or empty mode becomes "single". Example: build(null, "", ["m1"]) falls back to
     * the lone list entry and gives mode "single", sourceMessageId "m1", while build("batch",
     * null, ["a", "", "b"]) gives sourceMessageIds ["a","b"]. Throws JSONException when no usable
     * id remains.
     */
    public static JSONObject build(
            String mode,
            String sourceMessageId,
            List<String> sourceMessageIds
    ) throws JSONException {
        MutableJsonObject payload = new MutableJsonObject();
        String resolvedMode = isEmpty(mode) ? "single" : mode;
        payload.put("mode", resolvedMode);
        if (resolvedMode.startsWith("single")) {
            String resolvedSourceMessageId = sourceMessageId;
            // Only a list of exactly one entry can stand in for a missing single id; with two or
            // more the choice would be ambiguous, so the check below throws.
            if (isEmpty(resolvedSourceMessageId) && sourceMessageIds != null && sourceMessageIds.size() == 1) {
                resolvedSourceMessageId = sourceMessageIds.get(0);
            }
            if (isEmpty(resolvedSourceMessageId)) {
                throw new JSONException("sourceMessageId required");
            }
            payload.put("sourceMessageId", resolvedSourceMessageId);
            return payload;
        }
        MutableJsonArray array = new MutableJsonArray();
        if (sourceMessageIds != null) {
            for (String messageId : sourceMessageIds) {
                // Null and empty entries are dropped, so a list holding only empty strings counts
                // as empty and throws below.
                if (!isEmpty(messageId)) {
                    array.put(messageId);
                }
            }
        }
        if (array.length() == 0) {
            throw new JSONException("sourceMessageIds required");
        }
        payload.put("sourceMessageIds", array);
        return payload;
    }

    /**
     * Key order is targetProjectId, mode, sourceMessageId, sourceMessageIds, because
     * MutableJsonObject keeps insertion order. Example: toRequestBody("p2", build("batch", null,
     * ["a","b"])) returns {"targetProjectId":"p2","mode":"batch","sourceMessageIds":["a","b"]}. A
     * null targetProjectId is written as JSON null, and a null payload yields a body with only
     * that key.
     */
    public static String toRequestBody(
            String targetProjectId,
            JSONObject payload
    ) throws JSONException {
        JSONObject body = new MutableJsonObject().put("targetProjectId", targetProjectId);
        if (payload == null) {
            return body.toString();
        }
        String mode = payload.optString("mode", "");
        if (!isEmpty(mode)) {
            body.put("mode", mode);
        }
        String sourceMessageId = payload.optString("sourceMessageId", "");
        if (!isEmpty(sourceMessageId)) {
            body.put("sourceMessageId", sourceMessageId);
        }
        JSONArray sourceMessageIds = payload.optJSONArray("sourceMessageIds");
        // The ids are copied into a fresh array rather than reused, so entries that are not
        // non-empty strings are filtered out and an array left empty adds no key.
        if (sourceMessageIds != null && sourceMessageIds.length() > 0) {
            MutableJsonArray array = new MutableJsonArray();
            for (int index = 0; index < sourceMessageIds.length(); index += 1) {
                String id = sourceMessageIds.optString(index);
                if (!isEmpty(id)) {
                    array.put(id);
                }
            }
            if (array.length() > 0) {
                body.put("sourceMessageIds", array);
            }
        }
        return body.toString();
    }

    /**
     * A missing reply or a missing or non-boolean flag counts as false.
     */
    public static boolean isApprovalRequired(JSONObject response) {
        return response != null && response.optBoolean("approvalRequired", false);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Strings are quoted and escaped, numbers and booleans are written bare, and anything else
     * falls back to toString, which is how a nested MutableJsonArray writes its own JSON text
     * inside an object.
     */
    private static String stringify(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return "\"" + escape((String) value) + "\"";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return value.toString();
    }

    /**
     * Backslashes are replaced first; doing it later would double the backslashes added for quotes
     * and control characters.
     */
    private static String escape(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Every put and the opt methods read and write only the values map, and toString walks that
     * map, so what is read back and what is written is exactly what was put, in put order.
     */
    private static final class MutableJsonObject extends JSONObject {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public JSONObject put(String name, boolean value) {
            values.put(name, value);
            return this;
        }

        @Override
        public JSONObject put(String name, int value) {
            values.put(name, value);
            return this;
        }

        @Override
        public JSONObject put(String name, long value) {
            values.put(name, value);
            return this;
        }

        @Override
        public JSONObject put(String name, Object value) {
            values.put(name, value);
            return this;
        }

        @Override
        public String optString(String name) {
            Object value = values.get(name);
            // A stored value that is not a String reads as "", not as its text form.
            return value instanceof String ? (String) value : "";
        }

        @Override
        public String optString(String name, String fallback) {
            String value = optString(name);
            // An empty string stored under the name also yields the fallback, the same as a
            // missing key.
            return value.isEmpty() ? fallback : value;
        }

        @Override
        public JSONArray optJSONArray(String name) {
            Object value = values.get(name);
            return value instanceof JSONArray ? (JSONArray) value : null;
        }

        @Override
        public boolean optBoolean(String name, boolean fallback) {
            Object value = values.get(name);
            return value instanceof Boolean ? (Boolean) value : fallback;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (!first) {
                    builder.append(",");
                }
                first = false;
                builder.append("\"").append(ForwardPayloads.escape(entry.getKey())).append("\":");
                builder.append(ForwardPayloads.stringify(entry.getValue()));
            }
            return builder.append("}").toString();
        }
    }

    /**
     * Holds its items in its own list, so length, the opt readers and toString all work on what
     * put added.
     */
    private static final class MutableJsonArray extends JSONArray {
        private final ArrayList<Object> values = new ArrayList<>();

        @Override
        public JSONArray put(boolean value) {
            values.add(value);
            return this;
        }

        @Override
        public JSONArray put(int value) {
            values.add(value);
            return this;
        }

        @Override
        public JSONArray put(long value) {
            values.add(value);
            return this;
        }

        @Override
        public JSONArray put(Object value) {
            values.add(value);
            return this;
        }

        @Override
        public int length() {
            return values.size();
        }

        @Override
        public JSONObject optJSONObject(int index) {
            // An index out of range gives null instead of throwing.
            if (index < 0 || index >= values.size()) {
                return null;
            }
            Object value = values.get(index);
            return value instanceof JSONObject ? (JSONObject) value : null;
        }

        @Override
        public String optString(int index) {
            if (index < 0 || index >= values.size()) {
                return "";
            }
            Object value = values.get(index);
            return value instanceof String ? (String) value : "";
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("[");
            for (int index = 0; index < values.size(); index += 1) {
                if (index > 0) {
                    builder.append(",");
                }
                builder.append(ForwardPayloads.stringify(values.get(index)));
            }
            return builder.append("]").toString();
        }
    }
}
