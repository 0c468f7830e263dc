// Stand-in for the issue tracker host: the custom fields.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.collect.Lists;

import java.util.List;

public class CustomFieldManager {

    private final List<CustomField> fields = Lists.newArrayList();

    /**
     * The field of that name; null when there is none.
     */
    public synchronized CustomField getCustomFieldObjectByName(String name) {
        for (CustomField field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The field with that id; null when there is none.
     */
    public synchronized CustomField getCustomFieldObject(Long id) {
        for (CustomField field : fields) {
            if (field.getId().equals(id)) {
                return field;
            }
        }
        return null;
    }

    public synchronized List<CustomField> getGlobalCustomFieldObjects() {
        return Lists.newArrayList(fields);
    }

    public synchronized void addCustomField(CustomField field) {
        fields.add(field);
    }
}
