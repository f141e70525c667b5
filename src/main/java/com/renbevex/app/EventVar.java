package com.renbevex.app;

/**
 * A named variable of an Event: an int value, or a string value kept as its bytes.
 */
public class EventVar {
    private final String name;
    private final int value;
    private final byte[] strValue;

    public EventVar(String name, int value) {
        this.name = name;
        this.value = value;
        this.strValue = null;
    }

    public EventVar(String name, String value) {
        this(name, value == null ? null : value.getBytes());
    }

    EventVar(String name, byte[] strValue) {
        this.name = name;
        this.value = 0;
        this.strValue = strValue;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * The string value's bytes, or null for an int variable.
     */
    public byte[] getStrValue() {
        return strValue;
    }
}
