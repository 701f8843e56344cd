package com.cydalia.foxcore.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Text that is no number gives the zero of the asked type, so asDouble/asLong/asFloat can cast it.
 */
public class CommonTest {

	@Test
	public void badNumberGivesZeroOfAskedType() {
		assertEquals(0.0d, Common.getAsDouble("x"), 0d);
		assertEquals(0L, Common.getAsLong("x"));
		assertEquals(0f, Common.getAsFloat("x"), 0f);
		assertEquals(0, Common.getAsInteger("x"));
	}
}
