package com.cydalia.foxcore.visu;

import com.cydalia.foxcore.base.FoxNode;

/**
 * Visu category: its node and style.
 */
public class VisuCategory extends VisuObjectFlat {

	public VisuCategory(FoxNode node) {
		setNode(node);
	}
}
