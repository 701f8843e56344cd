/*
 * Handles style-change requests sent to a style node. It parses the JSON in property 'data' into a
 * StyleMap and applies one set or remove: to all pages, to all objects, or to each id in a
 * semicolon-separated list. It then writes the map back and returns a status text.
 */
package com.cydalia.foxcore.example;

import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.visu.JsonWriterVisuInterface;
import com.cydalia.foxcore.visu.StyleChangeCmd;
import com.cydalia.foxcore.visu.StyleMap;
import com.cydalia.foxcore.visu.VisuObject;

import java.util.Map;

/**
 * Style of a visualisation (fox.style): the visu's style command (id 1 setProp, 2 delProp)
 * changes its property 'data'.
 */
public class StyleNode extends FoxNode {

	@Override
	public Object syncRequest(int id, Object load) {
		StyleChangeCmd cmd = (StyleChangeCmd) load;
		StyleMap styleMap = StyleMap.createStyleMapFromJson(getProperty("data").asString());
		// The special object ids 'pages' and 'objects' select every page or every object instead
		// of a list of ids.
		boolean allPages = "pages".equals(cmd.objIds);
		boolean allObjects = "objects".equals(cmd.objIds);
		if (id == 1 && (allPages || allObjects)) {
			// Only setting on all pages or objects needs the visu's pages, which are flattened
			// into one map; removal on all of them works on the style map alone.
			JsonWriterVisuInterface jw = new JsonWriterVisuInterface(cmd.visuNode, null, null);
			Map<String, VisuObject> pages = jw.createFlatPageMap(jw.getVisuObjects());
			if (allPages) {
				styleMap.setPropertyOnAllPages(pages, cmd.propKey, cmd.propVal);
			} else {
				styleMap.setPropertyOnAllObjects(pages, cmd.propKey, cmd.propVal);
			}
		} else if (id == 2 && allPages) {
			styleMap.removePropertyOnAllPages(cmd.propKey);
		} else if (id == 2 && allObjects) {
			styleMap.removePropertyOnAllObjects(cmd.propKey);
		} else {
			// Any other request treats objIds as a list: 'a;b' changes a, then b. When keyPageId
			// is set, the change is scoped to that page. Any id other than 1 takes the remove
			// branches.
			for (String objId : cmd.objIds.split(";")) {
				if (id == 1 && cmd.keyPageId == null) {
					styleMap.setProperty(objId, cmd.propKey, cmd.propVal);
				} else if (id == 1) {
					styleMap.setProperty(cmd.keyPageId, objId, cmd.propKey, cmd.propVal);
				} else if (cmd.keyPageId == null) {
					styleMap.removeProperty(objId, cmd.propKey);
				} else {
					styleMap.removeProperty(cmd.keyPageId, objId, cmd.propKey);
				}
			}
		}
		// The whole map is serialized back into 'data' after every request, whichever branch ran.
		setProperty("data", styleMap.toJson());
		return id == 1 ? "Property set" : "Property removed";
	}
}
