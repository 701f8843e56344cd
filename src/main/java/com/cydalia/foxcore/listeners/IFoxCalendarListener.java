/*
 * Callbacks for calendars added, removed, renamed or whose data changed, identified by name.
 */
package com.cydalia.foxcore.listeners;

public interface IFoxCalendarListener {
	void calendarAdded(String savePath, String name);
	void calendarRemoved(String name);
	void calendarNameChanged(String oldName, String newName);
	void calendarDataChanged(String name);
	
}
