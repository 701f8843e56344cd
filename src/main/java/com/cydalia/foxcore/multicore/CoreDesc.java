/*
 * Holds the state of one remote core connection: its local id, its core id, host, port and
 * password, and the client that talks to it. It also records whether the peer registered as server
 * (1), as client (2) or not at all (0). CoreDescMap creates these objects and finds them by local
 * id, core id or node id. The active flag starts true and can only be switched off.
 */
package com.cydalia.foxcore.multicore;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxNode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Holds all states of a remote core connection
 */
public class CoreDesc {
	private Logger logger;
	
	public final static int REG_AS_SERVER = 1;
	public final static int REG_AS_CLIENT = 2;
	public final static int REG_NONE = 0;
	
	private String coreId;
	private String pwd;
	private String id;
	private String host;
	private int port;
	/**
	 * Holds one of the REG_ constants. CoreDescMap treats any value above zero as registered.
	 */
	private int registered = REG_NONE;
	private boolean active = true;
	private MultiCoreClient multiCoreClient;
	private long lastPollTs;
	/**
	 * Local ids are kept unique only through addVisuId; setVisuIds can install any list.
	 */
	private List<String> visuIds = new ArrayList<String>();
	private long pollResponseTs;
	private FoxNode foxNode;
	private long retryInterval;
	
	public CoreDesc() {
		logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(getClass());
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	@Override
	public String toString() {
		// Example: coreId "C1", id "L1" and host "h" give "id:C1[L1], h".
		return new StringBuilder("id:").append(coreId)
				.append("[").append(id).append("], ")
				.append(host).toString();
	}
	public String getCoreId() {
		return coreId;
	}
	
	public void setCoreId(String coreId) {
		this.coreId = coreId;
	}
	
	public void registerAsServer() {
		logger.debug("Friend controller registered as Server, id={}, coreId={}", 
				id, coreId);
		registered = REG_AS_SERVER;
	}
	
	public void registerAsClient() {
		logger.debug("Friend controller registered as Client, id={}, coreId={}", 
				id, coreId);
		registered = REG_AS_CLIENT;
	}
	
	public void unregister() {
		logger.debug("Friend controller removed, id={}, coreId={}", 
				id, coreId);
		registered = REG_NONE;
	}
	
	/**
	 * Returns the REG_ code rather than a boolean, so callers compare it with the constants or
	 * with zero.
	 */
	public int isRegistered() {
		return registered;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public MultiCoreClient getMultiCoreClient() {
		return multiCoreClient;
	}

	public void setMultiCoreClient(MultiCoreClient multiCoreClient) {
		this.multiCoreClient = multiCoreClient;
	}

	public long getLastPollTs() {
		return lastPollTs;
	}

	public void setLastPollTs(long lastPollTs) {
		this.lastPollTs = lastPollTs;
	}

	public List<String> getVisuIds() {
		// Returns the live list, so changes made by callers affect this descriptor.
		return visuIds;
	}

	public void setVisuIds(List<String> visuIds) {
		this.visuIds = visuIds;
	}

	public void addVisuId(String id) {
		if (!visuIds.contains(id))
			visuIds.add(id);
	}
	
	public void removeVisuId(String id) {
		visuIds.remove(id);
	}
	
	public boolean hasVisuId(String id) {
		return visuIds.contains(id);
	}

	public long getPollResponseTs() {
		return pollResponseTs;
	}

	public void setPollResponseTs(long pollResponseTs) {
		this.pollResponseTs = pollResponseTs;
	}

	public long getRetryInterval() {
		// CoreDescMap fills this from the node's "retrytostart" property and substitutes 5000 when
		// that yields zero.
		return retryInterval;
	}

	public void setRetryInterval(long retryInterval) {
		this.retryInterval = retryInterval;
	}

	public FoxNode getFoxNode() {
		return foxNode;
	}

	public void setFoxNode(FoxNode foxNode) {
		this.foxNode = foxNode;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public boolean isClientActive() {
		return active;
	}

	public void setClientInactive() {
		// No method sets the flag back to true, so a new CoreDesc is needed to reactivate a
		// connection.
		this.active = false;
	}
	
}
