/*
 * Holds one cached HTTP exchange: the request method, URL, headers and body, the response code and
 * body, creation and update times, and a dirty flag. Headers are kept as a map and can be given to
 * a constructor as nothing, as a newline-separated "Key: Value" text, or as a ready map.
 * getRequest_headerStr turns the map back into that text form, which CachedBackend stores in its
 * header column.
 */
package de.ixvara.counseling.bridge;

import java.util.HashMap;

public class CachedBackendRequest {

    private String request_method;
    private String request_url;
    /**
     * Starts as an empty map so the base constructor and the text parser always have a map to
     * fill. The map-taking constructor replaces it with the caller's map.
     */
    private HashMap<String, String> request_header = new HashMap<String, String>();
    private String request_body;
    private int response_code;
    private String response_body;
    private long createdAt;
    private long updatedAt;
    private boolean dirty;

    /**
     * Base constructor: sets every scalar field and leaves the header map empty.
     */
    public CachedBackendRequest(
            String request_method,
            String request_url,
            String request_body,
            int response_code,
            String response_body,
            long createdAt,
            long updatedAt,
            boolean dirty
    ) {
        this.request_method = request_method;
        this.request_url = request_url;
        this.request_body = request_body;
        this.response_code = response_code;
        this.response_body = response_body;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.dirty = dirty;
    }

    public CachedBackendRequest(
                String request_method,
                String request_url,
                String request_header,
                String request_body,
                int response_code,
                String response_body,
                long createdAt,
                long updatedAt,
                boolean dirty
    ) {
        this(request_method, request_url, request_body, response_code, response_body, createdAt, updatedAt, dirty);
        if (request_header != null) {
            // Each line is split only at its first colon, so "Host: a:8080" gives key "Host" and
            // value "a:8080". Lines without a colon are skipped. A repeated key keeps its last
            // value, because put overwrites it.
            String[] parts = request_header.split("\n");
            for (String part : parts) {
                String[] keyVal = part.split(":", 2);
                if (keyVal.length == 2) {
                    this.request_header.put(keyVal[0].trim(), keyVal[1].trim());
                }
            }
        }
    }

    public CachedBackendRequest(
                String request_method,
                String request_url,
                HashMap<String, String> request_header,
                String request_body,
                int response_code,
                String response_body,
                long createdAt,
                long updatedAt,
                boolean dirty
    ) {
        this(request_method, request_url, request_body, response_code, response_body, createdAt, updatedAt, dirty);
        // Keeps the caller's map reference itself, so later changes the caller makes to that map
        // show up here.
        this.request_header = request_header;
    }

    public String getRequest_method() {
        return request_method;
    }

    public String getRequest_url() {
        return request_url;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, String> getRequest_header() {
        return request_header;
    }

    public String getRequest_body() {
        return request_body;
    }

    public int getResponse_code() {
        return response_code;
    }

    public String getResponse_body() {
        return response_body;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Writes one "key: value\n" line per entry in HashMap iteration order, which is unspecified.
     * An empty map yields "". The text constructor trims the space after the colon, so the output
     * parses back into the same pairs.
     */
    public String getRequest_headerStr() {
        String str = "";
        for (String key : request_header.keySet()) {
            str += key + ": " + request_header.get(key) + "\n";
        }
        return str;
    }

}
