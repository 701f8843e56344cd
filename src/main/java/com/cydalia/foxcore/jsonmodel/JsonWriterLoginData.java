/*
 * Writes the JSON reply describing a login session: session and version fields from the login
 * data, core identity and license details taken from the core service singleton, then config file
 * entries, unit mappings and optional host and core key. writeLoginData builds the whole object
 * and lets IOException reach its caller, while writeLicenseInfo, which it calls for the nested
 * license value, catches and prints its own generation errors. Both write to the generator held
 * from construction.
 */
package com.cydalia.foxcore.jsonmodel;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.ConfigEntry;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxValidBundle;
import com.cydalia.foxcore.base.FoxValidNode;
import com.cydalia.foxcore.base.FoxValidator;
import com.cydalia.foxcore.base.LoginData;
import com.cydalia.foxcore.base.Status;

import java.io.IOException;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.LoggerFactory;

public class JsonWriterLoginData {

	private JsonGenerator jg;
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());
	
	public JsonWriterLoginData(JsonGenerator jg) {
		super();
		this.jg = jg;
	}

	public void writeLoginData(LoginData ld) throws IOException {
		// The reported time zone is the JVM default zone's ID, not anything stored in the login
		// data.
		TimeZone tz = TimeZone.getDefault();
			jg.writeStartObject();

			jg.writeStringField("sessionId", ld.getSessionId());
			jg.writeNumberField("timestamp", ld.getTimestamp());
			jg.writeStringField("tplsVersion", ld.getTplsVersion());
			jg.writeStringField("configVersion", ld.getConfigVersion());
			jg.writeStringField("descsVersion", ld.getDescsVersion());
			jg.writeStringField("connsVersion", ld.getConnsVersion());
			jg.writeStringField("coreVersion", FoxCoreService.getInstance().getCoreVersion());
			String myCoreId = FoxCoreService.getInstance().getCoreId();
			// The core id is optional and omitted when null, while the core serial below is
			// written even when null.
			if (myCoreId != null) {
				jg.writeStringField("coreId", myCoreId);
			}
			jg.writeStringField("coreSerial", FoxCoreService.getInstance().getCoreSerial());
			jg.writeNumberField("startTs", ld.getStartTimeStamp());
			if(tz != null) {
				jg.writeStringField("timeZone", tz.getID());
			}
			FoxValidator fv = FoxCoreService.getInstance().getValidator();
			// Only the field name is written here; writeLicenseInfo supplies the value, so it must
			// follow the field name directly.
			if(fv != null) {
				jg.writeFieldName("license");
				this.writeLicenseInfo();
			}
			
			if(ld.getConfigs() != null && !ld.getConfigs().isEmpty()) { 
				jg.writeFieldName("configs");
				jg.writeStartArray();
				for(ConfigEntry ce : ld.getConfigs()) { 
					jg.writeStartObject();
					jg.writeStringField("name", ce.getName());
					jg.writeNumberField("fileSize", ce.getFileSize());
					jg.writeNumberField("date", ce.getDate());
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			if(ld.getUnits() != null) { 
				jg.writeFieldName("units");
				jg.writeStartArray();
				// Each map entry becomes its own one-field object, so a map {"m":"meter"} is
				// written as [{"m":"meter"}], in the map's key set iteration order. A non-null
				// units object with a null map still yields an empty array.
				if(ld.getUnits().getUnitMap() != null) {
					Set<String> keys = ld.getUnits().getUnitMap().keySet();
					for(String key : keys) { 
						jg.writeStartObject();
						jg.writeStringField(key, ld.getUnits().getUnitMap().get(key));
						jg.writeEndObject();
					}
				}
				jg.writeEndArray();
			}
			if(ld.getMyHost() != null) { 
				jg.writeStringField("host", ld.getMyHost());
			}
			if(ld.getCoreKey() != null) { 
				jg.writeStringField("coreKey", ld.getCoreKey());
			}
			
			jg.writeEndObject();

	}

	/**
	 * Writes a bare object value with no field name of its own, so the caller must already have
	 * written one, as writeLoginData does with "license". Nothing is written when there is no
	 * validator.
	 */
	public void writeLicenseInfo() {
		try {
			FoxValidator fv = FoxCoreService.getInstance().getValidator();
			if (fv != null) {
				jg.writeStartObject();
				jg.writeNumberField("valid", (fv.isValid()) ? 1 : 0);
				jg.writeStringField("licensee", fv.getLicensee());
				if (fv.getIssuedBy() != null) {
					jg.writeStringField("issuedBy", fv.getIssuedBy());
				}
				jg.writeNumberField("issueTime", fv.getIssueTime());
				// End time and object limit are written only when positive, so zero or negative
				// values mean the key is absent.
				if (fv.getEndtime() > 0) {
					jg.writeNumberField("endTime", fv.getEndtime());
				}
				if (fv.getMaxObjects() > 0) {
					jg.writeNumberField("maxObjs", fv.getMaxObjects());
				}
				if (fv.getRestrictions() != null) {
					jg.writeArrayFieldStart("restr");
					for (FoxValidNode vn : fv.getRestrictions()) {
						jg.writeStartObject();
						if (vn.getName() != null) {
							jg.writeStringField("name", vn.getName());
						}
						jg.writeNumberField("maxObjs", vn.getMaxObjects());
						// The "ids" array is always present, empty when the restriction has no
						// node description ids.
						jg.writeArrayFieldStart("ids");
						if (vn.getNodeDescIds() != null) {
							for (String nodeDescId : vn.getNodeDescIds()) {
								jg.writeString(nodeDescId);
							}
						}
						jg.writeEndArray();
						jg.writeEndObject();
					}
					jg.writeEndArray();
				}
				if (fv.getValidBundles() != null) {
					jg.writeArrayFieldStart("licBundles");
					Set<String> bundleIds = fv.getValidBundles().keySet();
					for (String bundleId : bundleIds) {
						FoxValidBundle vb = fv.getValidBundles().get(bundleId);
						jg.writeStartObject();
						jg.writeStringField("id", bundleId);
						jg.writeStringField("name", vb.getName());
						// A trial timestamp of zero or less means no trial end is reported for
						// that bundle.
						if (vb.getTrialTs() > 0) {
							// trial period lasts 30 days from the trial start
							long trialEnd = vb.getTrialTs() + (1000l * 60l * 60l * 24l * 30l);
							jg.writeNumberField("endTs", trialEnd);
						}
						jg.writeEndObject();
					}
					jg.writeEndArray();
				}

				if (fv.getLicWarnMsgs() != null) {
					jg.writeArrayFieldStart("licWarns");
					for (Status s : fv.getLicWarnMsgs()) {
						jg.writeStartObject();
						// Warnings use the short keys "c" for the status code and "m" for the
						// status text.
						jg.writeNumberField("c", s.getCode());
						jg.writeStringField("m", s.getStatusText());
						jg.writeEndObject();
					}
					jg.writeEndArray();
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
