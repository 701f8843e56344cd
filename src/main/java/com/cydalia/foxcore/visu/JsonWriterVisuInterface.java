/*
 * Turns a visu node's tree into JSON on one shared JsonGenerator. The constructor reads optional
 * include and exclude lists from the visu node. addVisuObjects walks the visu's children into a
 * VisuObject tree. It resolves "fox.ref.container" and "fox.ref.object" nodes through the
 * configuration and takes styles from a StyleMap parsed from a style node's "data" property.
 * writeStyleTemplate flattens that tree into pages and writes their styles, and writeVisuStructure
 * hands the tree to JsonWriterStructureVisu. The parallel add* walkers collect nodes and descs for
 * JsonWriterFoxDescsVisu. Generation errors are printed, not rethrown.
 */
package com.cydalia.foxcore.visu;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxProperty;
import com.cydalia.foxcore.base.NodeStruct;
import com.cydalia.foxcore.base.UnitConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * JsonWriterVisuInterface writes description data of fox tree added to the visu to
 * a json string.
 * 
 */
public class JsonWriterVisuInterface {
	
	/**
	 * All write methods append to this generator; writeStyleTemplate, writeVisuDescsAndValues and
	 * writeVisuValues each open and close their own top-level value on it.
	 */
	private JsonGenerator jg;

	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	
	private FoxNode visu;
	/**
	 * Desc ids split from the "include" property, or null when it is missing or empty, which
	 * isIncluded treats as include everything; only recursiveAddVisuObject applies it.
	 */
	private String[] refIncludes = null;
	/**
	 * Desc ids split from the "exclude" property; null means nothing is excluded.
	 */
	private String[] refExcludes = null;
	
	private UnitConverter units;
	/**
	 * 
	 * @param visuNode - the visu node, may contain comma separated "include" and "exclude" node desc ids
	 * @param jg - generator the json is written to
	 * @param units - unit converter passed on to the descs writer
	 */
	public JsonWriterVisuInterface(FoxNode visuNode, JsonGenerator jg, UnitConverter units) {
		this.jg = jg;
		this.visu = visuNode;
		this.units = units;
		if (this.visu != null) {
			FoxProperty pIncl = this.visu.getProperty("include");
			String incl = pIncl!=null?pIncl.asString() : null;
			if (incl!=null && !incl.isEmpty()) {
				// Entries are not trimmed and are later compared with equals, so "a,b" gives
				// {"a","b"} but "a, b" gives {"a"," b"}.
				this.refIncludes = incl.split(",");
			}
			FoxProperty pExcl = this.visu.getProperty("exclude");
			String excl = pExcl!=null?pExcl.asString() : null;
			if (excl!=null && !excl.isEmpty()) {
				this.refExcludes = excl.split(",");
			}
		}
	}

	/**
	 * With no style map, every VisuObject gets no style and categories are not collected.
	 */
	public VisuObject getVisuObjects() {
		return getVisuObjects(null);
	}

	/**
	 * The structure lock is held for the whole walk and released in finally even if the walk
	 * throws; writeVisuStructure builds the same tree without taking this lock.
	 */
	private VisuObject getVisuObjects(StyleMap styleMap) {

    	VisuObject visuObj = new VisuObject(this.visu);
		
		FoxCoreService.getInstance().getFoxConfiguration().lockStructures(22);
		try {
			NodeStruct struct = this.visu.getStruct();
			List<NodeStruct> nodes = struct.getNodes();
			if (nodes != null) {
				addVisuObjects(visuObj, nodes, styleMap, null);
			}
		} finally {
			FoxCoreService.getInstance().getFoxConfiguration().unlockStructures();
		}
		
		return visuObj;
	}
	
	/**
	 * Collects the node id of every object in the tree, depth first, keeping only the first
	 * occurrence of each id.
	 */
	public List<String> getAffectedNodeIds(VisuObject visuObject) {
		List<String> ids = new ArrayList<>();
		internalGetAffectedNodeIds(ids,visuObject);
		return ids;
	}
	
	/**
	 * Objects without a node contribute no id, but their children are still visited.
	 */
	private void internalGetAffectedNodeIds(List<String> ids, VisuObject visuObject) {
		FoxNode node = visuObject.getNode();
		if (node != null) {
			String id = visuObject.getNode().getId();
			if (!ids.contains(id))
				ids.add(id);
		}
		if (visuObject.getVisuObjects()!= null) {
			for (VisuObject vo : visuObject.getVisuObjects()) {
				internalGetAffectedNodeIds(ids,vo);
			}
		}
	}
	
	/**
	 * Writes an array of {"p": pageId, "s": {page style}, "o": [{"i": nodeId, "s": {style}}]},
	 * where "s" and "o" are left out when null; page order follows HashMap iteration, not tree
	 * order.
	 */
	public void writeStyleTemplate(String style) {
				
		StyleMap styleMap = createStyleMap(FoxCoreService.getInstance().getFoxConfiguration().getStyleNode(this.visu, style));
		VisuObject vo = getVisuObjects(styleMap);
		// The style page keyed by the visu's own id becomes the root's style, so the visu page
		// entry carries it.
		StylePage visuStylePage = (styleMap != null) ? styleMap.getStylePage(this.visu.getId()) : null;
		if (visuStylePage != null) {
			vo.setStyle(visuStylePage.getStyle());
		}
		Map<String,VisuObject> pages = createFlatPageMap(vo);
		// createFlatPageMap always returns a map, so this check always passes; an empty map writes
		// "[]".
		if (pages != null) {
			try {
				jg.writeStartArray();
				for (String key : pages.keySet()) {
					VisuObject vPage = pages.get(key);
					jg.writeStartObject();
					jg.writeStringField("p", key);
					if (vPage.getStyle()!= null) {
						jg.writeFieldName("s");
						jg.writeStartObject();
						Style st = vPage.getStyle();
						for (String pKey : st.getKeys()) {
							jg.writeStringField(pKey, st.getProperty(pKey));
						}
						jg.writeEndObject();
					}
					List<VisuObject> objs = pages.get(key).getVisuObjects();
					if (objs != null) {
						jg.writeFieldName("o");
						jg.writeStartArray();
						for (VisuObject v : objs) {
							jg.writeStartObject();
							jg.writeStringField("i", v.getNode().getId());
							if (v.getStyle() != null) {
								jg.writeFieldName("s");
								jg.writeStartObject();
								Style st = v.getStyle();
								for (String pKey : st.getKeys()) {
									jg.writeStringField(pKey, st.getProperty(pKey));
								}
								jg.writeEndObject();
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
	}
	
	/**
	 * Each ref container instance, "fox.page" or "fox.visu" object becomes a page, and every other
	 * object is copied (node and style only) into the nearest enclosing page; e.g. visu V holding
	 * page P with object A and ref container R whose target has child B gives pages V (no
	 * objects), P [A] and the ref node's id [B].
	 */
	public Map<String,VisuObject> createFlatPageMap(final VisuObject vo) {
		Map<String, VisuObject> pages = new HashMap<>();
		internalCreateFlatPageMap(pages,vo,null);
		return pages;
	}

	private void internalCreateFlatPageMap(final Map<String, VisuObject> pages, final VisuObject vo, String pageId) {

		// The ref container check comes first, so a referenced container is keyed by the ref node
		// id; the same container referenced twice yields two pages.
		if (vo.getRefContainerId()!=null) {
			String id = vo.getRefContainerId();
			VisuObject page = pages.get(id);
			// Only the first object seen for a page id creates it; later ones keep the first
			// style.
			if (page==null) {
				page = new VisuObject(vo.getNode());
				page.setStyle(vo.getStyle());
				page.setRefContainerId(vo.getRefContainerId());
				pages.put(id, page);
			}
			pageId = id;
		} else if  ("fox.page".equals(vo.getNode().getNodeDesc().getId()) || "fox.visu".equals(vo.getNode().getNodeDesc().getId())) {
			String id = vo.getNode().getId();
			VisuObject page = pages.get(id);
			if (page==null) {
				page = new VisuObject(vo.getNode());
				page.setStyle(vo.getStyle());
				pages.put(id, page);
			}
			pageId = id;
		} else {
			// pageId is null only until a page or ref container has been met; objects seen before
			// that are logged and dropped, not added.
			VisuObject page = pages.get(pageId);
			if (pageId!= null) {
				List<VisuObject> objs = page.getVisuObjects();
				if (objs == null) {
					objs = new ArrayList<>();
					page.setVisuObjects(objs);
				}
				VisuObject obj = new VisuObject(vo.getNode());
				obj.setStyle(vo.getStyle());
				objs.add(obj);
				
			} else {
				logger.warn("no PARENT VisuObject found for node:{}", vo.getNode().getName());
			}
			// pageId stays
		}

		// Children inherit the current pageId, so they attach to this page until a nested page or
		// ref container starts a new one.
		if (vo.getVisuObjects() != null && !vo.getVisuObjects().isEmpty()) {
			for (VisuObject v : vo.getVisuObjects()) {
				internalCreateFlatPageMap(pages,v,pageId);
			}
		}
	}
	

	/**
	 * writes descriptions of objects added to the visu
	 * 
	 * @param includeSingleDescs - passed on to the descs writer
	 * @param includeValues - passed on to the descs writer
	 * @param inclContainers - if flag is set, include also container nodes 
	 */
	public void writeVisuDescsAndValues(boolean includeSingleDescs, boolean includeValues, boolean inclContainers) {
		
		// Writes {"descs": ..., "objs": ...}; descs and nodes come from parallel walkers with the
		// same selection rules.
		List<FoxNodeDesc> nds = createNodeDescList(this.visu, inclContainers);
		if (logger.isTraceEnabled()) {
			logger.trace("createNodeDescList");
			if (nds!= null) {
				for(FoxNodeDesc nd : nds) {
					logger.trace("nodeDesc: {}",nd.getId());
				}
			}
		}

		JsonWriterFoxDescsVisu fdWriter = new JsonWriterFoxDescsVisu(jg,includeSingleDescs,includeValues, units);
		try {
			jg.writeStartObject();
			jg.writeFieldName("descs");
			fdWriter.writeNodeDescsVisu(nds);
			jg.writeFieldName("objs");
			List<FoxNode> nodes = createNodeList(this.visu, inclContainers);
			fdWriter.writeNodesVisu(nodes);
			jg.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * writes values of objects added to the visu
	 * 
	 * @param includeSingleDescs - passed on to the descs writer
	 * @param includeValues - passed on to the descs writer
	 * @param inclContainers - if flag is set, include also container nodes 
	 */
	public void writeVisuValues(boolean includeSingleDescs, boolean includeValues, boolean inclContainers) {
		
		// Same as writeVisuDescsAndValues but writes only "objs"; the desc list here is used only
		// for trace logging.
		List<FoxNodeDesc> nds = createNodeDescList(this.visu, inclContainers);
		if (logger.isTraceEnabled()) {
			logger.trace("createNodeDescList");
			if (nds!= null) {
				for(FoxNodeDesc nd : nds) {
					logger.trace("nodeDesc: {}",nd.getId());
				}
			}
		}
		
		JsonWriterFoxDescsVisu fdWriter = new JsonWriterFoxDescsVisu(jg,includeSingleDescs,includeValues, units);
		try {
			jg.writeStartObject();
			jg.writeFieldName("objs");
			List<FoxNode> nodes = createNodeList(this.visu, inclContainers);
			fdWriter.writeNodesVisu(nodes);
			jg.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * With inclContainers the visu itself is tried first, still subject to addNode's flag test.
	 */
	private List<FoxNode> createNodeList(FoxNode visu, boolean inclContainers) {
		
		List<FoxNode> nodes = new ArrayList<>();
		
		if (inclContainers) {
			addNode(nodes,visu,inclContainers);
		}

		addNodes(nodes,visu,inclContainers);
		
		return nodes;
	}

	/**
	 * Recurses into every child whatever its kind. Ref containers pull in their target's whole
	 * subtree, ref objects are replaced by their target, and pages are added only with
	 * inclContainers. Plain objects that are neither ref kind are not added themselves here.
	 */
	private void addNodes(List<FoxNode> ns, FoxNode visu, boolean inclContainers) {
		List<NodeStruct> nodes = visu.getStruct().getNodes();
		if (nodes != null) {
			for (NodeStruct struct : nodes) {
				FoxNode n = struct.getNode();
				FoxNodeDesc nd = n.getNodeDesc();
				// Bits 4 and 8 are both clear.
				if ((nd.getFlags() & 0xc) == 0) {
					// node object
					if ("fox.ref.container".equals(nd.getId())) {
						// add all refContainer Objects, do not add the referenced
						// container itself!
						FoxProperty pRefId = n
								.getProperty("refid");
						String refId = pRefId != null?pRefId.asString(): null;
						if (inclContainers) {
							// With containers the ref container node itself is listed before its
							// target's contents.
							addNode(ns,n,true);
						}
						
						FoxNode refContainer = FoxCoreService
								.getInstance()
								.getFoxConfiguration()
								.getFoxNode(refId);
						// The target must exist and have bit 4 set; otherwise a warning is logged
						// and nothing is added for it.
						if (refContainer != null
								&& (refContainer.getNodeDesc()
										.getFlags() & 4) > 0) {
							
							// Unlike recursiveAddVisuObject, this expansion does not apply the
							// include and exclude lists.
							recursiveAddNodes(ns,refContainer,inclContainers);
							
						} else {
							logger.warn(
									"no RefContainer found: {}",
									refId);
						}
					} else if ("fox.ref.object".equals(nd.getId())) {
						// add the referenced node, not the RefObject itself!
						FoxProperty pRefId = n
								.getProperty("refid");
						String refId = pRefId != null?pRefId.asString(): null;
						
						FoxNode refNode = FoxCoreService
								.getInstance()
								.getFoxConfiguration()
								.getFoxNode(refId);
						// A missing refid or unknown id gives a null node, which addNode ignores.
						addNode(ns,refNode,inclContainers);

					}
				} else if (inclContainers && "fox.page".equals(nd.getId())) {
					// add page
					addNode(ns,n,true);
				}
				addNodes(ns,n,inclContainers);
			}
		}
	}
	/**
	 * Adds a node when bits 4 and 8 are both clear, or when only bit 8 is clear and inclContainers
	 * is set; duplicates are skipped, keeping first-found order. E.g. flags 4: 4 & 0xc is 4, so it
	 * is added only with inclContainers; flags 12: 12 & 8 is 8, so it is never added.
	 */
	private void addNode(List<FoxNode> ns, FoxNode node, boolean inclContainers) {
		if (node != null && (((node.getNodeDesc().getFlags() & 0xc) == 0 ||
				((node.getNodeDesc().getFlags() & 8) == 0 && inclContainers)) &&
				 !ns.contains(node))) {
			ns.add(node);
		}
	}
	/**
	 * Adds every descendant of node, but not node itself, in pre-order, each through addNode's
	 * filter.
	 */
	private void recursiveAddNodes(List<FoxNode> ns, FoxNode node, boolean inclContainers) {
		
		List<NodeStruct> nodes = node.getStruct().getNodes();
		if (nodes != null) {
			for (NodeStruct struct : nodes) {
				FoxNode n = struct.getNode();

				addNode(ns, n, inclContainers);
				recursiveAddNodes(ns, n, inclContainers);
			}
		}
	}

	/**
	 * Mirrors createNodeList but collects descs, each desc at most once.
	 */
	private List<FoxNodeDesc> createNodeDescList(FoxNode visu, boolean inclContainers) {
		
		List<FoxNodeDesc> nds = new ArrayList<>();
		
		if (inclContainers) {
			addNodeDesc(nds,visu,inclContainers);
		}

		addNodeDescs(nds,visu,inclContainers);
		
		return nds;
	}

	/**
	 * Same traversal as addNodes, except that a ref container's own desc is never added, even with
	 * inclContainers.
	 */
	private void addNodeDescs(List<FoxNodeDesc> nds, FoxNode visu, boolean inclContainers) {
		
		List<NodeStruct> nodes = visu.getStruct().getNodes();
		if (nodes != null) {
			for (NodeStruct struct : nodes) {
				FoxNode n = struct.getNode();
				FoxNodeDesc nd = n.getNodeDesc();
				if ((nd.getFlags() & 0xc) == 0) {
					// node object
					if ("fox.ref.container".equals(nd.getId())) {
						// add all refContainer Objects, do not add container
						// itself!
						FoxProperty pRefId = n
								.getProperty("refid");
						String refId = pRefId != null?pRefId.asString(): null;
						FoxNode refContainer = FoxCoreService
								.getInstance()
								.getFoxConfiguration()
								.getFoxNode(refId);
						if (refContainer != null
								&& (refContainer.getNodeDesc()
										.getFlags() & 4) > 0) {
							recursiveAddNodeDesc(nds,refContainer,inclContainers);
						} else {
							logger.warn(
									"no RefContainer found: {}",
									refId);
						}
					} else if ("fox.ref.object".equals(nd.getId())) {
						// add the referenced node, not the RefObject itself!
						FoxProperty pRefId = n
								.getProperty("refid");
						String refId = pRefId != null?pRefId.asString(): null;
						FoxNode refNode = FoxCoreService
								.getInstance()
								.getFoxConfiguration()
								.getFoxNode(refId);
						addNodeDesc(nds,refNode,inclContainers);

					}
				} else if (inclContainers && "fox.page".equals(nd.getId())) {
					// add page
					addNodeDesc(nds,n,true);
				}
				addNodeDescs(nds,n,inclContainers);
			}
		}
	}
	/**
	 * Same acceptance test as addNode, but duplicates are judged on the desc, so many nodes of one
	 * desc yield a single entry.
	 */
	private void addNodeDesc(List<FoxNodeDesc> nds, FoxNode node, boolean inclContainers) {
		if (node != null && (((node.getNodeDesc().getFlags() & 0xc) == 0 ||
				((node.getNodeDesc().getFlags() & 8) == 0 && inclContainers)) &&
				 !nds.contains(node.getNodeDesc()))) {
			nds.add(node.getNodeDesc());
		}
	}
	private void recursiveAddNodeDesc(List<FoxNodeDesc> nds, FoxNode node, boolean inclContainers) {
		
		List<NodeStruct> nodes = node.getStruct().getNodes();
		if (nodes != null) {
			for (NodeStruct struct : nodes) {
				FoxNode n = struct.getNode();

				addNodeDesc(nds, n, inclContainers);
				recursiveAddNodeDesc(nds, n, inclContainers);
			}
		}
	}

	/**
	 * Builds the VisuObject tree with styles and collects visu categories, then lets
	 * JsonWriterStructureVisu write both.
	 */
	public void writeVisuStructure(String style) {

		FoxNode styleNode = FoxCoreService
				.getInstance()
				.getFoxConfiguration()
				.getStyleNode(this.visu,style);
		StylePage firstStylePage = null;

		StyleMap styleMap = createStyleMap(styleNode);
		if (styleMap != null) {
			firstStylePage = styleMap.getStylePage(this.visu.getId());
			logger.debug("StyleMap: {}", styleMap);
		}
		
    	VisuObject visuObj = new VisuObject(this.visu);
    	List<VisuCategory> categories = new ArrayList<>();

		NodeStruct struct = this.visu.getStruct();
		List<NodeStruct> nodes = struct.getNodes();
		if (nodes != null) {
			addVisuObjects(visuObj, nodes, styleMap, categories);
			
			// Set only when the visu has children, so a visu with no children writes no root
			// style.
			if (firstStylePage != null) {
				visuObj.setStyle(firstStylePage.getStyle());
			}
		}
		
		JsonWriterStructureVisu svWriter = new JsonWriterStructureVisu(jg);
		svWriter.writeNodeStructureVisu(visuObj, categories);
	}

	/**
	 * Returns null when there is no style node or it has no "data" property; callers treat null as
	 * no styling.
	 */
	private StyleMap createStyleMap(FoxNode styleNode) {
		
		if (styleNode != null) {
			FoxProperty pData = styleNode.getProperty("data");
			String data = pData != null?pData.asString(): null;
			if (data != null) {
				logger.trace("createStyleMap...from data: {}",data);
				return StyleMap.createStyleMapFromJson(data);
			}
		}
		return null;
	}

	/**
	 * Nodes with bit 8 set are skipped together with their subtrees. Ref containers add their
	 * target, tagged with the ref node's id, plus its filtered subtree. Ref objects add only their
	 * target, without its children. Bit-4 nodes are added and walked. Categories are only
	 * collected when a list is given, and any other node is neither added nor descended into.
	 */
	private void addVisuObjects(VisuObject parent, List<NodeStruct> nodes, StyleMap styleMap, List<VisuCategory> categories) {
		
		for (NodeStruct struct : nodes) {
			FoxNode n = struct.getNode();
			FoxNodeDesc nd = n.getNodeDesc();
			if ((nd.getFlags() & 8) == 0) {
				// node object
				if ("fox.ref.container".equals(nd.getId())) {
					logger.trace("--addRefContainer");
					// add all refContainer Objects below a VisuObject of the
					// referenced container
					FoxProperty pRefId = n
							.getProperty("refid");
					String refId = pRefId != null?pRefId.asString(): null;
					FoxNode refContainer = refId != null?FoxCoreService
							.getInstance()
							.getFoxConfiguration()
							.getFoxNode(refId):null;
					if (refContainer != null
							&& (refContainer.getNodeDesc()
									.getFlags() & 4) > 0) {
						// Looked up by the ref node's id, not the container's, so each reference
						// can carry its own style, overriding what addVisuObject chose.
						StylePage stylePage = styleMap != null?styleMap.getStylePage(n.getId()):null;
						VisuObject vo = addVisuObject(parent,refContainer, styleMap, n.getId());
						if (stylePage != null) {
							vo.setStyle(stylePage.getStyle());
						}
						
						recursiveAddVisuObject(vo,refContainer, styleMap);
					} else {
						logger.trace(
								"no RefContainer found: {}",
								refId);
					}
				} else if ("fox.ref.object".equals(nd.getId())) {
					logger.trace("--addRefObject");
					// add the referenced node, not the RefObject itself!
					FoxProperty pRefId = n
							.getProperty("refid");
					String refId = pRefId != null?pRefId.asString(): null;
					FoxNode refNode = FoxCoreService
							.getInstance()
							.getFoxConfiguration()
							.getFoxNode(refId);
					if (refNode != null) {
						addVisuObject(parent,refNode, styleMap, null);
					}
				} else if ((nd.getFlags() & 4) > 0) {
					logger.trace("--addPage/Container");
					// add page and its children
					VisuObject vo = addVisuObject(parent,n, styleMap, null);
					
					List<NodeStruct> ns = n.getStruct().getNodes();
					if (ns != null) {
						addVisuObjects(vo, ns, styleMap, categories);
					}
				} else if ("fox.visu.category".equals(nd.getId())) {
					logger.trace("--addVisuCategory");
					if (categories != null) {
						VisuCategory cat = new VisuCategory(n);
						// The category's style is the entry for its node id within the parent
						// object's style page.
						StylePage stylePage = styleMap != null?styleMap.getStylePage(parent.getId()):null;
						if (stylePage != null) {
							Style style = stylePage.getStyle(n.getId());
							cat.setStyle(style);
						}
						categories.add(cat);
					}
				}
			}
		}
	}

	/**
	 * Attaches a new VisuObject under parent and picks its style. Without a key page id it uses
	 * the whole style of the page keyed by refContainerId, or else by the node id. With one, it
	 * uses that page's entry for this node. If nothing matches, the style is set to null; without
	 * a style map the style is left unset.
	 */
	private VisuObject addVisuObject(VisuObject parent, FoxNode node, StyleMap styleMap, String refContainerId) {
		VisuObject vo = new VisuObject(node);
		parent.addVisuObject(parent, vo);
		vo.setRefContainerId(refContainerId);
		if (styleMap != null) {
			StylePage sp;
			Style style = null;
			String keyPageId = vo.getKeyPageId();
			if (keyPageId == null) {
				if (refContainerId != null) {
					sp= styleMap.getStylePage(refContainerId);
				} else {
					sp= styleMap.getStylePage(node.getId());
				}
				if (sp != null) {
					style = sp.getStyle();
				}
			} else {
				sp = styleMap.getStylePage(keyPageId);
				if (sp != null && node != null) {
					style = sp.getStyle(node.getId());
				}
			}
			vo.setStyle(style);
		}
		return vo;
	}

	/**
	 * Adds node's descendants below parent, keeping only nodes that pass both filters; a rejected
	 * node's whole subtree is dropped. E.g. with include "a", a child of desc "b" hides its
	 * grandchild of desc "a".
	 */
	private void recursiveAddVisuObject(VisuObject parent, FoxNode node, StyleMap styleMap) {
		
		List<NodeStruct> nodes = node.getStruct().getNodes();
		if (nodes != null) {
			for (NodeStruct struct : nodes) {
				FoxNode n = struct.getNode();
				
				if (isIncluded(n) && !isExcluded(n)) {
					VisuObject vo = addVisuObject(parent,n,styleMap, null);
					recursiveAddVisuObject(vo, n, styleMap);
				}
			}
		}
	}

	/**
	 * True for every node when no include list was given; otherwise only for an exact match on the
	 * desc id.
	 */
	private boolean isIncluded(FoxNode node) {
		if (this.refIncludes != null) {
			for (String incl : this.refIncludes) {
				if (node.getNodeDesc().getId().equals(incl))
				{
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * False when no exclude list was given; since recursiveAddVisuObject requires both tests to
	 * pass, an id on both lists is excluded.
	 */
	private boolean isExcluded(FoxNode node) {
		if (this.refExcludes != null) {
			for (String excl : this.refExcludes) {
				if (node.getNodeDesc().getId().equals(excl))
				{
					return true;
				}
			}
		}
		return false;
	}
}
