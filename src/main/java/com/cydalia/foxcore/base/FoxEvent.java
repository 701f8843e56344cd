package com.cydalia.foxcore.base;

import java.util.Map;

/**
 * Fox event component in tree.
 *
 * <p>
 * It is used for communication through tree nodes. It carries a
 * key and a FoxValue.
 *
 */
public class FoxEvent {

    /**
     * Node from which this event originates
     */
    private FoxNode source;

    private String key;

    /**
     * Defaults apply until the setters are called.
     */
    private int priority = Common.PRIO_MEDIUM;

    private int visibility = Common.VISIBILITY_INFO;

    /**
     * Creation time in milliseconds since the epoch, taken when the object is built.
     */
    private long timestamp = System.currentTimeMillis();

    private FoxValue value;

    public FoxEvent(String key) {
        this.key = key;
    }

    public FoxEvent(FoxValue value) {
        // The key is copied once from the value, which must not be null. Later setKey calls do not
        // change the value's key.
        this.key = value.getKey();
        this.value = value;
    }

    /**
     * Gets FoxValue on event
     *
     * @return FoxValue
     */
    public FoxValue getValue() {
        return value;
    }

    /**
     * Sets FoxValue to event
     *
     * @param value FoxValue to set
     */
    public void setValue(FoxValue value) {
        this.value = value;
    }

    /**
     * used for setting a map of all in Value contained elements (sub values and other)
     *
     * @param values  Map of all elements of value
     */
    @Deprecated
    public void setValues(Map<String, Object> values) {
        // A null map keeps the current value. The new value takes the event's current key.
        if (values != null) {
            this.value = new FoxValue(this.key, values);
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public FoxNode getSource() {
        return source;
    }

    public void setSource(FoxNode source) {
        this.source = source;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
