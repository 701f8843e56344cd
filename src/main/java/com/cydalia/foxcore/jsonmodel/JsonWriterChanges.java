/*
 * Turns one Changes snapshot into a single JSON object, written through a Jackson JsonGenerator
 * that the caller supplies and the helpers share. writeChanges opens the object and then calls one
 * private writer per change category in a fixed order. Each writer adds its field only when it has
 * data, so the output holds only the categories that are filled. Node and connection bodies are
 * handed to JsonWriterFoxNodes and JsonWriterFoxConnections, which are built over the same
 * generator and unit converter, so their output nests inside the object already open. Most helpers
 * catch IOException, print the stack trace and return instead of rethrowing, so writeChanges goes
 * on to the next category.
 */
package com.cydalia.foxcore.jsonmodel;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.ConfigEntry;
import com.cydalia.foxcore.base.FoxBundleManager;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEnumEntry;
import com.cydalia.foxcore.base.FoxEnumeration;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxMessage;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxPropertyDesc;
import com.cydalia.foxcore.base.FoxUtils;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.base.FoxValueDesc;
import com.cydalia.foxcore.base.UnitConverter;
import com.cydalia.foxcore.listeners.Changes;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class JsonWriterChanges {

	/**
	 * Shared streaming generator. Every helper assumes it is positioned inside an open object (or
	 * array, for nested values), so each start call must be matched by its end call in the same
	 * helper.
	 */
	private JsonGenerator jg;
	private JsonWriterFoxNodes fnWriter;
	/**
	 * Writes connection bodies into jg for the connAdded and connRemoved entries; it is built in
	 * the constructor over the same generator.
	 */
	private JsonWriterFoxConnections cnWriter;
	/**
	 * May be null; the descriptor writers then emit unit strings unchanged instead of converting
	 * them with getMyUnit.
	 */
	private UnitConverter units;

	private Logger logger = (Logger)LoggerFactory.getLogger(getClass());
	/**
	 * Counter used only in the debug log lines, so the START and END entries of one call can be
	 * matched.
	 */
	int cnt = 0;
	
	/**
	 * The node and connection writers are created here over the same generator and converter, so
	 * all output from one call lands in one stream.
	 */
	public JsonWriterChanges(JsonGenerator jg, UnitConverter units) {
		this.jg = jg;
		this.units = units;
		fnWriter = new JsonWriterFoxNodes(jg, units);
		cnWriter = new JsonWriterFoxConnections(jg, units);
	}

	/**
	 * Write all changes as json<br>
	 * <br>
	 * json structure:<br>
	 * {<br>
	 * [json structure for {@link #writeNodesAdded(List)} ]<br>
	 * [json structure for {@link #writeNodesRenamed(List)} ]<br>
	 * [json structure for {@link #writeNodesMoved(List)} ]<br>
	 * [json structure for {@link #writeNodesRemoved(List)} ]<br>
	 * [json structure for {@link #writeConnAdded(List)}]<br>
	 * [json structure for {@link #writeConnRemoved(List)}]<br>
	 * [json structure for {@link #writeEvents(List)}]<br>
	 * [json structure for {@link #writeInEvents(List)}]<br>
	 * [json structure for {@link #writeNodeDescAdded(List)}]<br>
	 * [json structure for {@link #writeNodeDescRemoved(List)}]<br>
	 * [json structure for {@link #writeSingleNodeDescChanged(List)}]<br>
	 * [json structure for {@link #writePropsChanged(List)}]<br>
	 * [json structure for {@link #writeTplDescChanged(List)}]<br>
	 * [json structure for {@link #writeValuesRequested(List)}]<br>
	 * [json structure for {@link #writeConfigsChanged(List)}]<br>
	 * [json structure for {@link #writeBundleEvents(List)}]<br>
	 * [json structure for {@link #writeMsgsEvents(List)}]<br>
	 * [json structure for {@link #writeNewConfigLoaded(boolean)}]<br>
	 * }<br>
	 * @param changes
	 * @see #writeNodesAdded(List)
	 * @see #writeNodesRenamed(List)
	 * @see #writeNodesMoved(List)
	 * @see #writeNodesRemoved(List)
	 * @see #writeConnAdded(List)
	 * @see #writeConnRemoved(List)
	 * @see #writeEvents(List)
	 * @see #writeInEvents(List)
	 * @see #writeNodeDescAdded(List)
	 * @see #writeNodeDescRemoved(List)
	 * @see #writeSingleNodeDescChanged(List)
	 * @see #writePropsChanged(List)
	 * @see #writeTplDescChanged(List)
	 */
	public void writeChanges(Changes changes) throws IOException {
		// Logs the current count before it is incremented at the end, so a START line and its END
		// line carry the same number.
		logger.debug("START writeChanges, {}", cnt);
			// The helpers write "field": value pairs, so they only produce valid JSON between this
			// start and the matching end below.
			jg.writeStartObject();
			writeNodesAdded(changes.getNodesAdded());
			writeNodesRenamed(changes.getNodesRenamed());
			writeNodesMoved(changes.getNodesMoved());
			writeNodesRemoved(changes.getNodesRemoved());
			writeConnAdded(changes.getConnAdded());
			writeConnRemoved(changes.getConnRemoved());
			writeEvents(changes.getEvents());
			writeInEvents(changes.getInEvents());
			writeNodeDescAdded(changes.getNodeDescAdded());
			writeNodeDescRemoved(changes.getNodeDescRemoved());
			writeSingleNodeDescChanged(changes.getSingleNodeDescChanged());
			writePropsChanged(changes.getPropsChanged());
			writeTplDescChanged(changes.getTplDescChanged());
			writeValuesRequested(changes.getValuesRequested());
			writeConfigsChanged(changes.getConfigsChanged());
			
			writeBundleEvents(changes.getBundleEvents());
			writeMsgsEvents(changes.getMsgEvents());
			
			// Written last as a plain number field. For example, a snapshot with one renamed node
			// and a new config gives {"nodesRenamed":[...],"newConfig":1}.
			writeNewConfigLoaded(changes.isNewConfig());
			
			jg.writeEndObject();
		// Post-increment: the END line logs the same number as START, and the next call logs one
		// higher.
		logger.debug("!END writeChanges, {}", cnt++);
	}

	/**
	 * One object per request. inVals and outVals are written as arrays of FoxValue objects and
	 * propVals as a flat key/value object, and each is left out when empty, so an entry can hold
	 * only nodeId.
	 */
	private void writeValuesRequested(List<Changes.ValuesRequested> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("valuesRequested");
			jg.writeStartArray();
			for(Changes.ValuesRequested f : l) {
				jg.writeStartObject();
				jg.writeStringField("nodeId", f.getNodeId());
				writeFoxValues("inVals",f.getInVals());
				writeFoxValues("outVals",f.getOutVals());
				writeValues("propVals", f.getPropVals());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Template variant of the descriptor change. It is keyed by tplId and also carries enums,
	 * which the single-node variant does not write.
	 */
	private void writeTplDescChanged(List<Changes.FoxTplDescChanged> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("tplDescChanged");
			jg.writeStartArray();
			for(Changes.FoxTplDescChanged f : l) {
				jg.writeStartObject();
				jg.writeStringField("tplId", f.getTplId());
				writeEventDescs("inDescs",f.getInDescs());
				writeEventDescs("outDescs",f.getOutDescs());
				writePropertyDescs("propDescs",f.getPropDescs());
				writeEnums("enums",f.getEnums());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each property change is written as three string fields. The value is written as a string,
	 * not as a typed JSON value.
	 */
	private void writePropsChanged(List<Changes.FoxPropertyChanged> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("propsChanged");
			jg.writeStartArray();
			for(Changes.FoxPropertyChanged f : l) {
				jg.writeStartObject();
				jg.writeStringField("nodeId", f.getNodeId());
				jg.writeStringField("key", f.getKey());
				jg.writeStringField("value", f.getValue());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same layout as tplDescChanged but keyed by nodeId and without enums. Each descriptor list is
	 * left out when null or empty.
	 */
	private void writeSingleNodeDescChanged(List<Changes.FoxSingleNodeDescChanged> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("singleNodeDescChanged");
			jg.writeStartArray();
			for(Changes.FoxSingleNodeDescChanged f : l) {
				jg.writeStartObject();
				jg.writeStringField("nodeId", f.getNodeId());
				writeEventDescs("inDescs",f.getInDescs());
				writeEventDescs("outDescs",f.getOutDescs());
				writePropertyDescs("propDescs",f.getPropDescs());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * id, name, version and flags are always written; desc, manuf, path and sysTag appear only
	 * when non-null. getNodeDesc() is dereferenced without a check, so every entry must carry a
	 * descriptor.
	 */
	private void writeNodeDescAdded(List<Changes.FoxNodeDescAdded> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("nodeDescAdded");
			jg.writeStartArray();
			for(Changes.FoxNodeDescAdded fn : l) {
				FoxNodeDesc nd = fn.getNodeDesc();
				jg.writeStartObject();
				jg.writeStringField("id", nd.getId());
				jg.writeStringField("name", nd.getName());
				jg.writeStringField("version", nd.getVersion());
				if(nd.getDesc() != null) jg.writeStringField("desc", nd.getDesc());
				if(nd.getManuf() != null) jg.writeStringField("manuf", nd.getManuf());
				if(nd.getPath() != null) jg.writeStringField("path", nd.getPath()); 
				writeEventDescs("inDescs", nd.getInDescs());
				writeEventDescs("outDescs", nd.getOutDescs());
				writePropertyDescs("propDescs", nd.getPropDescs());
				writeTemplateIds("tplIds", nd.getTemplateIds());
				// flags is written for every descriptor, including when it is zero.
				jg.writeNumberField("flags", nd.getFlags());
				if(nd.getSysTag() != null) jg.writeStringField("sysTag", nd.getSysTag());
				writeEnums("enums", nd.getEnums());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A removed descriptor is sent as its id alone, wrapped in an object.
	 */
	private void writeNodeDescRemoved(List<Changes.FoxNodeDescRemoved> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("nodeDescRemoved");
			jg.writeStartArray();
			for(Changes.FoxNodeDescRemoved f : l) {
				jg.writeStartObject();
				jg.writeStringField("id", f.getNodeDescId());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Outgoing events. writeInEvents writes the same layout under "inEvents", so a client tells
	 * the two apart only by the field name.
	 */
	private void writeEvents(List<Changes.FoxEventDispached> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("events");
			jg.writeStartArray();
			for(Changes.FoxEventDispached f : l) {
				jg.writeStartObject();
				jg.writeStringField("nodeId", f.getNodeId());
				jg.writeStringField("key", f.getKey());
				jg.writeNumberField("prio", f.getPrio());
				jg.writeNumberField("ts", f.getTs());
				// The values object is left out when the map is null or empty, so an event with no
				// payload carries only nodeId, key, prio and ts.
				writeValues("values", f.getValues());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeInEvents(List<Changes.InEventDispached> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("inEvents");
			jg.writeStartArray();
			for(Changes.InEventDispached f : l) {
				jg.writeStartObject();
				jg.writeStringField("nodeId", f.getNodeId());
				jg.writeStringField("key", f.getKey());
				jg.writeNumberField("prio", f.getPrio());
				jg.writeNumberField("ts", f.getTs());
				writeValues("values", f.getValues());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each removed connection is wrapped as {"foxConn": ...}; the body itself comes from cnWriter.
	 */
	private void writeConnRemoved(List<Changes.FoxConnRemoved> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("connRemoved");
			jg.writeStartArray();
			for(Changes.FoxConnRemoved f : l) {
				jg.writeStartObject();
				// The field name must be written before writeFoxConnection is called, because that
				// call writes only the value.
				jg.writeFieldName("foxConn");
				cnWriter.writeFoxConnection(f.getFoxConn());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same wrapping as connRemoved, under "connAdded".
	 */
	private void writeConnAdded(List<Changes.FoxConnAdded> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("connAdded");
			jg.writeStartArray();
			for(Changes.FoxConnAdded f : l) {
				jg.writeStartObject();
				jg.writeFieldName("foxConn");
				cnWriter.writeFoxConnection(f.getFoxConn());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A removed node is identified by its parent and node strings; no position is sent.
	 */
	private void writeNodesRemoved(List<Changes.FoxNodeRemoved> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("nodesRemoved");
			jg.writeStartArray();
			for(Changes.FoxNodeRemoved f : l) {
				jg.writeStartObject();
				jg.writeStringField("parent", f.getParent());
				jg.writeStringField("node", f.getNode());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A moved node carries its new parent and its position pos within that parent.
	 */
	private void writeNodesMoved(List<Changes.FoxNodeMoved> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("nodesMoved");
			jg.writeStartArray();
			for(Changes.FoxNodeMoved f : l) {
				jg.writeStartObject();
				jg.writeStringField("parent", f.getParent());
				jg.writeStringField("node", f.getNode());
				jg.writeNumberField("pos", f.getPos());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rename entries carry both name and desc, so both are sent on every rename.
	 */
	private void writeNodesRenamed(List<Changes.FoxNodeRenamed> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("nodesRenamed");
			jg.writeStartArray();
			for(Changes.FoxNodeRenamed f : l) {
				jg.writeStartObject();
				jg.writeStringField("nodeId", f.getNodeId());
				jg.writeStringField("name", f.getName());
				jg.writeStringField("desc", f.getDesc());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each added node is written in full as a subtree together with its parent and insertion
	 * position.
	 */
	private void writeNodesAdded(List<Changes.FoxNodeAdded> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("nodesAdded");
			jg.writeStartArray();
			for(Changes.FoxNodeAdded f : l) {
				jg.writeStartObject();
				jg.writeStringField("parent", f.getParent());
				jg.writeNumberField("pos", f.getPos());
				jg.writeFieldName("node");
				// Locks the configuration structures only while this node's subtree is serialized,
				// so its tree is read under the lock. The lock is taken and released once per
				// node, not once for the whole loop.
				FoxCoreService.getInstance().getFoxConfiguration().lockStructures(28);//lock structures while the node is written
				try {
					fnWriter.writeFoxNode(f.getNode());
				} finally {
					// Released in finally, so an exception thrown by writeFoxNode cannot leave the
					// structures locked for later callers.
					FoxCoreService.getInstance().getFoxConfiguration().unlockStructures();
				}
				
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a map as a flat JSON object in the map's own iteration order. It writes nothing, not
	 * even the field name, when the map is null or empty.
	 */
	private void writeValues(String fieldName, Map<String, Object> values) {
		if(values == null || values.isEmpty()) return;
		try {
			jg.writeFieldName(fieldName);
			jg.writeStartObject();
			Set<String> keys = values.keySet();
			for (String key : keys) {
				Object o = values.get(key);
				// Byte arrays become strings through FoxUtils.toHexString, instead of the Base64
				// that Jackson's writeObject would produce. All other values go through
				// writeObjectField.
				if(o instanceof byte[]) jg.writeStringField(key, FoxUtils.toHexString((byte[])o));
				else jg.writeObjectField(key, o);
			}
			jg.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a list of FoxValue as an array of {"key","ts","vals"} objects. The array is left out
	 * entirely when the list is null or empty.
	 */
	private void writeFoxValues(String fieldName, List<FoxValue> values) {
		if(values == null || values.isEmpty()) return;
		try {
			jg.writeFieldName(fieldName);
			jg.writeStartArray();
			if(values != null) {
				for (FoxValue value : values) {
					jg.writeStartObject();
					jg.writeStringField("key", value.getKey());
					jg.writeNumberField("ts", value.getTimestamp());
					// vals is left out for a value whose map is null or empty. Such an entry
					// carries only key and ts.
					if(value.getValues() != null && !value.getValues().isEmpty()) {
						jg.writeFieldName("vals");
						jg.writeStartObject();
						Set<String> keys = value.getValues().keySet();
						for (String key : keys) {
							// Values are read one at a time through getValue(key) while iterating
							// the keys of getValues(). Byte arrays are converted to hex as in
							// writeValues.
							Object o = value.getValue(key);
							if(o instanceof byte[]) jg.writeStringField(key, FoxUtils.toHexString((byte[])o));
							else jg.writeObjectField(key, o);
						}
						jg.writeEndObject();
					}
					jg.writeEndObject();
				}
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serializes event descriptors. category is left out when null or empty, and each descriptor's
	 * valueDescs array is left out when it has no entries.
	 */
	private void writeEventDescs(String fieldName, Collection<FoxEventDesc> descs) {
		if(descs == null || descs.isEmpty()) return;
		try {
			jg.writeFieldName(fieldName);
			jg.writeStartArray();
			for (FoxEventDesc ed : descs) {
				jg.writeStartObject();
				jg.writeStringField("name", ed.getName());
				if(ed.getCategory() != null && !ed.getCategory().isEmpty()) jg.writeStringField("category", ed.getCategory());
				jg.writeNumberField("visib", ed.getVisib());
				jg.writeNumberField("prio", ed.getPrio());
				jg.writeNumberField("flags", ed.getFlags());
				jg.writeStringField("key", ed.getKey());
				if(ed.getValueDescs() != null && !ed.getValueDescs().isEmpty()) {
					jg.writeFieldName("valueDescs");
					jg.writeStartArray();
					for (FoxValueDesc vd : ed.getValueDescs()) {
						jg.writeStartObject();
						jg.writeStringField("key", vd.getKey());
						jg.writeNumberField("type", vd.getType());
						if(vd.getData() != null && !vd.getData().isEmpty()) jg.writeStringField("data", vd.getData());
						// The unit is written only when it is non-empty. It is converted with
						// getMyUnit when a converter was given, otherwise it is copied as is.
						if(vd.getUnit() != null && !vd.getUnit().isEmpty()) {
							if(units != null) jg.writeStringField("unit",units.getMyUnit(vd.getUnit())); 
							else jg.writeStringField("unit", vd.getUnit());
						}
						jg.writeEndObject();
					}
					jg.writeEndArray();
				}
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like writeEventDescs, but each property has exactly one valueDesc, written as an object
	 * rather than an array.
	 */
	private void writePropertyDescs(String fieldName, Collection<FoxPropertyDesc> descs) {
		if(descs == null || descs.isEmpty()) return;
		try {
			if(descs != null && !descs.isEmpty()) {
				jg.writeFieldName(fieldName);
				jg.writeStartArray();
				for (FoxPropertyDesc pd : descs) {
					jg.writeStartObject();
					jg.writeStringField("name", pd.getName());
					if(pd.getCategory() != null && !pd.getCategory().isEmpty()) jg.writeStringField("category", pd.getCategory());
					jg.writeNumberField("visib", pd.getVisib());
					jg.writeNumberField("flags", pd.getFlags());
					// getValueDesc() is dereferenced without a check, so every property descriptor
					// must have one.
					FoxValueDesc vd = pd.getValueDesc();
					jg.writeFieldName("valueDesc");
					jg.writeStartObject();
					jg.writeStringField("key", vd.getKey());
					jg.writeNumberField("type", vd.getType());
					if(vd.getData() != null && !vd.getData().isEmpty()) jg.writeStringField("data", vd.getData());
					if(vd.getUnit() != null && !vd.getUnit().isEmpty()) {
						if(units != null) jg.writeStringField("unit",units.getMyUnit(vd.getUnit()));
						else jg.writeStringField("unit", vd.getUnit());
					}
					// The first call closes valueDesc and the second closes the property object;
					// dropping either one would unbalance the surrounding array.
					jg.writeEndObject();
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Template ids are written as a plain JSON array of strings, for example "tplIds":["a","b"].
	 */
	private void writeTemplateIds(String fieldName, List<String> tplIds) {
		if(tplIds == null || tplIds.isEmpty()) return;
		try {
			if(tplIds != null && !tplIds.isEmpty()) {
				jg.writeFieldName(fieldName);
				jg.writeStartArray();
				for (String tplId : tplIds) {
					jg.writeString(tplId);
				}
				jg.writeEndArray();
			}
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty collection writes nothing.
	 */
	private void writeEnums(String fieldName, Collection<FoxEnumeration> enums) {
		try {
			if(enums != null && !enums.isEmpty()) {
				jg.writeFieldName(fieldName);
				jg.writeStartArray();
				for (FoxEnumeration en : enums) {
					jg.writeStartObject();
					jg.writeStringField("name", en.getName());
					// entries is always written, so an enumeration whose entry list is null still
					// comes out as {"name":...,"entries":[]}.
					jg.writeFieldName("entries");
					jg.writeStartArray();
					List<FoxEnumEntry> entries = en.getEntries();
					if(entries != null) {
						for (FoxEnumEntry ee : entries) {
							jg.writeStartObject();
							jg.writeNumberField("key", ee.getKey());
							jg.writeStringField("name", ee.getName());
							jg.writeEndObject();
						}
					}
					jg.writeEndArray();
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changed config files are listed with their name, size and the numeric value returned by
	 * getDate().
	 */
	private void writeConfigsChanged(List<ConfigEntry> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("configsChanged");
			jg.writeStartArray();
			for(ConfigEntry f : l) {
				jg.writeStartObject();
				jg.writeStringField("name", f.getName());
				jg.writeNumberField("fileSize", f.getFileSize());
				jg.writeNumberField("date", f.getDate());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each bundle event nests a bundleInfo object and puts the event type beside it, not inside
	 * it.
	 */
	private void writeBundleEvents(List<Changes.FoxBundleEvent> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("bundleEvents");
			jg.writeStartArray();
			for(Changes.FoxBundleEvent f : l) {
				jg.writeStartObject();
				jg.writeFieldName("bundleInfo");
				jg.writeStartObject();
				FoxBundleManager.BundleInfo bi = f.getBundleInfo();
				jg.writeStringField("name", bi.getName());
				jg.writeStringField("symbolicName", bi.getSymbolicName());
				// The version is written through toString(), so getVersion() must not return null.
				jg.writeStringField("version", bi.getVersion().toString());
				jg.writeStringField("vendor", bi.getVendor());
				
				jg.writeNumberField("bundleId", bi.getBundleId());
				jg.writeNumberField("state", bi.getState());
				jg.writeNumberField("lastModified", bi.getLastModified());
				
				jg.writeBooleanField("activate", bi.isActivate());
				jg.writeNumberField("fileSize", bi.getFileSize());
				jg.writeNumberField("fileDate", bi.getFileDate());
				jg.writeEndObject();
				jg.writeNumberField("type", f.getType());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Message events. The msg object always has id; which other fields appear depends on the event
	 * type.
	 */
	private void writeMsgsEvents(List<Changes.FoxMsgEvent> l) {
		if(l == null || l.isEmpty()) return;
		try {
			jg.writeFieldName("msgEvents");
			jg.writeStartArray();
			for(Changes.FoxMsgEvent f : l) {
				jg.writeStartObject();
				jg.writeFieldName("msg");
				jg.writeStartObject();
				FoxMessage m = f.getMessage();
				jg.writeNumberField("id", m.getId());
				// TYPE_ADDED sends the full message. needAck appears as 1 only when set, dur only
				// when positive, and oid only when a node id is present.
				if(f.getType() == Changes.TYPE_ADDED) {
					jg.writeNumberField("ts", m.getTimestamp());
					jg.writeNumberField("sev", m.getSeverity());
					if(m.isNeedAck()) jg.writeNumberField("needAck", 1);
					if(m.getDuration() > 0) jg.writeNumberField("dur", m.getDuration());
					jg.writeStringField("msg", m.getMsg());
					if(m.getNodeId() != null) jg.writeStringField("oid", m.getNodeId());
				}else if(f.getType() == Changes.TYPE_REMOVED) {
					// type 2 carries only the id
				}else if(f.getType() == Changes.TYPE_CONFIRMED) {
					jg.writeNumberField("cts", m.getConfirmedTs());
					jg.writeStringField("cuid", m.getConfirmedUserId());
				}
				jg.writeEndObject();
				// type is written after the msg object is closed, so it sits beside msg in the
				// event object.
				jg.writeNumberField("type", f.getType());
				jg.writeEndObject();
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A scalar flag: the field is written as 1 when true and left out when false, so no
	 * empty-check is needed.
	 */
	private void writeNewConfigLoaded(boolean newConfig) {
		try {
			if(newConfig) jg.writeNumberField("newConfig", 1);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
