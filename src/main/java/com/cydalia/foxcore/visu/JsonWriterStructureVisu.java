/*
 * Writes the visualization layout as one JSON array: first one object per category, then a single
 * recursive object for the root visual object and its children. Category fields come from
 * properties of each category node. Missing numeric properties default to 0, and optional strings
 * are written only when non-empty. Style maps are copied into s as string pairs. I/O errors are
 * printed and not rethrown.
 */
package com.cydalia.foxcore.visu;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxProperty;

import java.io.IOException;
import java.util.List;

public class JsonWriterStructureVisu {
	
	private JsonGenerator jg;
	
	int cnt = 0;
	
	public JsonWriterStructureVisu(JsonGenerator jg) {
		super();
		this.jg = jg;
	}

	public void writeNodeStructureVisu(VisuObject visuObject, List<VisuCategory> categories ) {
		
		try {
			
			jg.writeStartArray();
			
			// With no root object the categories are omitted as well, and the result is [].
			if (visuObject != null) {
				writeCategories(jg, categories);
				writeStructure(jg, visuObject);	
			}
			
			jg.writeEndArray();			
			
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	private void writeCategories(JsonGenerator jg, List<VisuCategory> categories) {
		
		if (categories != null && !categories.isEmpty()) {
			try {
				for (VisuCategory cat : categories) {
					jg.writeStartObject();
					
					FoxNode catNode = cat.getNode();
					FoxProperty pCatId = catNode.getProperty("id");
					// A category without an id or type property gets 0 for that field.
					int id = (pCatId != null) ? pCatId.asInt() : 0;
					
					jg.writeStringField("c", catNode.getId());
					jg.writeNumberField("i", id);
					jg.writeStringField("n", catNode.getName());
					
					FoxProperty pType = catNode.getProperty("type");
					int type = (pType != null) ? pType.asInt() : 0;
					
					jg.writeNumberField("t", type);
					
					FoxProperty pInclList = catNode.getProperty("list");
					String inclInList = (pInclList != null) ? pInclList.asString() : null;
					if (inclInList != null && !inclInList.isEmpty()) {
						jg.writeStringField("l", inclInList);
					}
					
					FoxProperty pBase = catNode.getProperty("base");
					String baseObjects = (pBase != null) ? pBase.asString() : null;
					if (baseObjects != null && !baseObjects.isEmpty()) {
						jg.writeStringField("b", baseObjects);
					}					
					
					// Style entries with null values are skipped, so s can be {}.
					if (cat.getStyle() != null && cat.getStyle().getKeys() != null) {						
						jg.writeFieldName("s");
						jg.writeStartObject();

						for (String key : cat.getStyle().getKeys()) {
							String value = cat.getStyle().getProperty(key);
							if (value != null) {							
								jg.writeStringField(key, value);
							}
						}
						
						jg.writeEndObject();
					}
						
					jg.writeEndObject();
				}			
				
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private void writeStructure(JsonGenerator jg, VisuObject vo) {
		
		try {
			
			jg.writeStartObject();	
			
			// Objects without a node carry only their style and children.
			if (vo.getNode() != null) {
				// A reference container id takes precedence and is written as r; otherwise the
				// node id goes under p for pages or under i for other objects, so exactly one of
				// the three keys appears.
				if (vo.getRefContainerId() != null) {
					jg.writeStringField("r", vo.getRefContainerId());
				} else {
					if (vo.isPage()) {
						jg.writeStringField("p", (vo.getNode().getId()));
					} else {
						jg.writeStringField("i", (vo.getNode().getId()));
					}				
				}
	
				String name = null;
				// A style entry n overrides the node's own name; the same entry is still repeated
				// inside s below.
				if (vo.getStyle() != null) {
					name = vo.getStyle().getProperty("n");
				}
				if (name == null) {
					name = vo.getNode().getName();
				}
				jg.writeStringField("n", name);
			}
			
			if (vo.getStyle() != null && vo.getStyle().getKeys() != null) {
				
				jg.writeFieldName("s");
				jg.writeStartObject();

				for (String key : vo.getStyle().getKeys()) {
					String value = vo.getStyle().getProperty(key);
					if (value != null) {						
						jg.writeStringField(key, value);
					}
				}
				
				jg.writeEndObject();
			}
			
			// Children are written recursively as nested objects under o in list order, so the
			// nesting depth follows the tree depth.
			if (vo.getVisuObjects() != null && !vo.getVisuObjects().isEmpty()) {
				
				jg.writeFieldName("o");
				jg.writeStartArray();
				
				for (VisuObject v : vo.getVisuObjects()) {					
					writeStructure(jg, v);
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
}
