package com.pribelix.android.sdk.tracking.tag;

/**
 * The type of a tag's value, sent as the tag's "type".
 */
public enum TagType {
    /**
     * What is sent comes from these strings, so a constant can be renamed without changing it.
     */
    STRING("string"),
    NUMERIC("numeric"),
    TIMESTAMP("timestamp");

    private final String value;

    TagType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
