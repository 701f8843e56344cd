package com.cydalia.foxcore.example;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.listeners.IFoxMessageListener;
import com.cydalia.foxcore.visu.IVisuMsg;

import java.util.LinkedList;

/**
 * Visualisation (fox.visu): keeps the ids of the latest messages of nodes (at most 'msgbuf'),
 * which its visu shows when 'sysmsgs' is off.
 */
public class Visu extends FoxNode implements IVisuMsg, IFoxMessageListener {

	/**
	 * Ids of the kept messages, oldest first. All access goes through the synchronized methods, so
	 * it is guarded by this node.
	 */
	private LinkedList<Integer> messageIds = new LinkedList<Integer>();

	@Override
	public void init() {
		FoxCoreService.getInstance().getMsgManager().addMessageListener(this);
	}

	@Override
	public void cleanup() {
		FoxCoreService.getInstance().getMsgManager().removeMessageListener(this);
	}

	@Override
	public synchronized Integer[] getMessageIds() {
		return messageIds.toArray(new Integer[0]);
	}

	// called with (id, timestamp, severity, text, need ack, duration, node id, node name)
	@Override
	public synchronized void messageAdded(int id, long ts, int severity, String msg, boolean needAck, long duration, String nodeId,
			String nodeName) {
		// Only messages that come from a node are kept; those with no node id are skipped.
		if (nodeId != null) {
			messageIds.add(id);
			// 'msgbuf' is read on every add, so a lowered value trims the list at the next
			// message. The isEmpty check ends the loop when 'msgbuf' is negative.
			while (messageIds.size() > getProperty("msgbuf").asInt() && !messageIds.isEmpty()) {
				messageIds.removeFirst();
			}
		}
	}

	@Override
	public synchronized void messageDeleted(int id, long ts, String userId, String userName) {
		// The cast makes this remove(Object), which removes the id itself rather than the element
		// at that index.
		messageIds.remove((Integer) id);
	}

	@Override
	public void messageConfirmed(int id, long ts, String userId, String userName) {
	}
}
