/*
 * Resolves named endpoints and copies credentials into a credential manager. An endpoint lookup
 * tries the current data first, then the config defaults, then the caller's fallback. The data can
 * be replaced from a local file through loadLocal, or from a remote reply through the response
 * listener, which also saves that JSON to the file. Whenever the config, the manager or the data
 * changes, the credentials from both the config defaults and the data are put into the set
 * manager, or into the shared default manager if none is set. setContext must come before any file
 * load or save, or those steps do nothing.
 */
package com.lorrirel.utils.io.request;

import android.content.Context;
import android.util.Log;

import com.lorrirel.utils.JSONUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class URLBroker {

    private final static String TAG = "URLBroker";

    /**
     * Shared instance built lazily by getDefaultBroker through the private constructor, so it
     * starts with no config.
     */
    private static URLBroker defaultBroker = null;

    private URLCredentialManager credentialManager = null;
    private URLBrokerConfig config = null;
    /**
     * Starts empty so lookups and credential propagation work before any load. Each load replaces
     * it whole rather than merging into it.
     */
    private URLBrokerData data = new URLBrokerData();

    private Context context = null;
    private String filename = null;

    /**
     * On a reply whose body parses as a JSON object, replaces the data and writes the same JSON to
     * the file, so a later loadLocal restores it. A body that is missing, not JSON, or a JSON
     * array leaves the current data untouched.
     */
    private URLRequest.ResponseListener responceListener = new URLRequest.ResponseListener() {
        @Override
        public void onResponse(URLResponse response) {
            JSONObject json = response.getJSONObjectData();
            if(json != null) {
                Log.d(TAG, "successfully updated url records from remote.");
                updateData(json);
                writeJSONFile(json);
            } else {
                Log.d(TAG, "content received from url broker does not contain valid json object data.");
            }
        }

        @Override
        public void onCancelled() {
            Log.d(TAG, "did fail to update url records from remote.");
        }
    };

    private URLBroker() {}

    public URLBroker(JSONObject json) {
        loadConfig(json);
    }

    public void loadConfig(JSONObject json) {
        config = new URLBrokerConfig(json);
        propagateCredentials();
    }

    public void setCredentialManager(URLCredentialManager manager) {
        credentialManager = manager;
        propagateCredentials();
    }

    public URLCredentialManager getCredentialManager() {
        return credentialManager;
    }

    public void addEndpoint(URLEndpoint endpoint) {
        // Key is name and version joined by a colon, e.g. name "search" and version "2" give
        // "search:2", the same form getEndpoint expects. An endpoint with the same key replaces
        // the earlier one.
        String key = endpoint.getName() + ":" + endpoint.getVersion();
        data.getEndpoints().put(key, endpoint);
    }

    public URLEndpoint getEndpoint(String key) {
        return getEndpoint(key, null);
    }

    /**
     * Returns the first hit from the loaded data, then the config defaults (skipped while config
     * is null), then defaultEndpoint, which may itself be null.
     */
    public URLEndpoint getEndpoint(String key, URLEndpoint defaultEndpoint) {
        URLEndpoint endpoint = data.getEndpoints().get(key);
        if(endpoint != null) {
            return endpoint;
        }

        if(config != null) {
            endpoint = config.getDefaults().getEndpoints().get(key);
            if(endpoint != null) {
                return endpoint;
            }
        }

        return defaultEndpoint;
    }

    public void loadLocal() {
        if(context != null && filename != null) {
            JSONObject json = loadJSONFile();
            if(json != null) {
                updateData(json);
            }
        }
    }

    private void updateData(JSONObject json) {
        // Endpoints added earlier through addEndpoint are dropped with the old data object.
        data = new URLBrokerData(json);
        propagateCredentials();
    }

    /**
     * Config credentials go in first and data credentials second, so data wins on the same
     * normalized path. The manager is never cleared here, so entries from earlier data stay in it.
     */
    private void propagateCredentials() {
        URLCredentialManager manager = (credentialManager != null) ? credentialManager : URLCredentialManager.getDefaultManager();
        if(config != null) {
            propagateCredentials(manager, config.getDefaults());
        }
        propagateCredentials(manager, data);
    }

    private void propagateCredentials(URLCredentialManager manager, URLBrokerData data) {
        for(Map.Entry<String, URLCredential> entry : data.getCredentials().entrySet()) {
            manager.put(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Until this is called, loadLocal and writeJSONFile return without doing anything.
     */
    public void setContext(Context context, String filename) {
        this.context = context;
        this.filename = filename;
    }

    private void writeJSONFile(JSONObject json) {
        if(context != null && filename != null) {
            FileOutputStream fos;
            try {
                // MODE_PRIVATE replaces any existing file content rather than appending to it.
                fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "unable to open file for output: " + filename);
                return;
            }

            try {
                fos.write(json.toString().getBytes());
            } catch (IOException e) {
                Log.d(TAG, "unable to write to file: " + filename);
            }

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private JSONObject loadJSONFile() {
        JSONObject json = null;

        if(context != null && filename != null) {
            FileInputStream fis;
            try {
                // A missing file gives null, so loadLocal keeps the current data.
                fis = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "file not found: " + filename);
                return null;
            }

            try {
                json = JSONUtils.readJSONObject(fis);
            } catch (JSONException e) {
                Log.d(TAG, "unable to read json data from file: " + filename);
            }

            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * A broker created here has no config, so until loadConfig is called its lookups use only the
     * loaded data and the caller's fallback.
     */
    public static URLBroker getDefaultBroker() {
        if(defaultBroker == null) {
            defaultBroker = new URLBroker();
        }
        return defaultBroker;
    }

}
