/*
 * Writes FoxNode instances as JSON, either as full nested objects or as a flat list of their input
 * and output values. A full node holds id, name, description id, its child nodes recursively under
 * foxNodes, its own event and property descriptions, its property values and its in/out values.
 * The values form emits each node's id and in/out values, then appends its descendants in
 * depth-first order as siblings in the same array. The two public array writers take the
 * configuration's structure lock around the walk and release it in a finally block. Values come
 * from the node's getters through the UnitConverter, and byte arrays are written as hex strings.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.Common;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxPropertyDesc;
import com.cydalia.foxcore.base.FoxUtils;
import com.cydalia.foxcore.base.FoxValueDesc;
import com.cydalia.foxcore.base.NodeStruct;
import com.cydalia.foxcore.base.UnitConverter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JsonWriterFoxNodes {
	/*
	 * JsonWriterFoxNodes will write json values for FoxCore modeling
	 * - FoxNodes
	 */
	private JsonGenerator jg;
	/**
	 * May be null; it is passed on to the node's value getters and decides whether unit strings
	 * are converted.
	 */
	private UnitConverter units = null; // in order to convert unit format
	int cnt = 0;
	
	public JsonWriterFoxNodes(JsonGenerator jg, UnitConverter uc) {
		this.jg = jg;
		this.units = uc;
	}
	
	/**
	 * Writes the children of struct, not struct itself, as a top-level array of full node objects,
	 * each with its own subtree nested inside it.
	 */
	public void writeFoxNodes(NodeStruct struct) {
		try {
			jg.writeStartArray();
			List<NodeStruct> nodes = struct.getNodes();
			// With no child list the output is an empty array and no lock is taken.
			if (nodes != null) {
				// structures stay locked while the node tree is walked
				FoxCoreService.getInstance().getFoxConfiguration().lockStructures(28);
				try {
					for (NodeStruct ns : nodes) {
						FoxNode fn = ns.getNode();
						writeFoxNode(fn);
					}
				} finally {
					FoxCoreService.getInstance().getFoxConfiguration().unlockStructures();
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
	 * Produces a flat array: for a parent P whose children are A (with child A1) and B, the output
	 * order is P, A, A1, B.
	 */
	public void writeFoxNodeValues(NodeStruct struct) {
		try {
			jg.writeStartArray();
			List<NodeStruct> nodes = struct.getNodes();
			if (nodes!=null) {
				FoxCoreService.getInstance().getFoxConfiguration().lockStructures(29);
				try {
					for (NodeStruct ns : nodes) {
						FoxNode fn = ns.getNode();
						writeFoxNodeValues(jg, fn);
					}
				} finally {
					FoxCoreService.getInstance().getFoxConfiguration().unlockStructures();
				}
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e){
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Takes no structure lock itself, unlike the two array writers above.
	 */
	public void writeFoxNode(FoxNode node) {
		writeFoxNode(jg, node);
	}

	/**
	 * Writes the children as a foxNodes field, so the enclosing node object must still be open; an
	 * empty list writes nothing, and the list itself must not be null.
	 */
	private void writeFoxNodes(JsonGenerator jg, List<NodeStruct> nodes) {
		if (!nodes.isEmpty()) {
			try {
				jg.writeFieldName("foxNodes");
				jg.writeStartArray();
				for (NodeStruct ns :nodes) {
					FoxNode foxNode = ns.getNode();
					// Entries without a node are skipped here, and so leave no element in the
					// array.
					if (foxNode != null) {
						writeFoxNode(jg, foxNode);
					}
				}
				jg.writeEndArray();
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The node's own object is closed before recursing, which makes descendants siblings in the
	 * surrounding array rather than nested inside their parent.
	 */
	private void writeFoxNodeValues(JsonGenerator jg, FoxNode foxNode) {
		try {
			jg.writeStartObject();
			jg.writeStringField("id", foxNode.getId());
			writeFoxNodeInOutValues(jg, foxNode);
			jg.writeEndObject();
			NodeStruct struct = foxNode.getStruct();
			if (struct != null) {
				List<NodeStruct> nss = struct.getNodes();
				if (nss != null) {
					for (NodeStruct ns :nss) {
						FoxNode n = ns.getNode();
						writeFoxNodeValues(jg, n);
					}
				}
			}
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeFoxNode(JsonGenerator jg, FoxNode foxNode) {
		try {
			jg.writeStartObject();
			jg.writeStringField("id", foxNode.getId());
			jg.writeStringField("name", foxNode.getName());
			if (foxNode.getDesc()!=null && !foxNode.getDesc().isEmpty()) {
				jg.writeStringField("desc", foxNode.getDesc());
			}
			// The description is referenced by id only, matching the id field that
			// JsonWriterFoxDescriptions writes; the node must have a description set.
			jg.writeStringField("descId", foxNode.getNodeDesc().getId());
			
			NodeStruct struct = foxNode.getStruct();
			if (struct != null) {
				List<NodeStruct> structChilds = struct.getNodes();
				if (structChilds != null)
					writeFoxNodes(jg, structChilds);
			}
			// Only the node's own descriptions are written here, with the same field layout that
			// JsonWriterFoxDescriptions uses for event descriptions.
			Collection<FoxEventDesc> inDescs = foxNode.getOwnInDescs();
			if (inDescs != null && !inDescs.isEmpty()) {
				jg.writeFieldName("inDescs");
				jg.writeStartArray();
				for (FoxEventDesc ed : inDescs) {
					jg.writeStartObject();
					jg.writeStringField("name", ed.getName());
					if (ed.getCategory() != null && !ed.getCategory().isEmpty()){
						jg.writeStringField("category", ed.getCategory());
					}
					jg.writeNumberField("visib", ed.getVisib());
					jg.writeNumberField("prio", ed.getPrio());
					jg.writeNumberField("flags", ed.getFlags());
					jg.writeStringField("key", ed.getKey());
					if (ed.getValueDescs() != null && !ed.getValueDescs().isEmpty()) {
						jg.writeFieldName("valueDescs");
						jg.writeStartArray();
						for (FoxValueDesc vd: ed.getValueDescs()) {
							jg.writeStartObject();
							jg.writeStringField("key", vd.getKey());
							jg.writeNumberField("type", vd.getType());
							if (vd.getData() != null && !vd.getData().isEmpty()) {
								jg.writeStringField("data", vd.getData());
							}
							// With a converter present, the unit written is the one getMyUnit
							// returns, not the stored one.
							if (vd.getUnit() != null && !vd.getUnit().isEmpty()) {
								if (units!=null) {
									jg.writeStringField("unit", units.getMyUnit(vd.getUnit()));
								} else {
									jg.writeStringField("unit", vd.getUnit());
								}
							}
							jg.writeEndObject();
						}
						jg.writeEndArray();
					}
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			Collection<FoxEventDesc> outDescs = foxNode.getOwnOutDescs();
			if (outDescs != null && !outDescs.isEmpty()) {
				jg.writeFieldName("outDescs");
				jg.writeStartArray();
				for (FoxEventDesc ed : outDescs) {
					jg.writeStartObject();
					jg.writeStringField("name", ed.getName());
					if (ed.getCategory() != null && !ed.getCategory().isEmpty()){
						jg.writeStringField("category", ed.getCategory());
					}
					jg.writeNumberField("visib", ed.getVisib());
					jg.writeNumberField("prio", ed.getPrio());
					jg.writeNumberField("flags", ed.getFlags());
					jg.writeStringField("key", ed.getKey());
					if (ed.getValueDescs() != null && !ed.getValueDescs().isEmpty()) {
						jg.writeFieldName("valueDescs");
						jg.writeStartArray();
						for (FoxValueDesc vd: ed.getValueDescs()) {
							jg.writeStartObject();
							jg.writeStringField("key", vd.getKey());
							jg.writeNumberField("type", vd.getType());
							if (vd.getData() != null && !vd.getData().isEmpty()) {
								jg.writeStringField("data", vd.getData());
							}
							if (vd.getUnit() != null && !vd.getUnit().isEmpty()) {
								if (units!=null) {
									jg.writeStringField("unit", units.getMyUnit(vd.getUnit()));
								} else {
									jg.writeStringField("unit", vd.getUnit());
								}
							}
							jg.writeEndObject();
						}
						jg.writeEndArray();
					}
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			Collection<FoxPropertyDesc> propDescs = foxNode.getOwnPropDescs();
			if (propDescs != null && !propDescs.isEmpty()) {
				jg.writeFieldName("propDescs");
				jg.writeStartArray();
				for (FoxPropertyDesc pd: propDescs) {
					jg.writeStartObject();
					jg.writeStringField("name", pd.getName());
					if (pd.getCategory() != null && !pd.getCategory().isEmpty()){
						jg.writeStringField("category", pd.getCategory());
					}
					jg.writeNumberField("visib", pd.getVisib());
					jg.writeNumberField("flags", pd.getFlags());
					// A value description is required for every property, because its key and type
					// are read unconditionally.
					FoxValueDesc vd = pd.getValueDesc();
					jg.writeFieldName("valueDesc");
					jg.writeStartObject();
					jg.writeStringField("key", vd.getKey());
					jg.writeNumberField("type", vd.getType());
					if (vd.getData() != null && !vd.getData().isEmpty()) {
						jg.writeStringField("data", vd.getData());
					}
					
					if (vd.getUnit() != null && !vd.getUnit().isEmpty()) {
						if (units!=null) {
							jg.writeStringField("unit", units.getMyUnit(vd.getUnit()));
						} else {
							jg.writeStringField("unit", vd.getUnit());
						}
					}
					jg.writeEndObject();
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			// Property values are fetched at trace visibility, while the in/out values below are
			// fetched at info visibility; the getter decides what each level includes.
			Map<String, Object> propVals = foxNode.getPropertyValues(units, Common.VISIBILITY_TRACE);
			if (propVals != null && !propVals.isEmpty()) {
				jg.writeFieldName("propVals");
				jg.writeStartObject();
				// Null values are skipped, so their keys do not appear; byte arrays become hex
				// strings, and other values go through writeObjectField.
				for (String key: propVals.keySet()) {
					Object val = propVals.get(key);
					if (val != null)
						if (val instanceof byte[]) {
							jg.writeStringField(key, FoxUtils.toHexString((byte[]) val));
						} else {
							jg.writeObjectField(key, val);
						}
				}
				jg.writeEndObject();
			}
			// In/out values come last and share the helper used by the values form, so both
			// outputs use the same outVals and inVals layout.
			writeFoxNodeInOutValues(jg, foxNode);
			jg.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void writeFoxNodeInOutValues(JsonGenerator jg, FoxNode foxNode) {
		try {
			Map<String, Object> outputVals = foxNode.getOutputValues(units, Common.VISIBILITY_INFO);
			if (outputVals != null && !outputVals.isEmpty()) {
				// This pre-scan keeps an all-null map from producing an empty object: the map {a:
				// null, b: 5} writes outVals with just b, while {a: null} writes no outVals field.
				boolean writeOuts = false;
				for (String key : outputVals.keySet()) {
					Object val =  outputVals.get(key);
					if (val!=null) {
						writeOuts = true;
						break;
					}
				}
				if (writeOuts) {
					jg.writeFieldName("outVals");
					jg.writeStartObject();
					for (String key: outputVals.keySet()) {
						Object val = outputVals.get(key);
						if (val != null) {
							if (val instanceof byte[]) {
								jg.writeStringField(key, FoxUtils.toHexString((byte[]) val));
							} else {
								jg.writeObjectField(key, val);
							}
						}
					}
					jg.writeEndObject();
				}
			}
			// Input values follow the same rule and are always placed after outVals.
			Map<String, Object> inputVals = foxNode.getInputValues(units, Common.VISIBILITY_INFO);
			if (inputVals != null && !inputVals.isEmpty()) {
				boolean writeIns = false;
				for (String key : inputVals.keySet()) {
					Object val =  inputVals.get(key);
					if (val!=null) {
						writeIns = true;
						break;
					}
				}
				if (writeIns) {
					jg.writeFieldName("inVals");
					jg.writeStartObject();
					for (String key: inputVals.keySet()) {
						Object val = inputVals.get(key);
						if (val != null) {
							if (val instanceof byte[]) {
								jg.writeStringField(key, FoxUtils.toHexString((byte[]) val));
							} else {
								jg.writeObjectField(key, val);
							}
						}
					}
					jg.writeEndObject();
				}
			}
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
