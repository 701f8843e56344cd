/*
 * Callbacks for node tree edits and property changes, plus a signal that a new configuration
 * loaded.
 */
package com.cydalia.foxcore.listeners;

import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxValueDesc;

public interface IFoxConfigListener {
	void foxNodeAdded(FoxNode parent, FoxNode newNode, int pos);
	void foxNodeDeleted(FoxNode node);
	void foxNodeRenamed(FoxNode node);
	void foxNodeMoved(FoxNode parent, FoxNode node, int pos);
	/**
	 * Unlike Changes.foxPropertyChanged, this receives the FoxNode, an untyped value and its
	 * FoxValueDesc.
	 */
	void foxPropertyChanged(FoxNode node, String key, Object newValue, FoxValueDesc desc);
	void foxNewConfigLoaded();
	
}
