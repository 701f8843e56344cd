/*
 * Acts as a Quartz calendar driven by a list of specific days: with execOnDays false the listed
 * days are excluded and all others included, and with execOnDays true only the listed days are
 * included. isTimeIncluded matches by year, month and day fields, while getNextIncludedTime
 * returns the earliest listed day's exact instant after the given time, or 0 when there is none.
 */
package com.cydalia.foxcore.base;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.quartz.impl.calendar.BaseCalendar;

public class FoxCalendar extends BaseCalendar {
	private static final long serialVersionUID = 8623715613554213337L;
	
	private List<Calendar> days = new ArrayList<Calendar>();
	private boolean execOnDays = false;
	
	
	
	@Override
	public long getNextIncludedTime(long time) {
		// Example: days at 1000 and 5000 ms with time 2000 gives 5000; with time 6000 nothing is
		// later, so 0 is returned.
		long closest = Long.MAX_VALUE;
		if(days != null) {
			for(Calendar c : days) {
				long t = c.getTimeInMillis();
				if(t > time) {
					if(closest > t) {
						closest = t;
					}
				}
			}
		}
		return closest == Long.MAX_VALUE ? 0 : closest;
	}
	
	@Override
	public boolean isTimeIncluded(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		
		if(hasDay(cal)) {
			// trigger nur wenn execOnDays
			if(execOnDays) return true;
		} else {
			// trigger nur wenn daysfrei
			if(!execOnDays) return true;
		}
		return false;
	}
	
	/**
	 * Compares only year, month and day, so any time of day matches its listed day.
	 */
	private boolean hasDay(Calendar cal) {
		if(days != null) {
			for(Calendar c : days) {
				if(cal.get(Calendar.YEAR) == c.get(Calendar.YEAR) &&
						cal.get(Calendar.MONTH) == c.get(Calendar.MONTH) &&
						cal.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) 
					return true;
			}
		}
		return false;
	}

	public boolean isExecOnDays() {
		return execOnDays;
	}

	public void setExecOnDays(boolean execOnDays) {
		this.execOnDays = execOnDays;
	}

	public List<Calendar> getDays() {
		return days;
	}

	public void setDays(List<Calendar> days) {
		this.days = days;
	}
	
	
	

}
