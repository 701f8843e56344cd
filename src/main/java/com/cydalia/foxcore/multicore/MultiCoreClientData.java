package com.cydalia.foxcore.multicore;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxCoreService;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.AsynchronousCloseException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.slf4j.LoggerFactory;

/**
 * manages the incoming connection from the Server FC Process
 */
public class MultiCoreClientData {
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	private String urlBase;
	private CoreDesc coreDesc;
	private MultiCoreClient mcc;
	private String myCoreId;
	private HttpClient client;
	
	/**
	 * create new instance with given coreDesc
	 * @param coreDesc - the description of the remote Core (server)
	 * @param client 
	 * @param mcc 
	 * @param myCoreId - the id of THIS core
	 */
	public MultiCoreClientData(CoreDesc coreDesc, String myCoreId, HttpClient client, MultiCoreClient mcc) {
		this.coreDesc = coreDesc;
		this.mcc = mcc;
		this.myCoreId = myCoreId;
		this.client = client;
		// Same base as MultiCoreClient, so register, poll and data all go to the same /mc/ path.
		urlBase = "http://"+coreDesc.getHost()+":"+coreDesc.getPort()+"/mc/";
	}
	

	public void stop() {
		logger.debug("STOPPING MultiCoreClientData: {}", coreDesc);
	}

	/** send http post as multicore command.
	 * <br> waits for response with 2 fruitful outcomes: <br>
	 * a) flows into setting free the 'sendData' token, so that other nodes can send their Data<br>
	 * b) flows into connectionFailedOnData of MultiCoreClient  
	 * @param dataExchange 
	 */
	public void sendDataExchange(MultiCoreDataExchange dataExchange) {
		String req = urlBase + "?coreid="+myCoreId+
		"&data";
		logger.debug("sendDATA: :{}", req);
		// An exchange without data serialises to an empty string, so an empty body is posted.
		sendPostRequest(req, dataExchange.toJson().getBytes());
	}
	
	private void sendPostRequest(String url, byte[] data) {
		logger.debug("send:{}", url);
		client.POST(url).
		content(new BytesContentProvider(new byte[][] {data}), "text/plain").
		send(new ResponseListener(1024*1024*8));
	}
	
	class ResponseListener extends BufferingResponseListener {
		ResponseListener(int maxLen) {
			super(maxLen);
		}
		@Override
		public void onComplete(Result result) {
			logger.debug("Result:{}, resp:{}", result, result.getResponse());
			
			String uri = result.getRequest().getPath();
			logger.debug("uri:{}, {}, {}", uri, result.getResponse().getRequest(), result.getResponse());

			if (!result.isFailed()) {
				byte[] recvBytes = this.getContent();
				//process successful response
				String str = new String(recvBytes);
				logger.debug("Response:"+str);
				
				// The token goes back before the pending-data check, so a send started from
				// fireMCDataChanged can take it.
				mcc.setDataSendingFinished();
				// send what came in while this request was on its way
				MultiCoreManager mcm = FoxCoreService.getInstance().getMultiCoreManager();
				if (mcm.hasData(coreDesc.getCoreId()))
					mcm.fireMCDataChanged(coreDesc);
				
				// TODO implement checking for errors
				
				
			} else {
				
				// Every failure, whatever its cause, only releases the send token through
				// connectionFailedOnData. Nothing reconnects from here.
				if (result.getRequestFailure() != null) {
					Throwable t = result.getRequestFailure();
					if (t instanceof ConnectException) {
						logger.debug("Could not connect: {}", t.getMessage());
					}
					connectionFailed();
				} else if (result.getResponseFailure() != null) {
					Throwable t = result.getResponseFailure();
					connectionFailed();
					if (!(t instanceof AsynchronousCloseException)) {
						if (t instanceof EOFException) {
							logger.warn("Server disconnected.");
						} else {
							logger.warn("unhandled cause: {}", t);
						}
					}
				}
			}
		}
	}

	/**
	 * Connection failed while sending data.
	 */
	public void connectionFailed() {
		logger.debug("Connection faild on coreDesc:{}", coreDesc);
		mcc.connectionFailedOnData();
	}
	
	/** 
	 * @return the 'error' value of the json response, or null
	 */
	public String checkForErrors(byte[] bytes) {
		String error = null;
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(bytes);
			// Skips the opening brace. Empty or non-object input returns null through the null
			// field name. Only the first "error" field is read.
			jp.nextToken();

			while (true) {
				JsonToken token = jp.nextToken();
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

	public void processData(byte[] bytes) {
		String s = new String(bytes);
		logger.debug("Data received:"+s);
		// TODO implement
	}

}
