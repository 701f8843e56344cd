/*
 * Holds one directed link from a source node's output to a target node's input, each end named by
 * node id, key, sub key and host. Jackson reads and writes it with short JSON names, and NON_EMPTY
 * leaves out strings that are null or empty. FoxConnectionManager files connections by source id
 * and out key, finds them by id, and matches targetId when a node is removed.
 */
package com.cydalia.foxcore.base;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FoxConnection {

    /**
     * Calls getNextConnectionId once for each new instance, including those Jackson creates before
     * setId applies an id from JSON.
     */
    private int id = FoxCoreService.getInstance().getNextConnectionId();

    /**
     * Together with sourceOutKey, this is the pair FoxConnectionManager files the connection
     * under. Changing either after adding leaves the connection under its old keys, so
     * removeConnection(conn) would look in the wrong place.
     */
    private String sourceId;

    private String sourceOutKey;

    private String sourceSubKey;

    private String sourceHost;

    /**
     * Node removal in FoxConnectionManager calls equals on this value, so stored connections need
     * it set.
     */
    private String targetId;

    private String targetInKey;

    private String targetSubKey;

    private String targetHost;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Each getter and its setter carry the same short name, so writing and then reading JSON gives
     * back the same field.
     */
    @JsonProperty("s")
    public String getSourceId() {
        return this.sourceId;
    }

    @JsonProperty("s")
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    @JsonProperty("sk")
    public String getSourceOutKey() {
        return this.sourceOutKey;
    }

    @JsonProperty("sk")
    public void setSourceOutKey(String sourceOutKey) {
        this.sourceOutKey = sourceOutKey;
    }

    @JsonProperty("ssk")
    public String getSourceSubKey() {
        return this.sourceSubKey;
    }

    @JsonProperty("ssk")
    public void setSourceSubKey(String sourceSubKey) {
        this.sourceSubKey = sourceSubKey;
    }

    @JsonProperty("sh")
    public String getSourceHost() {
        return this.sourceHost;
    }

    @JsonProperty("sh")
    public void setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
    }

    @JsonProperty("t")
    public String getTargetId() {
        return this.targetId;
    }

    @JsonProperty("t")
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @JsonProperty("tk")
    public String getTargetInKey() {
        return this.targetInKey;
    }

    @JsonProperty("tk")
    public void setTargetInKey(String targetInKey) {
        this.targetInKey = targetInKey;
    }

    @JsonProperty("tsk")
    public String getTargetSubKey() {
        return this.targetSubKey;
    }

    @JsonProperty("tsk")
    public void setTargetSubKey(String targetSubKey) {
        this.targetSubKey = targetSubKey;
    }

    @JsonProperty("th")
    public String getTargetHost() {
        return this.targetHost;
    }

    @JsonProperty("th")
    public void setTargetHost(String targetHost) {
        this.targetHost = targetHost;
    }

}
