/*
 * Single callback for a node event, given its key, timestamp, priority, value, descriptor and
 * requesting session id.
 */
package com.cydalia.foxcore.listeners;

import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxValue;

public interface IFoxEventListener {
	void event(FoxNode node, String key, long timestamp, int prio, FoxValue data, FoxEventDesc desc, String reqSessionId);

}
