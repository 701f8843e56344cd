/*
 * Builds one converter from a JSON map of SI unit to user unit, then checks that getValueFor
 * converts SI to user values, getSiValueFor converts back, and both return the input's own number
 * type.
 */
package com.cydalia.foxcore.base;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A user's units, as a linked core hands them on (createFromJson): values convert both ways and keep their type.
 */
public class UnitConverterTest {

	private final UnitConverter units = UnitConverter
			.createFromJson("{\"K\":\"°C\",\"Pa\":\"bar\",\"W\":\"kW\"}".getBytes(StandardCharsets.UTF_8));

	@Test
	public void convertsBothWays() {
		assertEquals(20.0, (Double) units.getValueFor("K", 293.15), 1e-9);
		assertEquals(293.15, (Double) units.getSiValueFor("K", 20.0), 1e-9);
		assertEquals(1.5f, units.getValueFor("Pa", 150000f));
		// An integer stays an integer: 2 kW gives 2000 W.
		assertEquals(2000, units.getSiValueFor("W", 2));
		assertEquals("°C", units.getMyUnit("K"));
	}

	@Test
	public void leavesOtherUnitsAndTextAlone() {
		// A unit missing from the map passes through unchanged.
		assertEquals(5, units.getValueFor("m/s", 5));
		assertEquals("m/s", units.getMyUnit("m/s"));
		// Text is returned as given.
		assertEquals("warm", units.getSiValueFor("K", "warm"));
		// Round trip through toJson gives an equal map.
		assertEquals(units.getUnitMap(), UnitConverter.createFromJson(units.toJson()).getUnitMap());
	}
}
