package com.cydalia.foxcore.base;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.listeners.IFoxCalendarListener;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.core.QuartzSchedulerThread;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.LoggerFactory;

/**
 * This manager contains list of existing CalendarNodes and manages thier subscription and informs all subscribers about changes of actual CalendarNodes (name, existence).
 * It contains stored CalendarNodes datas (timeframes) for time efficient calendarNode change listening.
 * This class creates and shuts down the scheduler used for calendar timeframes.
 *
 */
public class FoxCalendarManager {

    /**
     * A concurrent queue lets listeners subscribe or unsubscribe while a notification loop is
     * running. Its iteration is weakly consistent and never throws
     * ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<IFoxCalendarListener> calListeners = new ConcurrentLinkedQueue<>();

    /**
     * Maps node id to calendar name. HashMap iteration order is unspecified, so the order of
     * entries in getCalendars output is not stable.
     */
    private Map<String, String> calendars = new HashMap<>();

    /**
     * Both calendar maps are keyed by node id and filled only by setCalendars.
     */
    private Map<String, FoxCalendar> calInclDays = new HashMap<>();

    private Map<String, FoxCalendar> calExclDays = new HashMap<>();

    private SchedulerFactory schedFact;

    private Scheduler scheduler = null;

    /**
     * Gets existing scheduler instance.
     *
     * @return Scheduler
     */
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Stores the calendar with given id and name and informs
     * all subscribers about the added calendar.
     *
     * @param nodeId            Id of the calendar
     * @param name              Name of the calendar
     */
    public void calendarAdded(String nodeId, String name) {
        // An existing id has its name replaced, and listeners still receive calendarAdded rather
        // than calendarNameChanged.
        calendars.put(nodeId, name);

        for (IFoxCalendarListener l : calListeners) {
            l.calendarAdded(nodeId, name);
        }
    }

    /**
     * Removes certain calendar from list calendars in case of node removal
     *
     * @param nodeId    Id of calendar which should be deleted
     */
    public void calendarRemoved(String nodeId) {
        calendars.remove(nodeId);

        for (IFoxCalendarListener l : calListeners) {
            l.calendarRemoved(nodeId);
        }
    }

    /**
     * Calendar name has been changed ...
     *
     * @param nodeId    Id of the calendar
     * @param name      New Name of the calendar
     */
    public void calendarNameChanged(String nodeId, String name) {
        // A null id is neither stored nor announced to listeners.
        if (nodeId != null) {
            calendars.put(nodeId, name);

            for (IFoxCalendarListener l : calListeners) {
                l.calendarNameChanged(nodeId, name);
            }
        }
    }

    /**
     * Subscribes a listener for list of calendars changes (addition and removal)
     *
     * @param listener IFoxCalendarListener
     */
    public void addCalendarListener(IFoxCalendarListener listener) {
        calListeners.add(listener);
    }

    /**
     * Unsubscribes a subscribed listener from list calendar changes
     *
     * @param listener IFoxCalendarListener
     */
    public void removeCalendarListener(IFoxCalendarListener listener) {
        calListeners.remove(listener);
    }

    /**
     * Provides stored (known) existing calendarNodes in tree in json format
     *
     * @return String in json format
     */
    public String getCalendars() {
        return toJson();
    }

    /**
     * Conversion of map of existing calendars
     *
     * @return String representation of the map
     */
    private String toJson() {
        JsonFactory jFactory = new JsonFactory();

        String name;
        String id;

        try {
            StringWriter sw = new StringWriter();
            JsonGenerator jg = jFactory.createGenerator(sw);

            // With no calendars, no array is written at all, so the result is an empty string
            // rather than an empty JSON array.
            if (calendars.size() > 0) {
                jg.writeStartArray();

                for (Iterator<String> iId = calendars.keySet().iterator(); iId.hasNext(); ) {
                    id = iId.next();
                    jg.writeStartObject();
                    name = calendars.get(id);
                    jg.writeStringField("id", id);
                    jg.writeStringField("name", name);
                    jg.writeEndObject();

                }
                jg.writeEndArray();
            }
            // close flushes the generator's buffer into the writer. Without it, the string may be
            // incomplete.
            jg.close();
            return sw.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Sets the calendar data for given calendar node.
     * Inform all the subscribers of this change
     *
     * @param nodeId              Id of calendar
     * @param calendarInclDays    Calendar including fully set days of week
     * @param calendarExclDays    Calendar excluding chosen days of week
     */
    public void setCalendars(String nodeId, FoxCalendar calendarInclDays, FoxCalendar calendarExclDays) {
        // Null calendars are stored as given. Listeners receive only the node id and must read the
        // data back through getCalendar.
        calInclDays.put(nodeId, calendarInclDays);
        calExclDays.put(nodeId, calendarExclDays);

        for (IFoxCalendarListener l : calListeners) {
            l.calendarDataChanged(nodeId);
        }
    }

    /**
     * Gets certain data for given node
     *
     * @param nodeId              Id of calendar
     * @param includeDays         True if calendar including fully set days of week is searched,
     *                            false if inverse calendar is needed
     * @return                    Required calendar for certain node
     */
    public FoxCalendar getCalendar(String nodeId, boolean includeDays) {
        // Unknown node ids yield null.
        if (includeDays) {
            return calInclDays.get(nodeId);
        } else {
            return calExclDays.get(nodeId);
        }
    }

    /**
     * Constructor of the calendar manager.
     * It prepares and starts the scheduler for time scheduled actions of calendars.
     */
    public FoxCalendarManager() {
        Properties props = new Properties();
        // Turns off the scheduler's online update check at startup.
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        props.setProperty("org.quartz.jobFactory.class", "org.quartz.impl.StdSchedulerFactory");
        // At most three scheduled jobs run concurrently. Further fired triggers wait for a free
        // thread.
        props.setProperty("org.quartz.threadPool.threadCount", "3");

        try {
            schedFact = new StdSchedulerFactory(props);
            scheduler = schedFact.getScheduler();
            // The scheduler must be started before any trigger fires. If getScheduler fails, the
            // field stays null and getScheduler returns null.
            scheduler.start();
        } catch (SchedulerException e) {
            e.printStackTrace();
            // The failure is reported through the message manager instead of being thrown, so
            // construction always completes.
            FoxCoreService.getInstance().getMsgManager().createMessage("SchedulerManager could not be created, Error:" + e.getMessage(), 0l, 3, false, true);
        }

        // The cast requires logback to be the active SLF4J binding; otherwise it throws
        // ClassCastException. INFO hides the scheduler thread's debug output.
        Logger schedLogger = (Logger) LoggerFactory.getLogger(QuartzSchedulerThread.class);
        schedLogger.setLevel(Level.INFO);
    }

    /**
     * Sends shutdown to running scheduler
     */
    public void shutdown() {
        try {
            if (scheduler != null) {
                // false means shutdown does not wait for running jobs to finish.
                scheduler.shutdown(false);
            }
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }
}
