// Stand-in for the issue tracker host: the user directory.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class UserManager {

    private final Map<String, User> users = Maps.newLinkedHashMap();

    /**
     * The user of that name; null for an unknown or null name.
     */
    public synchronized User getUser(String userName) {
        return users.get(userName);
    }

    public synchronized List<User> getUsers() {
        return Lists.newArrayList(users.values());
    }

    public synchronized void addUser(User user) {
        users.put(user.getName(), user);
    }
}
