/*
 * Collects per-session changes and answers HTTP long-poll requests with them, converting values to
 * each session's units. Each fire method records a change into every session's Changes object
 * under syncObject, calls somethingChanged to wake waiting requests, and then notifies the
 * registered listeners. putPollRequest answers at once, or registers an ActiveRequest and
 * schedules a ResponseDelay or LongPollTimeoutCaller on one scheduler thread; these tasks compare
 * their id with the request's validId, so only the latest one scheduled may answer. Answers go as
 * QEvents into a bounded queue that one consumer thread writes as JSON before completing the async
 * context. A session must be added with addSession before it polls.
 */
package com.cydalia.foxcore.listeners;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.ConfigEntry;
import com.cydalia.foxcore.base.FoxBundleManager;
import com.cydalia.foxcore.base.FoxConnection;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEnumeration;
import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxMessage;
import com.cydalia.foxcore.base.FoxModifierDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxNodeDesc;
import com.cydalia.foxcore.base.FoxPropertyDesc;
import com.cydalia.foxcore.base.FoxUtils;
import com.cydalia.foxcore.base.FoxValueDesc;
import com.cydalia.foxcore.base.LoginData;
import com.cydalia.foxcore.base.NodeStruct;
import com.cydalia.foxcore.base.UnitConverter;
import com.cydalia.foxcore.jsonmodel.JsonWriterChanges;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * <b>FoxChangesManager</b> 
 * Collects the changes for each active session and answers the http-longPolling requests.
 * Also all registered listeners (events, in-events, config, connections, descriptions) are notified here.
 * <h3>Changes-Mechanism:</h3> 
 * <li>Each change is put into the own {@link Changes} list of each active session, converted with the units of the session's {@link LoginData}.
 * <li>Responses are put as {@link QEvent}-Objects into a response queue, which is written by a single thread.
 * <h3>HttpLongPolling Timing</h3>
 * <li>minTime: minimum time between two polls of a session before changes are returned.
 * <li>timeOutMilliSeconds: time the server waits for new changes; if none occur, a longpoll answer is sent.
 */
public class FoxChangesManager {

	/**
	 * Capacity of responseQueue; addToResponseQueue uses a non-blocking offer, so an event
	 * arriving while 100 are queued is dropped and logged instead of waiting.
	 */
	private static final int RESPONSE_QUEUE_SIZE = 100;
	/**
	 * firstDelay will be executed if somethingChanged AND minTimeReached:...
	 */
	private static final long FIRST_DELAY = 10;

	/**
	 * The slf4j logger is cast to the logback class, so this cast only succeeds when logback is
	 * the binding in use at runtime.
	 */
	@SuppressWarnings({ "hiding", "unchecked" })
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	/**
	 * Session id to the changes gathered since that session's last answer; getChangesIfNotEmpty
	 * swaps in a new Changes when it hands the old one out, and the key set decides which sessions
	 * receive each fired change.
	 */
	private ConcurrentMap<String , Changes> activeSessions;
	// key is session Id
	private ConcurrentMap<String, LoginData> loginDataMap;
	private ConcurrentMap<String, Undo> undoList;

	/**
	 * At most one pending poll per session id; an entry is removed once its answer is queued, or
	 * replaced when the same session polls again.
	 */
	private ConcurrentMap<String, ActiveRequest> activeRequests;

	/**
	 * Guards compound work across the maps and the mutable ActiveRequest fields; where both locks
	 * are taken, the code takes the instance monitor first and syncObject second.
	 */
	private Object syncObject = new Object();

	//for HttpLongPolling
	private static final long SESSION_TIMEOUT = 60000;
	/**
	 * One thread runs every ResponseDelay and LongPollTimeoutCaller in order of due time, so these
	 * tasks do not run concurrently with each other.
	 */
	private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Runs for the whole life of the executor below, draining responseQueue.
	 */
	private ResponseQueueThread responseQueueThread;
	private ExecutorService executorResponseThread = Executors.newSingleThreadExecutor();
	/**
	 * Holds the answers waiting to be written; the scheduler, poll and fire threads produce, and
	 * only ResponseQueueThread consumes.
	 */
	private BlockingQueue<QEvent> responseQueue = new LinkedBlockingQueue<QEvent>(RESPONSE_QUEUE_SIZE);
	private int nextId = 1;

	/**
	 * Hands out ids 1 up to Integer.MAX_VALUE - 1, then wraps to 1; when nextId reaches MAX_VALUE
	 * it is reset before use, so MAX_VALUE is not returned. Synchronized on this instance to keep
	 * increments atomic.
	 */
	private synchronized int getNextId() {
		if (nextId == Integer.MAX_VALUE) {
			nextId = 1;
		}
		return nextId++;
	}


	/**
	 * Concurrent queues let listeners be added or removed while a fire method iterates them, since
	 * their iterators are weakly consistent.
	 */
	private ConcurrentLinkedQueue<IFoxEventListener> 				eventListeners;
	private ConcurrentLinkedQueue<IFoxInEventListener> 			inEventListeners;
	private ConcurrentLinkedQueue<IFoxConfigListener> 				configListeners; 
	private ConcurrentLinkedQueue<IFoxConnectionListener> 		connListeners;	
	private ConcurrentLinkedQueue<IFoxDescsListener> 				descsListeners;	


	/**
	 * A pending poll request of a session.
	 */
	class ActiveRequest {
		/**
		 * Context used to write and complete the pending answer.
		 */
		AsyncContext asyncContext;
		/**
		 * Start time of the poll; passed on to the ResponseDelay that somethingChanged schedules.
		 */
		long startTime;
		/**
		 * True once the request is in its long-poll wait; false while a min-time ResponseDelay is
		 * pending, in which case somethingChanged leaves the request to that delay.
		 */
		boolean minTimeReached;
		/**
		 * Set when somethingChanged schedules its FIRST_DELAY check, so a burst of changes starts
		 * only one check per request; each new poll creates a request with this false.
		 */
		boolean firstDelayTimerStarted = false;
		int validId;	//only the scheduled task with this id may answer the request

		public ActiveRequest(AsyncContext asyncContext, long startTime, boolean minTimeReached, int id) {
			this.asyncContext = asyncContext;
			this.startTime = startTime;
			this.minTimeReached = minTimeReached;
			this.validId = id;
		}
	}

	/**
	 * Starts the consumer thread at once, so answers queued from construction on are written.
	 */
	public FoxChangesManager() {
		activeSessions = new ConcurrentHashMap<String, Changes>();
		loginDataMap = new ConcurrentHashMap<String, LoginData>();
		undoList = new ConcurrentHashMap<String, Undo>();

		activeRequests = new ConcurrentHashMap<String, ActiveRequest>();

		eventListeners = new ConcurrentLinkedQueue<IFoxEventListener>();
		inEventListeners = new ConcurrentLinkedQueue<IFoxInEventListener>();
		configListeners = new ConcurrentLinkedQueue<IFoxConfigListener>();
		connListeners = new ConcurrentLinkedQueue<IFoxConnectionListener>();
		descsListeners = new ConcurrentLinkedQueue<IFoxDescsListener>();

		responseQueueThread = new ResponseQueueThread();
		executorResponseThread.execute(responseQueueThread);

	}

	/**
	 * Base queue item: the session, the time used for logging durations, and the context to
	 * answer; id is used in logs.
	 */
	public class QEvent {
		int id;
		String sessionId;
		long startTime;
		AsyncContext actx;
	}
	
	/**
	 * Carries the Changes taken from the session together with that session's unit converter,
	 * which JsonWriterChanges uses while writing.
	 */
	public class QEventChanges extends QEvent {
		Changes changes;
		UnitConverter units;
		
		public QEventChanges(Changes changes, UnitConverter units, int id) {
			this.changes = changes;
			this.units = units;
			this.id = id;
		}
	}
	
	/**
	 * Marks a poll that ended without changes; the consumer writes a longpoll object for it.
	 */
	public class QEventLPTimeout extends QEvent {
		public QEventLPTimeout() {
		}
	}
	
	/**
	 * Consumes the response queue and writes the http-longPolling answers.
	 *
	 */
	class ResponseQueueThread implements Runnable {

		/**
		 * The outer loop resumes consumption after an InterruptedException, so the thread keeps
		 * running after being interrupted.
		 */
		public void run() {
			while (true) {
				try {
					QEvent qe;
					while (true) {
						logger.trace("ResponseQueueThread, Sync flag activated...");

						// take blocks until an item is available and does not return null, so this
						// loop handles one event per wakeup.
						while ((qe = responseQueue.take()) != null) {
							if (qe instanceof QEventChanges) {
								Changes changes = ((QEventChanges)qe).changes;
								logger.debug("SEND  [{}] response: QEventChanges events={}", qe.id, changes.getEvents().size());
								try {
									HttpServletResponse resp = (HttpServletResponse) (qe.actx.getResponse());
									// The generator writes straight into the servlet response;
									// closing it flushes the JSON before the async context is
									// completed.
									JsonGenerator jg = new JsonFactory().createGenerator(resp.getWriter());
									UnitConverter units = ((QEventChanges)qe).units;
									JsonWriterChanges jw = new JsonWriterChanges(jg, units);
									jw.writeChanges(changes);
									jg.close();
									try {
										// complete throws IllegalStateException when the request
										// has already ended; it is logged so the loop goes on with
										// the next event.
										qe.actx.complete();
									}
									catch(IllegalStateException e) {
										logger.warn("ILLEGAL_STATE_EXCEPTION on id={}", qe.id);
									}
									logger.trace(">>>actx.completed:{}", qe.actx);

								} catch (IOException e) {
									e.printStackTrace();
									try {
										logger.error("completed actx:{}", qe.actx);
										qe.actx.complete();
									}
									catch(IllegalStateException e2) {
										logger.warn("ILLEGAL_STATE_EXCEPTION1 on id={}", qe.id);
									}
								} catch (Exception e) {
									//Catch all other occures...
									FoxCoreService.getInstance().getMsgManager().createMessage("Error1 occured in FoxChangesManager:" + e.getMessage(), 0, 3, false, true);
								} 
							}
							else if (qe instanceof QEventLPTimeout) {
								// For timeout events startTime is when the LongPollTimeoutCaller
								// was created, so the logged duration is the time since the
								// timeout was scheduled.
								logger.debug("SEND [{}] longpoll timeout, sessionId:{}, duration: {}ms", qe.id, qe.sessionId, (System.currentTimeMillis()-qe.startTime));
								try {
									HttpServletResponse resp = (HttpServletResponse) (qe.actx.getResponse());
									// Body is a JSON object whose longpoll key holds the session
									// id, letting the client tell an empty timeout from a changes
									// answer.
									resp.getWriter().write("{\"longpoll\":\""+qe.sessionId + "\"}");
									
									logger.trace("COMPLETE_IN_LP: {}, isAsyncStarted:{}", qe.actx, qe.actx.getRequest().isAsyncStarted());
									try {
										qe.actx.complete();
									}
									catch (IllegalStateException e) {
										logger.warn("ILLEGAL_STATE_EXCEPTION on id={}", qe.id);
									}
									logger.trace(">>>lp-actx.completed:{}", qe.actx);
								} catch (IOException e) {
									e.printStackTrace();
									try {
										qe.actx.complete();
									}
									catch(IllegalStateException e2) {
										logger.warn("ILLEGAL_STATE_EXCEPTION2 on id={}", qe.id);
									}
								} catch (IllegalStateException e) {
									//the request is over already (e.g. the server's async timeout ended it)
									logger.warn("ILLEGAL_STATE_EXCEPTION3 on id={}", qe.id);
								}
							}
							
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Http-LongPolling method to be called by a servlet.
	 * If minTime since the last poll is reached and there are changes, they are returned immediately; otherwise a long poll timeout is scheduled.
	 * If minTime is not reached, a delayed check for changes is scheduled, which moves to the long poll timeout if there are no changes.
	 * 
	 * @param sessionId the session ID
	 * @param actx the async-context for this http-request
	 * @param minTime minimum delay between two polls (milliseconds)
	 * @param timeOutMilliSeconds timeout period for long-polling in milliseconds. When the timeout is reached a longpoll answer is returned if there are no changes
	 * @param startTime the time when the request was started.
	 */
	public synchronized void putPollRequest(String sessionId, AsyncContext actx, int minTime, int timeOutMilliSeconds, long startTime) {
		// Three outcomes: min time elapsed with pending changes gives an immediate answer; min
		// time elapsed without changes registers a request and schedules the full timeout; min
		// time not yet elapsed registers a request and schedules a ResponseDelay for the remaining
		// min time. A session without login data gets no answer from this method.
		logger.debug("putPollRequest (fox.cfgr), sessionId:{}, minTime={}ms, maxTime={}ms, actx={}", sessionId, minTime, timeOutMilliSeconds, actx);

		if (logger.isTraceEnabled()) {
			synchronized (syncObject) {
				for (String key : activeSessions.keySet()) {
					logger.trace("session: {}, sessionId:{}", activeSessions.get(key), key);
				}
				logger.trace("mySession: ({})", sessionId);
			}
		}

		synchronized (syncObject) {
			//If a request exists... we answer last requests with "You polled again"

			final ActiveRequest exists = activeRequests.get(sessionId);
			// A second poll for the same session ends the first with an error text and removes it;
			// the old request's scheduled tasks then find a missing entry or another validId and
			// do nothing.
			if (exists != null) {
				logger.warn("### polled again with the same session id: {}", sessionId);
				try {
					try {
						exists.asyncContext.getResponse().getWriter().print("ERROR: new poll request with same sessionId occured. SessionId:" + sessionId + "\nold request cancelled");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				finally {
					try {
						exists.asyncContext.complete();
					}
					catch(IllegalStateException e) {
						logger.warn("ILLEGAL_STATE_EXCEPTION foxcfgr_polled_again)");
					}
					activeRequests.remove(sessionId);
				}
			}
		}
		
		// When no login data is registered for the session, none of the branches below run and
		// actx is left as it is.
		LoginData ld = null;
		synchronized (syncObject) {
			ld = loginDataMap.get(sessionId);
		}
		if (ld != null) {
			logger.trace("diffTime from last Poll={}ms / minTime={}", (startTime - ld.getLastPollTs()), minTime);

			// Example: last poll at 1000, this poll at 1300, minTime 200 gives 300 > 200, so min
			// time is reached; a difference equal to minTime falls into the else branch with a
			// delay of 0.
			if (startTime - ld.getLastPollTs() > minTime) {
				//minTime reached...
				Changes changes = getChangesIfNotEmpty(sessionId);
				if (changes != null) {
					logger.trace("minTime-OK, and hasChanges... return immediately...");

					// Id -1 marks an answer not tied to any ActiveRequest; nothing is registered
					// in activeRequests for it.
					QEvent qe = new QEventChanges(changes, ld.getUnits(), -1);
					
					qe.startTime = startTime;
					qe.sessionId = sessionId;
					qe.actx = actx;
					addToResponseQueue(qe);
				}
				else {
					//No changes -> let's schedule a long poll timeout...
					int id = getNextId();
					logger.trace("LP[{}]:minTime-OK, but no changes - startLongTime scheduler, {}", id, timeOutMilliSeconds);
					synchronized (syncObject) {
						// minTimeReached is true, so a later somethingChanged can answer early
						// through a FIRST_DELAY ResponseDelay instead of waiting for this timeout.
						activeRequests.put(sessionId, new ActiveRequest(actx, startTime, true, id));
					}
					scheduledExecutorService.schedule(new LongPollTimeoutCaller(sessionId, actx, id), timeOutMilliSeconds, TimeUnit.MILLISECONDS);
				}
			}
			else {
				//minTime not reached, schedule a delayed check which moves to the long poll timeout if there are no changes
				long delay = (ld.getLastPollTs() == 0) ? minTime : (minTime  - (startTime - ld.getLastPollTs()));
				int id = getNextId();
				logger.trace("[{}]:minTime not reached, check for changes in: {}ms, remainingTimeout:{}ms", id, delay, timeOutMilliSeconds-delay);
				ResponseDelay rd = new ResponseDelay(sessionId, actx, startTime, timeOutMilliSeconds - delay, id);
				synchronized (syncObject) {
					// minTimeReached false keeps somethingChanged from scheduling its own check;
					// this ResponseDelay collects any changes when it runs.
					activeRequests.put(sessionId, new ActiveRequest(actx, startTime, false, id));
				}
				scheduledExecutorService.schedule(rd, delay, TimeUnit.MILLISECONDS);
			}
			// Updated in every branch, so the next poll's min time is measured from this poll's
			// start.
			ld.setLastPollTs(startTime);
		}
	}

	/**
	 * Scheduled at the end of the long poll period; answers the request with a longpoll response if it is still active and the id is valid.
	 * 
	 */
	class LongPollTimeoutCaller implements Runnable {
		private String sessionId;
		private AsyncContext actx;
		private long startTime;
		private int id;

		private LongPollTimeoutCaller(String sessionId, AsyncContext actx, int id) {
			this.sessionId = sessionId;
			this.actx = actx;
			// Records when the timeout was scheduled, not when the request started; used only for
			// the duration log.
			this.startTime = System.currentTimeMillis();
			this.id = id;
		}

		/**
		 * Queues a timeout answer only when the session's request still exists and carries this
		 * task's id; removing the entry under the same lock means at most one of the competing
		 * tasks answers a request.
		 */
		public void run() {
			logger.trace("[{}]:run LongPollTimeout, actx:{},sessionId:{}", this.id, actx, sessionId);
			QEvent qe = null;
			synchronized (syncObject) {
				ActiveRequest actReq = activeRequests.get(sessionId);
				if (actReq != null) {
					if (actReq.validId != id){
						logger.trace("!!!!!-LP-invalid Id:{}, {}", actReq.validId, id);
					}
					else {
						qe = new QEventLPTimeout();
						qe.sessionId = sessionId;
						qe.actx = actx;
						qe.startTime = startTime;
						activeRequests.remove(sessionId);
					}
				}
			}
			if (qe != null) addToResponseQueue(qe);
			else {
				logger.trace("LP[{}] no activeRequest - so ignore", id);
			}
		}
	}


	
	

	/**
	 * Swaps in a new Changes under syncObject, the same lock the fire methods write under, so a
	 * change lands either in the returned object or in the new one. Expects the session to be
	 * registered in activeSessions.
	 */
	private synchronized Changes getChangesIfNotEmpty(String sessionId) {
		synchronized (syncObject) {
			Changes changes = activeSessions.get(sessionId);
			if (changes.hasChanges()) {
				//!!!WE HAVE CHANGES -> RETURN AND RE-INITIALIZE THE VALUE... 
				activeSessions.put(sessionId, new Changes());
				return changes;
			}
		}
		//NO CHANGES -> RETURN NULL
		return null;
	}

	
	/**
	 * Non-blocking so the caller, possibly the scheduler thread, is not held up; when the offer
	 * fails the event is only logged and its context is not completed here.
	 */
	private synchronized void addToResponseQueue(QEvent qEvent) {
		logger.debug("add to Response Queue:{}, responseQueue size:{}", qEvent, responseQueue.size());
		if (!responseQueue.offer(qEvent)) {
			logger.error("qEvent could not be added to ResponseQueue - This could be an outOfMemory issue?");
		}
		// After a successful offer the queue can be at its capacity of 100, which is reported as a
		// warning.
		if (responseQueue.size() >= RESPONSE_QUEUE_SIZE) logger.warn("responseQueue reached critical size: {}" , responseQueue.size());
	}

	
	
	
	/*
	 * UPON EVENTS...CHANGING VALUES AND SENDING ANSWERS
	 */

	public class ResponseDelay implements Runnable {

		String sessionId;
		long startTime;
		AsyncContext actx;
		/**
		 * Long-poll time still left if this check finds no changes; somethingChanged passes 0, so
		 * a check that finds nothing there leads to an immediate longpoll answer.
		 */
		long timeOutMilliSeconds;
		int id;

		/**
		 * 
		 * @param sessionId
		 * @param actx
		 * @param startTime - the time when the new request has been started
		 * @param timeOutMilliSeconds - the remaining long poll timeout at the scheduling point
		 * @param id
		 */
		public ResponseDelay(String sessionId, AsyncContext actx, long startTime, long timeOutMilliSeconds, int id) {
			this.sessionId = sessionId;
			this.actx = actx;
			this.startTime = startTime;
			this.timeOutMilliSeconds = timeOutMilliSeconds;
			this.id = id;
		}

		/**
		 * Checks validity first so a superseded or already answered request is left alone before
		 * its changes are taken.
		 */
		public void run() {
			logger.trace("[{}]:ResponseDelay...add QEvent to queue...session: {}, duration:{}ms", id, sessionId, System.currentTimeMillis() - startTime);
			synchronized (syncObject) {
				ActiveRequest actReq = activeRequests.get(sessionId);
				if (actReq == null || actReq.validId != id) {
					logger.trace("!!!!-RespDelay-request answered or polled again, Id:{}", id);
					return;
				}
			}
			// Taken outside syncObject, because getChangesIfNotEmpty locks this instance before
			// syncObject; validId is re-checked below because the lock was released in between.
			final Changes changes = getChangesIfNotEmpty(sessionId);
			if (changes != null) {
				QEvent qe = null;
				synchronized (syncObject) {
					ActiveRequest actReq = activeRequests.get(sessionId);
					if (actReq.validId != id){
						logger.trace("!!!!-RespDelay-invalid Id:{}, {}", actReq.validId, id);
					}
					else {
						final LoginData ld = loginDataMap.get(sessionId);
						qe = new QEventChanges(changes, ld.getUnits(), id);
						qe.startTime = startTime;
						qe.sessionId = sessionId;
						logger.trace("run_in_ResponseDelay: {}", actx);
						qe.actx = actx;
						activeRequests.remove(sessionId);
					}
				}
				if (qe != null) addToResponseQueue(qe);
				else logger.trace("ReqsponseDelay [{}]QEvent could not be added to responseQueue",id);
			}
			else {
				// No changes: the same ActiveRequest gets a new id and enters the long-poll phase,
				// so only the timeout scheduled here is valid, and a later change goes through
				// somethingChanged's FIRST_DELAY path.
				int newId = getNextId();
				logger.trace("LP[{}]:NO CHANGES: MOVE ResponseDelay to LONGPOLL....{}ms", newId, timeOutMilliSeconds);
				synchronized (syncObject) {
					ActiveRequest actReq = activeRequests.get(sessionId);
					actReq.validId = newId;
					actReq.minTimeReached = true;
				}
				scheduledExecutorService.schedule(new LongPollTimeoutCaller(sessionId, actx, newId), timeOutMilliSeconds, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * To be called when any change occurs in the FOX-System (event/vis-Change/config-Change).
	 * For each session with an active request which has reached minTime, a ResponseDelay is scheduled after FIRST_DELAY.
	 */
	public synchronized void somethingChanged() {

		// Example: a request waiting in long poll holds id 7; a change arrives, the request gets
		// id 8 and a ResponseDelay with id 8 runs 10 ms later, while timeout task 7 later finds
		// the id mismatch and does nothing. Changes arriving within those 10 ms hit the
		// firstDelayTimerStarted branch and go out in the same answer.
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				if (!activeSessions.get(sessionId).hasChanges()) continue;	// no change for this session: its long poll runs on
				ActiveRequest actReq = activeRequests.get(sessionId);
				if (actReq != null) {
					if (actReq.minTimeReached) {
						logger.trace("somethingChanged AND minTimeReached, sessionId:{}, ActiveRequest:{}", sessionId, actReq);
						if (actReq.firstDelayTimerStarted == false) {
							int id = getNextId();
							actReq.validId = id;
							logger.trace("[{}]:firstDelayTimerStarted, startTime={}, run ResponseDelay in {}ms (FIRST_DELAY)", id, actReq.startTime, FIRST_DELAY);
							ResponseDelay rd = new ResponseDelay(sessionId, actReq.asyncContext, actReq.startTime, 0, id);
							scheduledExecutorService.schedule(rd, FIRST_DELAY, TimeUnit.MILLISECONDS);
							actReq.firstDelayTimerStarted = true;
						}
						else {
							logger.trace("firstDelayTimer active, so we just wait...");
						}
					}
					else {
						//minTimer is still active... --> ResponseDelay
						logger.trace("minTimeThread active, so ResponseDelay will be called anyway, sessionId:{}, ActiveRequest:{}", sessionId, actReq);
					}
				}
				else {
					logger.trace("sessionId:{} has no active Request (= between writing response and new poll)...", sessionId);
				}
			}
		}
	}


	/**
	 * Adds a session with an empty changes list and its login data.
	 * @param sessionId
	 * @param loginData
	 */
	public synchronized void addSession(String sessionId, LoginData loginData) {
		// Replaces any existing entries for the same id, discarding that session's pending
		// changes.
		Changes changes = new Changes();
		synchronized (syncObject) {
			activeSessions.put(sessionId, changes);
			loginDataMap.put(sessionId, loginData);
		}
	}

	/**
	 * Removes only the changes list; login data is removed separately through removeLoginData, as
	 * fireEventDispached does for expired sessions.
	 */
	public synchronized void removeSession(String sessionId) {
		synchronized (syncObject) {
			activeSessions.remove(sessionId);
		}
		//remove session diagnostics...
		FoxCoreService.getInstance().getDiagnostics().removeSession(sessionId);
	}

	/**
	 * Locks only syncObject, not this instance.
	 */
	public void removeLoginData(String sessionId) {
		synchronized (syncObject) {
			loginDataMap.remove(sessionId);
		}
	}


	//---------------------------------------------------------------------------
	//GET!!!
	//---------------------------------------------------------------------------

	/**
	 * @param sessionId
	 * @return LoginData of the session
	 */
	public synchronized LoginData getLoginData(String sessionId) {
		// Lookup under syncObject so it lines up with additions and removals done under the same
		// lock.
		synchronized (syncObject) {
			return loginDataMap.get(sessionId);
		}
	}

	//---------------------------------------------------------------------------
	// ADD/REMOVE
	//---------------------------------------------------------------------------

	public void fireFoxConnectionAdded(FoxConnection conn) {
		// Same pattern as the other fire methods: record into every session under syncObject,
		// release it, call somethingChanged, then notify listeners with no lock held.
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxConnAdded(conn);
			}
		}
		somethingChanged();
		for(IFoxConnectionListener l : connListeners) {
			l.foxConnectionAdded(conn);
		}
	}

	public void fireFoxConnectionDeleted(FoxConnection conn) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxConnRemoved(conn);
			}
		}
		somethingChanged();
		for(IFoxConnectionListener l : connListeners) {
			l.foxConnectionRemoved(conn);
		}
	}

	public void fireFoxModifierAdded(FoxModifierDesc modifier, FoxConnection con) {}
	public void fireFoxModifierDeleted(FoxModifierDesc modifier, FoxConnection con) {}
	public void fireFoxModifierMoved(FoxModifierDesc modifier, FoxConnection con, int newPos) {}

	//---------------------------------------------------------------------------
	// CONFIG-CHANGES
	//---------------------------------------------------------------------------
	

	
	public void fireFoxNodeAdded(FoxNode parent, FoxNode newNode, int pos) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxNodeAdded(parent, newNode, pos);
			}
		}
		somethingChanged();
		for(IFoxConfigListener l : configListeners) {
			l.foxNodeAdded(parent, newNode, pos);
		}
	}
	/**
	 * Changes and the listeners take the parent before the node, the reverse of this method's
	 * parameter order.
	 */
	public void fireFoxNodeMoved(FoxNode node, FoxNode parent, int newPos) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxNodeMoved(parent, node, newPos);
			}
		}
		somethingChanged();
		for(IFoxConfigListener l : configListeners) {
			l.foxNodeMoved(parent, node, newPos);
		}
	}
	public void fireFoxNodeDeleted(FoxNode node) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				// A node without a struct is not recorded for any session; a node whose struct has
				// no parent is recorded with a null parent.
				NodeStruct struct = node.getStruct();
				if (struct != null) {
					FoxNode parent = (struct.getParent() != null) ? struct.getParent().getNode() : null;
					c.foxNodeRemoved(parent, node);
				}
			}
		}
		somethingChanged();
		for(IFoxConfigListener l : configListeners) {
			l.foxNodeDeleted(node);
		}
	}
	public void fireFoxNodeRenamed(FoxNode node) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxNodeRenamed(node);
			}
		}
		somethingChanged();
		for(IFoxConfigListener l : configListeners) {
			l.foxNodeRenamed(node);
		}
	}
	public void fireUserChanged(String userName, String password) {}


	@SuppressWarnings("null")
	public void fireValuesRequested(FoxNode node, String sessionId) {
		// The key set is a live view of the concurrent map, so the loop below sees sessions added
		// or removed after the lock is released.
		Set<String> keySet = null;
		synchronized (syncObject) {
			keySet = activeSessions.keySet();
		}
		// Only the requesting session gets the values snapshot; if it is not registered nothing is
		// recorded and somethingChanged is not called.
		for (String sId : keySet) {
			if (!(sessionId.equals(sId))) continue;
			synchronized (syncObject) {
				LoginData lData = loginDataMap.get(sessionId);
				Changes c = activeSessions.get(sId);
				// Units come from the session's login data, or null when none is registered.
				c.valuesRequested(node, (lData != null) ? lData.getUnits() : null);
			}
			somethingChanged();
			break;
		}
	}

	/**
	 * Values become strings per session because units differ: null becomes an empty string, byte
	 * arrays a hex string via FoxUtils, Boolean true "1" and false "0", and any other value is
	 * converted to the session's units when the session has units and the description names a
	 * unit. valueDesc must be non-null in that last case.
	 */
	public void fireFoxPropertyChanged(FoxNode node, String key, Object newVal, FoxValueDesc valueDesc) {
		Object oVal = null;
		String strVal = null;
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				if (newVal == null) {
					strVal = "";
				}
				else if (newVal instanceof byte[]) {
					strVal = FoxUtils.toHexString((byte[]) newVal);
				}
				else if (newVal instanceof Boolean) {
					strVal = ((boolean) newVal) ? ("1") : ("0");
				}
				else {
					oVal = newVal;
					LoginData ld = loginDataMap.get(sessionId);
					if ((ld != null) && (ld.getUnits() != null) && (valueDesc.getUnit() != null)) {
						oVal = ld.getUnits().getValueFor(valueDesc.getUnit(), newVal);
					}
					strVal = oVal.toString();
				}
				c.foxPropertyChanged(node.getId(), key, strVal);
			}
		}
		somethingChanged();
		for(IFoxConfigListener l : configListeners) {
			l.foxPropertyChanged(node, key, newVal, valueDesc);
		}
	}

	/**
	 * 
	 * @param event FoxEvent containing SourceNode and Values
	 * @param eventDesc event description
	 * @param reqSessionId if set: only sent to this session
	 * 
	 */
	public void fireEventDispached(FoxEvent event, FoxEventDesc eventDesc, String reqSessionId) {
		// Expired sessions are collected here and removed after the loop, outside the syncObject
		// block, so removeSession's lock order of this instance then syncObject is kept.
		Set<String> sessionsExpired = null;
		synchronized (syncObject) {
			Set<String> keySet = activeSessions.keySet();
			for (String sessionId: keySet) {
				if (reqSessionId != null) {
					if (!reqSessionId.equals(sessionId)) continue;
				}
				Changes c = activeSessions.get(sessionId);
				LoginData ld = loginDataMap.get(sessionId);

				long now = System.currentTimeMillis();
				long lastPollDiff = now - ld.getLastPollTs();
				// Example: last poll at 10000 and now 75000 gives 65000 > 60000, so the session
				// expires; a session with lastPollTs 0 has never polled and is kept.
				if ((lastPollDiff > SESSION_TIMEOUT) && (ld.getLastPollTs() > 0)) {
					if (sessionsExpired == null) sessionsExpired = new HashSet<String>();
					sessionsExpired.add(sessionId);
					logger.info("VisuSessionTimeout, sessionId={}, lastPollDiff={}ms", sessionId, lastPollDiff);
					continue;
				}
					
				// The event goes to a session only when the description's visibility is at least
				// the session's level for the source node; example: visib 2 against level 1
				// passes.
				int visib = eventDesc.getVisib();
				int curVis = ld.getVisibility(event.getSource().getId());
				Map<String, Object> values = event.getValue().getValues();
				if (visib >= curVis) {
					if ((ld != null) && (ld.getUnits() != null)) {
						List<FoxValueDesc> vds = eventDesc.getValueDescs();
						if (vds != null) {
							// A new map is built only when some value description has a unit; it
							// then holds only the keys listed in the descriptions, so other keys
							// of the event are left out.
							boolean mustConvert = false;
							for (FoxValueDesc vd : vds) {
								if (vd.getUnit() != null) {
									mustConvert = true;
									break;
								}
							}
							if (mustConvert) {
								HashMap<String, Object> convValues = new HashMap<String, Object>();
								for (FoxValueDesc vd : vds) {
									if (vd.getUnit() != null) {
										convValues.put(vd.getKey(), ld.getUnits().getValueFor(vd.getUnit(), values.get(vd.getKey())));
									}
									else {
										convValues.put(vd.getKey(), values.get(vd.getKey()));
									}
								}
								values = convValues;
							}
						}
					}
					c.foxEventDispached(event.getSource().getId(), event.getKey(), event.getTimestamp(), event.getPriority(), values);
				}
			}
		}
		if (sessionsExpired != null) {
			for (String s : sessionsExpired) {
				removeSession(s);
				removeLoginData(s);
			}
		}
		somethingChanged();
		// Listeners get the unconverted event and reqSessionId; each call is wrapped so a failing
		// listener does not stop the rest.
		for(IFoxEventListener l : eventListeners) {
			try {
				l.event(event.getSource(), event.getKey(), event.getTimestamp(), event.getPriority(), event.getValue(), eventDesc, reqSessionId);
			}
			catch(Exception e) {
				logger.warn("Exception occured1: {}, listener={}", e.getMessage(), l);
			}
		}
	}

	/**
	 * Like fireEventDispached, but without session expiry or a single-session filter, and
	 * visibility is checked against the given nodeId rather than the event source.
	 */
	public void fireInEventDispached(FoxEvent event, String nodeId, FoxEventDesc eventDesc) {
		synchronized (syncObject) {
			Set<String> keySet = activeSessions.keySet();
			for (String sessionId : keySet) {
				Changes c = activeSessions.get(sessionId);
				LoginData ld = loginDataMap.get(sessionId);
				int visib = eventDesc.getVisib();
				int curVis = ld.getVisibility(nodeId);
				if (visib >= curVis) {
					Map<String, Object> values = event.getValue().getValues();
					if ((values != null) && (ld != null) && (ld.getUnits() != null)) {
						List<FoxValueDesc> vds = eventDesc.getValueDescs();
						if (vds != null) {
							boolean mustConvert = false;
							for (FoxValueDesc vd : vds) {
								if (vd.getUnit() != null) {
									mustConvert = true;
									break;
								}
							}
							if (mustConvert) {
								HashMap<String, Object> convValues = new HashMap<String, Object>();
								for (FoxValueDesc vd : vds) {
									if (vd.getUnit() != null) {
										convValues.put(vd.getKey(), ld.getUnits().getValueFor(vd.getUnit(), values.get(vd.getKey())));
									}
									else {
										convValues.put(vd.getKey(), values.get(vd.getKey()));
									}
								}
								values = convValues;
							}
						}
					}
					c.foxInEventDispached(nodeId, event.getKey(), event.getTimestamp(), event.getPriority(), values);
				}
			}
		}
		somethingChanged();
		// Listeners receive the node looked up by id in the current configuration.
		FoxNode node = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(nodeId);
		for(IFoxInEventListener l : inEventListeners) {
			try {
				l.inEvent(node, event.getKey(), event.getTimestamp(), event.getPriority(), event.getValue(), eventDesc);
			}
			catch(Exception e) {
				logger.warn("Exception occured2: {}", e.getMessage());
			}
		}
	}

	
	//---------------------------------------------------------------------------
	//Description changes
	//---------------------------------------------------------------------------

	public void fireSingleNodeDescChanged(FoxNode node, List<FoxEventDesc> inDescs, List<FoxEventDesc> outDescs, List<FoxPropertyDesc> propDescs) {
		// Description changes reach every session unfiltered, then the description listeners.
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxSingleNodeDescChanged(node.getId(), inDescs, outDescs, propDescs);
			}
		}
		somethingChanged();

		for(IFoxDescsListener l : descsListeners) {
			l.foxSingleNodeDescChanged(node, inDescs, outDescs, propDescs);
		}
	}
	public void fireNodeDescAdded(FoxNodeDesc nodeDesc) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxNodeDescAdded(nodeDesc);
			}
		}
		somethingChanged();
		for(IFoxDescsListener l : descsListeners) {
			l.foxNodeDescAdded(nodeDesc);
		}
	}
	public void fireNodeDescRemoved(String nodeDescId) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxNodeDescRemoved(nodeDescId);
			}
		}
		somethingChanged();
		for(IFoxDescsListener l : descsListeners) {
			l.foxNodeDescRemoved(nodeDescId);
		}
	}

	public void fireTplDescChanged(String tplId, List<FoxEventDesc> inDescs, List<FoxEventDesc> outDescs, List<FoxPropertyDesc> propDescs, List<FoxEnumeration> enums) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxTplDescChanged(tplId, inDescs, outDescs, propDescs, enums);
			}
		}
		somethingChanged();
		for(IFoxDescsListener l : descsListeners) {
			l.foxTplDescChanged(tplId, inDescs, outDescs, propDescs, enums);
		}
	}

	/* --------------------------------------------------------------------
	 * Misc Updates
	 * --------------------------------------------------------------------
	 */
	
	public void fireConfigsChanged(List<ConfigEntry> configs) {
		// Recorded for every session; there are no listeners for this kind of change.
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.setConfigsChanged(configs);
			}
		}
		somethingChanged();
	}

	/**
	 * The type argument is passed through to Changes unchanged.
	 */
	public void fireBundleChanged(FoxBundleManager.BundleInfo bundleInfo, int type) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxBundleChanged(bundleInfo, type);
			}
		}
		somethingChanged();
	}

	public void fireMsgChanged(FoxMessage msg, int type) {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.foxMsgEvent(type, msg);
			}
		}
		somethingChanged();
	}


	/**
	 * Every session is marked as having a new configuration before the config listeners are told.
	 */
	public void fireNewConfigLoaded() {
		synchronized (syncObject) {
			for (String sessionId: activeSessions.keySet()) {
				Changes c = activeSessions.get(sessionId);
				c.setNewConfig();
			}
		}
		somethingChanged();
		for(IFoxConfigListener l : configListeners) {
			l.foxNewConfigLoaded();
		}
	}


	//---------------------------------------------------------------------------
	//Add/remove Listeners...
	//---------------------------------------------------------------------------

	public void addEventListener(IFoxEventListener listener) {
		// The same listener can be added more than once, and each remove takes out a single
		// occurrence.
		eventListeners.add(listener);
	}
	public void removeEventListener(IFoxEventListener listener) {
		eventListeners.remove(listener);
	}

	public void addInEventListener(IFoxInEventListener listener) {
		inEventListeners.add(listener);
	}
	public void removeInEventListener(IFoxInEventListener listener) {
		inEventListeners.remove(listener);
	}

	public void addConfigListener(IFoxConfigListener listener) {
		configListeners.add(listener);
	}
	public void removeConfigListener(IFoxConfigListener listener) {
		configListeners.remove(listener);
	}

	public void addDescsListener(IFoxDescsListener listener) {
		descsListeners.add(listener);
	}
	public void removeDescsListener(IFoxDescsListener listener) {
		descsListeners.remove(listener);
	}

	public void addConnectionListener(IFoxConnectionListener listener) {
		connListeners.add(listener);
	}
	public void removeConnectionListener(IFoxConnectionListener listener) {
		connListeners.remove(listener);
	}


}
