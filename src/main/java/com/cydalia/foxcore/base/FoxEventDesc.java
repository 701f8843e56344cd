/*
 * Describes one kind of event a node can emit: its display name, key, value descriptions,
 * category, visibility, priority and flags. Jackson builds it through the annotated constructor,
 * while the short constructor is for code that sets only a name and key. getValueDesc finds a
 * value description by sub key with a linear search of valDescs.
 */
package com.cydalia.foxcore.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * FoxEvent description component in tree.
 *
 */
public class FoxEventDesc {

    private String name;

    private String key;

    private List<FoxValueDesc> valDescs;

    private String category;

    private int visib;

    private int prio;

    private int flags;

    /**
     * The key is read from the JSON property "id", not "key". Int properties missing from the JSON
     * arrive as 0.
     */
    public FoxEventDesc(@JsonProperty("name") String name, @JsonProperty("id") String key, @JsonProperty("valDescs") List<FoxValueDesc> valDescs,
                        @JsonProperty("category") String category, @JsonProperty("visib") int visib,
                        @JsonProperty("prio") int prio, @JsonProperty("flags") int flags) {
        super();
        this.name = name;
        this.key = key;
        this.valDescs = valDescs;
        this.category = category;
        this.visib = visib;
        this.prio = prio;
        this.flags = flags;
    }

    /**
     * Leaves valDescs null and visib, prio and flags at 0, so getValueDesc returns null until
     * setValueDescs is called.
     */
    public FoxEventDesc(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<FoxValueDesc> getValueDescs() {
        return valDescs;
    }

    public void setValueDescs(List<FoxValueDesc> valDescs) {
        this.valDescs = valDescs;
    }

    /**
     * Gets value description to this event desc according
     * to set key of value description
     *
     * @return FoxValueDesc   Given value desc
     */
    public FoxValueDesc getValueDesc(String subKey) {
        // A null list returns null straight away instead of being searched.
        if (valDescs != null) {
            // Returns the first match in list order, so a duplicate sub key later in the list is
            // never reached. For example, with entries keyed "a", "b", "a", looking up "a" returns
            // the first entry.
            for (FoxValueDesc vd : valDescs)
                if (vd.getKey().equals(subKey))
                    return vd;
        }

        return null;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getVisib() {
        return visib;
    }

    public void setVisib(int visib) {
        this.visib = visib;
    }


    public int getPrio() {
        return prio;
    }

    public void setPrio(int prio) {
        this.prio = prio;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

}
