/*
 * Keeps the user's selections as strings in the host Preferences, so a selection passed once is
 * returned on later calls that pass null.
 */
package com.pridedor.view;

import com.atlassian.core.user.preferences.Preferences;

import org.apache.commons.lang.StringUtils;

/**
 * UserPreferences kept in the host user's Preferences.
 */
public class UserPreferencesImpl implements UserPreferences {

    private final Preferences preferences;

    public UserPreferencesImpl(Preferences preferences) {
        this.preferences = preferences;
    }

    public String getPreference(String value, String key, String defaultValue) {
        // A non-null but blank value is returned as given without being saved, because
        // setPreferenceNoBlank skips it. The earlier stored selection stays.
        if (value != null) {
            setPreferenceNoBlank(key, value);
            return value;
        }
        String stored = preferences.getString(key);
        // A blank stored string counts as no selection and gives defaultValue.
        return StringUtils.isBlank(stored) ? defaultValue : stored;
    }

    public void setPreferenceNoBlank(String key, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        preferences.setString(key, value);
    }
}
