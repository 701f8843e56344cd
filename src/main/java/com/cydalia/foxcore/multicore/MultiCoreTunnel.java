/*
 * Replays a request received over the multi-core link against this core's own HTTP server on
 * localhost. It relays the answer to the MultiCoreManager under the tunnel and host ids given at
 * construction. sendRequest fires a GET, or a POST when body bytes are given, asynchronously
 * through the supplied Jetty HttpClient. The ResponseListener buffers the reply and on completion
 * calls tunnelResponse with either the body text or a JSON error object.
 */
package com.cydalia.foxcore.multicore;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxCoreService;

import java.io.EOFException;
import java.net.ConnectException;
import java.nio.channels.AsynchronousCloseException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.LoggerFactory;

/**
 * MC = multi core.
 * Sends tunneled requests to the local server and passes the responses
 * back to the MultiCoreManager.
 */
public class MultiCoreTunnel {
	private HttpClient client;
	
	private int tunnelId;
	private MultiCoreManager mcm;
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());
	private String hostId;
	private String baseUrl;

	public MultiCoreTunnel(HttpClient client, int tunnelId, MultiCoreManager mcm, String hostId) {
		super();
		this.client = client;
		this.tunnelId = tunnelId;
		this.mcm = mcm;
		this.hostId = hostId;
		// The port is read once here, so each request goes to the port known at construction time.
		int port = FoxCoreService.getInstance().getServerPort();
		baseUrl = "http://localhost:" + port;
	}

	/**
	 * 
	 * @param request
	 * @param postData - null if GET should be performed
	 */
	public void sendRequest(String request, byte[] postData) {
		// request is appended as is, so it must start with "/" and carry any query string.
		String url = baseUrl + request;
		if (postData == null) {
			logger.debug("sendGET:{}", url);
			// Responses are buffered up to 8388608 bytes (8 MiB). Jetty fails a larger response,
			// which then ends in the error branch below.
			client.newRequest(url).method(HttpMethod.GET)
				.header("Content-Type", "application/json")
				.send(new ResponseListener(8388608));
		} else {
			logger.debug("sendPOST:{}, postData={}", url, new String(postData));
			client.newRequest(url).method(HttpMethod.POST)
				.header("Content-Type", "application/json")
				.content(new BytesContentProvider(new byte[][] { postData }), 
						"application/json")
				.send(new ResponseListener(8388608));
		}
	}

	class ResponseListener extends BufferingResponseListener {
		
		ResponseListener(int maxLen) {
			super(maxLen);
		}

		@Override
		public void onComplete(Result result) {
			logger.debug("Result:" + result + ", resp:" +  result.getResponse());
			String uri = result.getRequest().getPath();
			logger.debug("uri:" + uri + ", " + result.getResponse().getRequest() + ", " + result.getResponse());

			// Any HTTP status counts as success here, so an error page from the local server is
			// relayed as a normal body.
			if (!result.isFailed()) {
				byte[] recvBytes = getContent();
				String str = new String(recvBytes);
				mcm.tunnelResponse(str, tunnelId, hostId);
			} else {
				// request failed -> connection failed
				if (result.getRequestFailure() == null) {
					// For a response failure, the manager is told before the cause is logged. A
					// closed channel is reported but not logged.
					if (result.getResponseFailure() != null) {
						Throwable t = result.getResponseFailure();
						connectionFailed();
						if (t instanceof AsynchronousCloseException) {
							// nothing logged for a closed channel
						} else if (t instanceof EOFException) {
							logger.warn("Server disconnected.");
						} else {
							logger.warn("unhandled cause: {}", t);
						}
					}
				} else {
					// Every request failure reports a failed connection; a refused connect is
					// logged at debug level only.
					Throwable t = result.getRequestFailure();
					if (t instanceof ConnectException) {
						logger.debug("Could not connect: {}", t.getMessage());
					}
					connectionFailed();
				}
			}
		}
	}

	/**
	 * Called, when a connection failed.
	 */
	public void connectionFailed() {
		// Lets the manager's waiting side finish with a fixed error object instead of a response
		// body.
		String error = "{\"error\":\"Connection failed or expired\"}";
		mcm.tunnelResponse(error, tunnelId, hostId);
	}

}
