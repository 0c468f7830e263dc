// Stand-in for the issue tracker host: a plain list of error messages.
package com.atlassian.jira.util;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class SimpleErrorCollection implements ErrorCollection {

    private final List<String> errorMessages = Lists.newArrayList();

    @Override
    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }

    @Override
    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    @Override
    public Collection<String> getErrorMessages() {
        return Lists.newArrayList(errorMessages);
    }
}
