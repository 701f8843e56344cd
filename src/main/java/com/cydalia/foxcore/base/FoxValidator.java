package com.cydalia.foxcore.base;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Licence validator of the core.
 * <p>
 * The maker's licence format and verification key are not part of these sources and are not recreated
 * here. So this validator finds no licence valid, whatever it is given: isValid() is false, there are
 * no licensed bundles, no licensee and no object restrictions. The licence checks of the core stay in
 * force (an invalid licence stops the server after 24 hours); nothing here passes or shortens them.
 * Only the licence warnings added by the core are kept.
 */
public class FoxValidator {

	private List<Status> licWarnMsgs = new CopyOnWriteArrayList<Status>();

	public FoxValidator(String licenseData, String coreSerial) {
	}

	public boolean isValid() {
		return false;
	}

	public String getLicensee() {
		return "";
	}

	public String getIssuedBy() {
		return "";
	}

	public long getIssueTime() {
		return 0;
	}

	public long getEndtime() {
		return 0;
	}

	public int getMaxObjects() {
		return 0;
	}

	public int getMaxObjects(String nodeDescId) {
		return 0;
	}

	public int getRemaining() {
		return -1;
	}

	public int getRemaining(String nodeDescId) {
		return -1;
	}

	public void decrementRemaining(String nodeDescId) {
	}

	public void incrementRemaining(String nodeDescId) {
	}

	public void resetCounter() {
	}

	public List<FoxValidNode> getRestrictions() {
		return Collections.emptyList();
	}

	public FoxValidBundle getValidBundle(String symbolicName) {
		return null;
	}

	public Map<String, FoxValidBundle> getValidBundles() {
		return Collections.emptyMap();
	}

	public void addLicWarnMsg(Status status) {
		licWarnMsgs.add(status);
	}

	public List<Status> getLicWarnMsgs() {
		return licWarnMsgs;
	}
}
