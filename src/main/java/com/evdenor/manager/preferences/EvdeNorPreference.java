package com.evdenor.manager.preferences;

/**
 * A user preference the app declares and sets: its key, label, type and value.
 */
public class EvdeNorPreference {

    /**
     * The type a preference is declared with; stored by name.
     */
    public enum Type {
        STRING, NUMBER, BOOLEAN
    }

    private String key;
    private String label;
    private Object value;
    private Type type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
