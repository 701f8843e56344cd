/*
 * Single callback for a node input event, with the same arguments as IFoxEventListener.event minus
 * the session id.
 */
package com.cydalia.foxcore.listeners;

import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxValue;

public interface IFoxInEventListener {
	void inEvent(FoxNode node, String key, long timestamp, int prio, FoxValue value, FoxEventDesc desc);
}
