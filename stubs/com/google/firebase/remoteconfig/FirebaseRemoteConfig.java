// Replacement for Firebase Remote Config. Its server is a properties file (key=value) on this
// machine, named by the system property remoteconfig.server; with none, the server has no values.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class FirebaseRemoteConfig {
    private static final Map<Application, FirebaseRemoteConfig> instances = new WeakHashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, Object> defaults = new HashMap<>();
    private Properties activated = new Properties();
    private Properties fetched;
    private long fetchTime;

    /** One instance for each application, as Firebase keeps one for its default app. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application app = ActivityThread.currentApplication();
        if (!instances.containsKey(app)) {
            instances.put(app, new FirebaseRemoteConfig());
        }
        return instances.get(app);
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /**
     * Applied at once and returns nothing, whereas Firebase returns a Task that completes later.
     */
    public void setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    /**
     * Fetches from the server, unless the last fetch was within the minimum fetch interval, and
     * activates what was fetched. The result is true when activation changed a value.
     */
    public Task<Boolean> fetchAndActivate() {
        long now = System.currentTimeMillis();
        if (fetched == null || now - fetchTime >= settings.minimumFetchIntervalInSeconds * 1000) {
            try {
                fetched = readServer();
            } catch (IOException e) {
                return new Task<>(null, e);
            }
            fetchTime = now;
        }
        boolean changed = !fetched.equals(activated);
        activated = fetched;
        return new Task<>(changed, null);
    }

    /** The activated value, else the default, else 0. */
    public long getLong(String key) {
        for (Object value : new Object[] {activated.getProperty(key), defaults.get(key)}) {
            if (value != null) {
                try {
                    return Long.parseLong(value.toString().trim());
                } catch (NumberFormatException e) {
                    // Not a number: the next source answers.
                }
            }
        }
        return 0;
    }

    private static Properties readServer() throws IOException {
        Properties values = new Properties();
        String path = System.getProperty("remoteconfig.server");
        if (path != null && new File(path).exists()) {
            try (Reader reader = new FileReader(path)) {
                values.load(reader);
            }
        }
        return values;
    }
}
