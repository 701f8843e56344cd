package com.cydalia.foxcore.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Text that is no number gives the zero of the asked type, so asDouble/asLong/asFloat can cast it;
 * FoxUtils' bit helpers see bit 31 of a negative number.
 */
public class CommonTest {

	@Test
	public void badNumberGivesZeroOfAskedType() {
		// Text that is not a number gives 0 of each asked type.
		assertEquals(0.0d, Common.getAsDouble("x"), 0d);
		assertEquals(0L, Common.getAsLong("x"));
		assertEquals(0f, Common.getAsFloat("x"), 0f);
		assertEquals(0, Common.getAsInteger("x"));
	}

	@Test
	public void bit31OfANegativeNumberIsSet() {
		// -1 has all 32 bits set, bit 31 included.
		assertTrue(FoxUtils.isSet(31, -1));
		assertEquals(32, FoxUtils.countSetBits(-1));
		// Integer.MIN_VALUE has only bit 31 set.
		assertEquals(31, FoxUtils.getHighestSetBit(Integer.MIN_VALUE));
		// MIN_VALUE + 1 has bits 31 and 0 set: 32 digits, a 1 at each end.
		assertEquals("10000000000000000000000000000001", FoxUtils.toBinaryString(Integer.MIN_VALUE + 1, 31));
	}
}
