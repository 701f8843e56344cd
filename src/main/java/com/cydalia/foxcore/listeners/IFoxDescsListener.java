/*
 * Callbacks for descriptor changes. They mirror the Changes methods of the same names, except that
 * foxSingleNodeDescChanged here receives the FoxNode, where Changes takes the node's id.
 */
package com.cydalia.foxcore.listeners;

import com.cydalia.foxcore.base.FoxEnumeration;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxPropertyDesc;

import java.util.List;

public interface IFoxDescsListener {
	void foxSingleNodeDescChanged(FoxNode node, List<FoxEventDesc> inDescs, List<FoxEventDesc> outDescs, List<FoxPropertyDesc> propDescs);
	void foxNodeDescAdded(FoxNodeDesc nodeDesc);
	void foxNodeDescRemoved(String nodeDescId);
	void foxTplDescChanged(String tplId, List<FoxEventDesc> inDescs, List<FoxEventDesc> outDescs,
			List<FoxPropertyDesc> propDescs, List<FoxEnumeration> enums);
	
}
