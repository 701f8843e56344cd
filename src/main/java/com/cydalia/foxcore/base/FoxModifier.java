/*
 * Pairs a descriptor id with values keyed by FoxValueDesc.
 */
package com.cydalia.foxcore.base;

import java.util.HashMap;
import java.util.Map;

public class FoxModifier {

	private String descId;
	
	private Map<FoxValueDesc, Object> values = new HashMap<FoxValueDesc, Object>();
	
}
