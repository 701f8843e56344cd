/*
 * Callbacks receiving the FoxConnection added or removed, the same object Changes records for
 * each.
 */
package com.cydalia.foxcore.listeners;

import com.cydalia.foxcore.base.FoxConnection;

public interface IFoxConnectionListener {
	void foxConnectionAdded(FoxConnection foxConnection);
	void foxConnectionRemoved(FoxConnection foxConnection);
	
}
