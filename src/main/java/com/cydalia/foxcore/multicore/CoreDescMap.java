/*
 * Keeps remote core descriptors in a HashMap keyed by local id. It builds each descriptor from a
 * FoxNode's properties and creates its MultiCoreClient. Lookups by core id or node id scan every
 * entry and return the first match, in HashMap order. It also counts registered peers by
 * direction. No method synchronizes access to the map.
 */
package com.cydalia.foxcore.multicore;

import com.cydalia.foxcore.base.FoxNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.client.HttpClient;

public class CoreDescMap {
	private Map<String, CoreDesc> map = new HashMap<String, CoreDesc>();
	
	public CoreDesc getCoreDesc(String localId) {
		return map.get(localId);
	}

	/**
	 * The id must be present, or the lookup yields null and the next line throws
	 * NullPointerException. The client is stopped and flagged inactive before the entry is
	 * dropped.
	 */
	public void removeCoreDesc(String localId) {
		CoreDesc coreDesc = map.get(localId);
		coreDesc.setClientInactive();
		MultiCoreClient mcc = coreDesc.getMultiCoreClient();
		mcc.stop();
		
		map.remove(localId);
	}
	
	public CoreDesc getCoreDescByCoreId(String coreId) {
		if (coreId != null) {
			Set<String> keys = map.keySet();
			if (keys != null) {
				for (String key : keys) {
					CoreDesc cd = map.get(key);
					if (cd != null) {
						if (coreId.equals(cd.getCoreId()))
							return cd;
					}
				}
			}
		}
		return null;
	}

	public CoreDesc getCoreDescByNodeId(String nodeId) {
		if (nodeId != null) {
			Set<String> keys = map.keySet();
			if (keys != null) {
				for (String key : keys) {
					CoreDesc cd = map.get(key);
					if (cd != null) {
						// Every stored descriptor must have a FoxNode; addCoreDesc always sets
						// one.
						if (nodeId.equals(cd.getFoxNode().getId()))
							return cd;
					}
				}
			}
		}
		return null;
	}

	public CoreDesc addCoreDesc(FoxNode foxNode, String localId, String coreId, 
			String myCoreId, String host, int port, HttpClient client) {
		CoreDesc coreDesc = new CoreDesc();
		coreDesc.setFoxNode(foxNode);
		coreDesc.setId(localId);
		coreDesc.setCoreId(coreId);
		coreDesc.setHost(host);
		coreDesc.setPort(port);
		// The password is the node's "corepwd" property.
		coreDesc.setPwd(foxNode.getProperty("corepwd").asString());
		coreDesc.setRetryInterval(foxNode.getProperty("retrytostart").asLong());
		// A zero "retrytostart" value is replaced by a 5000 retry interval.
		if (coreDesc.getRetryInterval() == 0) {
			System.out.println("CoreDesc retryInterval set to 5000");
			coreDesc.setRetryInterval(5000);
		}
		coreDesc.setMultiCoreClient(new MultiCoreClient(coreDesc, myCoreId, client));
		
		// put replaces any earlier descriptor stored under the same local id.
		map.put(localId, coreDesc);

		return coreDesc;
	}
	
	public int numOfCores() {
		return map.size();
	}

	public Set<String> getIds() {
		// Returns the map's live key view, so it reflects later additions and removals.
		return map.keySet();
	}
	
	public boolean isRegistered(String coreId) {
		CoreDesc cd = getCoreDescByCoreId(coreId);
		// True for registration as either server or client; false for an unknown core id.
		if (cd != null && cd.isRegistered() > 0)
			return true;
		else
			return false;
	}
	
	public int getInConnections() {
		int cnt = 0;
		Set<String> keys = map.keySet();
		if (keys != null) {
			for (String key : keys) {
				CoreDesc cd = map.get(key);
				// Peers that registered as clients are counted as incoming connections, and server
				// registrations are counted as outgoing.
				if (cd.isRegistered() == CoreDesc.REG_AS_CLIENT)
					cnt++;
			}
		}
		return cnt;
	}
	
	public int getOutConnections() {
		int cnt = 0;
		Set<String> keys = map.keySet();
		if (keys != null) {
			for (String key : keys) {
				CoreDesc cd = map.get(key);
				if (cd.isRegistered() == CoreDesc.REG_AS_SERVER)
					cnt++;
			}
		}
		return cnt;
	}

	
}
