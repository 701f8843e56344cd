package com.cydalia.foxcore.base;

/**
 * Licence entry of one licensed bundle: its name and the start of its trial (epoch ms, 0 = full licence).
 */
public class FoxValidBundle {

	private String name;
	private long trialTs;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTrialTs() {
		return trialTs;
	}
}
