/*
 * Holds style properties per page id, each page being a StylePage that carries page-level
 * properties and per-object properties. Bulk setters walk a map of pages and create StylePage
 * entries on demand, while single removals drop a page once it reports empty.
 * createStyleMapFromJson and writeJson convert between the map and a compact JSON array of {"p":
 * pageId, "s": {...}, "o": [{"i": objectId, "s": {...}}]} objects.
 */
package com.cydalia.foxcore.visu;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StyleMap {
	/**
	 * Keyed by page id; a HashMap, so JSON output order follows hash order rather than insertion
	 * order.
	 */
	private Map<String, StylePage> pages = new HashMap<String, StylePage>();

	public StyleMap() {
	}

	public void addStylePage(String id, StylePage page) {
		pages.put(id, page);
	}

	public StylePage getStylePage(String id) {
		return pages.get(id);
	}

	/**
	 * An existing page is looked up by the map key, while a newly created page is stored under
	 * vo.getId().
	 */
	public void setPropertyOnAllPages(Map<String, VisuObject> flatMapPages, String propKey, String propValue) {
		for (String key : flatMapPages.keySet()) {
			VisuObject vo = flatMapPages.get(key);
			String pageId = vo.getId();
			StylePage stylePage = pages.get(key);
			if (stylePage == null) {
				stylePage = new StylePage();
				addStylePage(pageId, stylePage);
			}
			stylePage.setProperty(propKey, propValue);

			// For a page with a referenced container, each child that is itself a page gets the
			// property as an object-level entry on the outer page, keyed by the child's id.
			if (vo.getRefContainerId() != null) {
				//wir habe pages in pages... das wird jetzt hässlich...
				List<VisuObject> objs = vo.getVisuObjects();
				if (objs != null && !objs.isEmpty()) {
					for (VisuObject o : objs) {
						if (o.isPage()) {
							String objId = o.getId();
							setProperty(pageId, objId, propKey, propValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike removeProperty, pages left empty stay in the map.
	 */
	public void removePropertyOnAllPages(String propKey) {
		for (String key : pages.keySet()) {
			StylePage stylePage = pages.get(key);
			stylePage.removeProperty(propKey); 
		}
	}

	public void setPropertyOnAllObjects(Map<String, VisuObject> flatMapPages, String propKey, String propValue) {
		for (String key : flatMapPages.keySet()) {
			VisuObject vo = flatMapPages.get(key);
			String pageId = vo.getId();
			StylePage stylePage = pages.get(key);
			if (stylePage == null) {
				stylePage = new StylePage();
				addStylePage(pageId, stylePage);
			}
			stylePage.setPropertyOnAllObjects(vo, propKey, propValue);
		}
	}

	public void removePropertyOnAllObjects(String propKey) {
		for (String key : pages.keySet()) {
			StylePage stylePage = pages.get(key);
			stylePage.removePropertyOnAllObjects(propKey); 
		}
	}

	public void setProperty(String pageId, String propKey, String propValue) {
		StylePage stylePage = getStylePage(pageId);
		if (stylePage == null) {
			stylePage = new StylePage();
			addStylePage(pageId, stylePage);
		}
		stylePage.setProperty(propKey, propValue);
	}

	public void removeProperty(String pageId, String propKey) {
		StylePage stylePage = getStylePage(pageId);
		if (stylePage != null) {
			stylePage.removeProperty(propKey);

			// Keeps the map from holding empty pages after single removals.
			if (stylePage.isEmpty()) {
				//delete pagesentry
				pages.remove(pageId);
			}
		}
	}

	public void setProperty(String pageId, String objectId, String propKey, String propValue) {
		StylePage stylePage = getStylePage(pageId);
		if (stylePage == null) {
			stylePage = new StylePage();
			addStylePage(pageId, stylePage);
		}
		stylePage.setProperty(objectId, propKey, propValue);
	}

	public void removeProperty(String pageId, String objectId, String propKey) {
		StylePage stylePage = getStylePage(pageId);
		if (stylePage != null) {
			stylePage.removeProperty(objectId, propKey);
			
			if (stylePage.isEmpty()){
				//delete pagesentry
				pages.remove(pageId);
			}
		}
	}

	/**
	 * Null input or text not starting with an array yields an empty map. Example:
	 * [{"p":"p1","s":{"bg":"red"},"o":[{"i":"o1","s":{"c":"blue"}}]}] gives page p1 with page
	 * property bg=red and object o1 with c=blue. On a parse error the partly filled map is
	 * returned.
	 */
	public static final StyleMap createStyleMapFromJson(String jsonStyle) {
		StyleMap sm = new StyleMap();
		if (jsonStyle == null) {
			return sm;
		}
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(jsonStyle);

			if (jp.nextToken() != JsonToken.START_ARRAY) {
				// no style pages (empty text or not an array)
				jp.close();
				return sm;
			}
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				// pages
				StylePage page = new StylePage();
				Style pStyle = new Style();

				String id = null;
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					// pageId
					String field = jp.getCurrentName();
					jp.nextToken();

					// set reference for page
					page.setStyle(pStyle);

					if ("p".equals(field)) {
						id = jp.getValueAsString();

						// A page is only registered when its "p" field is seen; a page object
						// without one is parsed and then discarded.
						sm.addStylePage(id, page);
					}
					// pageProperties
					else if ("s".equals(field)) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String propKey = jp.getCurrentName();
							jp.nextToken();
							String propValue = jp.getValueAsString();
							page.setProperty(propKey, propValue);
						}
					}
					else if ("o".equals(field)) {
						// objects
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String objId = null;

							// Object properties are attached to the id read so far, so "i" must
							// come before "s" in each object entry, otherwise they are stored
							// under a null id.
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								field = jp.getCurrentName();
								jp.nextToken();

								if ("i".equals(field)) {
									objId = jp.getValueAsString();
								}
								else if ("s".equals(field)) {
									// Objectstyle

									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if (objId == null) {
											System.out.println("OBJId=NULL!!!! darf nicht vorkommen");
										}
										String propKey = jp.getCurrentName();
										jp.nextToken();
										String propValue = jp.getValueAsString();
										page.setProperty(objId, propKey, propValue);
									}
								}
							}
						}
					}
				}

			}

			jp.close();
		}
		catch (JsonParseException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return sm;
	}

	/**
	 * Returns null if generation throws an IOException.
	 */
	public String toJson() {
		JsonFactory jFactory = new JsonFactory();
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			writeJson(jg);
			jg.close();
			return sw.toString();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void writeJson(JsonGenerator jg) {
		if (pages != null) {
			try {
				jg.writeStartArray();
				for (String key : pages.keySet()) {
					StylePage stylePage = pages.get(key);

					jg.writeStartObject();
					jg.writeStringField("p", key);

					// The "s" field is written only when the page's Style exists and has entries,
					// matching what the parser accepts as optional.
					if ((stylePage.getStyle() != null) && (!stylePage.getStyle().isEmpty())) {
						jg.writeFieldName("s");
						jg.writeStartObject();

						Style st = stylePage.getStyle();
						for (String pKey : st.getKeys()) {
							jg.writeStringField(pKey, st.getProperty(pKey));
						}
						jg.writeEndObject();
					}

					// The page's own writer is invoked only when the page reports non-empty.
					if (!stylePage.isEmpty()) {
						stylePage.writeJson(jg);
					}
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			catch (JsonGenerationException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("\n");
		if (pages != null) {
			for (String key : pages.keySet()) {
				sb.append("page:");
				sb.append(key);
				sb.append(":");
				sb.append(pages.get(key).toString());
				sb.append("\n");
			}
		}
		return sb.toString();
	}

}
