package com.cydalia.foxcore.multicore;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxProperty;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.listeners.IFoxEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.slf4j.LoggerFactory;

public class MultiCoreManager implements IFoxEventListener {

	private Logger logger = (Logger)LoggerFactory.getLogger(getClass());

	private CoreDescMap coreDescMap = new CoreDescMap();
	/**
	 * Tunnel id to waiting HTTP request. An entry is removed when the response with that id
	 * arrives.
	 */
	private Map<Integer,AsyncContext> tunnelRequests = new ConcurrentHashMap<Integer,AsyncContext>();
	/**
	 * Changed only inside synchronized(this). It starts at 1 because 0 means a missing id.
	 */
	private int nextTunnelId = 1;
	/**
	 * One exchange per coreId that collects data for the next poll or send. getAndResetPollData
	 * replaces it.
	 */
	private Map<String,MultiCoreDataExchange> activeSessions = new ConcurrentHashMap<String,MultiCoreDataExchange>();
	/**
	 * A plain HashMap, so every access must hold syncObject.
	 */
	private Map<String,ActiveConnection> activeConns = new HashMap<String,ActiveConnection>();
	
	private Object syncObject = new Object();
	
	/**
	 * One thread runs all timers: connect delays, long-poll timeouts, response delays and
	 * watchdogs.
	 */
	private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	private static final long FIRST_DELAY = 10;
	private static final long CMD_SEND_DELAY = 10;
	private static final long CMD_SEND_FIRST_DELAY = 5;
	static final int MC_QUEUE_SIZE = 15;	// queue size required for multicore/multicloud connections
	static final int RETRY_INTERVAL_MS = 15000;
	
	private BlockingQueue<QEvent> mcQueue = new LinkedBlockingQueue<QEvent>(MC_QUEUE_SIZE);
	/**
	 * Used only as a wake-up signal for the queue thread. The events themselves go through
	 * mcQueue.
	 */
	private SynchronousQueue<Object> sync = new SynchronousQueue<Object>();
	private MCQueueThread mcQueueThread;
	private ExecutorService executorConnectThread = Executors.newSingleThreadExecutor();
	
	private List<IFoxEventListener> eventListeners = new ArrayList<IFoxEventListener>();
	private String myCoreId=null;
	private boolean autoMode = true;
	private HttpClient client=null;
	
	
	public MultiCoreManager()
	{
        // The queue thread is started before the HTTP client. A failed client start is only
        // printed, and the manager is still created.
        mcQueueThread = new MCQueueThread();
        executorConnectThread.execute(mcQueueThread);
		logger.debug("CREATING MultiCore client...");
        
        client = new HttpClient();
        client.setMaxConnectionsPerDestination(10);
        client.setMaxRequestsQueuedPerDestination(10);
        client.setConnectTimeout(2000L);
        client.setIdleTimeout(20000L);
        
        
        try {
			client.start();
		} catch (Exception e) {
			e.printStackTrace();
		}        
	}
	
	public void init()
	{
		logger.info("INIT MultiCore Manager with new config...");
		FoxNode systemNode = FoxCoreService.getInstance().getFoxConfiguration().getSystemNode();
		// Without a system node or mcmode property the mode is 1 (auto). Any other mode turns off
		// outgoing connect attempts.
		int mode = 1;
        if (systemNode != null) 
        {
            FoxProperty pMode = systemNode.getProperty("mcmode");
            FoxProperty pMyCoreId = systemNode.getProperty("coreid");
        	if (pMode!=null)
        		mode = pMode.asInt();
        	if (pMyCoreId!=null)
        		myCoreId=pMyCoreId.asString();
        }
		logger.info("MultiCore connection mode: {}, myCoreId={}", getMcModeAsText(mode), myCoreId);
		FoxCoreService.getInstance().setCoreId(myCoreId);
		if (mode!=1)
			autoMode=false;
		
		// Removed first so that calling init again does not add a second registration.
		FoxChangesFactory.getInstance().removeEventListener(this);
		FoxChangesFactory.getInstance().addEventListener(this);
	}

	private String getMcModeAsText(int mcmode)
	{
		// 1 is auto, 2 is server, and any other value is shown as deactivated.
		switch(mcmode)
		{
		case 1:
			return "Auto";
		case 2:
			return "Server";
		default:
			return "Deactivated";
		}
	}
	
	public void cleanup() {
		System.out.println("TODO: need to remove the multicore coreDescs!");
	}
	
	public void setMyCoreId(String coreId)
	{
		this.myCoreId=coreId;
	}

	public void registerAndStartCore(FoxNode node, String localId, String coreId, String host, int port, long retryInterval) {
		logger.debug("registerAndStartCore connection mode: {}, nodeId:{}, localId:{}, coreId:{}, host:{}:{}, retryInterval:{}", 
				autoMode ? "Auto" : "Server", node.getId(), localId, coreId, host, port, retryInterval);
		setNodeCtrlStatus(node, 2);
		CoreDesc coreDesc = coreDescMap.getCoreDescByNodeId(node.getId());
		// An already known node is left unchanged, including its retry interval. Only a new core
		// is connected, and only in auto mode.
		if (coreDesc == null) 
		{
			coreDesc = coreDescMap.addCoreDesc(node, localId, coreId, myCoreId, host, port, client);
			// A retry interval of 0 means the default RETRY_INTERVAL_MS (15000ms).
			coreDesc.setRetryInterval(retryInterval==0 ? RETRY_INTERVAL_MS : retryInterval);
			logger.debug("addToConnectTimer, CoreDesc:{}, retryInterval:{}ms", coreDesc, coreDesc.getRetryInterval());
			if (autoMode)
			{
				addToConnectTimer(coreDesc, true);
			}
		}
	}

	public void unregisterAndStopCore(FoxNode node) {
		logger.debug("unregisterAndStopCore, nodeId:{}", node.getId());
		// The two statuses are sent one after the other and synchronously, so the node passes
		// through status 4 before it ends at 1.
		setNodeCtrlStatus(node, 4);
		
		CoreDesc cd = coreDescMap.getCoreDescByNodeId(node.getId());
		if (cd != null)
		{
			// The session is dropped before the core description, so no more data are queued for
			// it.
			removeSession(cd);
			String localId = cd.getId();
			coreDescMap.removeCoreDesc(localId);
		}
		setNodeCtrlStatus(node, 1);
		setNodeCtrlMsg(node, "");
	}
	
	/**
	 * Helper methods to synchronously set a new foxNode ctrl status
	 * @param foxNode
	 * @param status
	 */
    private void setNodeCtrlStatus(FoxNode foxNode, int status) {
    	FoxCoreService.getInstance().getEventManager().sendSyncEvent(foxNode, 1, status);
    }
    
	/**
	 * Helper methods to synchronously set a new foxNode ctrl message
	 * @param foxNode
	 * @param msg
	 */
    private void setNodeCtrlMsg(FoxNode foxNode, String msg) {
    	FoxCoreService.getInstance().getEventManager().sendSyncEvent(foxNode, 2, msg);
    }	

	public void removeSession(CoreDesc coreDesc) 
	{
		coreDesc.unregister();
		activeSessions.remove(coreDesc.getCoreId());
	}

    
	public String registerCore(MCRegistrationData regData) 
	{
		// Null means success, and any other return value is the error text for the calling core. A
		// coreId that is already registered is refused.
		if (coreDescMap.isRegistered(regData.getCoreId())){
			logger.warn("Core with id:{} is registered already!", regData.getCoreId());
			return "CoreId is registered already!";
		}
		CoreDesc cd = coreDescMap.getCoreDescByCoreId(regData.getCoreId());
		if (cd!=null)
		{
			cd.registerAsClient();
			cd.setClientInactive();

			// The client starts with an empty exchange, and its first poll collects what is added
			// from now on.
			activeSessions.put(regData.getCoreId(), new MultiCoreDataExchange());
			updateMulticoreStatus();
			logger.info("Core with id:{} from: {} registered!", regData.getCoreId(), regData.getFromHost());
			setNodeCtrlStatus(cd.getFoxNode(), 3);
			setNodeCtrlMsg(cd.getFoxNode(), "Client");
			return null;
		}
		else
		{
			logger.warn("Core with id:{} from: {} is trying to register but is not configured on local core!", regData.getCoreId(), regData.getFromHost());
			// Tells apart a core that is configured but not started from one that is not
			// configured at all.
			if (isCoreInConfig(regData.getCoreId()))
				return "FriendController is not started on local core!";
			else 
				return "FriendController is not available on local core!";
		}
	}

	/**
	 * Check if the given CoreId is configured in one of the FriendControllers
	 * @return
	 */
	private boolean isCoreInConfig(String coreId)
	{
		List<FoxNode> fcs = FoxCoreService.getInstance().getFoxConfiguration().getFriendControllers();
		if (fcs!=null)
		{
			for (FoxNode fc:fcs)
			{
				FoxProperty p = fc.getProperty("coreid");
				String cmpCoreId = p.asString();
				if (coreId!=null && coreId.equals(cmpCoreId)) 
					return true;
			}
		}
		return false;
	}
	
	class ActiveConnection 
	{
		ScheduledFuture<?> activeFuture;
		AsyncContext asyncContext;
		long startTime;
		boolean minTimeReached;
		boolean firstDelayTimerStarted=false;

		/**
		 * 
		 * @param activeFuture  wait for response if for example connection lost or any event occured (null after event)
		 * @param asyncContext
		 * @param startTime
		 */
		public ActiveConnection(ScheduledFuture<?> activeFuture, AsyncContext asyncContext, long startTime, boolean minTimeReached) {
			super();
			this.activeFuture = activeFuture;
			this.asyncContext = asyncContext;
			this.startTime = startTime;
			this.minTimeReached = minTimeReached;
		}
		
	}
	
	class CmdSendToken {
		boolean minTimeReached;
		boolean delayTimerStarted=false;
	}
	
    /**
     * schedule a connect attempt, either almost immediately or after the retry interval of the core
     * @param coreDesc
     * @param startImmediately
     */
    private void addToConnectTimer(CoreDesc coreDesc, boolean startImmediately) 
    {
    	// if there's already an active session -> do nothing
    	if (coreDescMap.isRegistered(coreDesc.getCoreId()))
    	{
			logger.debug("Core with id: {} is registered already (called in addToConnectTimer())", coreDesc.getCoreId());
			return;
    	}
    	
		ConnectDelay connDelay = new ConnectDelay(coreDesc);
		// A first connect starts after 100ms, and a reconnect waits the core's retry interval.
		long startDelay = startImmediately ? 100 : coreDesc.getRetryInterval();
		if (logger.isDebugEnabled())
		{
			if (startImmediately) 
				logger.debug("Connect to core {} in {}ms", coreDesc, startDelay);
			else
				logger.debug("Reconnect to core {} in {}ms", coreDesc, startDelay);
		}
		scheduledExecutorService.schedule(connDelay, startDelay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Add a new EventElement to the Queue!
	 * @param qEvent
	 */
	public void addToMcQueue(QEvent qEvent)
	{
		logger.debug("add to Connect Queue, current mcQueue size:{}", mcQueue.size());
		// The queue is bounded by MC_QUEUE_SIZE (15). When it is full, offer returns false and
		// this event is lost after being logged. The thread is not blocked.
		if (!mcQueue.offer(qEvent))
			logger.error("qEvent could not be added to the queue");
		if (mcQueue.size()>=MC_QUEUE_SIZE)
			logger.warn("connectQueue reached critical size: {}", mcQueue.size());
		// Wakes the queue thread only if it is waiting in take. Otherwise the event is picked up
		// by the drain loop that is already running.
		sync.offer(qEvent);
	}
	
	/**
	 * ConnectDelay runs after the scheduled delay and queues the connection request to the core. 
	 *
	 */
	public class ConnectDelay implements Runnable {
		CoreDesc coreDesc;
		
		public ConnectDelay(CoreDesc coreDesc) {
			super();
			this.coreDesc = coreDesc;
		}

		@Override
		public void run() 
		{
			// check if client is still registered:
			if (coreDesc.isClientActive())
			{
				logger.trace("--> run ConnectDelay --> add to queue, coreDesc: {}", coreDesc);
				QEvent qEvent = new QEventConnect();
				qEvent.coreDesc = coreDesc;
				qEvent.startTime = System.currentTimeMillis();
				addToMcQueue(qEvent);
			}
			else
				logger.trace("coreDesc:{} has been removed", coreDesc);
		}
	}
	
	/**
	 * QEvent classes
	 * coreDesc is allways present for all Events
	 *
	 */
	public class QEvent {
		CoreDesc coreDesc;
		long startTime;
	}
	
	public class QEventConnect extends QEvent {
	}

	
	/**
	 * QEvent with Data for active Connection
	 */
	public class QEventDataExchange extends QEvent {
		MultiCoreDataExchange mcde;
		AsyncContext actx;

		public QEventDataExchange(MultiCoreDataExchange mcde) {
			super();
			this.mcde = mcde;
		}
	}

	public class QEventLPTimeout extends QEvent {
		AsyncContext actx;
	}
	
	/**
	 * QEvent with Data to send
	 */
	public class QEventSendData extends QEvent {
		MultiCoreDataExchange mcde;
	}
	
	public class QEventWatchdog extends QEvent
	{
	}
	
	/**
	 * class for the MulticoreQueueThread, that keeps the queue alive,
	 * the Thread will be executed, when an element will be added to the queue
	 *
	 */
    class MCQueueThread implements Runnable {
		/**
		 * Runs for the life of the manager on the single-thread executor. Every queued event is
		 * handled here, one at a time and in queue order, so connect, long-poll answers, data
		 * sends and watchdog checks never run at the same time.
		 */
		public void run() 
		{
	        while(true) {
	        	QEvent qe;
	            try {
					// The SynchronousQueue carries only a wake-up signal. Its offer succeeds only
					// while this thread is blocked in take, so a signal sent while the thread is
					// busy is dropped. The drain loop below then finds that event through peek
					// instead.
					sync.take();
					logger.trace("MCQueueThread, Sync flag activated...");
					// The event stays in the queue while it is handled and is removed only
					// afterwards. The queue size therefore counts the event in progress toward the
					// limit of MC_QUEUE_SIZE.
					while ((qe=mcQueue.peek())!=null)
					{
						try {
							if (qe instanceof QEventConnect)
			                {
								CoreDesc coreDesc = qe.coreDesc;
			                	logger.debug("Connecting to {}", coreDesc);
			    				MultiCoreClient mcc = coreDesc.getMultiCoreClient();
			    				mcc.sendRegisterCore();
			                }
			                else if (qe instanceof QEventLPTimeout)
			                {
			                	logger.debug("longpoll timeout, coreDesc:{}, duration: {}ms", qe.coreDesc, (System.currentTimeMillis()-qe.startTime));
			                	try {
			                		QEventLPTimeout q = ((QEventLPTimeout)qe);
			                		// The long poll ended without data. The request is answered
			                		// with the core description, completed, and its entry removed,
			                		// and the watchdog then waits for the next poll.
			                		HttpServletResponse resp = (HttpServletResponse) q.actx.getResponse();
									resp.getWriter().write("{\"longpoll\":\""+q.coreDesc+"\"}");
			                		q.actx.complete();
			                		synchronized (syncObject) {
			                			activeConns.remove(q.coreDesc.getCoreId());
									}
			                		startCheckIfStillActive(q.coreDesc);
								} catch (IOException e) {
									e.printStackTrace();
								}
			                }
			                else if (qe instanceof QEventDataExchange)
			                {
			                	QEventDataExchange q = (QEventDataExchange)qe;
			                	// In the client role the open poll is answered. In the server role
			                	// the data are sent to the other core instead.
			                	if (q.coreDesc.isRegistered()==CoreDesc.REG_AS_CLIENT)
			                	{
			                		MultiCoreDataExchange mcde = q.mcde;
			                		logger.trace("response: QEventDataExchange={}", mcde);
			                		HttpServletResponse resp = (HttpServletResponse) q.actx.getResponse();
			                		try {
										resp.getWriter().write(mcde.toJson());
									} catch (IOException e) {
										e.printStackTrace();
									}
	                				q.actx.complete();
	                				synchronized (syncObject) {
	                					activeConns.remove(q.coreDesc.getCoreId());
									}
	                				startCheckIfStillActive(q.coreDesc);
                			
			                	}
			                	else if (q.coreDesc.isRegistered()==CoreDesc.REG_AS_SERVER)
			                	{
			                		MultiCoreDataExchange mcde = q.mcde;
			                		logger.trace("sendData: QEventDataExchange={}", mcde);
			                		MultiCoreClient mcc = q.coreDesc.getMultiCoreClient();
			                		mcc.sendDataExchange(mcde);
			                	}
			                }
			                else if (qe instanceof QEventWatchdog)
			                {
			                	// check if active session has updated the latest poll request:
			                	long ts = System.currentTimeMillis();
			                	// Example: response sent at 10000, last poll at 9000, watchdog run
			                	// at 15000. Then diff=5000 and diffNew=6000, so the session
			                	// expires. If a poll had arrived at 10100, diffNew=4900 < diff and
			                	// the session is kept.
			                	long diff = ts - qe.coreDesc.getPollResponseTs();
			                	long diffNew = ts - qe.coreDesc.getLastPollTs();
			                	// expire the session if no new poll request arrived since the last response:
			                	if (diffNew>diff && diff>=5000 && qe.coreDesc.isRegistered()!=CoreDesc.REG_NONE)
			                	{
			                		logger.warn("Session: {} expired through Watchdog!", qe.coreDesc);
				                	removeSession(qe.coreDesc);
			                	}
			                }
						} catch (RuntimeException e) {
							// a failed event must not end the thread: the queue would never be processed again
							logger.error("MCQueueThread: {} failed", qe, e);
						}
		                // Removal comes after the RuntimeException handler, so a failed event is
		                // dropped as well and cannot block the queue.
		                mcQueue.remove();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
		}
    }
    
    private void startCheckIfStillActive(CoreDesc coreDesc)
    {
    	// run the watchdog with a delay of 5s
    	coreDesc.setPollResponseTs(System.currentTimeMillis());
    	Watchdog wd = new Watchdog(coreDesc, System.currentTimeMillis());
    	
		scheduledExecutorService.schedule(wd, 5000, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Watchdog checks if the last poll request timed out. It might be a connection error or a problem on the other site. 
     * But with this watchdog active sessions won't run forver!
     *
     */
    public class Watchdog implements Runnable {
		CoreDesc coreDesc;
		long startTime;
		
		public Watchdog(CoreDesc coreDesc, long startTime) {
			super();
			this.coreDesc = coreDesc;
			this.startTime = startTime;
		}

		@Override
		public void run() 
		{
			logger.trace("Watchdog...add QEvent to queue...session: {}, duration:{}ms", coreDesc.getCoreId(), (System.currentTimeMillis()-startTime));
			QEventWatchdog qe = new QEventWatchdog();
			qe.startTime = startTime;
			qe.coreDesc = coreDesc;
			addToMcQueue(qe);
		}
		
    }

    
    public class ResponseDelay implements Runnable {
		CoreDesc coreDesc;
		long startTime;
		AsyncContext actx;
		long timeOutMilliSeconds;
		
		public ResponseDelay(CoreDesc coreDesc, AsyncContext actx, long startTime, long timeOutMilliSeconds) {
			super();
			this.coreDesc = coreDesc;
			this.actx = actx;
			this.startTime = startTime;
			this.timeOutMilliSeconds = timeOutMilliSeconds;
		}

		@Override
		public void run() 
		{
			logger.trace("ResponseDelay...add QEvent to queue...session: {}, duration:{}ms", coreDesc.getCoreId(), (System.currentTimeMillis()-startTime));
			
	        // Runs after the minimum poll interval. Pending data are answered at once through the
	        // queue. Otherwise the request waits up to the remaining timeout, and its entry now
	        // counts as minTimeReached.
	        if (MultiCoreManager.this.hasData(coreDesc.getCoreId())) {
	            MultiCoreDataExchange mcde = MultiCoreManager.this.getAndResetPollData(coreDesc.getCoreId());
				QEventDataExchange qe = new QEventDataExchange(mcde);
				qe.startTime = startTime;
				qe.coreDesc = coreDesc;
				qe.actx = actx;
				MultiCoreManager.this.addToMcQueue(qe);
			}
	        else
	        {
		        ScheduledFuture<?> scheduledFuture = scheduledExecutorService
		                .schedule(new LongPollTimeoutCaller(coreDesc, actx), timeOutMilliSeconds, TimeUnit.MILLISECONDS);
		        synchronized (syncObject) {
		            activeConns.put(coreDesc.getCoreId(), new ActiveConnection(scheduledFuture, actx, startTime, true));	//timer activated...wait for event!
				}	
	        }
		}
		
    }
    
    public class SendDataDelay implements Runnable {
		CoreDesc coreDesc;
		long startTime;

		
		public SendDataDelay(CoreDesc coreDesc, long startTime) {
			super();
			this.coreDesc = coreDesc;
			this.startTime = startTime;
		}

		@Override
		public void run() 
		{
			logger.trace("SendDataDelay...add QEvent to queue...session: {}, duration:{}ms", coreDesc.getCoreId(), (System.currentTimeMillis()-startTime));
			
	        if (MultiCoreManager.this.hasData(coreDesc.getCoreId())) {
	            MultiCoreDataExchange mcde = MultiCoreManager.this.getAndResetPollData(coreDesc.getCoreId());
				QEventDataExchange qe = new QEventDataExchange(mcde);
				qe.startTime = startTime;
				qe.coreDesc = coreDesc;
				MultiCoreManager.this.addToMcQueue(qe);
			}
		}
    }
    
    /**
     * Task of the long poll timeout timer when a poll request does not get data in time
     *
     */
    class LongPollTimeoutCaller implements Runnable {

        private CoreDesc coreDesc;
        private AsyncContext actx;
        private long startTime;

        private LongPollTimeoutCaller(CoreDesc coreDesc, AsyncContext actx) {
        	this.coreDesc=coreDesc;
        	this.actx=actx;
            startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
			QEventLPTimeout qe = new QEventLPTimeout();
			qe.coreDesc = coreDesc;
			qe.actx = actx;
			qe.startTime = startTime;
			addToMcQueue(qe);
        }
    }


    /**
     * Parse a data exchange packet and add the content as MultiCoreDataExchange Object (not simple POJO can be accessed by getters)
     * @param data
     * @return
     */
    public MultiCoreDataExchange parseData(byte[] data)
    {
    	MultiCoreDataExchange mcde = new MultiCoreDataExchange();
		JsonFactory factory = new MappingJsonFactory();
		try {
			JsonParser jp = factory.createParser(data);
			// Moves onto the opening brace. Each pass of the outer loop then reads one top-level
			// field name, and the next nextToken moves onto that field's value.
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_OBJECT) 
			{
				String field = jp.getCurrentName();
                // A token without a name, for example when the data are not a JSON object, ends
                // the parse with null. receivedPollData then ignores the whole packet.
                if (field == null) {
                    jp.close();
                    return null;
                }				
				// check if events array exists (correct JSON format):
				jp.nextToken();

				// Top-level field names are matched ignoring case. Names inside the entries are
				// matched exactly.
				if ("events".equalsIgnoreCase(field)) {
		                                   		
				    // loop through the events array:
				    while (jp.nextToken() != JsonToken.END_ARRAY) 
				    {
		            	String targetId=null;
		            	String key=null;
		            	long timestamp=0;
		            	int prio=0;
		            	Map<String,Object> values=null;
		            	// iterate event node object:
		                while (jp.nextToken() != JsonToken.END_OBJECT) 
		                {
	                        String evtName = jp.getCurrentName();
	                        jp.nextToken(); // move to field value
	                        if ("tgtId".equals(evtName)) {
	                        	targetId = jp.getValueAsString();
	                        } 
	                    	else if ("key".equals(evtName))
	                        {
	                        	key = jp.getValueAsString();
	                        }
	                        else if ("ts".equals(evtName))
                        	{
	                        	timestamp = jp.getValueAsLong();
	                        }
                        	else if ("prio".equals(evtName))
                        	{
                        		prio = jp.getValueAsInt();
                        	}
                        	else if ("vals".equals(evtName))
	                        {
	                        	// A repeated "vals" in one event adds to the same map. In
	                        	// valChanged a second "vals" replaces the first.
	                        	if (values==null)
	                        		values = new HashMap<String,Object>();
	                        	
	                        	while (jp.nextToken() != JsonToken.END_OBJECT)
	                        	{
	                        		String k = jp.getCurrentName();
	                        		jp.nextToken();
	                        		// a list or a map (as toJson writes it) is read whole
	                        		Object val = jp.getCurrentToken().isStructStart() ? jp.readValueAs(Object.class) : jp.getValueAsString();
	                        		values.put(k, val);
		                        }
	                        }
		                }	// loop mc event
            	                            
            	    // only values with all Infos can be added:
            	    if (targetId!=null 
            	    		&& key!=null 
            	    		&& timestamp!=0)
            	    {
            	    	mcde.addMCEvent(targetId, key, timestamp, prio, values);
            	    }        	    
				    }	// loop event array
				}	// events found
				
				// check if registered visu id's exists:
                if ("regVisuIds".equalsIgnoreCase(field)) {
                    // loop through the visu ids array:
                    while (jp.nextToken() != JsonToken.END_ARRAY) 
                    {
                    	String objId=null;
                    	// iterate event node object:
                        while (jp.nextToken() != JsonToken.END_OBJECT) 
                        {
                            String evtName = jp.getCurrentName();
                            jp.nextToken(); // move to field value
                            if ("id".equals(evtName)) {
                            	objId = jp.getValueAsString();
                            }
                        }
                        if (objId!=null)
                        	mcde.registerVisuId(objId);
                    }
                }	// regvisuid
                
                // check if unregistered visu id's exists:
                if ("unregVisuIds".equalsIgnoreCase(field)) {
                    // loop through the visu ids array:
                    while (jp.nextToken() != JsonToken.END_ARRAY) 
                    {
                    	String objId=null;
                    	// iterate event node object:
                        while (jp.nextToken() != JsonToken.END_OBJECT) 
                        {
                            String evtName = jp.getCurrentName();
                            jp.nextToken(); // move to field value
                            if ("id".equals(evtName)) {
                            	objId = jp.getValueAsString();
                            }
                        }
                        if (objId!=null)
                        	mcde.unregisterVisuId(objId);
                    }
                }	// unregvisuid
                
                // check if changed values exists:
                if ("valChanged".equalsIgnoreCase(field)) {
                    // loop through the changed values array:
                    while (jp.nextToken() != JsonToken.END_ARRAY) 
                    {
                    	String objId=null;
                    	String key=null;
                    	long timestamp=0;
                    	Map<String,Object> values=null;
                        while (jp.nextToken() != JsonToken.END_OBJECT) 
                        {
                            String evtName = jp.getCurrentName();
                            jp.nextToken(); // move to field value
                            if ("id".equals(evtName)) {
                            	objId = jp.getValueAsString();
                            }
                            else if ("key".equals(evtName)) {
                            	key = jp.getValueAsString();
                            }
                            else if ("ts".equals(evtName)) {
                            	timestamp = jp.getValueAsLong();
                            }
                            else if ("vals".equals(evtName)) {
                            	values = new HashMap<String,Object>();
                            	while (jp.nextToken() != JsonToken.END_OBJECT)
                            	{
                            		String k = jp.getCurrentName();
                            		jp.nextToken();
                            		values.put(k, jp.getCurrentToken().isStructStart() ? jp.readValueAs(Object.class) : jp.getValueAsString());
                            	}
                            }
                        }
                        // Without an id or key the change is dropped. A missing timestamp stays 0
                        // and is still passed on.
                        if (objId!=null && key!=null)
                        	mcde.valueChanged(objId, key, timestamp, values);
                    }
                }	// valChanged
                
                if ("requests".equalsIgnoreCase(field)) {

                    // loop through the requests array:
                    while (jp.nextToken() != JsonToken.END_ARRAY) 
                    {
                		int tunnelId=0;
                		String request=null;
                        byte[] postData=null;
                    	while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String evtName = jp.getCurrentName();
                            jp.nextToken(); // move to field value
                            if ("tunnelId".equals(evtName)) {
                            	tunnelId = jp.getValueAsInt();
                            } 
                            else if ("request".equals(evtName))
                            {
                            	request = jp.getValueAsString();
                            }
                            else if ("postData".equals(evtName))
                            {
                            	// Reads the value as binary data, which Jackson decodes from
                            	// Base64 text.
                            	postData = jp.getBinaryValue();
                            }
                    	}
                    	// Entries without a request or with tunnelId 0 are skipped, since 0 is
                    	// never handed out as a tunnel id.
                    	if (request!=null && tunnelId!=0)
                    	{
                    		mcde.tunnelRequest(request, tunnelId, postData);
                    	}
                    }
                }

                if ("responses".equalsIgnoreCase(field)) {

                    // loop through the responses array:
                    while (jp.nextToken() != JsonToken.END_ARRAY) 
                    {
                		int tunnelId=0;
                		String response=null;
                    	while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String evtName = jp.getCurrentName();
                            jp.nextToken(); // move to field value
                            if ("tunnelId".equals(evtName)) {
                            	tunnelId = jp.getValueAsInt();
                            } 
                            else if ("response".equals(evtName))
                            {
                            	response = jp.getValueAsString();
                            }
                    	}
                    	if (response!=null && tunnelId!=0)
                    	{
                    		mcde.tunnelResponse(response, tunnelId);
                    	}
                    }
                }
                
			}	// while events
			jp.close();
		} catch (JsonParseException e) {
			// On a parse or read error the exchange is returned with what was read until then, not
			// null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return mcde;
    }

    
    /**
     * Handle an incoming poll request of a connected core.
     * Pending data are returned through the queue, otherwise the request is kept open until data arrive or the timeout is reached.
     *
	 * @param coreDesc the core that sent the poll request
	 * @param actx the Async context for the delayed response
	 * @param minTime min response time [ms] between 2 poll requests
	 * @param timeOutMilliSeconds in [ms] longPoll Parameter: max duration until the request is answered
	 * @param startTime time the poll request came in
	 */
    public synchronized void putPollRequest(CoreDesc coreDesc, AsyncContext actx, int minTime, int timeOutMilliSeconds, long startTime) {
        // Called for each poll of a core that is registered as client here. At most one open
        // request per coreId is kept in activeConns. The answer is sent by the queue thread,
        // either with pending data or as a long-poll timeout.
        String coreId = coreDesc.getCoreId();
        logger.debug("MULTICORE: incoming Poll request, coreId: {}, max timeout: {}", coreId, timeOutMilliSeconds);
        
        for (String key:activeSessions.keySet())
        	System.out.println("session:"+activeSessions.get(key));
        System.out.println("activeSession: ("+coreId+") = "+activeSessions.get(coreId));
        synchronized (syncObject) {
                // A second poll with the same coreId replaces the first. The old request is
                // answered with an error and completed, and its timer is cancelled without
                // interrupting it. The new entry put below then overwrites it.
                ActiveConnection exists = activeConns.get(coreId);
                if (exists != null) {
                	logger.warn("polled again with the same core id: {}", coreId);
                	try {
                        exists.asyncContext.getResponse().getWriter().
                			write("{\"error\":\"new poll request with same coreId occured. CoreId:"+coreId+"\nold request cancelled\"}");
					} catch (IOException e) {
						e.printStackTrace();
                    } finally {
                        if (exists.activeFuture != null) {
                            exists.activeFuture.cancel(false);
                        }
                        exists.asyncContext.complete();
                    }
                }
            }
        
        // check if the min time since the last poll request is reached, otherwise add a delay and return after that!
        if (startTime - coreDesc.getLastPollTs() > minTime)
        {
        	// as soon as incoming data available:
	        if (hasData(coreId)) {
	            // Data are already waiting, so the queue answers at once. The entry has no timer,
	            // so fireMCDataChanged has nothing to cancel.
	            MultiCoreDataExchange mcde = getAndResetPollData(coreId);
				QEventDataExchange qe = new QEventDataExchange(mcde);
				qe.startTime = startTime;
				qe.coreDesc = coreDesc;
				qe.actx = actx;
				synchronized (syncObject) {
		            activeConns.put(coreId, new ActiveConnection(null, actx, startTime, true));	//timer not activated...direct return by the queue!
				}
				addToMcQueue(qe);
			}
	        else
	        {
		        // No data yet, so the request stays open until fireMCDataChanged brings it forward
		        // or the timeout answers it.
		        logger.trace("startLongTime scheduler, {}", timeOutMilliSeconds);
		        ScheduledFuture<?> scheduledFuture = scheduledExecutorService
		                .schedule(new LongPollTimeoutCaller(coreDesc, actx), timeOutMilliSeconds, TimeUnit.MILLISECONDS);
		        synchronized (syncObject) {
		            activeConns.put(coreId, new ActiveConnection(scheduledFuture, actx, startTime, true));
				}	
	        	
	        }
        }
        else
        {
	        // else return data after the delay! (in case the connection is stable...in other cases request could end up in LongPollTimeoutCaller!)
        	long delay = coreDesc.getLastPollTs()==0?minTime: minTime - (startTime - coreDesc.getLastPollTs());
        	System.out.println("return poll in "+delay+"ms");
        	// The poll came too early. Example: lastPollTs=1000, startTime=1300, minTime=500. The
        	// gap of 300 is not > 500, so the response is delayed by 500-300=200ms, and the
        	// timeout left for the long poll is timeOutMilliSeconds-200. With no earlier poll
        	// (lastPollTs 0) the delay is the full minTime.
        	ResponseDelay rd = new ResponseDelay(coreDesc, actx, startTime, timeOutMilliSeconds-delay);
            ScheduledFuture<?> scheduledFuture = scheduledExecutorService.schedule(rd, delay, TimeUnit.MILLISECONDS);
            synchronized (syncObject) {
	            // minTimeReached is false while the delay runs. fireMCDataChanged leaves this
	            // request alone, and ResponseDelay collects any data once the delay is over.
	            activeConns.put(coreId, new ActiveConnection(scheduledFuture, actx, startTime, false));	//not returned by delay timer until delay is reached or response already sent
			}	

        }

        // The next poll measures its minimum interval from the start of this one.
        coreDesc.setLastPollTs(startTime);
    }
	
    /**
     * Check if session contains updated data from the server
     * @param coreId the coreId identifying the session
     * @return
     */
	public boolean hasData(String coreId)
	{
		// A core without a session has no data. It is logged, not treated as an error.
		MultiCoreDataExchange mcde = activeSessions.get(coreId);
		if (mcde!=null)
		{
			logger.trace("hasData: {}:{}", mcde, mcde.hasData());
			return mcde.hasData();
		}
		else
		{
			logger.warn("requested coreId: {} is not registered for Data exchange!", coreId);
			return false;
		}
	}

	/**
	 * Swaps in an empty exchange and returns the filled one. Writers add under the same lock, so
	 * each change ends up in exactly one returned exchange.
	 */
	public synchronized MultiCoreDataExchange getAndResetPollData(String coreId)
	{
		MultiCoreDataExchange mcde = activeSessions.get(coreId);
		activeSessions.put(coreId, new MultiCoreDataExchange());
		return mcde;
	}


	/**
	 * register a data changed listener
	 * @param listener
	 */
	public void addEventListener(IFoxEventListener listener)
	{
		eventListeners.add(listener);
	}

	public void removeEventListener(IFoxEventListener listener)
    {
    	eventListeners.remove(listener);
    }

    /**
     * If the connection failed for some reason, trigger retryConnect and waits with the connectionrequest until the given interval time is reached.
     * @param coreDesc the core that connection failed
     * @param reason the reason that will be set as connection message of the node
     */
    public void retryConnect(CoreDesc coreDesc, String reason)
    {
        FoxNode n = coreDesc.getFoxNode();
        if (n != null)
        {
        	// Status and message are sent only when they differ, so repeated failed attempts do
        	// not send the same events again.
        	if (n.getOutputValue("state").asInt() != 5)
        		setNodeCtrlStatus(n, 5);
        	String curMsg = n.getOutputValue("msg").asString();
        	if (curMsg==null || !curMsg.equals(reason))
        		setNodeCtrlMsg(n, reason);
        }
        
        // delete multicore data registration:
        if (coreDesc.isRegistered()>0)
        	coreDesc.unregister();
        
        // Schedules the next attempt after the retry interval, so retries continue until the
        // connection succeeds or the core is registered.
        addToConnectTimer(coreDesc, false);
    }
    
	/**
	 * Method that will be called when data on the open connection are received <br>
	 * 
	 * @param data
	 * @param coreDesc
	 */
	public void receivedPollData(byte[] data, CoreDesc coreDesc)
	{
		MultiCoreDataExchange mcde = parseData(data);
		if (mcde != null) {
			processExchangeData(mcde, coreDesc);
		}
	}

	public void clientConnected(CoreDesc coreDesc, MultiCoreDataExchange mcde)
	{
		activeSessions.put(coreDesc.getCoreId(), mcde);
        setNodeCtrlStatus(coreDesc.getFoxNode(), 3);
		String msg;
		switch (coreDesc.isRegistered()) 
		{
		case CoreDesc.REG_AS_SERVER:
			msg="Server";
			break;
		case CoreDesc.REG_AS_CLIENT:
			msg="Client";
			break;
		default:
			msg = "not connected";
		}
		setNodeCtrlMsg(coreDesc.getFoxNode(), msg);

		updateMulticoreStatus();
	}


	/**
	 * process incoming data
	 * @param mcde
	 * @param coreDesc
	 */
	public void processExchangeData(MultiCoreDataExchange mcde, CoreDesc coreDesc)
	{
        // Each section below runs only when it has entries, so an exchange with only tunnel
        // traffic creates no events.
        if (mcde==null || !mcde.hasData())
        	return;
        
		if (!mcde.getEvents().isEmpty())
		{
			logger.debug("events:... :{}", mcde.getEvents());
			for (MultiCoreDataExchange.MCEvent d:mcde.getEvents())
			{
				FoxEvent e = new FoxEvent(new FoxValue(d.getKey(), d.getValues()));
				e.setPriority(d.getPrio());
				e.setTimestamp(d.getTs());
				FoxNode target = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(d.getTargetId());
				if (target!=null)
					FoxCoreService.getInstance().getEventManager().sendEventFromOtherCore(e, target);   
				else
					logger.warn("Target with id:{} not found on this core!", d.getTargetId());
			}        
		}
		
		logger.debug("Visu->valueChaned:... :{}", mcde.getValueChanged());
		for (MultiCoreDataExchange.ValueChanged d:mcde.getValueChanged())
		{
			String key = d.getKey();
			// The remote node is addressed as "<nodeId>@<localId>", e.g. node "n1" of the core
			// with local id "fc2" becomes "n1@fc2". It is a new FoxNode that is not looked up in
			// the configuration.
			String id = new StringBuilder().append(d.getNodeId()).append("@").append(coreDesc.getId()).toString();
			// the listeners (the visu) know the node of the other core by this id
			FoxNode node = new FoxNode();
			node.setId(id);
			for (IFoxEventListener listener:eventListeners)
				listener.event(node, key, d.getTs(), 0, new FoxValue(key, d.getValues()), null, null);
		}
		
		if (!mcde.getRegVisuIds().isEmpty())
		{
			logger.debug("register visu ids:... :{}", mcde.getRegVisuIds());
			for (MultiCoreDataExchange.RegVisuId d:mcde.getRegVisuIds())
			{
				String id = d.getId();
				FoxNode node = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(id);
				// Visu ids are accepted only for nodes that exist on this core. Later events for
				// those nodes are forwarded through event().
				if (node!=null)
					coreDesc.addVisuId(id);
				else
					logger.warn("Object for visu with id:{} not found on this core!", id);
			}
		}
		
		if (!mcde.getUnregVisuIds().isEmpty())
		{
			logger.debug("unregister visu ids:... :{}",	mcde.getUnregVisuIds());
			for (MultiCoreDataExchange.UnregVisuId d:mcde.getUnregVisuIds())
			{
				String id = d.getId();
				FoxNode node = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(id);
				if (node!=null)
					coreDesc.removeVisuId(id);
				else
					logger.warn("Object for visu with id:{} not found on this core!", id);
			}
		}
		
		if (!mcde.getRequests().isEmpty())
		{
			logger.debug("Tunnel requests:... :{}", mcde.getRequests());
			for (MultiCoreDataExchange.TRequest d:mcde.getRequests())
			{
				int id = d.getTunnelId();
				String request = d.getRequest();
				
				// A new tunnel is created for each request. It answers through tunnelResponse with
				// the same id and this core's local id.
				MultiCoreTunnel mct = new MultiCoreTunnel(client, id, this, coreDesc.getId());
				mct.sendRequest(request, d.getPostData());
			}
		}

		if (!mcde.getResponses().isEmpty())
		{
			logger.debug("Tunnel responses:... :{}", mcde.getResponses());
			for (MultiCoreDataExchange.TResponse d:mcde.getResponses())
			{
				int id = d.getTunnelId();
				String response = d.getResponse();
				
				// Each tunnel id is answered once. The context is completed and its entry removed,
				// and an id without an entry is only logged.
				AsyncContext actx = tunnelRequests.get(id);
				if (actx!=null)
				{
					try {
						HttpServletResponse resp = (HttpServletResponse) actx.getResponse();
                		resp.getWriter().write(response);
						actx.complete();
					} catch (IOException e) {
						e.printStackTrace();
					}
					tunnelRequests.remove(id);
				}
				else
					logger.warn("TunnelId not found: {}", id);
			}
		}
	}
	
	/**
	 * Callback method called from Friend Changes when an event occured
	 * 
	 */
	@Override
	public void event(FoxNode foxNode, String key, long timeStamp, int priority, FoxValue value, FoxEventDesc eventDesc, String reqSessionId)
	{
		// Forwards a local change only to cores that are registered and have this node as a visu
		// id.
		String nodeId = foxNode.getId();
		logger.trace("Event received: {} for id:{}", key, nodeId);
		
		for (String coreId:activeSessions.keySet())
		{		
			CoreDesc coreDesc = coreDescMap.getCoreDescByCoreId(coreId);
			if (coreDesc!=null && coreDesc.isRegistered()>0 && coreDesc.hasVisuId(nodeId))	
			{
				logger.trace("processing update for visu, object id: {}", nodeId);
				// added under the lock that getAndResetPollData takes, so that no value goes into data already taken
				synchronized (this) {
					MultiCoreDataExchange mcde = activeSessions.get(coreId);
					if (mcde!=null)
						mcde.valueChanged(nodeId, key, timeStamp, value.getValues());
				}
				// Called after the lock is released, so the push is scheduled only when the change
				// is already in the session data.
				fireMCDataChanged(coreDesc);
			}
		}
	}
	
	/**
	 * Send Tunnel response to the active session (from foxcore or from friend)
	 * @param data the json tunnel response
	 * @param tunnelId the preassigned tunnelId
	 * @param hostId the hostid for the active session
	 */
	public void tunnelResponse(String data, int tunnelId, String hostId) {
		CoreDesc coreDesc = coreDescMap.getCoreDesc(hostId);
		if (coreDesc!=null)
		{
			synchronized (this) {
				MultiCoreDataExchange mcde = activeSessions.get(coreDesc.getCoreId());
				if (mcde!=null)
				{
					logger.trace("Tunnel - Send event to coreId:{}", coreDesc.getCoreId());
					mcde.tunnelResponse(data, tunnelId);
					fireMCDataChanged(coreDesc);
				}
			}
		}
	}

	/**
	 * Dispatch the tunnelRequest
	 * @param request
	 * @param hostId
	 * @param actx the Async context for delayed response
	 * @param key the multicore command
	 * @param reqData the request parameters
	 */
	public void dispatchTunnelRequest(String request, String hostId, AsyncContext actx, String key, String[] reqData)
	{
		dispatchTunnelRequest(request, hostId, actx, key, reqData, null);
	}
	
	/**
	 * Dispatch the tunnelRequest
	 * @param request
	 * @param hostId
	 */
	public void dispatchTunnelRequest(String request, String hostId, AsyncContext actx, String key, String[] reqData, byte[] postData)
	{
		logger.trace("dispatchTunnelRequest - hostId:{}, request:{}, ", hostId, request);

		// preprocess request parameters -----------------------------------------------------------
		
		String tunnelReq=null;
		// remove the coreId!!!
		int coreIdPos = request.indexOf("coreId="+hostId);
		if (coreIdPos<0)
			coreIdPos = request.indexOf("coreid="+hostId);
		// "coreId=" and "coreid=" are both 7 characters long, which is what the +7 counts.
		// Example: "a=1,coreId=ab,b=2" with hostId "ab" has coreIdPos 4, and the result is
		// "a=1"+",b=2" = "a=1,b=2". A match at position 0 is handled like no match and answered
		// with an error.
		if (coreIdPos>0)
		{
			// check if comma exists before:
			if (request.substring(coreIdPos-1, coreIdPos).equals(","))
				tunnelReq = request.substring(0, coreIdPos-1)
						+ request.substring(coreIdPos+7+hostId.length());	// removes the comma before
			else
				tunnelReq = request.substring(0, coreIdPos)
						+ request.substring(coreIdPos+7+hostId.length());
			
			// remove sid as well!!!!
			int sidPos = tunnelReq.indexOf("sid=");	//session id
			// sid is removed only when a comma comes before it. Example: "a=1,sid=x,b=2" gives
			// "a=1"+",b=2". The comma after the value is kept as the separator. If sid is the last
			// item, everything from its leading comma on is cut.
			if (sidPos>0)
			{
				int commaPos = tunnelReq.indexOf(",", sidPos);
				// check if comma exists before:
				if (tunnelReq.substring(sidPos-1, sidPos).equals(","))
				{
					if (commaPos>0)
						tunnelReq = tunnelReq.substring(0, sidPos-1) + tunnelReq.substring(commaPos);
					else
						tunnelReq = tunnelReq.substring(0, sidPos);
				}
			}
			
			logger.debug("Tunnel request: {}", tunnelReq);
		}
		else
		{
			logger.error("error parsing coreId from request");
			try {
				actx.getResponse().getWriter().write("{\"error\":\"coreId could not be parsed from request URI!\"}");
				actx.complete();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		
		
		// everything ok by now...---------------------------------------------------------
		
		
		// tgtHost for add connection request is on both multifox controllers and should be converted to tgtHostCoreId if necessary!
		if ("addc".equalsIgnoreCase(key))
		{
			// For addc, a request without tgtHostId gets this core's id appended as tgtHostCoreId.
			// A given tgtHostId must be a core configured here, and it is rewritten to that core's
			// coreId. An unknown one is answered with an error.
			String tgtHostId=null;
			for (String item:reqData)
			{
				String[] data = item.split("=");
				if (data!=null && data.length==2)
				{
					if ("tgtHostId".equalsIgnoreCase(data[0]))
					{
						tgtHostId=data[1];
						break;
					}
				}
			}
			// check if tgtCoreId already exists in the request!
			if (tgtHostId==null)
			{
				tgtHostId = FoxCoreService.getInstance().getCoreId();
				tunnelReq = tunnelReq + ",tgtHostCoreId=" + tgtHostId;
			}
			else	// (custom) tgtHostId exists -> check if a multicore user requested a connection to an external core. Call the configured tgtHostId on this server
			{
				CoreDesc coreDesc = coreDescMap.getCoreDesc(tgtHostId);
				if (coreDesc==null)
				{
					try {
						actx.getResponse().getWriter().write("{\"error\":\"MultiCore with id '"+tgtHostId+"' not available on local core.\"}");
						logger.error("MultiCore with id '{}' not available on local core. Something went wrong", tgtHostId);
						actx.complete();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}
				// replace tgtHosId with coreId of that multicore
				tunnelReq = tunnelReq.replace("tgtHostId="+tgtHostId, "tgtHostCoreId="+coreDesc.getCoreId());
			}
			logger.debug("add connection replaced for tunnelRequest:"+tunnelReq);
		}

		
		// find the active session for the given hostId
		CoreDesc coreDesc = coreDescMap.getCoreDesc(hostId);
		if (coreDesc!=null)
		{
			if (coreDesc.isRegistered()>0)
			{
				if (logger.isTraceEnabled())
				{
					String reg = "NONE";
					switch (coreDesc.isRegistered()) 
					{
					case CoreDesc.REG_AS_SERVER:
						reg = "SERVER";
						break;
					case CoreDesc.REG_AS_CLIENT:
						reg = "CLIENT";
						break;
					default:
						break;
					}
					logger.trace("coreDesc found: activeAs={}, coreDesc:{}", reg, coreDesc);
				}
				// the tunnel id is counted and the request added under the lock that getAndResetPollData takes
				synchronized (this) {
					MultiCoreDataExchange mcde = activeSessions.get(coreDesc.getCoreId());
					if (mcde!=null)
					{
						logger.trace("Send tunnel request to coreId:{}", coreDesc.getCoreId());
					
						// The response will come back with this id and is matched through
						// tunnelRequests. The counter wraps to 1 before Integer.MAX_VALUE, so it
						// never goes negative and never returns 0, which parseData treats as
						// missing.
						tunnelRequests.put(nextTunnelId, actx);
						mcde.tunnelRequest(tunnelReq, nextTunnelId++, postData);
		                if (nextTunnelId == Integer.MAX_VALUE) {
		                	nextTunnelId=1;
		                }
						fireMCDataChanged(coreDesc);
					}
					else
					{
						logger.warn("No active multicore session with coreId:{}", coreDesc.getCoreId());
						writeTunnelError(actx, "No active multicore session with coreId: "+coreDesc.getCoreId());
					}
				}
			}
			else
			{
				logger.warn("Core is currently not connected. (coreId={})", coreDesc.getCoreId());
				writeTunnelError(actx, "Core is currently not connected. (coreId="+coreDesc.getCoreId()+")");
			}
		}
		else
		{
			logger.warn("No Multicore controller with id:{} registered on this server!", hostId);
			try {
				actx.getResponse().getWriter().write("{\"error\":\"CoreId: "+hostId+" is not configured on this server!\"}");
				actx.complete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Answer a tunnel request that cannot be sent to the other core
	 * @param actx the Async context of the request
	 * @param error the error message
	 */
	private void writeTunnelError(AsyncContext actx, String error)
	{
		try {
			actx.getResponse().getWriter().write("{\"error\":\""+error+"\"}");
			actx.complete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatch a common event with the given data <br>
	 * The Event will be delivered to the Multicloud/core controller with the given coreID
	 * @param id target id of the event recipient
	 * @param hostId remote hostId to address the remote Multicore Controller (the Multicloud object itself is found there as well (FoxNode value!)
	 * @param key the target command
	 * @param timeStamp time of creation
	 * @param priority integer priority
	 * @param values event values
	 */
	public void dispatchEvent(String id, String hostId, String key, long timeStamp, int priority, Map<String,Object> values)
	{
		logger.trace("dispatchEvent - id:{} key:{}, hostId:{}", id, key, hostId);
		
		CoreDesc coreDesc = coreDescMap.getCoreDesc(hostId);
		if (coreDesc!=null)
		{
			// Events for a core that is not connected are only logged and dropped. So are events
			// for an unknown hostId or a core without a session.
			if (coreDesc.isRegistered()>0)
			{
				synchronized (this) {
					MultiCoreDataExchange mcde = activeSessions.get(coreDesc.getCoreId());
					if (mcde!=null)
					{
						logger.trace("Send event to coreId:{}", coreDesc.getCoreId());
						mcde.addMCEvent(id, key, timeStamp, priority, values);
						fireMCDataChanged(coreDesc);
					}
				}
			}
			else
				logger.warn("Core is currently not connected. (coreId={})", coreDesc.getId());
		}
	}
	
	/**
	 * Fire synchronous event to the active connection
	 * Synchronization is required because new data might be added to the session up to the time a client sends data because
	 * the connection stays inactive for a short time between client poll request and sending the response. 
	 * @param coreDesc
	 */
	void fireMCDataChanged(CoreDesc coreDesc) 
	{
		logger.debug("fireMCDataChanged, coreDesc:{}", coreDesc);
		
		// Client role: data are pushed back through the open poll request. Server role: data are
		// sent to the other core through MultiCoreClient.
		if (coreDesc.isRegistered()==CoreDesc.REG_AS_CLIENT)
		{
        synchronized (syncObject)
        {
                ActiveConnection ac = activeConns.get(coreDesc.getCoreId());
                logger.trace("ActiveConnection:"+ac);
                // Only a poll past its minimum interval is answered early. A request still in its
                // ResponseDelay picks up the data when that delay ends.
                if (ac != null && ac.minTimeReached)
                {
                	logger.trace("minTimeReached...");
                	// min time is already reached -> send immediately
                	if (!ac.firstDelayTimerStarted)
                	{
	                	// The long-poll timer is cancelled and replaced by a ResponseDelay after
	                	// FIRST_DELAY (10ms). firstDelayTimerStarted lets further changes in those
	                	// 10ms go out in the same response instead of scheduling again.
	                	if (ac.activeFuture!=null)
	                		ac.activeFuture.cancel(false);
	                	logger.trace("firstDelayTimerStarted");
	                	// Timeout 0: if the data were already taken when this runs, the request is
	                	// answered as a long-poll timeout right away.
	                	ResponseDelay rd = new ResponseDelay(coreDesc, ac.asyncContext, ac.startTime, 0);
	                    ScheduledFuture<?> scheduledFuture = scheduledExecutorService.schedule(rd, FIRST_DELAY, TimeUnit.MILLISECONDS);
	                    ac.activeFuture = scheduledFuture;
	                    ac.firstDelayTimerStarted=true;
	                    activeConns.put(coreDesc.getCoreId(), ac);
                	}
                }
        	}
        }
        else if (coreDesc.isRegistered()==CoreDesc.REG_AS_SERVER)
        {
        	logger.trace("core is registered as Server...");
        	MultiCoreClient.CmdSendToken token = coreDesc.getMultiCoreClient().getDataSendingToken();
        	if (token!=null)
        	{
        		// Only the first change after the token is issued schedules a send. Later changes
        		// go out with it.
        		if (!token.delayTimerStarted)
        		{
        			token.delayTimerStarted = true;
        			// send at least after the min command delay!
        			long diff = System.currentTimeMillis()-token.timestamp;
        			if (CMD_SEND_DELAY < diff)
	                	{
	                	// minTime is already reached -> send immediately after CMD_SEND_FIRST_DELAY
	                	SendDataDelay sdd = new SendDataDelay(coreDesc, System.currentTimeMillis());
	                    scheduledExecutorService.schedule(sdd, CMD_SEND_FIRST_DELAY, TimeUnit.MILLISECONDS);
	                	}
	                	else
	                	{
		                	// write delayed!
		                	SendDataDelay sdd = new SendDataDelay(coreDesc, System.currentTimeMillis());
		                	long delay = CMD_SEND_DELAY - diff;
		                	if (delay < CMD_SEND_FIRST_DELAY) {
								delay = CMD_SEND_FIRST_DELAY;
							}
		                    scheduledExecutorService.schedule(sdd, delay, TimeUnit.MILLISECONDS);
	                	}
        		}
        	}
        	
        }
	}
    
	private void updateMulticoreStatus()
	{
		//----------------- update status input ------------------------------
		List<FoxNode> friendControllerContainer = FoxCoreService.getInstance().getFoxConfiguration().getNodesByDescId(null, "fox.controllers");
		// Mcin and mcout are sent only when the counts have changed.
		if (friendControllerContainer!=null && !friendControllerContainer.isEmpty())
		{
			for (FoxNode fcContainer:friendControllerContainer)
			{
				int curMcIn = fcContainer.getOutputValue("mcin").asInt();
				int curMcOut = fcContainer.getOutputValue("mcout").asInt();
				
				int mcIn = coreDescMap.getInConnections();
				int mcOut = coreDescMap.getOutConnections();

				if (curMcIn!=mcIn)
					fcContainer.syncEvent(1, mcIn);
				
				if (curMcOut!=mcOut)
					fcContainer.syncEvent(2, mcOut);
				
				
			}
		}
		
	}

	/**
	 * 
	 * @param coreId
	 * @return the CoreDesc with the given coreId or null
	 */
	public CoreDesc getCoreDescByCoreId(String coreId) {
		// Returns null both for an unknown coreId and when no map is present.
		if (coreDescMap!=null)
			return coreDescMap.getCoreDescByCoreId(coreId);
		else
			return null;
	}
	
}
