/*
 * Jackson binding for a configuration document: a "conns" array fills the connection list and a
 * "foxNodes" array reaches configImport through the renamed setter, matching the keys
 * JsonWriterConfigSave writes.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.cydalia.foxcore.base.FoxConnection;

import java.util.List;

/**
 * Jackson skips the property names listed here when binding.
 */
@JsonIgnoreProperties ({"configExport", "configImport"}) 
public class ConfigModel {
    private List<FoxConnection> conns;
    private List<FoxNodeModel> configImport;

    public List<FoxConnection> getConns() {
        return conns;
    }

    public void setConns(List<FoxConnection> conns) {
        this.conns = conns;
    }

    public List<FoxNodeModel> getConfigImport() {
        return configImport;
    }

    @JsonSetter ("foxNodes")
    public void setConfigImport(List<FoxNodeModel> configImport) {
        this.configImport = configImport;
    }
}
