/*
 * Serializes node descriptions and live nodes into compact JSON arrays for a visualization client,
 * using one JsonGenerator held for the writer's lifetime. writeNodeDescsVisu and writeNodesVisu
 * each open one array and emit one object per element by delegating to writeFoxNodeDesc or
 * writeFoxNode. Both of those call writeFoxEventDesc for each event description. Only event
 * descriptions whose flags have bit value 4 set are written, and the has*ForVisu checks apply the
 * same test beforehand so empty objects and arrays are skipped. Field names are single letters,
 * and I/O errors are printed rather than rethrown.
 */
package com.cydalia.foxcore.visu;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.Common;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxProperty;
import com.cydalia.foxcore.base.FoxTemplateDesc;
import com.cydalia.foxcore.base.FoxUtils;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.base.FoxValueDesc;
import com.cydalia.foxcore.base.UnitConverter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class JsonWriterFoxDescsVisu {
	
	private JsonGenerator jg;
	
	/**
	 * Set by the constructor and passed to writeFoxNode on every call: whether to write a node's
	 * own in and out event descriptions as c and s.
	 */
	boolean includeOwnDescs;
	/**
	 * Whether writeFoxNode writes current output values under v; when both flags are false,
	 * writeFoxNode emits nothing for any node.
	 */
	boolean includeValues;
	
	/**
	 * Maps unit names for u fields and converts values; writeFoxEventDesc calls it without a null
	 * check whenever a unit is set, while writeFoxNode checks for null first.
	 */
	private UnitConverter units;
	
	public JsonWriterFoxDescsVisu(JsonGenerator jg, boolean includeOwnDescs, boolean includeValues, UnitConverter units) {
		super();
		this.jg = jg;
		this.includeOwnDescs = includeOwnDescs;
		this.includeValues = includeValues;
		this.units = units;
	}

	public void writeNodeDescsVisu(List<FoxNodeDesc> nodeDescs) {
		
		try {
			
			// The array is always opened and closed, so a null list yields []; descriptions with
			// no visible events add nothing to it.
			jg.writeStartArray();
			
			if (nodeDescs != null) {
				
				for (FoxNodeDesc n : nodeDescs) {
					
					writeFoxNodeDesc(jg, n);
				}				
			} 
			
			jg.writeEndArray();		
			
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeNodesVisu(List<FoxNode> nodes ) {
		
		try {
			
			jg.writeStartArray();
			
			if (nodes != null) {
				
				for (FoxNode n : nodes) {
					
					// Every node is skipped when both include flags are false, which leaves the
					// array empty.
					writeFoxNode(jg, n, includeOwnDescs, includeValues);
				}
			}		
			
			jg.writeEndArray();			
			
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void writeFoxEventDesc(JsonGenerator jg, FoxEventDesc ed) {
		
		// Only descriptions with bit value 4 set are written and any other is dropped, so callers
		// can pass unfiltered collections.
		if ((ed.getFlags() & 4) > 0) {
		
			try {
				jg.writeStartObject();	
				jg.writeStringField("n", ed.getName());
				jg.writeStringField("k", ed.getKey());
				
				if ((ed.getValueDescs() != null) && (!ed.getValueDescs().isEmpty())) {
					boolean defaultValueWritten = false; 
					// The first value description keyed "#" is the default value: its type, data
					// and converted unit become the top-level t, d and u of the event object.
					for (FoxValueDesc vd : ed.getValueDescs()) {
						if("#".equals(vd.getKey())) {
							jg.writeNumberField("t", vd.getType());
							
							if (vd.getData() != null && !vd.getData().isEmpty()) {
								jg.writeStringField("d", vd.getData());
							}
							if (vd.getUnit() != null && !vd.getUnit().isEmpty()) {
								jg.writeStringField("u", units.getMyUnit(vd.getUnit()));
							}
							defaultValueWritten = true;
							break;
						}
					}
					
					// Other value descriptions go into v only when a "#" default exists. For
					// example, keys [#, a, b] give t, d and u from # plus a v holding a and b,
					// while [a, b] without # produce only n and k.
					if (defaultValueWritten && ed.getValueDescs().size()>1) {
						jg.writeFieldName("v");
						jg.writeStartArray();
						
						for (FoxValueDesc vd : ed.getValueDescs()) {
							if("#".equals(vd.getKey()))	continue;
							jg.writeStartObject();
							
							jg.writeStringField("k", vd.getKey());
							jg.writeNumberField("t", vd.getType());
							
							if (vd.getData() != null && !vd.getData().isEmpty()) {
								jg.writeStringField("d", vd.getData());
							}
							
							if (vd.getUnit() != null && !vd.getUnit().isEmpty()) {
								jg.writeStringField("u", units.getMyUnit(vd.getUnit()));
							}
							
							jg.writeEndObject();
						}	
						
						jg.writeEndArray();						
					}
				}	
				
				jg.writeEndObject();		
				
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
	}	
	
	private void writeFoxNodeDesc(JsonGenerator jg, FoxNodeDesc nodeDesc) {

		// only write if there is something to write
		boolean hasInDescs= hasInDescsForVisu(nodeDesc);
		boolean hasOutDescs= hasOutDescsForVisu(nodeDesc);
		
		// Returning here avoids writing a node description object that has neither c nor s.
		if (!hasInDescs && !hasOutDescs)
			return;
		
		try {
		
			jg.writeStartObject();
			
			jg.writeStringField("i", nodeDesc.getId());
		
			if (hasInDescs) {
				Collection<FoxEventDesc> inDescs = nodeDesc.getInDescs();

				jg.writeFieldName("c");
				jg.writeStartArray();
				
				// Events from the description itself come first, followed by those of each
				// template description in list order, all in the same c array; the pre-check
				// guarantees that at least one of them passes the flag filter.
				if (inDescs != null) {
					for (FoxEventDesc ed : inDescs) {
						writeFoxEventDesc(jg, ed);
					}
				}
				
				// write template in descs
				List<FoxTemplateDesc> tds = nodeDesc.getTemplateDescs();
				if (tds != null) {
					for (FoxTemplateDesc td : tds) {
						inDescs = td.getInDescs();
						if (inDescs != null && !inDescs.isEmpty()) {
							for (FoxEventDesc ed : inDescs) {
								writeFoxEventDesc(jg, ed);						
							}
						}
					}				
				}				
				
				jg.writeEndArray();
			}
			
			if (hasOutDescs) {
				Collection<FoxEventDesc> outDescs = nodeDesc.getOutDescs();

				// s mirrors c for outgoing events, with the same ordering and filtering.
				jg.writeFieldName("s");
				jg.writeStartArray();
				
				if (outDescs != null) {
					for (FoxEventDesc ed : outDescs) {
						writeFoxEventDesc(jg, ed);
					}
				}
				
				// write template out descs
				List<FoxTemplateDesc> tds = nodeDesc.getTemplateDescs();
				if (tds != null) {
					for (FoxTemplateDesc td : tds) {
						outDescs = td.getOutDescs();
						if (outDescs != null && !outDescs.isEmpty()) {
							for (FoxEventDesc ed : outDescs) {
								writeFoxEventDesc(jg, ed);
							}
						}
					}				
				}				
				jg.writeEndArray();
			}
			
			jg.writeEndObject();		
		
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same flag test as writeFoxEventDesc, applied to the description's own in-events and
	 * then to each template's, and returns on the first visible one.
	 */
	private boolean hasInDescsForVisu(FoxNodeDesc nodeDesc) {
		Collection<FoxEventDesc> inDescs = nodeDesc.getInDescs();
		if (inDescs != null) {
			for (FoxEventDesc ed : inDescs) {
				if ((ed.getFlags() & 4) > 0)
					return true;
			}
		}	

		if (nodeDesc.getTemplateDescs() != null) {
			for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
				inDescs = td.getInDescs();
				if (inDescs != null && !inDescs.isEmpty()) {
					for (FoxEventDesc ed : inDescs) {
						if ((ed.getFlags() & 4) > 0)
							return true;
					}
				}
			}		
		}		
		
		return false;
	}	
	
	private boolean hasOutDescsForVisu(FoxNodeDesc nodeDesc) {
		Collection<FoxEventDesc> outDescs = nodeDesc.getOutDescs();
		if (outDescs != null) {
			for (FoxEventDesc ed : outDescs) {
				if ((ed.getFlags() & 4) > 0)
					return true;
			}
		}	

		// check inside template descs
		if (nodeDesc.getTemplateDescs() != null) {
			for (FoxTemplateDesc td : nodeDesc.getTemplateDescs()) {
				outDescs = td.getOutDescs();
				if (outDescs != null && !outDescs.isEmpty()) {
					for (FoxEventDesc ed : outDescs) {
						if ((ed.getFlags() & 4) > 0)
							return true;
					}
				}
			}
		}
				
		return false;
	}		
	
	/**
	 * Checks only the given collection, without templates; null or empty yields false.
	 */
	private boolean hasOwnDescsForVisu(Collection<FoxEventDesc> descs) {
		if (descs != null) {
			for (FoxEventDesc ed : descs) {
				if ((ed.getFlags() & 4) > 0)
					return true;
			}
		}		
		return false;
	}	

	/**
	 * True when any visible out-event with at least one value description has a non-null output
	 * value on the node; (flags & 4) > 1 holds exactly when bit 4 is set, since the masked result
	 * is either 0 or 4.
	 */
	private boolean hasValuesForVisu(Collection<FoxEventDesc> descs, FoxNode node) {
		if (descs != null) {
			for (FoxEventDesc ed : descs) {
				if ((ed.getFlags() & 4) > 1) {
					if (ed.getValueDescs() != null && ed.getValueDescs().size() >= 1) {
						FoxValue value = node.getOutputValue(ed.getKey());
						if (value != null)
							return true;
					}
				}	
			}
		}		
		return false;
	}		
	
	private void writeFoxNode(JsonGenerator jg, FoxNode node, boolean includeOwnDescs, boolean includeValues) {		

		if (!includeOwnDescs && !includeValues) // nothing to write
			return;
		
		try {

			jg.writeStartObject();
			jg.writeStringField("i", node.getId());
			
			// For reference containers the reported type is the node description id of the
			// container named by the refid property, looked up in the global configuration; an
			// absent refid or an unknown container gives "missing".
			String ndescId = node.getNodeDesc().getId();
			if ("fox.ref.container".equals(ndescId)) {
				FoxProperty pRefId = node.getProperty("refid");
				String refId = (pRefId != null) ? pRefId.asString() : null;
				
				FoxNode refContainer = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(refId);
				ndescId = (refContainer != null) ? refContainer.getNodeDesc().getId() : "missing";
			}
			
			jg.writeStringField("t", ndescId);
			
			if (includeOwnDescs) {
				
				// Own descriptions are those attached to the node itself; c and s are written only
				// when at least one of them passes the visibility flag.
				Collection<FoxEventDesc> inDescs = node.getOwnInDescs(); 
				if (hasOwnDescsForVisu(inDescs) && inDescs != null) {
					jg.writeFieldName("c");
					jg.writeStartArray();

					for (FoxEventDesc ed : inDescs) {	
						writeFoxEventDesc(jg, ed);
					}
					
					jg.writeEndArray();
				}
				
				Collection<FoxEventDesc> outDescs = node.getOwnOutDescs();				
				if (hasOwnDescsForVisu(outDescs) && outDescs != null) {
					jg.writeFieldName("s");
					jg.writeStartArray();

					for (FoxEventDesc ed : outDescs) {	
						writeFoxEventDesc(jg, ed);
					}		
					
					jg.writeEndArray();
				}				
			}	
			
			if (includeValues) {
				// All out descriptions are scanned twice: once by hasValuesForVisu to decide
				// whether to open v, then here with the same conditions to write one object per
				// event key.
				List<FoxEventDesc> outDescs = node.getAllOutDescs(); 		
				if (hasValuesForVisu(outDescs, node)) {
					jg.writeFieldName("v");
					jg.writeStartObject();

					for (FoxEventDesc ed : outDescs) {					
						if ((ed.getFlags() & 4) > 1) {
							if(ed.getValueDescs() != null && ed.getValueDescs().size() >= 1) {
								FoxValue value = node.getOutputValue(ed.getKey());
								if (value != null) {
									// The event's object is opened on the first value description;
									// because the list has at least one entry here, it is always
									// opened and then closed after the loop.
									boolean first = true;
									for(FoxValueDesc vd : ed.getValueDescs()) {
										
										if (first) {
											jg.writeFieldName(ed.getKey());
											jg.writeStartObject();
											first = false;
										}
										
										String key = vd.getKey();
										Object val = value.getValue(key);
										// Null values are omitted; booleans become 1 or 0, byte
										// arrays become a hex string, and other values are
										// converted through the description's unit when a
										// converter exists.
										if (val != null) {
											if (vd.getType() == Common.TYPE_BOOLEAN) {
												// The cast relies on a TYPE_BOOLEAN description
												// always carrying a Boolean value.
												boolean b = (Boolean) val;
												jg.writeNumberField(key, b ? 1 : 0);
												continue;
											}
											if (val instanceof byte[]) {
												jg.writeObjectField(key, FoxUtils.toHexString((byte[])val));
												continue;
											}
											
											if(vd.getUnit()!=null && this.units!=null) {
												val = this.units.getValueFor(vd.getUnit(), val);
											}
											
											jg.writeObjectField(key, val);
										}
									}
									if (!first) { 
										jg.writeEndObject();
									}
								}
							}	
						}
					}		
					
					jg.writeEndObject();
				}				
			}			
				
			jg.writeEndObject();

		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}
