package com.cydalia.foxcore.base;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Null and empty fields, such as an empty entries list, are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FoxEnumeration {

    private List<FoxEnumEntry> entries = new ArrayList<FoxEnumEntry>();

    private String name;

    /**
     * Jackson creator. A missing entries list becomes an empty one, so addEntry works after
     * deserialization.
     */
    public FoxEnumeration(@JsonProperty("name") String name, @JsonProperty("entries") List<FoxEnumEntry> entries) {
        this.name = name;
        this.entries = entries != null ? entries : new ArrayList<FoxEnumEntry>();
    }

    /**
     * Keeps the empty list from the field initializer.
     */
    public FoxEnumeration(String name) {
        this.name = name;
    }

    /**
     * Provides list of entries
     *
     * @return        list of entries
     */
    public List<FoxEnumEntry> getEntries() {
        // The live list is returned, so changes by the caller affect this enumeration.
        return entries;
    }

    /**
     * Set list of entries
     *
     * @param entries List with entries to set
     */
    public void setEntries(List<FoxEnumEntry> entries) {
        // Accepts null, after which addEntry and removeEntry throw NullPointerException.
        this.entries = entries;
    }

    /**
     * Adds an entry
     *
     * @param entry given entry
     */
    public void addEntry(FoxEnumEntry entry) {
        this.entries.add(entry);
    }

    /**
     * Removes entry from list
     *
     * @param entry given entry to remove
     */
    public void removeEntry(FoxEnumEntry entry) {
        this.entries.remove(entry);
    }

    /**
     * Gets name of this instance
     *
     * @return name of this instance
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name of this instance
     *
     * @param name Name of Enum
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * string representation of this instance as a name
     * of the instance
     */
    public String toString()
    {
        // Returns the name as is, which may be null.
        return this.name;
    }

}
