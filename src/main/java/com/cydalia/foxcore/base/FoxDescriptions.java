package com.cydalia.foxcore.base;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.jsonmodel.JsonWriterFoxDescriptions;
import com.cydalia.foxcore.listeners.FoxChangesFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class FoxDescriptions {

    /**
     * LinkedHashMap keeps registration order for toJson. Re-adding an existing id replaces the
     * description but keeps its original position.
     */
    private Map<String, FoxNodeDesc> descs = new LinkedHashMap<String, FoxNodeDesc>();

    private long version;

    public long getVersion() {
        return version;
    }

    /**
     * Provides a list of all FoxNodeDesc.
     *
     * @return  Collection of all node descriptions
     */
    public Collection<FoxNodeDesc> getFoxDescriptions() {
        // This is a live view of the map, not a copy.
        return descs.values();
    }

    /**
     * Provides FoxNodeDesc according to given id
     *
     * @param id        given Id of desired description
     * @return          Desired FoxNodeDesc
     */
    public FoxNodeDesc getFoxNodeDesc(String id) {
        return descs.get(id);
    }

    /**
     * This method adds new FoxNodeDesc to the map of descs
     * assigning the given bundle to it
     *
     * @param nodeDesc        Added FoxNodeDesc desc
     * @param bundle          Given bundle
     */
    public void addFoxNodeDesc(FoxNodeDesc nodeDesc, Bundle bundle) {
        this.version++;

        // The bundle may be null when this is called from the single-argument overload for a class
        // loaded outside OSGi.
        nodeDesc.setBundle(bundle);

        descs.put(nodeDesc.getId(), nodeDesc);

        //check if it is running otherwise no events are sent before the server is connected
        if (FoxCoreService.getInstance().isReadyForLogin())
            FoxChangesFactory.getInstance().fireNodeDescAdded(nodeDesc);
    }

    /**
     * This method adds new FoxNodeDesc to the map of descs
     * using the bundle of the description's class
     *
     * @param nodeDesc        Added FoxNodeDesc desc
     */
    public void addFoxNodeDesc(FoxNodeDesc nodeDesc) {
        // Together with the increment in the overload called below, one call here raises the
        // version by 2.
        this.version++;

        Bundle bundle = FrameworkUtil.getBundle(nodeDesc.getClass());

        addFoxNodeDesc(nodeDesc, bundle);
    }

    /**
     * This method removes FoxNodeDesc from the map of descs
     *
     * @param nodeDesc        Removed FoxNodeDesc desc
     */
    public void removeFoxNodeDesc(FoxNodeDesc nodeDesc) {
        this.version++;

        // Removal is by id. The removal event is fired even if the id was not registered.
        descs.remove(nodeDesc.getId());

        //check if it is running otherwise no events are sent before the server is connected
        if (FoxCoreService.getInstance().isReadyForLogin())
            FoxChangesFactory.getInstance().fireNodeDescRemoved(nodeDesc.getId());
    }

    /**
     * Converts descriptions of all nodes to json format
     *
     * @param units     Units used for conversion
     * @return          String in descriptions json format
     */
    public String toJson(UnitConverter units) {

        JsonFactory jFactory = new JsonFactory();

        Writer stringWriter = new StringWriter();

        JsonGenerator jg;
        try {
            jg = jFactory.createGenerator(stringWriter);

            JsonWriterFoxDescriptions jw = new JsonWriterFoxDescriptions(jg, units);

            jg.writeStartArray();

            if (descs != null) {
                for (FoxNodeDesc nd : descs.values()) {
                    jw.writeFoxNodeDesc(nd);
                }
            }

            jg.writeEndArray();
            jg.close();
        } catch (IOException e) {
            // On failure, whatever was already written is returned rather than null.
            e.printStackTrace();
        }

        return stringWriter.toString();
    }
}
