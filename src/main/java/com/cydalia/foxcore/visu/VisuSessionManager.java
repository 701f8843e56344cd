/*
 * Collects node-change events into per-session change batches and answers browser long-poll
 * requests that are held open as servlet async contexts. Events reach event(), which stores
 * converted values in the session's PollData and, once a waiting request has passed its minimum
 * interval, schedules a short ResponseDelay. putPollRequest registers an ActiveRequest and
 * schedules a ResponseDelay or a LongPollTimeoutCaller on one scheduler thread; each job carries
 * an id and acts only while that id equals the request's validId. Ready answers go through a
 * bounded queue to one writer thread, which writes JSON and completes the async context.
 * putPollRequest expects addSession to have stored the session's login data first.
 */
package com.cydalia.foxcore.visu;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.base.FoxValueDesc;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.listeners.IFoxEventListener;
import com.cydalia.foxcore.multicore.MultiCoreManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class VisuSessionManager implements IFoxEventListener {
	
	/**
	 * Created when the class loads, so the listener registrations and the writer thread start
	 * then; each further instance built through the public constructor registers and starts its
	 * own as well.
	 */
	private static VisuSessionManager visuManager = new VisuSessionManager();
	/**
	 * Capacity of responseQueue; an offer beyond it fails and addToResponseQueue completes that
	 * request without a body.
	 */
	private static final int RESPONSE_QUEUE_SIZE = 100;
	/**
	 * Milliseconds from the first qualifying event for a waiting request to its ResponseDelay, so
	 * changes arriving within that window go out in one batch.
	 */
	private static final long FIRST_DELAY = 10;
	/**
	 * A session whose last poll started more than 120000 ms ago is dropped on the next event that
	 * reaches it.
	 */
	private static final long SESSION_TIMEOUT = 2 * 60 * 1000; // two minutes

	public static VisuSessionManager getInstance() {
		return visuManager;
	}
	
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Unsent changes per session; replaced by an empty PollData whenever its content is taken for
	 * a response.
	 */
	private ConcurrentMap<String, PollData> activeSessions = new ConcurrentHashMap<String, PollData>();
	/**
	 * At most one waiting request per session; its validId decides which scheduled job may still
	 * answer it.
	 */
	private ConcurrentMap<String, ActiveRequest> activeRequests = new ConcurrentHashMap<String, ActiveRequest>();
	/**
	 * Per-session login data holding watched node ids, units, and the poll timestamps used for
	 * minTime and the session timeout.
	 */
	private ConcurrentMap<String, VisuLoginData> loginDataMap = new ConcurrentHashMap<String, VisuLoginData>();
	/**
	 * Guards compound reads and updates across the three maps; methods synchronized on this take
	 * it while already holding that monitor.
	 */
	private Object syncObject = new Object();
	
	private ResponseQueueThread responseQueueThread;
	/**
	 * One thread runs the writer loop, so responses are written one at a time in queue order.
	 */
	private ExecutorService executorResponseThread = Executors.newSingleThreadExecutor();
	
	private BlockingQueue<QEvent> responseQueue = new LinkedBlockingQueue<QEvent>(RESPONSE_QUEUE_SIZE);
	
	/**
	 * One thread runs every ResponseDelay and LongPollTimeoutCaller in order of due time.
	 */
	private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(); 
	
	private int nextId = 1;
	/**
	 * When nextId reaches Integer.MAX_VALUE it is reset before use, so ids run from 1 to MAX_VALUE
	 * - 1 and then repeat.
	 */
	private synchronized int getNextId() { // don't allow 0
		if (nextId == Integer.MAX_VALUE) nextId = 1;
		return nextId++;
	}
	
	/**
	 * Registers for change events before starting the writer; if MultiCoreManager is not running
	 * yet, this instance never receives its events.
	 */
	public VisuSessionManager() {
		// register on FoxChangesFactory
		FoxChangesFactory.getInstance().addEventListener(this);

		// register on MultiCore Manager if available
		MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
		if (mcm != null) mcm.addEventListener(this);
		else System.out.println("ERROR: MultiCoreManager not yet started!!!!");

		// Forces INFO on this class's logback logger, so the trace and debug lines below stay
		// silent unless the level is changed afterwards.
		logger.setLevel(Level.INFO);
		responseQueueThread = new ResponseQueueThread();
		executorResponseThread.execute(responseQueueThread);
	}
	
	/**
	 * Work item for the writer thread: the session, the time its wait started, the login data to
	 * stamp, and the async context to answer; the subclass decides what is written.
	 */
	public class QEvent {
		String sessionId;
		long startTime;
		VisuLoginData vd;
		AsyncContext actx;
	}
	
	/**
	 * Holds a batch already detached from activeSessions, so the writer is its only user.
	 */
	public class QEventPollData extends QEvent {
		PollData pollData;
		public QEventPollData(PollData pollData) {
			this.pollData = pollData;
		}
	}
	
	/**
	 * Marks a long poll that ran out without changes; the writer answers with the session id only.
	 */
	public class QEventLPTimeout extends QEvent {
	}
	
	/**
	 * Consumer loop for responseQueue that never exits; an interrupt only causes the caught
	 * exception's stack trace to be printed before the next take.
	 */
	class ResponseQueueThread implements Runnable {
		
		public void run() {
			InterruptedException dummyInnerException = new InterruptedException();
			boolean interrupted = false;
			QEvent qe;
			while (true) {
				if (interrupted) {
					dummyInnerException.printStackTrace();
					interrupted = false;
				} else {
					try {
						// Blocks until an event is queued; a LinkedBlockingQueue holds no nulls,
						// so the check always passes.
						if ((qe = responseQueue.take()) != null) {
							if (qe instanceof VisuSessionManager.QEventPollData) {
								PollData pd = ((QEventPollData)qe).pollData;
								/*
								 * PollData is changes to be sent out to the client 
								 */
								logger.trace("SEND response (visu): QEventPollData={}", pd.getValueChanged().size());
								try {
									try {
										JsonGenerator jg;
										// Writes straight into the held-open response; closing the
										// generator flushes the JSON before the context is
										// completed.
										jg = new JsonFactory().createGenerator(((HttpServletResponse)qe.actx.getResponse()).getWriter());
										JsonWriterPollData jw = new JsonWriterPollData(jg);
										jw.writePollData(pd);
										jg.close();
										logger.trace("VIS_TEST: {}, isAsyncStarted:{}", qe.actx, qe.actx.getRequest().isAsyncStarted());
										// Recording the answer time lets putPollRequest measure
										// minTime from this moment on the session's next poll.
										qe.vd.setLastPollResponseTs(System.currentTimeMillis());
										// Ends the async request; an IllegalStateException, such
										// as for a context already completed, is logged and the
										// loop goes on.
										qe.actx.complete();
									} catch (IllegalStateException ise) {
										logger.error("ILLEGAL_STATE_EXCEPTION (visu) - QN");
										ise.printStackTrace();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else if (qe instanceof VisuSessionManager.QEventLPTimeout) {
								logger.debug("longpoll timeout, sessionId:{}, duration: {}ms", qe.sessionId, System.currentTimeMillis() - qe.startTime);
								/*
								 * send 'longpoll response' to the client
								 */
								try {
									((HttpServletResponse)qe.actx.getResponse()).getWriter().write(
											"{\"longpoll\":\"" + qe.sessionId + "\"}");
									logger.trace("VIS_TESTLP: {}, isAsyncStarted:{}", qe.actx, qe.actx.getRequest().isAsyncStarted());
									try {
										// Stamped as for change responses, so a timed-out long
										// poll also restarts the minTime interval.
										qe.vd.setLastPollResponseTs(System.currentTimeMillis());
										qe.actx.complete();
									} catch (IllegalStateException e) {
										logger.warn("ILLEGAL_STATE_EXCEPTION (visu longpoll)");
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							} 
							logger.trace("Response done for sessionId:{}", qe.sessionId);
						}
					} catch (InterruptedException e) {
						dummyInnerException = e;
						interrupted = true;
					}
				}
			}
		}
	}
	
	/**
	 * Kept per session while a poll waits; minTimeReached means the minimum interval has passed,
	 * and firstDelayTimerStarted lets only the first event after that schedule a ResponseDelay.
	 */
	class ActiveRequest {
		AsyncContext asyncContext;
		long startTime;
		boolean minTimeReached;
		boolean firstDelayTimerStarted = false;
		/**
		 * Id of the only scheduled job allowed to answer; replacing it turns older jobs into
		 * no-ops.
		 */
		int validId;
		public ActiveRequest(AsyncContext asyncContext,
				long startTime, boolean minTimeReached, int id) {
			this.asyncContext = asyncContext;
			this.startTime = startTime;
			this.minTimeReached = minTimeReached;
			this.validId = id;
		}
	}
	
	/**
	 * putPollRequest (Start of the Long Poll Process):
	 * 
	 * - if minTime not reached, preparing a ResponseDelay job to finish it at the right time
	 * - if hasChanges(PollData) on first call, put to responseQueue
	 * - if minTime OK and no changes, start a LongPollTimeoutCaller job
	 * @param sessionId
	 * @param actx
	 * @param minTime
	 * @param timeOutMilliSeconds
	 * @param startTime
	 */
	public synchronized void putPollRequest(String sessionId, AsyncContext actx,
			int minTime, int timeOutMilliSeconds, long startTime) { 
		
		logger.trace("putPollRequest (visu), sessionId:{}, minTime={}ms, maxTime={}ms, actx={}", sessionId, minTime, timeOutMilliSeconds, actx);
		logger.trace("sync2_start");
		// A second poll for the same session ends the waiting one with a plain-text error;
		// removing its entry also leaves its scheduled jobs without a matching id.
		synchronized (syncObject) {
			/*
			 * cancels a running request with the same session id if a new request is coming in
			 */
			ActiveRequest exists = activeRequests.get(sessionId);
			if (exists != null) {
				activeRequests.remove(sessionId);
				logger.warn("polled again with the same session id: {}", sessionId);
				try {
					exists.asyncContext.getResponse().getWriter().print("ERROR: new poll request with same sessionId occured. SessionId:" + sessionId + "\nold request cancelled");
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						exists.asyncContext.complete();
					} catch (IllegalStateException e) {
						logger.warn("ILLEGAL_STATE_EXCEPTION (visu_polled_again)");
					}
				}
			}
		}
		logger.trace("sync2_end");
		logger.trace("sync3_start");
		VisuLoginData ld = loginDataMap.get(sessionId);
		logger.trace("sync3_end");
		logger.trace("diffTime from last Poll={}ms / minTime={}", startTime - ld.getLastPollResponseTs(), minTime);
		// Example: last answer at 10000, poll at 10700, minTime 500: 700 > 500, so the request is
		// answered now or waits for changes.
		if (startTime - ld.getLastPollResponseTs() > minTime) {
			/*
			 * minTime OK, either response on changes (if hasChanges) or wait till timeout
			 */
			PollData pd = getPollDataIfNotEmpty(sessionId);
			// Changes are sent at once without registering an ActiveRequest.
			if (pd != null) { // has changes
				logger.trace("minTime-OK, and hasChanges(PollData)...");
				QEvent qe;
				qe = new QEventPollData(pd);
				qe.startTime = startTime;
				qe.sessionId = sessionId;
				qe.actx = actx;
				addToResponseQueue(qe, ld);
			} else { // no changes, wait till timeout
				// Without changes the request waits up to timeOutMilliSeconds; an event can cut
				// this short through a ResponseDelay, whose new id makes this timeout job do
				// nothing.
				int id = getNextId();
				logger.trace("minTime-OK, but no changes - startLongTime scheduler, {}, id={}", timeOutMilliSeconds, id);
				logger.trace("sync4_start");
				synchronized (syncObject) {
					activeRequests.put(sessionId, new ActiveRequest(actx, startTime, true, id)); // minTime reached...
				}
				logger.trace("sync4_end");
				scheduledExecutorService.schedule(
						new LongPollTimeoutCaller(sessionId, actx, id, ld), 
						timeOutMilliSeconds, 
						TimeUnit.MILLISECONDS);
			}
		} else { // minTime not reached
			long delay;
			// A zero timestamp means the session has never been answered, so the full minTime is
			// waited.
			if (ld.getLastPollResponseTs() == 0L) {
				// no poll response sent yet, wait the full minTime
				delay = minTime; 
			} else {
				// Example: last answer at 10000, poll at 10200, minTime 500: delay 300 ms, and the
				// ResponseDelay keeps timeOutMilliSeconds - 300 for a possible long-poll phase.
				delay = minTime - (startTime - ld.getLastPollResponseTs());
			}
			int id = getNextId();
			logger.trace("minTime not reached, return poll in delay:{}ms, remainingTimeout:{}ms, id=", 
					delay, timeOutMilliSeconds - delay, id);
			ResponseDelay rd = new ResponseDelay(sessionId, actx, startTime, 
					timeOutMilliSeconds - delay, id, ld);
			logger.trace("sync5_start");
			// minTimeReached is false, so events during the delay only accumulate in PollData and
			// schedule nothing.
			activeRequests.put(sessionId, new ActiveRequest(actx, startTime, false, id)); // minTime not reached
			logger.trace("sync5_end");
			scheduledExecutorService.schedule(rd, delay, TimeUnit.MILLISECONDS);
		}
		// Marks poll activity for the session timeout checked in event().
		ld.setLastPollTs(startTime);
	}
	
	/**
	 * A LongPollTimeoutCaller is sheduled by a timer if minTime-condition is reached and no
	 * changes have been found. It only acts if its id is still the valid id of the ActiveRequest.
	 * When runs out, the callAsync-response is added to the job queue (responseQueue) 
	 * with a QEventLPTimeout event.
	 */
	class LongPollTimeoutCaller implements Runnable {
		private String sessionId;
		private AsyncContext actx;
		private long startTime;
		private int id;
		private VisuLoginData vd;
		private LongPollTimeoutCaller(String sessionId, AsyncContext actx, int id, VisuLoginData vd) {
			this.sessionId = sessionId;
			this.actx = actx;
			// Taken at scheduling time, so the logged long-poll duration leaves out any earlier
			// ResponseDelay wait.
			this.startTime = System.currentTimeMillis();
			this.id = id;
			this.vd = vd;
		}
		public void run() {
			QEvent qe = null;
			logger.trace("sync6_start");
			// Acts only while the request is still registered under this job's id; a missing entry
			// means it was answered or replaced.
			synchronized (syncObject) {
				ActiveRequest actReq = activeRequests.get(sessionId);
				if (actReq != null) {
					/*
					 * Check if 'id' is still valid
					 */
					if (actReq.validId != id) {
						logger.trace("!!!!!-LP-invalid (visu) Id:{}, {}", actReq.validId, id);
						return;
					}
					qe = new QEventLPTimeout();
					qe.sessionId = sessionId;
					qe.actx = actx;
					qe.startTime = startTime;
					// Removing the entry before queueing keeps a later event from scheduling
					// another answer for this context.
					activeRequests.remove(sessionId);
				}
			}
			logger.trace("sync6_end");
			if (qe != null) {
				addToResponseQueue(qe, vd);
			}
		}
	}
	
	/**
	 * If the PollData of the session has changes, it is replaced by an empty one
	 * and returned, otherwise null is returned.
	 * 
	 * @param sessionId
	 * @return
	 */
	private synchronized PollData getPollDataIfNotEmpty(String sessionId) {
		PollData pd;
		logger.debug("getPollDataIfNotEmpty - before sync, id={}", sessionId);
		logger.trace("sync7_start");
		synchronized (syncObject) {
			logger.debug("getPollDataIfNotEmpty - in sync, id={}", sessionId);
			pd = activeSessions.get(sessionId);
			// Expects addSession to have created the PollData; removeSession deletes it.
			if (pd.hasChanges()) {
				// Swapping in a new PollData hands the old one to the caller alone and keeps
				// events arriving after this point for the next response.
				activeSessions.put(sessionId, new PollData());
			} else {
				pd = null;
			}
		}
		logger.trace("sync7_end");
		logger.debug("getPollDataIfNotEmpty - after sync, id={}", sessionId);
		return pd;
	}
	
	private synchronized void addToResponseQueue(QEvent qEvent, VisuLoginData vd) {
		qEvent.vd = vd;
		logger.debug("add to Response Queue:{}, responseQueue size:{}", qEvent, responseQueue.size());
		// offer does not block; with 100 events waiting, the request is completed without a body.
		if (!responseQueue.offer(qEvent)) {
			logger.error("qEvent could not be added to ResponseQueue - This could be an outOfMemory issue?");
			try {
				qEvent.actx.complete();
			} catch (IllegalStateException e) {
				logger.warn("ILLEGAL_STATE_EXCEPTION (visu responseQueue full)");
			}
		}
		// After a successful offer this reaches 100 only when the queue is now full.
		if (responseQueue.size() >= RESPONSE_QUEUE_SIZE) {
			logger.warn("responseQueue reached critical size: {}", responseQueue.size());
		}
	}
	
	/**
	 * Runs after either the minTime remainder or FIRST_DELAY after an event; it sends pending
	 * changes if there are any, otherwise it turns the request into a long poll for the remaining
	 * timeOutMilliSeconds, rechecking its id under syncObject at each step.
	 */
	public class ResponseDelay implements Runnable {
		String sessionId; 
		long startTime;
		AsyncContext actx;
		long timeOutMilliSeconds;
		int id;
		VisuLoginData vd;
		public ResponseDelay(String sessionId, AsyncContext actx, long startTime, 
				long timeOutMilliSeconds, int id, VisuLoginData vd) {
			this.sessionId = sessionId;
			this.actx = actx;
			this.startTime = startTime;
			this.timeOutMilliSeconds = timeOutMilliSeconds;
			this.id = id;
			this.vd = vd;
		}
		
		public void run() {
			logger.trace("ResponseDelay run()...id={} ...session: {}, duration:{}ms", id, sessionId, System.currentTimeMillis() - startTime);
			synchronized (syncObject) {
				ActiveRequest actReq = activeRequests.get(sessionId);
				// Skips reading PollData when the request was answered or replaced during the
				// delay.
				if (actReq == null || actReq.validId != id) {
					logger.trace("!!!!-RespDelay-request answered or polled again (visu), Id:{}", id);
					return;
				}
			}
			// Taken outside syncObject, so the id is checked again afterwards.
			PollData pd = getPollDataIfNotEmpty(sessionId);
			if (pd != null) {
				logger.trace("...pd has changes...");
				/*
				 * has changes - so add immediately to the response queue (done by a single-threaded ThreadPool).
				 */
				boolean invalid = false;
				logger.trace("sync8_start");
				synchronized (syncObject) {
					/*
					 * Check if actReq exists and its 'id' is still valid
					 */
					ActiveRequest actReq = activeRequests.get(sessionId);
					// Only an id mismatch stops the answer here; if the entry is gone, the batch
					// is still queued for this context.
					if (actReq != null && actReq.validId != id) {
						logger.trace("!!!!-RespDelay-invalid (visu) Id:{}, {}", actReq.validId, id);
						invalid = true; 
					} else {
						logger.trace("...pd removeSession:{}", sessionId);
						activeRequests.remove(sessionId);
					}
				}
				logger.trace("sync8_end");
				if (invalid) return;
				
				logger.trace("...pd newQEventPollData");
				QEvent qe;
				qe = new QEventPollData(pd);
				qe.startTime = startTime;
				qe.sessionId = sessionId;
				qe.actx = actx;
				addToResponseQueue(qe, vd);
			} else { // no changes
				/*
				 * no changes after the delay: continue as a long poll request
				 */
				int newId = getNextId();
				logger.trace("LP[{}]:NO CHANGES: MOVE ResponseDelay to LONGPOLL....{}ms", newId, timeOutMilliSeconds);
				logger.trace("sync9_start");
				synchronized (syncObject) {
					ActiveRequest actReq = activeRequests.get(sessionId);
					if (actReq == null || actReq.validId != id) {
						logger.trace("!!!!-RespDelay-invalid (visu) Id:{}", id);
						return;
					}
					// For a request from putPollRequest firstDelayTimerStarted is still false, so
					// the next event schedules a ResponseDelay whose new id makes this long-poll
					// job a no-op.
					actReq.validId = newId;
					actReq.minTimeReached = true;
				}
				logger.trace("sync9_end");
				// When this job was started by event(), timeOutMilliSeconds is 0, so if its batch
				// had already been taken the request gets a longpoll answer at once.
				scheduledExecutorService.schedule(
						new LongPollTimeoutCaller(sessionId, actx, newId, vd), timeOutMilliSeconds, TimeUnit.MILLISECONDS);
			}
		}
	}

	public void addSession(String sessionId, VisuLoginData loginData) {
		// Starts the session-timeout clock at registration, before any poll.
		loginData.setLastPollTs(System.currentTimeMillis());
		PollData data = new PollData();
		logger.trace("sync10_start");
		synchronized (syncObject) {
			activeSessions.put(sessionId, data);
			loginDataMap.put(sessionId, loginData);
		}
		logger.trace("sync10_end");
	}
	
	/**
	 * Only PollData is removed, which stops event() from delivering to the session; login data
	 * goes separately through removeLoginData.
	 */
	public void removeSession(String sessionId) {
		logger.trace("sync11_start");
		synchronized (syncObject) {
			activeSessions.remove(sessionId);
		}
		logger.trace("sync11_end");
		FoxCoreService.getInstance().getDiagnostics().removeSession(sessionId);
	}
	
	public void removeLoginData(String sessionId) {
		logger.trace("sync12_start");
		synchronized (syncObject) {
			loginDataMap.remove(sessionId);
		}
		logger.trace("sync12_end");
	}
	
	public VisuLoginData getLoginData(String sessionId) {
		VisuLoginData vld;
		logger.trace("sync13_start");
		synchronized (syncObject) {
			vld = loginDataMap.get(sessionId);
		}
		logger.trace("sync13_end");
		return vld;
	}
	
	@Override
	public void event(FoxNode foxNode, String key, long timeStamp,
			int priority, FoxValue value, FoxEventDesc eventDesc, String reqSessionId) {
		String nodeId = foxNode.getId();
		Set<String> sessionsExpired = null;
		String[] keys;
		logger.trace("sync14_start");
		synchronized (syncObject) {
			// A snapshot of session ids; a session removed meanwhile yields null from getLoginData
			// and is skipped.
			keys = activeSessions.keySet().toArray(new String[0]); 
		}
		logger.trace("sync14_end");
		for (String sessionId : keys) {
			// if an event belongs to a sessionId, only this one gets the update
			if (reqSessionId != null && !reqSessionId.equals(sessionId)) continue; 
			VisuLoginData ld = getLoginData(sessionId);
			if (ld != null) {
				long now = System.currentTimeMillis();
				long lastPollDiff = now - ld.getLastPollTs();
				// Example: last poll at 1000 and now 122500 gives 121500 > 120000, so the session
				// is marked; a lastPollTs of 0 never expires. Removal waits until after the loop.
				if (lastPollDiff > SESSION_TIMEOUT && ld.getLastPollTs() > 0) {
					if (sessionsExpired == null) sessionsExpired = new HashSet<String>();
					sessionsExpired.add(sessionId);
					logger.info("sessionTimeout, sessionId={}, lastPollDiff={}ms", sessionId, lastPollDiff);
				} else if (ld.hasId(nodeId)) {
					logger.trace("processing update for id: {}, key={}", sessionId, key);
					// Events without a descriptor pass this filter.
					if (eventDesc != null && (eventDesc.getFlags() & 4) == 0) // only process events with flag 4 set
						continue;
					
					/*
					 * Unit conversion for values
					 */
					Map<String, Object> convValues = value.getValues();
					// Conversion applies only when the session has units and some value
					// description names a unit; otherwise the event's own value map is stored.
					if (ld.getUnits() != null && eventDesc != null) {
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
								// The new map holds only keys listed in the value descriptions,
								// converted where a unit is given, so other keys of the value are
								// dropped.
								convValues = new HashMap<String, Object>();
								for (FoxValueDesc vd : vds) {
									if (vd.getUnit() != null) convValues.put(vd.getKey(), ld.getUnits().getValueFor(vd.getUnit(), value.getValue(vd.getKey())));
									else convValues.put(vd.getKey(), value.getValue(vd.getKey()));
								}
							}
						}
					}
					
					ActiveRequest actReq = null;
					logger.trace("sync15_start");
					synchronized (syncObject) {
						// Storing the change and reading the waiting request under syncObject
						// keeps both consistent with the code that swaps PollData and replaces
						// requests under the same lock.
						PollData pd = activeSessions.get(sessionId);
						if (pd != null) pd.valueChanged(nodeId, key, timeStamp, convValues);
						else logger.warn("POLLDATA = NULL!!");
						actReq = activeRequests.get(sessionId);
					}
					logger.trace("sync15_end");
					if (actReq != null) {
						/*
						 * only handle valueChanged to a sessionid which has an active request
						 */
						logger.trace("...event, has an activeRequest, id={}", actReq.validId);
						// Requests still inside their minTime are left alone; their ResponseDelay
						// picks up the stored change.
						if (actReq.minTimeReached) {
							/*
							 * on the first event after the minTime, start a ResponseDelay
							 * after FIRST_DELAY
							 */
							logger.trace("minTimeReached...");
							if (!actReq.firstDelayTimerStarted) {
								// The new id makes the pending LongPollTimeoutCaller a no-op, so
								// only the ResponseDelay answers.
								int newId = getNextId();
								actReq.validId = newId;
								logger.trace("firstDelayTimerStarted, startTime={}, run ResponseDelay in {}ms (FIRST_DELAY), id={}", 
										actReq.startTime, FIRST_DELAY, newId); 
								// Timeout 0: if the ResponseDelay finds nothing, it falls back to
								// an immediate longpoll answer instead of another wait.
								ResponseDelay rd = new ResponseDelay(sessionId, actReq.asyncContext, actReq.startTime, 0, newId, ld);
								scheduledExecutorService.schedule(rd, FIRST_DELAY, TimeUnit.MILLISECONDS);
								actReq.firstDelayTimerStarted = true;
							} else {
								logger.trace("..."); 
							}
						}
					}
				}
			} 
		}
		// Expired sessions lose their PollData and login data; a request still waiting for them
		// keeps its scheduled jobs.
		if (sessionsExpired != null) {
			for (String sessionId : sessionsExpired) {
				removeSession(sessionId);
				removeLoginData(sessionId);
			}
		}
	}

}
