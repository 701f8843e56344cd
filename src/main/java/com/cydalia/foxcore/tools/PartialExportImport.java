/*
 * Exports the subtrees of chosen nodes, with the connections the connection manager returns for
 * them, as one JSON entry in a zip, and imports such a zip below a target node. The import builds
 * every node with a new id in a detached tree. It then joins the top-level structs under the
 * structure lock, registers and initialises the nodes, and connects them. Last, it announces and
 * starts them.
 */
package com.cydalia.foxcore.tools;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.Common;
import com.cydalia.foxcore.base.FoxConfiguration;
import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxProperty;
import com.cydalia.foxcore.base.FoxPropertyDesc;
import com.cydalia.foxcore.base.NodeStruct;
import com.cydalia.foxcore.base.Status;
import com.cydalia.foxcore.jsonmodel.ConfigModel;
import com.cydalia.foxcore.jsonmodel.FoxNodeModel;
import com.cydalia.foxcore.jsonmodel.JsonWriterConfigSave;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.services.IFoxExporter;
import com.cydalia.foxcore.services.IFoxImporter;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;

/**
 * Export and import of partial configurations (key "partconf"): the subtrees of the nodes
 * named by "nodeIds=a;b" with their inner connections, as a zip holding one .cfg file.
 * The import adds them below "targetId" (the root when absent) with new ids.
 */
public class PartialExportImport implements IFoxImporter, IFoxExporter {

	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	@Override
	public byte[] getExportData(Map<String, String> params) {
		FoxCoreService fcs = FoxCoreService.getInstance();
		String nodeIds = params.get("nodeids");
		// Without a nodeids parameter, nodes and the connections handed on are null; the ids are
		// split at ';', so "a;b" names nodes a and b.
		List<FoxNode> nodes = nodeIds == null ? null : fcs.getFoxConfiguration().getBaseNodeCollection(nodeIds.split(";"));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ZipOutputStream zos = new ZipOutputStream(baos);
			zos.putNextEntry(new ZipEntry("partial.cfg"));
			JsonGenerator jg = new JsonFactory().createGenerator(zos, JsonEncoding.UTF8);
			// Keeps jg.close() from closing the zip stream, which zos.finish() still needs in
			// order to write the zip's end records.
			jg.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
			new JsonWriterConfigSave(jg, nodes, nodes == null ? null : fcs.getConnManager().getConnections(nodes));
			jg.close();
			zos.finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	@Override
	public Status processData(Map<String, String> params, byte[] data) {
		FoxCoreService fcs = FoxCoreService.getInstance();
		FoxConfiguration conf = fcs.getFoxConfiguration();
		String targetId = params.get("targetid");
		FoxNode target = targetId == null ? null : conf.getFoxNode(targetId);
		// An absent targetid, or "root" with no node of that id, leaves target null so the import
		// goes below the configuration root; any other unknown id fails.
		if (targetId != null && !"root".equals(targetId) && target == null) {
			return new Status(1, "Node with id '" + targetId + "' not found!");
		}
		ConfigModel model = null;
		try {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
			// Only the first zip entry is read; a zip with no entries leaves model null and ends
			// in the no-nodes status.
			if (zip.getNextEntry() != null) {
				model = new ObjectMapper().readValue(zip, ConfigModel.class);
			}
			zip.close();
		} catch (IOException e) {
			logger.warn("Partial config could not be read: {}", e.getMessage());
			return new Status(1, e.getMessage());
		}
		if (model == null || model.getConfigImport() == null || model.getConfigImport().isEmpty()) {
			return new Status(1, "No nodes to import.");
		}

		// create the nodes with new ids
		Map<String, String> newIds = new HashMap<String, String>();
		// A container with no node that collects the top-level imported structs; newIds maps each
		// old id to its new id.
		NodeStruct imported = new NodeStruct(null);
		for (FoxNodeModel m : model.getConfigImport()) {
			String errMsg = createNodes(imported, m, newIds);
			if (errMsg != null) {
				// On an error, nothing has been joined to the configuration yet.
				return new Status(1, errMsg);
			}
		}

		// join them to the configuration
		NodeStruct targetStruct = target == null ? conf.getConfig() : target.getStruct();
		// Holds the index each top-level struct gets below the target: a target with 3 children
		// and 2 imported subtrees gives {3, 4}.
		int[] pos = new int[imported.getNodes().size()];
		conf.lockStructures(29);
		try {
			for (int i = 0; i < pos.length; i++) {
				NodeStruct ns = imported.getNodes().get(i);
				pos[i] = targetStruct.addStruct(ns, -1);
				ns.setParent(targetStruct);
			}
		} finally {
			conf.unlockStructures();
		}
		// The node map sync, version raise and inits run only after the structs are joined.
		conf.syncNodeMap(imported);
		conf.increaseVersion();
		conf.initNodesAfterConfigLoad(imported);

		if (model.getConns() != null) {
			for (FoxConnection fc : model.getConns()) {
				String src = newIds.get(fc.getSourceId());
				String tgt = newIds.get(fc.getTargetId());
				// Connections with an end outside the imported nodes have no new id and are
				// skipped; the others are rewritten to the new ids.
				if (src != null && tgt != null) {
					fc.setSourceId(src);
					fc.setTargetId(tgt);
					fcs.getConnManager().addConnection(fc);
				}
			}
		}
		for (int i = 0; i < pos.length; i++) {
			NodeStruct ns = imported.getNodes().get(i);
			// Each top-level node is announced with its target (null for the root) and its index.
			FoxChangesFactory.getInstance().fireFoxNodeAdded(target, ns.getNode(), pos[i]);
			conf.startStartableNodes(ns);
		}
		return new Status(0);
	}

	private String createNodes(NodeStruct parent, FoxNodeModel m, Map<String, String> newIds) {
		// createFoxNode returns either the new node or an error text, which is passed up as is.
		Object obj = FoxCoreService.getInstance().createFoxNode(m.getName(), m.getDesc(), m.getDescId(), null);
		if (!(obj instanceof FoxNode)) {
			return (String) obj;
		}
		FoxNode node = (FoxNode) obj;
		newIds.put(m.getId(), node.getId());
		if (m.getPropVals() != null) {
			for (String key : m.getPropVals().keySet()) {
				Object val = m.getPropVals().get(key);
				FoxPropertyDesc pd = node.getPropertyDesc(key);
				if (pd != null && pd.getValueDesc() != null) {
					// JSON values are converted to the type of the property's value description,
					// where there is one.
					val = Common.getValueAsType(val, pd.getValueDesc().getType());
				}
				node.setProperty(new FoxProperty(key, val), false);
			}
		}
		NodeStruct ns = new NodeStruct(node);
		ns.setParent(parent);
		parent.addStruct(ns);
		// Children are built depth-first below their new struct, and the build stops at the first
		// error.
		if (m.getFoxNodes() != null) {
			for (FoxNodeModel child : m.getFoxNodes()) {
				String errMsg = createNodes(ns, child, newIds);
				if (errMsg != null) {
					return errMsg;
				}
			}
		}
		return null;
	}
}
