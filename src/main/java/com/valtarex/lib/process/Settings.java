package com.valtarex.lib.process;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts of a resource bundle, one shared instance per bundle name.
 */
public class Settings {
    public static int timeout;

    private static final Map<String, Settings> INSTANCES = new ConcurrentHashMap<String, Settings>();

    private final ResourceBundle bundle;

    private Settings(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static Settings getInstance(String bundleName) {
        Settings settings = INSTANCES.get(bundleName);
        if (settings == null) {
            ResourceBundle bundle = null;
            try {
                bundle = ResourceBundle.getBundle(bundleName);
            } catch (MissingResourceException e) {
                // no bundle: every key answers itself
            }
            settings = new Settings(bundle);
            INSTANCES.put(bundleName, settings);
        }
        return settings;
    }

    /** The bundle's text for the key, else the key itself. */
    public String getString(String key) {
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }
}
