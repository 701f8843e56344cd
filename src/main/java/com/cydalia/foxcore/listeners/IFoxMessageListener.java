/*
 * Callbacks for a message added, confirmed or deleted, each identified by type, numeric id, key
 * and user.
 */
package com.cydalia.foxcore.listeners;

public interface IFoxMessageListener {
	void messageDeleted(int type, long id, String key, String user);
	void messageConfirmed(int type, long id, String key, String user);
	void messageAdded(int type, long id, int prio, String key, boolean state, long timestamp, String user, String message);

}
