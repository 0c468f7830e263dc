// Stand-in for the issue tracker host: users' preferences.
package com.atlassian.jira.user;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.crowd.embedded.api.User;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

/**
 * One Preferences per user; an anonymous user gets preferences that are not kept.
 */
public class UserPreferencesManager {

    private final ConcurrentMap<String, Preferences> preferences = Maps.newConcurrentMap();

    public Preferences getPreferences(User user) {
        return user == null ? new Preferences() : preferences.computeIfAbsent(user.getKey(), k -> new Preferences());
    }
}
