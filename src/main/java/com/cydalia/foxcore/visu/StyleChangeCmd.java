/*
 * Plain holder for one style change: a command key, page id, object ids, property key and value,
 * and a FoxNode.
 */
package com.cydalia.foxcore.visu;

import com.cydalia.foxcore.base.FoxNode;

public class StyleChangeCmd {
	public String cmdKey = null;
	public String keyPageId = null;
	public String objIds = null;
	public String propKey = null;
	public String propVal = null;
	public FoxNode visuNode = null;
}
