package is.origo.jira.plugin.admin.configuration.model;

/**
 * One configured worklog attribute: its key (the form parameter and the key of the stored
 * value), its display name, its type and whether a worklog must have it.
 */
public class WorklogAttribute {

    public enum WorklogAttributeType {
        INPUT_FIELD,
        STATIC_LIST,
        ACCOUNT,
        SCRIPT,
        CHECKBOX
    }

    private final String key;
    private final String name;
    private final WorklogAttributeType type;
    private final boolean required;

    public WorklogAttribute(String key, String name, WorklogAttributeType type, boolean required) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.required = required;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public WorklogAttributeType getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }
}
