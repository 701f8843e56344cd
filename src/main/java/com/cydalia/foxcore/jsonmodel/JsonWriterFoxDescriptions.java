/*
 * Serializes a FoxNodeDesc into one JSON object through the JsonGenerator given at construction,
 * with its enums, input and output event descriptions and property descriptions as nested arrays.
 * The public writeFoxNodeDesc hands off to private helpers, which write into the same generator in
 * a fixed order. Each helper writes its field name only when its collection is non-empty, so null
 * or empty sections are left out rather than written as empty arrays. Unit strings pass through
 * the UnitConverter when one was supplied, and are otherwise copied as they are. Generator errors
 * are printed and not passed on to callers.
 */
package com.cydalia.foxcore.jsonmodel;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxEnumEntry;
import com.cydalia.foxcore.base.FoxEnumeration;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxPropertyDesc;
import com.cydalia.foxcore.base.FoxValueDesc;
import com.cydalia.foxcore.base.UnitConverter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Holds one generator and converter for its lifetime, so every write from an instance goes into
 * the same output in call order.
 */
public class JsonWriterFoxDescriptions {
	/*
	 * JsonWriterFoxDescriptions will write json values for FoxCore modeling
	 * - Enums
	 * - FoxNodeDescs
	 * - FoxEventDesc
	 * - FoxPropertyDesc
	 * - FoxValueDesc
	 */
	private JsonGenerator jg;
	/**
	 * May be null; the unit writers then emit each value description's unit string unchanged.
	 */
	private UnitConverter units = null;  // in order to convert unit format
	
	public JsonWriterFoxDescriptions(JsonGenerator jg, UnitConverter uc) {
		this.jg = jg;
		this.units = uc;
	}
	
	/**
	 * Writes one complete object, so the generator must be at a point where a value may start,
	 * such as inside an array or right after a field name.
	 */
	public void writeFoxNodeDesc(FoxNodeDesc nodeDesc) {
		writeFoxNodeDesc(jg, nodeDesc);
	}

	private void writeFoxNodeDesc(JsonGenerator jg, FoxNodeDesc nd) {
		try {
			jg.writeStartObject();
			// id, version and name are always written, unlike the optional string fields below,
			// which are left out when null.
			jg.writeStringField("id", nd.getId());
			jg.writeStringField("version", nd.getVersion());
			jg.writeStringField("name", nd.getName());
			if (nd.getDesc() != null)
				jg.writeStringField("desc", nd.getDesc());
			
			if (nd.getManuf() != null)
				jg.writeStringField("manuf", nd.getManuf());
			if (nd.getPath() != null)
				jg.writeStringField("path", nd.getPath());
			
			// flags is always written as a number, even when zero.
			jg.writeNumberField("flags", nd.getFlags());
			
			if (nd.getSysTag() != null)
				jg.writeStringField("sysTag", nd.getSysTag());
			
			List<String> tplIds = nd.getTemplateIds();
			// A null or empty template list leaves out the tplIds field entirely rather than
			// writing an empty array.
			if (tplIds != null && !tplIds.isEmpty()) {
				jg.writeFieldName("tplIds");
				jg.writeStartArray();
				for (String s : tplIds) {
					jg.writeString(s);
				}
				jg.writeEndArray();
			}
			
			// The order of these calls fixes the order of the sections in the output; each helper
			// writes its own field name.
			writeEnums(jg, nd.getEnums());
			writeEventDescs(jg, "inDescs", nd.getInDescs());
			writeEventDescs(jg, "outDescs", nd.getOutDescs());
			writePropertyDescs(jg, "propDescs", nd.getPropDescs());
			
			jg.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private void writeEnums(JsonGenerator jg, Collection<FoxEnumeration> enums) {
		try {
			if (enums != null && !enums.isEmpty()) {
				jg.writeFieldName("enums");
				jg.writeStartArray();
				for (FoxEnumeration en: enums) {
					jg.writeStartObject();
					jg.writeStringField("name", en.getName());
					// Each enum always gets an entries array, which is empty when getEntries
					// returns null, unlike the enclosing enums field, which is skipped when there
					// are no enums.
					jg.writeFieldName("entries");
					jg.writeStartArray();
					List<FoxEnumEntry> entries = en.getEntries();
					if (entries != null) {
						for (FoxEnumEntry ee :entries) {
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
	 * The caller supplies the field name written before the array, so one helper serves both
	 * inDescs and outDescs.
	 */
	private void writeEventDescs(JsonGenerator jg, String name,
			Collection<FoxEventDesc> descs) {
		try {
			if (descs != null && !descs.isEmpty()) {
				jg.writeFieldName(name);
				jg.writeStartArray();
				for (FoxEventDesc ed: descs) {
					jg.writeStartObject();
					jg.writeStringField("name", ed.getName());
					// category is left out when it is null or empty; visib, prio, flags and key
					// follow it unconditionally.
					if (ed.getCategory() != null && !ed.getCategory().isEmpty()){
						jg.writeStringField("category", ed.getCategory());
					}
					jg.writeNumberField("visib", ed.getVisib());
					jg.writeNumberField("prio", ed.getPrio());
					jg.writeNumberField("flags", ed.getFlags());
					jg.writeStringField("key", ed.getKey());
					// valueDescs is written only when the event carries at least one value
					// description.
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
							// A unit is written only when it is non-empty, and with a converter
							// present the written text is whatever getMyUnit returns for the
							// stored unit.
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
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writePropertyDescs(JsonGenerator jg, String name,
			Collection<FoxPropertyDesc> descs) {
		try {
			if (descs != null && !descs.isEmpty()) {
				jg.writeFieldName(name);
				jg.writeStartArray();
				for (FoxPropertyDesc pd: descs) {
					jg.writeStartObject();
					jg.writeStringField("name", pd.getName());
					if (pd.getCategory() != null && !pd.getCategory().isEmpty()){
						jg.writeStringField("category", pd.getCategory());
					}
					jg.writeNumberField("visib", pd.getVisib());
					jg.writeNumberField("flags", pd.getFlags());
					// Each property has exactly one value description, written as a nested object
					// rather than an array; its key and type are read without a null check, so a
					// value description is required.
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
					// The first end call closes valueDesc and this one closes the property object.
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
}
