package com.pridedor.view;

/**
 * The logged-in user's saved selections.
 */
public interface UserPreferences {

    /**
     * A non-null value is the new selection and is saved under key; a null value gives the saved
     * selection, or defaultValue when none is saved.
     */
    String getPreference(String value, String key, String defaultValue);

    /**
     * Saves value under key, unless value is blank.
     */
    void setPreferenceNoBlank(String key, String value);
}
