package com.cydalia.foxcore.example;

import com.cydalia.foxcore.base.FoxNode;

/**
 * A plain logic node (example.value): sends the value of its in-event 'set' on as its output 'value'.
 */
public class Value extends FoxNode {

	public void onSet(double value) {
		sendOutputEvent("value", value);
	}
}
