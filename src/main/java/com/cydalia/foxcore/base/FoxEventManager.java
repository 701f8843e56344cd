/*
 * Routes work for nodes through a two-stage queue. Callers wrap an event, tick, property change,
 * sync call or lifecycle request in a QEvent with a priority and put it on one global priority
 * queue. A single dispatcher thread moves each entry to a bounded queue bound to the target node,
 * and each such queue has its own worker thread from a pool of at most 100. The worker calls the
 * matching node method, times it, and reports failures through the message manager. Shared maps of
 * active, running and initialising nodes let the dispatcher reuse idle queues, spot blocked nodes
 * and let callers wait for init to finish.
 */
package com.cydalia.foxcore.base;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.multicore.MultiCoreManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

public class FoxEventManager {

	/**
	 * Initial capacity of the global priority queue and the size at which addToGlobalQueue starts
	 * warning; the queue itself grows past it.
	 */
	private final static int		GLOBAL_QUEUE_SIZE		= 10000;
	/**
	 * Upper bound on per-node queues, and so on NodeQueueThread workers; the pool size matches it
	 * so every created queue gets a thread.
	 */
	private final static int		MAX_THREADS				= 100;
	/**
	 * Once this many ignored nodes share one node description, that whole description is blocked.
	 */
	private final static int		MAX_THREADS_PER_NODEDESC= 40;
	/**
	 * Capacity of each per-node queue; a queue at this size makes getNodeQueue ignore the node and
	 * clear its backlog.
	 */
	private final static int		PERNODE_QUEUE_SIZE		= 1000;
	/**
	 * Milliseconds of queue wait or execution above which an error is logged;
	 * CRITICAL_EXECUTIONTIME is the lower warning threshold.
	 */
	private final static int		MAX_EXECUTIONTIME		= 500;
	private final static int		CRITICAL_EXECUTIONTIME	= 100;
	/**
	 * Milliseconds waitForInitReady waits for all pending init calls.
	 */
	private final static int		TIMEOUT_FOR_INIT		= 10000;
	/**
	 * A node whose current event started running more than this many milliseconds ago is reported
	 * as blocked.
	 */
	private final static int		ASSUME_AS_BLOCKED_TIME	= 1000;
	
	/**
	 * Larger values are taken first from the global queue: high events (4), prioritized ticks (3),
	 * system and medium events (2), plain ticks (1), low events (0).
	 */
	private final static int		PRIO_EVENT_HIGH			= 4;
	private final static int		PRIO_TICKER_HIGH		= 3;
	private final static int		PRIO_EVENT_MEDIUM		= 2;
	private final static int		PRIO_TICKER_LOW			= 1;
	private final static int		PRIO_EVENT_LOW			= 0;

	/**
	 * Ids for sendSystemEvent, handled in NodeQueueThread: INIT calls init, CLEANUP calls cleanup
	 * and unregisters the node, REPLACE swaps in the node passed as load.
	 */
	public final static int			EVENT_INIT				= 1;
	public final static int			EVENT_CLEANUP			= 2;
	public final static int			EVENT_REPLACE			= 3;

	/**
	 * Wrapper that gives each entry a global sequence number at construction, so entries that
	 * compare equal leave the priority queue in insertion order.
	 */
	static class FIFOEntry<E extends Comparable<? super E>>implements Comparable<FIFOEntry<E>> {
		static final AtomicLong	seq		= new AtomicLong(0);
		final long				seqNum	= seq.getAndIncrement();
		final E					entry;

		public FIFOEntry(E entry) {
			this.entry = entry;
		}

		public E getEntry() {
			return entry;
		}

		/**
		 * Equal priority falls back to the sequence number: an entry with seqNum 7 sorts before
		 * one with seqNum 9. The identity check keeps an entry equal to itself.
		 */
		public int compareTo(FIFOEntry<E> other) {
			int res = entry.compareTo(other.entry);
			if (res == 0 && other.entry != entry)
				res = (seqNum < other.seqNum ? -1 : 1);
			return res;
		}
	}

	/**
	 * Base queue item: the target node, a timestamp that first marks enqueue time and then
	 * execution start, and the global-queue priority.
	 */
	public class QEvent implements Comparable<QEvent> {
		FoxNode	node;
		long	startTime;
		int		prio;

		/**
		 * Reversed order so the priority queue, which pops its smallest element, yields the
		 * highest prio first.
		 */
		public int compareTo(QEvent o) {
			if (prio > o.prio)
				return -1;
			else if (prio < o.prio)
				return 1;
			else
				return 0;
		}

		public String toString() {
			String str = this.getClass().getSimpleName();
			if (node != null)
				str += ":" + node.getId() + ":" + node.getName();
			return str;
		}
	}

	/**
	 * PriorityBlockingQueue ordered by QEvent prio and then FIFOEntry sequence; only
	 * GlobalQueueThread takes from it.
	 */
	private BlockingQueue<FIFOEntry<QEvent>>	globalQueue		= new PriorityBlockingQueue<FIFOEntry<QEvent>>(GLOBAL_QUEUE_SIZE);
	/**
	 * Node id to its current bounded queue. A queue and its worker can be handed from one node to
	 * another by getNextAvailable.
	 */
	private ConcurrentMap<String, BlockingQueue<QEvent>>	nodeIdQueues	= new ConcurrentHashMap<String, BlockingQueue<QEvent>>();
	/**
	 * Node ids whose events are dropped; filled by getNodeQueue on overflow and read by the
	 * dispatcher.
	 */
	private List<String>							ignoredNodes	= new ArrayList<String>();
	private List<String>							ignoredNodeDescs= new ArrayList<String>();

	private GlobalQueueThread	globalQueueThread;
	/**
	 * Single thread that runs GlobalQueueThread for the manager's whole lifetime.
	 */
	private ExecutorService		executorGlobal			= Executors.newSingleThreadExecutor();
	/**
	 * Runs one NodeQueueThread per created node queue; threads are never returned while running.
	 */
	private ExecutorService		executorNodeQueues		= Executors.newFixedThreadPool(MAX_THREADS);
	/**
	 * One scheduler thread fires every TickData; it only enqueues a ticker event, so node tick
	 * work runs on the node's worker.
	 */
	private ScheduledExecutorService scheduledExecutorTicker = Executors.newScheduledThreadPool(1);


	private Logger				logger;
	/**
	 * Marks nodes whose queue has pending or running work; a queue is only reused by another node
	 * when its node has no entry here.
	 */
	private ConcurrentMap<String, Object>	activeNodeIds	= new ConcurrentHashMap<String, Object>();
	/**
	 * Node id to the event its worker is running right now, read by isBlocked.
	 */
	private ConcurrentMap<String, QEvent>	curQEvent		= new ConcurrentHashMap<String, QEvent>();
	/**
	 * Nodes with an INIT event queued but not yet finished; the worker that empties it signals
	 * initFinished.
	 */
	private ConcurrentMap<String, FoxNode>	initNodes		= new ConcurrentHashMap<String, FoxNode>();
	/**
	 * Signal queue: the worker that removes the last pending init offers a token here for
	 * waitForInitReady.
	 */
	private LinkedBlockingQueue<Object>	initFinished	= new LinkedBlockingQueue<Object>();

	/**
	 * The dispatcher starts at construction, so events can be queued as soon as the manager
	 * exists.
	 */
	public FoxEventManager() {
		logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(this.getClass());
		globalQueueThread = new GlobalQueueThread();
		executorGlobal.execute(globalQueueThread);
	}
	
	public String getSystemInfo() {
		return "globalQueue:"+GLOBAL_QUEUE_SIZE+", maxEventsPerNode:"+PERNODE_QUEUE_SIZE+", MaxThreads:"+MAX_THREADS+", MaxThreadsPerNodeDesc:"+MAX_THREADS_PER_NODEDESC+", MaxExecutionTime:"+MAX_EXECUTIONTIME+" CriticalExecutionTime:"+CRITICAL_EXECUTIONTIME;
	}

	/**
	 * Dispatcher loop: takes the highest-priority entry, drops it if its node or node description
	 * is ignored, finds or claims a per-node queue, and offers the event to it.
	 */
	class GlobalQueueThread implements Runnable {

		public void run() {
			Thread.currentThread().setName("EventManager_GLOBAL_QUEUE");
			// Outer loops restart the take loop after a break or an interrupt, so the thread never
			// ends.
			while (true) {
				try {
					while (true) {
						logger.trace("GlobalQueueThread started");
						FIFOEntry<QEvent> f;
						// take blocks until an entry exists and never returns null, so the loop
						// only exits via break.
						while ((f = globalQueue.take()) != null) {
							QEvent qe = f.getEntry();
							try {
								// An ignored node loses this one event and is then removed from
								// ignoredNodes, so its next event is tried again; a blocked
								// description stays blocked.
								if (ignoredNodes.contains(qe.node.getId()) || ignoredNodeDescs.contains(qe.node.getNodeDesc().getId())) {
									logger.warn("Events for node with id:{} (name:{}) are blocked. This is a successive warning due to performance problem", qe.node.getId(), qe.node.getName());
									ignoredNodes.remove(qe.node.getId());
									continue;
								}
								// getNodeQueue returns null only when all 100 queues exist and
								// none is idle.
								BlockingQueue<QEvent> q = getNodeQueue(qe.node.getId());
								if (q == null) {
									// Leaving the take loop here drops this event; the outer loop
									// starts taking again.
									if (ignoredNodes.contains(qe.node.getId())) {
										logger.warn("Event for node with id: {} is ignored due to performance issues! (nodeDesc:[{}])", qe.node.getId(), qe.node.getNodeDesc().getId());
										break;
									}
									// Retries up to 10 times with 5 ms sleeps, about 50 ms in all,
									// for a queue to become idle; cnt ends one above the number of
									// lookups made.
									int tries = 10;
									int cnt = 1;
									while ((q = getNodeQueue(qe.node.getId())) == null && tries > 0) {
										logger.trace("Event ignored - no free nodeQueue available - We will wait now...");
										tries--;
										cnt++;
										try {
											Thread.sleep(5);
										} catch (Exception ex) {
										}
									}
									// Still no queue after the retries: the event is dropped and
									// the take loop restarts.
									if (q == null) {
										logger.error("Event ignored - no free nodeQueue available after several tries!");
										break;
									}
									logger.warn("##### got Node QUEUE after {} tries!", cnt);
								}
								if (logger.isTraceEnabled()) {
									if (qe instanceof QEventFoxEvent) {
										FoxEvent fe = ((QEventFoxEvent) qe).event;
										logger.trace("(Event)addToNodeQueue:{}, cur nodeQueueSize:{}, nodeId:{}, nodeName:{}, key:{}", q, q.size(), qe.node.getId(), qe.node.getName(),
												fe.getKey());
									} else if (qe instanceof QEventTicker) {
										Object load = ((QEventTicker) qe).load;
										logger.trace("(Ticker)addToNodeQueue:{}, cur nodeQueueSize:{}, nodeId:{}, nodeName:{}, load:{}", q, q.size(), qe.node.getId(), qe.node.getName(),
												load);
									} else if (qe instanceof QEventSync) {
										QEventSync qtr = (QEventSync)qe;
										logger.trace("(SyncEvent)addToNodeQueue:{}, cur nodeQueueSize:{}, nodeId:{}, nodeName:{}, load:{}, id={}", 
												q, q.size(), qe.node.getId(), qe.node.getName(), qtr.load, qtr.id);
									} else if (qe instanceof QEventSyncReq) {
										QEventSyncReq qtr = (QEventSyncReq)qe;
										logger.trace("(SyncRe)addToNodeQueue:{}, cur nodeQueueSize:{}, nodeId:{}, nodeName:{}, load:{}, id={}", 
												q, q.size(), qe.node.getId(), qe.node.getName(), qtr.load, qtr.id);
									} 
								}
								// Marked active before the offer so a concurrent reuse search
								// cannot hand this queue to another node while the event is in
								// flight.
								activeNodeIds.put(qe.node.getId(), 1);
								// The per-node queue holds at most 1000 events; a full queue makes
								// offer return false and the event is only logged.
								if (!q.offer(qe)) {
									if (qe instanceof QEventFoxEvent) {
										FoxEvent fe = ((QEventFoxEvent) qe).event;
										logger.warn("QEventFoxEvent could not be added to the nodeQueue! - This event will be ignored!, key={}, nodeId={}, size={}", fe.getKey(), qe.node.getId(), q.size());
									} else if (qe instanceof QEventTicker) {
										Object load = ((QEventTicker) qe).load;
										logger.warn("QEventTicker could not be added to the nodeQueue! - This event will be ignored!, loadId={}, nodeId={}, size={}", load, qe.node.getId(), q.size());
									} else if (qe instanceof QEventSync) {
										QEventSync qtr = (QEventSync)qe;
										logger.warn("QEventSync could not be added to the nodeQueue! - This event will be ignored!, nodeId:{}, nodeName:{}, load:{}, id={}, size={}", 
												qe.node.getId(), qe.node.getName(), qtr.load, qtr.id, q.size());
									} else if (qe instanceof QEventSyncReq) {
										QEventSyncReq qtr = (QEventSyncReq)qe;
										logger.warn("QEventSyncReq could not be added to the nodeQueue! - This event will be ignored!, nodeId:{}, nodeName:{}, load:{}, id={}, size={}", 
												qe.node.getId(), qe.node.getName(), qtr.load, qtr.id, q.size());
									} 
								}
							} catch (Exception ex) {
								// Any failure for one entry is reported and the loop goes on with
								// the next entry.
								ex.printStackTrace();
								FoxCoreService.getInstance().getMsgManager().createMessage("Problem in EventManager occured:"+ex.getMessage(), 0, 3, false, true);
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
	 * Returns the node's queue, claiming one through getNextAvailable when none is mapped. For an
	 * existing queue it also handles overflow and reports a node whose current event has run past
	 * the blocked threshold. May return null.
	 */
	public BlockingQueue<QEvent> getNodeQueue(String nodeId) {
		BlockingQueue<QEvent> q = nodeIdQueues.get(nodeId);
		if (q == null) {
			logger.trace("getNodeQueue for node with id:{} - There is no existing queue yet", nodeId);
			q = getNextAvailable(nodeId);

		} else {
			logger.trace("getNodeQueue for node with id:{} - Existing queue found, current nodeQueue size:{}/{}", nodeId, q.size(), PERNODE_QUEUE_SIZE);
			// Overflow: the node is ignored, its backlog cleared, and the empty queue still
			// returned, so the current event is still delivered.
			if (q.size() >= PERNODE_QUEUE_SIZE) {
				if (logger.isWarnEnabled()) {
					String name = "";
					FoxNode node = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(nodeId);
					if (node != null)
						name = node.getName();
					logger.warn("Performance problem with node:{} (name:{}). Events for this node will be ignored from now on...", nodeId, name);
					FoxCoreService.getInstance().getMsgManager().createMessage("Performance problem with object: "+name+", All events for this object will be ignored from now on.", 0, 2, false, true, nodeId);
				}
				ignoredNodes.add(nodeId);
				q.clear();
				FoxNode node = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(nodeId);
				String descId = node.getNodeDesc().getId();
				// Counts ignored nodes that share this node's description; with 40 or more the
				// description goes into ignoredNodeDescs.
				int cnt = 0;
				for(String s : ignoredNodes) {
					FoxNode n = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(s);
					if (descId.equals(n.getNodeDesc().getId()))
						cnt++;
				}
				if (cnt >= MAX_THREADS_PER_NODEDESC) {
					ignoredNodeDescs.add(descId);
					logger.warn("The node implementation of type [{}] has a performance problem. Nodes of this type will be blocked from now on...", descId);
				
				}
			}
			
			// Only reports; a blocked node still gets its event queued.
			QEvent blocked = isBlocked(nodeId);
			if (blocked != null) {
				printCurrentQueueEntry(blocked, nodeId);
			}
		}
		return q;
	}

	/**
	 * Creates a new queue and worker while fewer than 100 exist; otherwise takes over a queue that
	 * is empty and whose node is not active, remapping it to nodeId. Returns null if none
	 * qualifies.
	 */
	private BlockingQueue<QEvent> getNextAvailable(String nodeId) {
		BlockingQueue<QEvent> q;
		if (nodeIdQueues.size() < MAX_THREADS) {
			//capacity left for another parallel thread: add a new one
			logger.debug("Create new Thread, This is Thread Nr. {}/{}", nodeIdQueues.size() + 1, MAX_THREADS);
			q = new LinkedBlockingQueue<QEvent>(PERNODE_QUEUE_SIZE);
			nodeIdQueues.put(nodeId, q);
			activeNodeIds.put(nodeId, 1);
			// The map size after insertion serves as thread number, e.g. the first queue's worker
			// is named EventManager_NODE_QUEUE_1/100.
			NodeQueueThread qt = new NodeQueueThread(q, nodeIdQueues.size());
			executorNodeQueues.execute(qt);
			return q;
		} else {
			//searching for nodeQueue with size: 0 
			logger.trace("searching for existing Thread with empty nodeQueue...");
			// Takes the first qualifying queue in map iteration order; its worker keeps running
			// and simply receives the new node's events.
			Set<String> keys = nodeIdQueues.keySet();
			for (String s : keys) {
				q = nodeIdQueues.get(s);
				if (q.size() == 0 && activeNodeIds.get(s) == null) {
					nodeIdQueues.remove(s);
					nodeIdQueues.put(nodeId, q);
					activeNodeIds.put(nodeId, 1);
					logger.trace("Existing Thread with empty nodeQueue found, removing:{}, adding:{}", s, nodeId);
					return q;
				}
			}
			logger.debug("No empty nodeQueue found., globalQueue size:{}", globalQueue.size());
			return null;
		}
	}

	/**
	 * Logs the running event by type with how long it has run, and posts a message naming the
	 * node.
	 */
	public void printCurrentQueueEntry(QEvent cur, String nodeId) {
		if (cur != null) {
			String name = "";
			String text = "";
			FoxNode node = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(nodeId);
			if (node != null)
				name = node.getName();
			long now = System.currentTimeMillis();
			// cur.startTime was reset by the worker when it took the event, so diff is time spent
			// executing, e.g. started at 5000, now 6300, diff 1300 ms.
			long diff = now - cur.startTime;
			if (cur instanceof QEventFoxEvent) {
				QEventFoxEvent qe = (QEventFoxEvent) cur;
				logger.warn("BLOCKED:QEventFoxEvent, nodeId={} name={}, since={}ms, event key:{}, sessionId:{}, units:{}", nodeId, name, diff, qe.event.getKey(), qe.sessionId, qe.units);
				text = "QEventFoxEvent, since=" + diff + "ms, key:" + qe.event.getKey();
			} else if (cur instanceof QEventTicker) {
				QEventTicker qe = (QEventTicker) cur;
				logger.warn("BLOCKED:QEventTicker, nodeId={}, name={}, since={}ms, load:{}", nodeId, name, diff, qe.load);
				text = "QEventTicker, since=" + diff + "ms, load:" + qe.load;
			} else if (cur instanceof QEventSync) {
				QEventSync qe = (QEventSync) cur;
				logger.warn("BLOCKED:QEventSync, nodeId={}, name={}, since={}ms, load:{}, id={}", nodeId, name, diff, qe.load, qe.id);
				text = "BLOCKED:QEventSync, since=" + diff + "ms, load:" + qe.load + ", id=" + qe.id;
			} else if (cur instanceof QEventSyncReq) {
				QEventSyncReq qe = (QEventSyncReq) cur;
				logger.warn("BLOCKED:QEventSyncReq, nodeId={}, name={}, since={}ms, load:{}, id={}", nodeId, name, diff, qe.load, qe.id);
				text = "BLOCKED:QEventSyncReq, since=" + diff + "ms, load:" + qe.load + ", id=" + qe.id;
			} else if (cur instanceof QEventSystem) {
				QEventSystem qe = (QEventSystem) cur;
				logger.warn("QEventSystem, nodeId={}, name={}, since={}ms, id={}", nodeId, name, diff, qe.id);
				text = "QEventSystem, since=" + diff + "ms, id=" + qe.id;
			} 
			FoxCoreService.getInstance().getMsgManager().createMessage("Blocked object found: "+name+", ("+text+")", 0, 2, false, true, nodeId);
		}
	}
	

	/**
	 * Returns the running event for the node if it has run more than 1000 ms, else null; a node
	 * with nothing running is never blocked.
	 */
	private QEvent isBlocked(String nodeId) {

		QEvent cur = curQEvent.get(nodeId);
		if (cur != null) {
			long now = System.currentTimeMillis();
			long diff = now - cur.startTime;
			// Strictly greater: exactly 1000 ms is not yet blocked.
			if (diff > ASSUME_AS_BLOCKED_TIME) {
				return cur;
			} 

		}
		return null;
	}

	/**
	 * Worker bound to one queue: takes each event, marks it current, calls the node method by
	 * event type, then clears the current and active markers and logs slow runs.
	 */
	class NodeQueueThread implements Runnable {
		BlockingQueue<QEvent>	queue;
		int						id	= 0;

		public NodeQueueThread(BlockingQueue<QEvent> queue, int id) {
			this.queue = queue;
			this.id = id;
		}

		public void run() {
			// The thread keeps the name from its first id even after the queue is remapped to
			// other nodes.
			Thread.currentThread().setName("EventManager_NODE_QUEUE_" + id + "/" + MAX_THREADS);
			QEvent qe = null;
			while (true) {
				try {
					while (true) {
						logger.trace("nodeQueue waiting: id={}", id);
						qe = queue.take();
						logger.trace("nodeQueue take: id={}", id);
						// Recorded before any node code runs so getNodeQueue can detect a hang
						// inside it.
						curQEvent.put(qe.node.getId(), qe);
						if (logger.isTraceEnabled()) {
							logger.trace("nodeQueue take event: {}, id={}", qe, id);
							if (qe instanceof QEventFoxEvent) {
								FoxEvent fe = ((QEventFoxEvent) qe).event;
								logger.trace("NodeQueueThread received an Event from Node:{}, nodeName:{}, key:{}, value:{}", qe.node.getId(), qe.node.getName(), fe.getKey(), fe.getValue());
							} 
							else if (qe instanceof QEventTicker) {
								Object load = ((QEventTicker) qe).load;
								logger.trace("NodeQueueThread received Ticker:{}, nodeName:{}, load:{}", qe.node.getId(), qe.node.getName(), load);
							}
						}
						// diff is the wait since enqueue, e.g. queued at 2000 and taken at 2250
						// gives 250 ms, which is over 100 but not 500 and so only warns.
						long now = System.currentTimeMillis();
						long diff = now - qe.startTime;
						// From here startTime marks execution start, used by isBlocked and the
						// timing after the call.
						qe.startTime = now; // reset for checking if execution is to long
						// Queue-wait warnings are only logged once the service reports ready for
						// login.
						if (diff > MAX_EXECUTIONTIME && FoxCoreService.getInstance().isReadyForLogin()) 
							logger.error("Too long time in Queue:{}ms / {}ms, node:{}", diff, MAX_EXECUTIONTIME, qe.node.getName());
						else if (diff > CRITICAL_EXECUTIONTIME && FoxCoreService.getInstance().isReadyForLogin()) 
							logger.warn("Critical time in Queue:{}ms / {}ms, node:{}", diff, CRITICAL_EXECUTIONTIME, qe.node.getName());
						if (qe instanceof QEventFoxEvent) {
							FoxEvent e = ((QEventFoxEvent) qe).event;
							e.setTimestamp(now);
							FoxNode fn = qe.node; 
							UnitConverter units = ((QEventFoxEvent) qe).units;
							String sessionId = ((QEventFoxEvent) qe).sessionId;

							//check INEventDesc
							FoxEventDesc ed = fn.getInEventDesc(e.getKey());
							// Events whose key has no input descriptor on the node, or with no
							// value, are dropped with a warning.
							if (ed != null && e.getValue() != null) {
		
								// Builds the node's input value from the descriptor, so incoming
								// keys with no value descriptor are not copied.
								Map<String,Object> vals = e.getValue().getValues();
								FoxValue foxValue = new FoxValue(e.getKey());
								
								long valTs = e.getValue().getTimestamp();
								// A value timestamp of 0 means unset and is replaced by the time
								// the worker took the event.
								foxValue.setTimestamp((valTs == 0) ? now : valTs);
								
								//check values for matching Descriptor:
								if (ed.getValueDescs() != null) {
									for (FoxValueDesc vd : ed.getValueDescs()) {
										String key = vd.getKey();
										if (logger.isTraceEnabled())
											logger.trace("incoming (before value mapping) KEY:" + key + ", value:" + vals.get(key)+", class:"+(vals.get(key) != null ? vals.get(key).getClass() : null)+", type:"+vd.getType());
										// A missing key falls back to the descriptor's default
										// before type conversion and any unit conversion.
										Object val = vals.get(key);
										if (val == null)
											val = vd.getDefVal();
										//convert to correct JavaType if event was send by FoxClient!
										Object oVal = Common.getValueAsType(val, vd.getType());
										// Unit conversion to SI only happens when the sender
										// supplied a UnitConverter and the descriptor names a
										// unit; dispatchEvent and sendEventFromOtherCore pass
										// none.
										if (units != null) {
											String unit = vd.getUnit();
											if (unit != null) {
												//update Units from external Client to SI-Units
												oVal = units.getSiValueFor(vd.getUnit(), oVal);
											}
										}									
										foxValue.setValue(key, oVal);
										if (logger.isTraceEnabled())
											logger.trace("incoming (after value mapping) KEY:" + key + ", value:" + oVal+", class:"+(oVal != null ? oVal.getClass() : null));
									}
								} 
								// Input is stored and listeners are told before
								// incomingEventMethod runs, so both see the converted value even
								// if the method throws.
								fn.setInput(e.getKey(), foxValue);
								logger.trace("sendFireInputEventChanged...{}:{}", fn.getId(), fn.getName());
								
								FoxChangesFactory.getInstance().fireInEventDispached(e, fn.getId(), ed);
								try {
									fn.incomingEventMethod(e, ed, foxValue, sessionId);
								} catch (Exception ex) {
									ex.printStackTrace();
									FoxCoreService.getInstance().getMsgManager().createMessage("Problem in 'incomingEventMethod'! object="+fn.getName()+", (ed="+ed+", value="+foxValue+", error="+ex.getMessage()+")", 0, 3, false, true, fn.getId());
								}
							} else {			
								logger.warn("No eventDesc for key: '{}' was found! Event can not be forwarded to node.",e.getKey());
							}
							
						} else if (qe instanceof QEventTicker) {
							// The ticker load must be an Integer here; any other type fails the
							// cast and the RuntimeException handler below drops the event.
							Object load = ((QEventTicker) qe).load;
							int loadId = (int)load;
							try {
								qe.node.tick(loadId);
							} catch (Exception e) {
								e.printStackTrace();
								FoxCoreService.getInstance().getMsgManager().createMessage("Problem in 'tick' method! object="+qe.node.getName()+", (id="+loadId+", error="+e.getMessage()+")", 0, 3, false, true, qe.node.getId());
							}
						} else if (qe instanceof QEventSync) {
							Object load = ((QEventSync) qe).load;
							int id = ((QEventSync) qe).id;
							try {
								qe.node.syncEvent(id, load);
							} catch (Exception e) {
								e.printStackTrace();
								FoxCoreService.getInstance().getMsgManager().createMessage("Problem in 'sync' method! object="+qe.node.getName()+", (id="+id+", load="+load+", error="+e.getMessage()+")", 0, 3, false, true, qe.node.getId());
							}
						} else if (qe instanceof QEventSyncReq) {
							Object load = ((QEventSyncReq) qe).load;
							int id = ((QEventSyncReq) qe).id;
							// Capacity-1 queue on which the caller of syncRequest is waiting.
							BlockingQueue<Object> sync = ((QEventSyncReq) qe).sync;
							Object response = null;
							try {
								response = qe.node.syncRequest(id, load);
							} catch (Exception e) {
								e.printStackTrace();
								FoxCoreService.getInstance().getMsgManager().createMessage("Problem in 'syncRequest' method! object="+qe.node.getName()+", (id="+id+", load="+load+", error="+e.getMessage()+")", 0, 3, false, true, qe.node.getId());
							} 
							logger.trace("SYNCREQ: resp:{}, node:{}, load:{}", response, ((QEventSyncReq) qe).node, ((QEventSyncReq) qe).load);
							// A null answer is replaced by a plain object so the caller gets a
							// non-null reply, since null from poll means the wait timed out.
							if (response == null) {
								response = new Object();
								logger.warn("No response from syncRequest, nodeId={}, id={}, load={}", qe.node.getId(), id, load);
							}
							logger.trace("Response from syncRequest: nodeId={}, id={}, load={} response={}", qe.node.getId(), id, load, response);
							// Fails only if the queue already holds a reply; the caller may have
							// stopped waiting by then.
							if (!(sync.offer(response))) {
								logger.warn("Could not add response to sync request, node:{}, load:{}", ((QEventSyncReq) qe).node, ((QEventSyncReq) qe).load);
							}
						} else if (qe instanceof QEventFoxProperty) {
							FoxProperty foxProperty = ((QEventFoxProperty) qe).foxProperty;
							FoxValueDesc valueDesc = ((QEventFoxProperty) qe).valueDesc;
							try {
								qe.node.incomingPropertyMethod(foxProperty, valueDesc);
							} catch (Exception e) {
								e.printStackTrace();
								FoxCoreService.getInstance().getMsgManager().createMessage("Problem in 'incomingPropertyMethod' object="+qe.node.getName()+", (property="+foxProperty+", error="+e.getMessage()+")", 0, 3, false, true, qe.node.getId());
							}
						} else if (qe instanceof QEventSystem) {
							int id = ((QEventSystem) qe).id;
							// Whether init succeeds or throws, the node leaves initNodes, so
							// waitForInitReady is not held up by a failing init.
							if (id == FoxEventManager.EVENT_INIT) {
								try {
									logger.trace("#CALL INIT:{}", qe.node);
									qe.node.init();
									logger.trace("#CALL INIT DONE:{}", qe.node);
								} catch (Exception e) {
									e.printStackTrace();
									FoxCoreService.getInstance().getMsgManager().createMessage("Problem in 'init' Method object="+qe.node.getName()+", (id="+id+", error="+e.getMessage()+")", 0, 3, false, true, qe.node.getId());
								}
								
								// Two-argument remove only drops the entry if it still maps to
								// this same node instance.
								initNodes.remove(qe.node.getId(), qe.node);
								if (initNodes.isEmpty()) {
									initFinished.offer(new Object());
								}
							} else if (id == FoxEventManager.EVENT_CLEANUP) {
								try {
									qe.node.cleanup();
								} catch (Exception e) {
									e.printStackTrace();
									FoxCoreService.getInstance().getMsgManager().createMessage("Problem in 'clean' Method object="+qe.node.getName()+", (id="+id+", error="+e.getMessage()+")", 0, 3, false, true, qe.node.getId());
								}
								// Returns true when this removal left the node map in the state
								// the loader waits for.
								boolean last = FoxCoreService.getInstance().getFoxConfiguration().removeFoxNodeFromMap(qe.node.getId());
								if (last) // the load waits for the new nodes' inits, which may queue behind this thread
									new Thread(() -> FoxCoreService.getInstance().getFoxConfiguration().syncNodeMap(), "foxcore-config-load").start();
							} else if (id == FoxEventManager.EVENT_REPLACE) {
								try {
									qe.node.cleanup();
								} catch (Exception e) {
									e.printStackTrace();
									FoxCoreService.getInstance().getMsgManager().createMessage("Problem in 'clean' Method during replace, object="+qe.node.getName()+", (id="+id+", error="+e.getMessage()+")", 0, 3, false, true, qe.node.getId());
								}
								// The load of a REPLACE event must be the replacement FoxNode.
								FoxNode node = (FoxNode) ((QEventSystem) qe).load;
								// The old node is removed and then replaced under the same id, and
								// the new node is initialised on this worker before any later
								// event for the id.
								FoxCoreService.getInstance().getFoxConfiguration().removeFoxNodeFromMap(qe.node.getId());
								FoxCoreService.getInstance().getFoxConfiguration().replaceInNodeMap(qe.node.getId(),node);
								try {
									node.init();
								} catch (Exception e) {
									e.printStackTrace();
									FoxCoreService.getInstance().getMsgManager().createMessage("Problem in 'init' Method during replace, object="+qe.node.getName()+", (id="+id+", error="+e.getMessage()+")", 0, 3, false, true, qe.node.getId());
								}
								
								// Removes the old node's pending entry; a replacement is not added
								// to initNodes here, so this does not signal initFinished.
								initNodes.remove(qe.node.getId(), qe.node);
							} 
						}
						// Clears the running marker; the active marker stays only if more events
						// wait, so the queue cannot be given to another node while it has backlog.
						curQEvent.remove(qe.node.getId());
						activeNodeIds.remove(qe.node.getId());
						if (queue.size() > 0) {
							activeNodeIds.put(qe.node.getId(), 1);
						}
						// startTime was reset at take, so this diff is the execution time, e.g.
						// 600 ms logs an error and 150 ms a warning.
						now = System.currentTimeMillis();
						diff = now - qe.startTime;
						
						if (diff > MAX_EXECUTIONTIME) 
							logger.error("Too long execution time:{}ms / {}ms, node:{}", diff, MAX_EXECUTIONTIME, qe.node.getName());
						else if (diff > CRITICAL_EXECUTIONTIME) 
							logger.warn("Critical execution time:{}ms / {}ms, node:{}", diff, CRITICAL_EXECUTIONTIME, qe.node.getName());
					}
				} catch (InterruptedException e) {
					// An interrupt is printed and the worker goes back to taking from its queue.
					e.printStackTrace();
				} catch (RuntimeException e) {
					// A runtime failure drops only this event; clearing curQEvent stops the node
					// from looking blocked forever.
					logger.error("Problem in NodeQueueThread, event ignored: {}", qe, e);
					curQEvent.remove(qe.node.getId());
				}
			}
		}
	}

	/**
	 * Single entry point to the global queue; synchronized with the other send methods on the
	 * manager.
	 */
	public synchronized void addToGlobalQueue(QEvent qEvent) {
		logger.debug("add to Global Queue:{}, globalQueue size:{}", qEvent, globalQueue.size());
		FIFOEntry<QEvent> f = new FIFOEntry<QEvent>(qEvent);
		// The global queue is unbounded, so offer is only expected to fail on resource exhaustion.
		if (!globalQueue.offer(f)) {
			logger.error("qEvent could not be added to GlobalQueue - This could be a outOfMemory issue?, queueSize={}", globalQueue.size());
		}
		// At 10000 or more entries each further add logs a warning, but nothing is rejected.
		if (globalQueue.size() >= GLOBAL_QUEUE_SIZE)
			logger.warn("globalQueue reached critical size: {}", globalQueue.size());
	}

	/**
	 * Ticker event; the load identifies which ticker fired and is passed to tick as an int.
	 */
	class QEventTicker extends QEvent {
		Object	load;

		public QEventTicker(Object load) {
			this.load = load;
		}
		
		public String toString() {
			String str = this.getClass().getSimpleName();
			str += ":tickId="+load;
			if (node != null)
				str += ":" + node.getId() + ":" + node.getName();
			return str;
		}
	}

	/**
	 * Event for a node input; units and sessionId come from the sender and may be null.
	 */
	class QEventFoxEvent extends QEvent {
		FoxEvent event;
		public QEventFoxEvent(FoxEvent event, UnitConverter units, String sessionId) {
			this.event = event;
			this.units = units;
			this.sessionId = sessionId;
		}
		UnitConverter units = null;
		String sessionId = null;
		public String toString() {
			String str = this.getClass().getSimpleName();
			str += ":event="+event.getValue();
			if (node != null)
				str += ":" + node.getId() + ":" + node.getName();
			return str;
		}
	}

	/**
	 * Property change delivered to incomingPropertyMethod.
	 */
	class QEventFoxProperty extends QEvent {
		FoxProperty foxProperty;
		FoxValueDesc valueDesc;

		public QEventFoxProperty(FoxProperty foxProperty, FoxValueDesc valueDesc) {
			this.foxProperty = foxProperty;
			this.valueDesc = valueDesc;
		}
		public String toString() {
			String str = this.getClass().getSimpleName();
			str += ":prop="+foxProperty;
			if (node != null)
				str += ":" + node.getId() + ":" + node.getName();
			return str;
		}
	}
	
	/**
	 * One-way sync call; the worker passes id and load to syncEvent and sends nothing back.
	 */
	class QEventSync extends QEvent {
		int id;
		Object load;

		public QEventSync(int id, Object load) {
			this.id = id;
			this.load = load;
		}
	}
	
	/**
	 * Lifecycle event; id is one of the EVENT_ constants and load is only used by REPLACE.
	 */
	class QEventSystem extends QEvent {
		int id;
		Object load;

		public QEventSystem(int id, Object load) {
			this.id = id;
			this.load = load;
		}
		public String toString() {
			String str = this.getClass().getSimpleName()+":";
			if (id == EVENT_INIT)
				str += "EVENT_INIT";
			else if (id == EVENT_CLEANUP)
				str += "EVENT_CLEANUP";
			else if (id == EVENT_REPLACE)
				str += "EVENT_REPLACE";
			if (node != null)
				str += ":" + node.getId() + ":" + node.getName();
			return str;
		}
	}

	/**
	 * Sync call with a reply: the worker puts the syncRequest result on sync.
	 */
	class QEventSyncReq extends QEvent {
		int					id;
		Object				load;
		BlockingQueue<Object>	sync;

		public QEventSyncReq(int id, Object load, BlockingQueue<Object> sync) {
			this.id = id;
			this.load = load;
			this.sync = sync;
		}
		public String toString() {
			String str = this.getClass().getSimpleName();
			str += ":id="+id+",load="+load;
			if (node != null)
				str += ":" + node.getId() + ":" + node.getName();
			return str;
		}
	}

	/**
	 * Direct delivery to one node at high priority, bypassing connections.
	 */
	public void sendEvent(FoxEvent event, FoxNode target, UnitConverter units, String sessionId) {
		QEvent qe = new QEventFoxEvent(event, units, sessionId);
		qe.node = target;
		qe.startTime = System.currentTimeMillis();
		qe.prio = PRIO_EVENT_HIGH;
		addToGlobalQueue(qe);
	}

	public void sendPropEvent(FoxProperty foxProperty, FoxNode target, FoxValueDesc vd ) {
		QEvent qe = new QEventFoxProperty(foxProperty, vd);
		qe.node = target;
		qe.startTime = System.currentTimeMillis();
		qe.prio = PRIO_EVENT_HIGH;
		addToGlobalQueue(qe);
	}

	/**
	 * Uses the event's own priority number as the queue priority without mapping it, unlike
	 * dispatchEvent.
	 */
	public void sendEventFromOtherCore(FoxEvent event, FoxNode target) {
		QEvent qe = new QEventFoxEvent(event, null, null);
		qe.node = target;
		qe.startTime = System.currentTimeMillis();
		qe.prio = event.getPriority();
		addToGlobalQueue(qe);
	}

	/**
	 * Fans an output event out along every connection from its source and key: remote targets go
	 * to MultiCoreManager, local targets get a filtered, possibly changed copy queued at a
	 * priority mapped from the event's.
	 */
	public synchronized void dispatchEvent(FoxEvent event, String sessionId) {

		FoxNode source = event.getSource();
		// A value without its own timestamp takes the event's.
		if (event.getValue() != null && event.getValue().getTimestamp() == 0)
			event.getValue().setTimestamp(event.getTimestamp());
		logger.debug("EventDispached from: {}, name:{}, key:{}, value:{}", source.getId(), source.getName(), event.getKey(), event.getValue());
		// Unknown output keys are only logged; no connection is followed.
		FoxEventDesc outDesc = source.getOutEventDesc(event.getKey());
		if (outDesc == null)
			logger.warn("OutputEvent <{}> on node {}, name:{}, [{}] not found!", event.getKey(), source.getId(), source.getName(), source.getNodeDesc());
		else {
			FoxChangesFactory.getInstance().fireEventDispached(event, outDesc, sessionId);
			// Holt sich für dieses Event alle Auslassenden Connections: 
			Collection<FoxConnection> foxConnections = FoxCoreService.getInstance().getConnManager().getOutConnections(source.getId(), event.getKey());
			// A null connection collection means nothing is connected to this output.
			if (foxConnections != null) {
				NEXT_CONNECTION : for (FoxConnection fc : foxConnections) {
					logger.debug("process Connection, source:{}/{} sub:[{}],host:[{}]/, target:{}/{} sub:[{}],host:[{}]", fc.getSourceId(), fc.getSourceOutKey(), fc.getSourceSubKey(), fc.getSourceHost(), fc.getTargetId(), fc.getTargetInKey(), fc.getTargetSubKey(), fc.getTargetHost());
					//Holt sich für diese Verbindung die Taget Node von der NodeId
					FoxNode target = null;
					//***************  TARGET is on other CORE.... ********************
					//send to other Core
					String targetId = fc.getTargetId();
					// A connection with a target host goes to another core with the raw value map;
					// no sub-key filter or change applies to it.
					if (fc.getTargetHost() != null) {
						String hostId = fc.getTargetHost();
						logger.debug("Event will be sent to external Core: coreid={}", hostId);
						MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
						mcm.dispatchEvent(targetId, hostId, fc.getTargetInKey(), event.getTimestamp(), event.getPriority(), event.getValue().getValues());
						continue;
					}
					//*************** LOCAL TARGET
					target = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(targetId);
					// Missing targets and missing input keys skip only this connection.
					if (target == null) {
						logger.warn("Target with id: {} not found!", targetId);
						continue;
					} else {
						logger.trace("Target connection found: {}, name:{}", target.getId(), target.getName());
					}
					FoxEventDesc inDesc = target.getInEventDesc(fc.getTargetInKey());
					if (inDesc == null) {
						logger.warn("IN key: {} on target:{} not found!", fc.getTargetInKey(), target.getId());
						continue;
					}
					// Source sub key is a filter: every decoded key must equal the event value
					// rendered as text, otherwise this connection is skipped.
					String sub = fc.getSourceSubKey();
					if (sub != null) {
						// A sub key that decodes to null applies no filter.
						Map<String, String> subKeyVal = FoxCoreService.getInstance().decodeSubKey(sub);
						if (subKeyVal != null) {
							Set<String> keys = subKeyVal.keySet();
							boolean pass = true;
							for (String key : keys) {
								String val = subKeyVal.get(key);
								Object oVal = event.getValue().getValue(key);
								String compVal;
								
								// Booleans compare as "1" or "0", byte arrays as hex, others by
								// string concatenation, so a missing value compares as "null".
								// E.g. filter state=1 with state=true passes.
								if (oVal instanceof Boolean)
									compVal = (((Boolean)oVal).booleanValue()) ? "1" : "0";
								else if (oVal instanceof byte[])
									compVal = FoxUtils.toHexString((byte[])oVal);
								else
									compVal = oVal+"";

								if (!val.equals(compVal)) {
									pass = false;
									logger.trace("FILTER: value does not match:{},{}", val, oVal);
									// Only moves to the next filter key; the failed pass flag
									// still skips the connection after the loop.
									continue;
								}
								logger.trace("SET VALUE: key:{},value:{}", key, val);
							}
							if (!pass)
								continue NEXT_CONNECTION;
						}
					}

					FoxEvent e;
					// Target sub key changes the delivered values, so the event is copied first to
					// keep the source's values unchanged.
					sub = fc.getTargetSubKey();
					if (sub != null) {
						e = createEvent(event,true);
						Map<String, String> subKeyVal = FoxCoreService.getInstance().decodeSubKey(sub);
						if (subKeyVal != null) {
							Set<String> keys = subKeyVal.keySet();
							for (String key : keys) {
								String val = subKeyVal.get(key);
								// "!" inverts a Boolean value and leaves any other type unchanged.
								if ("!".equals(val)) {
									logger.trace("INVERT VALUE: key:{},value:{}", key, val);
									Object v = e.getValue().getValue(key);
									if (v instanceof Boolean) {
										boolean inv = !(Boolean)v;
										e.getValue().setValue(key,(Boolean)inv);										
									}
								} else {
									// Any other text replaces the value with that string, without
									// type conversion here; the worker converts it against the
									// value descriptor.
									e.getValue().setValue(key, val);
									logger.trace("SET VALUE: key:{},value:{}", key, val);
								}
							}
						}
					} else {
						// Without changes the copy is built on the source's value map as is.
						e = createEvent(event,false);
					}
					// The copy is renamed to the target's input key, which the worker uses to find
					// the input descriptor.
					e.setKey(fc.getTargetInKey());

					boolean pass = true;
					if (pass) {
						logger.debug("creating QEvent....");
						QEvent qe = new QEventFoxEvent(e, null, sessionId);
						qe.node = target;
						qe.startTime = System.currentTimeMillis();
						// Maps the event priority onto the queue levels; an unmatched priority
						// keeps the default 0, the same as PRIO_EVENT_LOW.
						if (e.getPriority() == Common.PRIO_MEDIUM)
							qe.prio = PRIO_EVENT_MEDIUM;
						else if (e.getPriority() == Common.PRIO_HIGH)
							qe.prio = PRIO_EVENT_HIGH;
						else if (e.getPriority() == Common.PRIO_LOW)
							qe.prio = PRIO_EVENT_LOW;
						addToGlobalQueue(qe);
					} else
						logger.debug("Event was blocked due to modifier!");
				}
			}
		}
	}

	/**
	 * Copies key, priority, source, timestamps and visibility into a new event. With clone the
	 * values are copied entry by entry into a new FoxValue built on a fresh HashMap; otherwise the
	 * source's map is passed to the FoxValue constructor as is. Requires a non-null value.
	 */
	private FoxEvent createEvent(FoxEvent event, boolean clone) {
		FoxEvent ev = new FoxEvent(event.getKey());
		ev.setPriority(event.getPriority());
		ev.setSource(event.getSource());
		ev.setTimestamp(event.getTimestamp());
		ev.setVisibility(event.getVisibility());
		Map<String, Object> values = event.getValue().getValues();
		FoxValue foxValue;
		
		if (clone) {
			Map<String, Object> newVals = new HashMap<String, Object>();
			foxValue = new FoxValue(event.getKey(),newVals);
			if (values != null) {
				Set<String> keys = values.keySet();
				for(String key : keys) {
					Object o = values.get(key);
					foxValue.setValue(key, o);
				}
			}
		} else {
			foxValue = new FoxValue(event.getKey(), values);
		}
		
		foxValue.setTimestamp(event.getValue().getTimestamp());
		ev.setValue(foxValue);
		
		return ev;
	}

	/**
	 * Waits up to 10000 ms for every queued INIT to finish; returns true at once when none are
	 * pending, false on timeout or interrupt.
	 */
	public boolean waitForInitReady() {
		// Drops any token left from an earlier round so a stale signal does not end this wait.
		initFinished.clear();
		if (!initNodes.isEmpty()) {
			Object o = null;
			try {
				// Returns null on timeout, which is logged with the nodes still pending.
				o = initFinished.poll(TIMEOUT_FOR_INIT, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return false;
			}
			if (o == null) {
				logger.error("INIT IS STILL ACTIVE AFTER TIMEOUT (timeout={}ms)", TIMEOUT_FOR_INIT);
				logger.info("Init of following objects could not be finished:\n{}", initNodes);
				return false;
			}
		}
		return true;
	}


	/**
	 * Node to its active tickers; TickData keeps the default identity equality, so tickers are
	 * told apart by load in the loops below.
	 */
	private ConcurrentMap<FoxNode, Collection<TickData>>	tickers	= new ConcurrentHashMap<FoxNode, Collection<TickData>>();

	/**
	 * True if the node has a ticker whose load equals the given one; null loads match each other.
	 */
	public synchronized boolean isTickerActive(FoxNode foxNode, Object load) {
		Collection<TickData> ti = tickers.get(foxNode);
		if (ti != null) {
			for(TickData d : ti) {
				if (Objects.equals(d.load, load))
					return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Schedules one tick after the delay, clamped to at least 0; the TickData removes itself from
	 * tickers when it fires. Always returns true.
	 */
	public synchronized boolean tickOneTime(FoxNode foxNode, long delay_ms, Object load, boolean prioritized) {
		Collection<TickData> ti = tickers.get(foxNode);
		if (ti != null) {
			for(TickData d : ti) {
				if (Objects.equals(d.load, load)) {
					logger.debug("TICKER WITH SAME loadId EXISTS --> The existing will be overwritten...");
				}
			}
		} else {
			ti = new HashSet<TickData>();
		}
		TickData td = new TickData(foxNode, load, prioritized);
		td.oneTimeCall = true;
		ti.add(td);
		tickers.put(foxNode, ti);
		
		if (delay_ms < 0)
			delay_ms = 0;
		td.scheduledFuture = scheduledExecutorTicker.schedule(td,delay_ms, TimeUnit.MILLISECONDS);
		return true;
	}
	
	/**
	 * Uses the period as the initial delay as well.
	 */
	public synchronized boolean tickFrequently(FoxNode foxNode, long period_ms, Object load, boolean prioritized) {
		return tickFrequently(foxNode, period_ms, period_ms, load, prioritized);
	}
	
	/**
	 * Adds a repeating ticker unless one with the same load exists, in which case it returns false
	 * and schedules nothing.
	 */
	public synchronized boolean tickFrequently(FoxNode foxNode, long init_delay_ms, long period_ms, Object load, boolean prioritized) {
		TickData td = new TickData(foxNode, load, prioritized);
		//if a ticker with this load exists already, nothing is added
		
		Collection<TickData> ti = tickers.get(foxNode);
		if (ti != null) {
			for(TickData d : ti) {
				if (Objects.equals(d.load, load)) {
					return false;
				}
			}
		} else {
			ti = new HashSet<TickData>();
		}
		ti.add(td);
		tickers.put(foxNode, ti);

		// Both delays are raised to at least 1 ms, since the scheduler rejects a non-positive
		// period.
		if (period_ms <= 0) period_ms = 1;
		if (init_delay_ms <= 0) init_delay_ms = 1;
		// Prioritized tickers run at a fixed rate with ticker-high priority; others use a fixed
		// delay, counted from when the previous tick was queued, not when the node finished it.
		if (prioritized) {
			td.scheduledFuture = scheduledExecutorTicker.scheduleAtFixedRate(td,init_delay_ms, period_ms, TimeUnit.MILLISECONDS);
		} else {
			td.scheduledFuture = scheduledExecutorTicker.scheduleWithFixedDelay(td,init_delay_ms, period_ms, TimeUnit.MILLISECONDS);
		}
		return true;
	}

	/**
	 * Cancels every ticker of the node, interrupting one that is mid-run, and forgets the node.
	 */
	public synchronized void removeAllTickers(FoxNode foxNode) {
		Collection<TickData> ti = tickers.get(foxNode);
		if (ti != null) {
			for(TickData d : ti)
				d.scheduledFuture.cancel(true);
			tickers.remove(foxNode);
		}
	}
	
	/**
	 * Cancels and removes the first ticker with a matching load; returning right after the removal
	 * keeps the loop from iterating a modified set.
	 */
	public synchronized void removeTicker(FoxNode foxNode, Object load) {
		Collection<TickData> ti = tickers.get(foxNode);
		if (ti != null) {
			for(TickData d : ti) {
				if (Objects.equals(d.load, load)) {
					d.scheduledFuture.cancel(true);
					ti.remove(d);
					if (ti.size() == 0) {
						tickers.remove(foxNode);
					}
					return;
				}
			}
		}
		
	}

	/**
	 * Scheduled task for one ticker; each run queues a QEventTicker for its node carrying its
	 * load.
	 */
	public class TickData implements Runnable{
		FoxNode			foxNode;
		Object			load;
		boolean			prioritized		= false;
		boolean			oneTimeCall		= false;
		ScheduledFuture<?> scheduledFuture;
		
		public TickData(FoxNode foxNode, Object load, boolean prioritized) {
			this.foxNode = foxNode;
			this.load = load;
			this.prioritized = prioritized;
		}
		
		/**
		 * Runs on the scheduler thread and only queues work; the node's tick runs later on its
		 * worker.
		 */
		public void run() {
			QEvent qe = new QEventTicker(load);
			qe.node = foxNode;
			qe.startTime = System.currentTimeMillis();
			qe.prio = PRIO_TICKER_LOW;
			if (prioritized)
				qe.prio = PRIO_TICKER_HIGH;
			// One-shot tickers unregister before queueing so isTickerActive already reports false
			// while the tick waits.
			if (oneTimeCall) {
				removeTicker(foxNode, load);
			}
			addToGlobalQueue(qe);
		}

	}

	/**
	 * Queues a fire-and-forget sync call at high priority.
	 */
	public synchronized void sendSyncEvent(FoxNode foxNode, int id, Object load) {
		QEvent qe = new QEventSync(id, load);
		qe.node = foxNode;
		qe.startTime = System.currentTimeMillis();
		qe.prio = PRIO_EVENT_HIGH;
		addToGlobalQueue(qe);
	}

	/**
	 * Queues a sync request and blocks the caller until the node's worker replies or the timeout
	 * passes. A timeout of 0 means 5000 ms. Returns null on timeout or interrupt, otherwise the
	 * node's answer or a placeholder object.
	 */
	public Object syncRequest(FoxNode foxNode, int id, Object load, long timeout) {
		System.out.println("syncReq:"+id+", load="+load+", timeout:"+timeout);
		
		//Syncronous BlockingQueue........
		BlockingQueue<Object> sync = new LinkedBlockingQueue<Object>(1);
		
		//Add synchronous event to queue
		QEvent qe = new QEventSyncReq(id, load,sync);
		qe.node = foxNode;
		qe.startTime = System.currentTimeMillis();
		qe.prio = PRIO_EVENT_HIGH;
		addToGlobalQueue(qe);
		
		
		try {
			Object resp;
			// Calling this from the target node's own worker would wait on an event queued behind
			// the current one, so the reply could only come after the timeout.
			if (timeout == 0) {
				//use 5000 as default if 0 is given
				resp = sync.poll(5000, TimeUnit.MILLISECONDS);
			} else {
				resp = sync.poll(timeout, TimeUnit.MILLISECONDS);
			}
			logger.trace("timeout:{}, resp:{}",timeout, resp);
			System.out.println("Response:"+resp);
			return resp;
		} catch (InterruptedException e) {
			e.printStackTrace();
			FoxCoreService.getInstance().getMsgManager().createMessage("SyncRequest timeout! object="+foxNode.getName(), 0, 3, false, true, foxNode.getId());
		}
		return null;
		
	}

	/**
	 * Queues a lifecycle event at medium priority, below normal high events and prioritized ticks.
	 */
	public synchronized void sendSystemEvent(FoxNode foxNode, int id, Object load) {
		// Registered before queueing so waitForInitReady sees the node as pending even before its
		// worker starts.
		if (id == FoxEventManager.EVENT_INIT)  {
			initNodes.put(foxNode.getId(), foxNode);
		}
		QEvent qe = new QEventSystem(id, load);
		qe.node = foxNode;
		qe.startTime = System.currentTimeMillis();
		qe.prio = PRIO_EVENT_MEDIUM;
		addToGlobalQueue(qe);
	}


}
