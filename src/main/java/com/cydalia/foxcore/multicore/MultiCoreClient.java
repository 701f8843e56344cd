package com.cydalia.foxcore.multicore;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcore.base.FoxCoreService;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.AsynchronousCloseException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.util.Fields;
import org.slf4j.LoggerFactory;

/**
 * manages the incoming connection from the Server FC Process
 */
public class MultiCoreClient {
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	private String urlBase;
	private CoreDesc coreDesc;
	private MultiCoreManager mcm;
	private String myCoreId;
	MultiCoreClientData mccData;

	/** blockingQueue (capacity 1) holding the send token.
	 */
	private BlockingQueue<CmdSendToken> cmdSendTokenQueue = new LinkedBlockingQueue<CmdSendToken>(1);
	
	/**
	 * The single send permit. Its timestamp is the time the previous data send finished or failed.
	 */
	class CmdSendToken {
		long timestamp;
		boolean delayTimerStarted = false;
	}
	/** for sending Data
	 * @return the dataSendingToken. dont forget to return after sending. 
	 * holds a timestamp of the last roundtrip (its answer or its failure)
	 */
	public CmdSendToken getDataSendingToken() {
		// peek() leaves the token in the queue, and null means a send is in flight. Taking the
		// token is done separately by setDataSendingStart.
		CmdSendToken token = cmdSendTokenQueue.peek();
		logger.trace("TOKEN:" ,token);
		return token;
	}
	
	/**
	 * !!!!! ONCE PER SENDING !!! ON data response or failed data request <br>
	 * releases the sending lock (so the next send can be made)
	 * add token is returned for time measurement
	 */
	public void setDataSendingFinished() {
		logger.trace("TOKEN SETZEN! (wir sind fertig mit senden und response war OK)");
		CmdSendToken token = new CmdSendToken();
		token.timestamp = System.currentTimeMillis();
		// put() on the capacity-1 queue blocks while a token is already there, so a second call
		// without setDataSendingStart in between hangs the caller. If interrupted, no token is
		// added and sending stays locked.
		try {
			cmdSendTokenQueue.put(token);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * removes the token 
	 */
	public void setDataSendingStart() {
		// remove() throws NoSuchElementException when the token is gone, which means a send is
		// already running. Check getDataSendingToken first.
		CmdSendToken token = cmdSendTokenQueue.remove();
		logger.trace("wir senden, Token entfernt:"+token);
	}
	
	
	private HttpClient client;
	
	/**
	 * create new instance with given coreDesc
	 * @param coreDesc - the description of the remote Core (server)
	 * @param client 
	 * @param myCoreId - the id of THIS core
	 */
	public MultiCoreClient(CoreDesc coreDesc, String myCoreId, HttpClient client) {
		this.mcm = FoxCoreService.getInstance().getMultiCoreManager();
		this.coreDesc = coreDesc;
		this.myCoreId = myCoreId;
		this.client = client;
		urlBase = "http://"+coreDesc.getHost()+":"+coreDesc.getPort()+"/mc/";
		mccData = new MultiCoreClientData(coreDesc, myCoreId, client, this);
		// This initial token lets the first data send start without any earlier response.
		setDataSendingFinished();
	}
	

	public void stop() {
		logger.debug("STOPPING MultiCoreClient: {}", coreDesc);
	}

	/** sends a Register Command to the remote core.
	 * <br> waits for response with 2 fruitful outcomes: <br>
	 * a) flows into sending data exchange over mcData<br>
	 * b) flows into retryConnect of MultiCoreManager  
	 */
	public void sendRegisterCore() {
		String req = urlBase + "?register" +
		"&coreid="+myCoreId;
		// the password goes as a form field in the body (read as a parameter like the query), not in the logged url
		Fields form = new Fields();
		if (coreDesc.getPwd() != null) {
			form.put("corepwd", coreDesc.getPwd());
		}
		logger.debug("sendRegisterCore: {}, req:{}", coreDesc, req);
		// 1024*1024*8 = 8,388,608 bytes of response are buffered. A larger body fails the response
		// and ends in connectionFailed, which retries the connect.
		client.POST(req).content(new FormContentProvider(form))
		.send(new ResponseListener(1024*1024*8));
	}
	
	
	private void sendRequest(String url) {
		logger.debug("send:{}", url);
		client.newRequest(url)
		.send(new ResponseListener(1024*1024*8));
	}
	
	class ResponseListener extends BufferingResponseListener {
		ResponseListener(int maxLen) {
			super(maxLen);
		}
		@Override
		public void onComplete(Result result) {
			String uri = result.getRequest().getPath();
			logger.debug(" -> Response from URI: {}, Result: {}", uri, result);

			if (!result.isFailed()) {
				byte[] recvBytes = this.getContent();
				//process only successful values
				Fields fields = result.getRequest().getParams();
				
				// The response type comes from the request's own query parameters. Only whether
				// register, poll or data is present matters, not their values.
				if (fields.get("register") != null) {
					processRegisterCore(recvBytes);
				} else if (fields.get("poll") != null) {
					processPoll(recvBytes);
				} else if (fields.get("data") != null) {
					logger.info("data response:"+new String(recvBytes));
				} else {
					logger.warn("RESPONSE_TYPE_UNDEFINED");
				}
			} else {
				
				// A request failure is checked before a response failure. Both lead to a
				// reconnect, including the one labelled "Closed by User".
				if (result.getRequestFailure() != null) {
					Throwable t = result.getRequestFailure();
					if (t instanceof ConnectException) {
						logger.debug("Could not connect: {}", t.getMessage());
					}
					connectionFailed(t.getMessage());
				} else if (result.getResponseFailure() != null) {
					Throwable t = result.getResponseFailure();
					String reason = "";
					if (t instanceof AsynchronousCloseException) {
						reason = "Closed by User";
					} else if (t instanceof EOFException) {
						logger.warn("Server disconnected.");
						reason = "Server disconnected";
					} else if (t instanceof TimeoutException) {
						logger.warn("Connection timeout.");
						reason = "Connection timeout";
					} else {
						logger.warn("unhandled cause: {}", t);
						reason = "unhandled clause:"+t.toString();
					}
					connectionFailed(reason);
				}
			}
		}
	}
	
	/**
	 * Connection failed. Restart connecting.
	 * @param reason ...
	 */
	public void connectionFailed(String reason) {
		logger.debug("Connection faild on coreDesc:{}, reason:{}", coreDesc, reason);
		mcm.retryConnect(coreDesc, reason);
	}
	
	/**
	 * A failed data send only puts the token back. It does not call retryConnect.
	 */
	public void connectionFailedOnData() {
		logger.debug("Connection faild on coreDesc:{} while sending Data!", coreDesc);
		setDataSendingFinished();
	}
	
	/**
	 * we receive a response for RegisterCore -> now start the next Stage (sending Config)
	 * @param bytes - the data as json
	 */
	public void processRegisterCore(byte[] bytes) {
		logger.debug("processRegisterCore, received data: {}", new String(bytes));
		String status = null;
		JsonFactory factory = new JsonFactory();
		try {
			// The first nextToken skips the opening brace. Each round then reads a field name and
			// steps onto its value. Only the first "status" field counts, and an empty body ends
			// at a null token.
			JsonParser jp = factory.createParser(bytes);
			JsonToken token = jp.nextToken();
			while (true) {
				token = jp.nextToken();
				if (token == JsonToken.END_OBJECT || token == null) {
					break;
				}
				String field = jp.getCurrentName();
				token = jp.nextToken();
				if ("status".equals(field)) {
					status = jp.getValueAsString();
					break;
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing status, unparsable JSON or "failed" retries with the raw body as the reason.
		// Any other status value counts as success.
		if (status == null || status.equals("failed")) {
			//connection failed
			logger.warn("processRegisterCore failed on Core: {}", coreDesc);
			// MAYBE show some error to gui here
			mcm.retryConnect(coreDesc, new String(bytes));
		} else {
			// and go on with send config and poll
			startExchangeConfigData();
		}
	}

	private void startExchangeConfigData() {
		logger.trace("exchangeConfigData...");
		// Order: mark as registered, hand the visu subscriptions to the manager, then start the
		// long poll.
		coreDesc.registerAsServer();
		MultiCoreDataExchange mcde = new MultiCoreDataExchange();
		addVisuConfigData(mcde);
		mcm.clientConnected(coreDesc, mcde);
		
		// and go on to polling
		logger.debug("START POLL on {}", coreDesc);
		startPoll();
	}
	

	private void startPoll() {
		String url = this.urlBase+"?coreid="+myCoreId+"&poll";
		logger.debug("sendPOLL:{}"+url);
		sendRequest(url);
	}
	
	private void processPoll(byte[] bytes) {
		String s = new String(bytes);
		logger.debug("PollResponse:"+s);
		String error = checkForErrors(bytes);
		if (error != null) {
			logger.trace("PollResponse status: {}", error);
			// the other core no longer holds this registration (e.g. it loaded its configuration): register again
			connectionFailed(error);
			// Skips re-polling, so after an error the next poll only comes from a new
			// registration.
			return;
		} else {
			// A longpoll answer carries no data and is only followed by the next poll.
			boolean isTimeout = checkIsPollTimeout(bytes);
			if (!isTimeout) {
				mcm.receivedPollData(bytes, coreDesc);
			}
		}
		//FIXME logic for short timeout when error occurs and so on
		if (coreDesc.isClientActive())
			startPoll();
	}

	/** 
	 * @return the 'error' value of the json response, or null
	 */
	private String checkForErrors(byte[] bytes) {
		// Empty or non-JSON input gives null: with no tokens the field name is null and the loop
		// returns. Only the first "error" field is read.
		String error = null;
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(bytes);
			JsonToken token = jp.nextToken();
			while (true) {
				token = jp.nextToken();
				if (token == JsonToken.END_OBJECT) {
					break;
				}
				String field = jp.getCurrentName();
				token = jp.nextToken();
				if ("error".equals(field)) {
					error = jp.getValueAsString();
					break;
				}
				if (field == null) {
					return null;
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return error;
	}

	/**
	 * @return true if 'longpoll' timeout
	 */
	private boolean checkIsPollTimeout(byte[] bytes) {
		// Any "longpoll" field counts, whatever its value. A parse error or a missing field gives
		// false, so the body is handed on as data.
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(bytes);
			jp.nextToken();
			while (true) {
				JsonToken token = jp.nextToken();
				if (token == JsonToken.END_OBJECT) {
					break;
				}
				String field = jp.getCurrentName();
				token = jp.nextToken();
				if ("longpoll".equals(field)) {
					return true;
				}
				if (field == null) {
					return false;
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * send some data to the remote core
	 */
	public void sendDataExchange(MultiCoreDataExchange dataExchange) {
		logger.trace("sendDataExchange: {}", dataExchange);
		// Takes the token before sending. The data listener puts it back on success and on every
		// failure.
		setDataSendingStart();
		mccData.sendDataExchange(dataExchange);
	}
	
	private void addVisuConfigData(MultiCoreDataExchange dataExchange) {
		// which nodes have been subscribed by remote Core?
		String localId = coreDesc.getId();
		// A null list registers nothing.
		List<String> ids = FoxCoreService.getInstance().getFoxConfiguration().getVisuNodesOnCore(localId);
		
		if (ids != null) {
			for (String id : ids) {
				dataExchange.registerVisuId(id);
			}
		}
	}

}
