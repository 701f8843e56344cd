/*
 * Holds the shared constants for priorities, visibilities, value type codes and bit flags, plus
 * lookup tables built once in the constructor that map each code to its display text. Lookups scan
 * those lists linearly and return null when nothing matches. The static getValueAsType converts a
 * runtime value (Integer, Long, Double, Float, String, byte[], Boolean or null) into the Java
 * class for a type code, and the getAs* helpers wrap it for single targets. The tables are reached
 * through the eagerly created getInstance() object, although the public constructor also allows
 * separate instances.
 */
package com.cydalia.foxcore.base;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Common {
	/**
	 * Created when the class loads, so every getInstance() call returns this same object with
	 * tables that are already filled.
	 */
	private static Common instance = new Common();

	// priorities
	public final static int PRIO_HIGH = 255;
	/**
	 * Priorities lie in the range 0..255, with medium at the midpoint.
	 */
	public final static int PRIO_MEDIUM = 127;
	public final static int PRIO_LOW = 0;

	// visibility
	public final static int VISIBILITY_TRACE = 0;
	/**
	 * Visibility levels split 0..255 into steps of about 64: trace 0, debug 63, info 127, warning
	 * 191 and alarm 255.
	 */
	public final static int VISIBILITY_DEBUG = 63;
	public final static int VISIBILITY_INFO = 127;
	public final static int VISIBILITY_WARNING = 191;
	public final static int VISIBILITY_ALARM = 255;

	// value types

	/**
	 * trigger value type
	 */
	public final static int TYPE_TRIGGER = 0;
	public final static int TYPE_BOOLEAN = 1;
	public final static int TYPE_INT = 2;
	public final static int TYPE_DOUBLE = 3;
	public final static int TYPE_STRING = 4;
	public final static int TYPE_ENUMERATION = 5;
	public final static int TYPE_BYTES = 6;
	public final static int TYPE_LONG = 7;
	public final static int TYPE_FLOAT = 8;
	public final static int TYPE_TRISTATE = 9;

	// property flags
	public final static int FLAG_NONE = 0x00;
	/**
	 * Property flags are single bits that are combined with OR; for example, hidden plus read-only
	 * gives 0x09.
	 */
	public final static int FLAGPROP_HIDDEN = 0x01;
	public final static int FLAGPROP_ADMIN = 0x02;
	public final static int FLAGPROP_MANDATORY = 0x04;
	public final static int FLAGPROP_READONLY = 0x08;
	public final static int FLAGPROP_PASSWORD = 0x10;

	// IO flags
	public final static int FLAG_IO_STATUS = 0x01; // shows if this is a status channel
	public final static int FLAG_IO_QUICK = 0x02; // shows if this is a quick value,automatically used for recording
	public final static int FLAG_IO_VISU = 0x04; // shows, that this one can be visualized
	public final static int FLAG_IO_HIDDEN = 0x08; // shows, that this one shall be visible for administrators only
	public final static int FLAG_IO_ADMIN = 0x10; // shows that only users with admin role can read
	public final static int FLAG_IO_DEFLOG = 0x20; // shows that only this channel is logged by default
	public final static int FLAG_IO_ACTUATOR = 0x40; // shows that this IO is able to write data (i.e. valChg(..)
														// operations)

	// node description flags
	public final static int FLAG_NODEDESC_HIDDEN = 0x01; // shows that this node description is not to be inserted in
															// healthview
	public final static int FLAG_NODEDESC_AUTONUMBERS = 0x02; // shows that nodes of this kind are automatically
																// numbered during import
	public final static int FLAG_NODEDESC_CONTAINER = 0x04; // shows that nodes of this kind are containers (i.e. folder
															// or project, work management), context menu
	public final static int FLAG_NODEDESC_SINGLETON = 0x08; // shows that this node or class of node shall be only once
															// in the
															// database (i.e. users, roles, diagnostics).
	public final static int FLAG_NODEDESC_NOTDELETABLE = 0x10; // shows that this kind of node cannot be deleted in
																// config

	public static Common getInstance() {
		return instance;
	}

	/**
	 * types omits the trigger type; typesT lists trigger first and then the very same Type objects
	 * that are in types.
	 */
	private List<Type> types = new ArrayList<Type>();
	private List<Type> typesT = new ArrayList<Type>();
	private List<Prio> prios = new ArrayList<Prio>();
	private List<Visibility> visibilities = new ArrayList<Visibility>();
	private List<Unit> units = new ArrayList<Unit>();

	public Common() {
		types.add(new Type(TYPE_BOOLEAN, "boolean"));
		types.add(new Type(TYPE_INT, "int"));
		types.add(new Type(TYPE_DOUBLE, "double"));
		types.add(new Type(TYPE_STRING, "String"));
		types.add(new Type(TYPE_ENUMERATION, "Enumeration"));
		types.add(new Type(TYPE_BYTES, "bytes"));
		types.add(new Type(TYPE_LONG, "long"));
		types.add(new Type(TYPE_FLOAT, "float"));
		types.add(new Type(TYPE_TRISTATE, "tristate"));

		typesT.add(new Type(TYPE_TRIGGER, "trigger"));
		// The loop adds references, so the two lists share their Type instances.
		for (Type t : types)
			typesT.add(t);

		// Listed from low to high so that lists shown to users come out in ascending order.
		prios.add(new Prio(PRIO_LOW, "low"));
		prios.add(new Prio(PRIO_MEDIUM, "medium"));
		prios.add(new Prio(PRIO_HIGH, "high"));

		visibilities.add(new Visibility(VISIBILITY_TRACE, "trace"));
		visibilities.add(new Visibility(VISIBILITY_DEBUG, "debug"));
		visibilities.add(new Visibility(VISIBILITY_INFO, "info"));
		visibilities.add(new Visibility(VISIBILITY_WARNING, "warning"));
		visibilities.add(new Visibility(VISIBILITY_ALARM, "alarm"));

		// Each unit pairs a symbol (unit) with a display name (text); getUnit searches by symbol
		// and getUnitByText by name.
		units.add(new Unit("%", "Percent"));
		units.add(new Unit("K", "Temperature"));
		units.add(new Unit("+K", "Temperature (relative)"));
		units.add(new Unit("V", "Voltage"));
		units.add(new Unit("A", "Electrical Current"));
		units.add(new Unit("W", "Power"));
		units.add(new Unit("Wh", "Energy"));
		units.add(new Unit("VAh", "Apparant Energy"));
		units.add(new Unit("VARh", "Reactive Energy"));
		units.add(new Unit("Pa", "Pressure"));
		units.add(new Unit("lx", "Illuminance"));
		units.add(new Unit("m/s", "Velocity"));
		units.add(new Unit("Hz", "Frequency"));
		units.add(new Unit("ms", "Duration (ms)"));
		units.add(new Unit("s", "Duration (s)"));
		units.add(new Unit("ts", "Timestamp"));
		units.add(new Unit("cd", "Luminous Intensity"));
		units.add(new Unit("m/s2", "Acceleration"));
		units.add(new Unit("m3/s", "Volumetric flow rate"));
		units.add(new Unit("ppm", "Parts per million"));
		units.add(new Unit("\u00b0", "Degree"));
	}

	public List<Type> getTypes() {
		return types;
	}

	public List<Type> getTypesWithTrigger() {
		return typesT;
	}

	/**
	 * Matches text exactly and case-sensitively against typesT, so "trigger" and "String" resolve
	 * but "string" returns null.
	 */
	public Type getType(String type) {
		for (Type t : typesT) {
			if (t.text.equals(type))
				return t;
		}

		return null;
	}

	/**
	 * Also searches typesT, so code 0 finds trigger; any code outside 0..9 returns null.
	 */
	public Type getType(int type) {
		for (Type t : typesT) {
			if (t.type == type)
				return t;
		}

		return null;
	}

	public List<Prio> getPrios() {
		return prios;
	}

	/**
	 * Exact, case-sensitive match on "low", "medium" or "high"; anything else returns null.
	 */
	public Prio getPrio(String prio) {
		for (Prio p : prios) {
			if (p.text.equals(prio))
				return p;
		}

		return null;
	}

	/**
	 * Only the exact values 0, 127 or 255 match; a value such as 100 returns null rather than the
	 * nearest priority.
	 */
	public Prio getPrio(int prio) {
		for (Prio p : prios) {
			if (p.prio == prio)
				return p;
		}

		return null;
	}

	public List<Visibility> getVisibilities() {
		return visibilities;
	}

	public Visibility getVisibility(String visibility) {
		for (Visibility v : visibilities) {
			if (v.text.equals(visibility))
				return v;
		}

		return null;
	}

	/**
	 * Exact match only: 100 returns null and is not rounded to the nearest level.
	 */
	public Visibility getVisibility(int visibility) {
		for (Visibility v : visibilities) {
			if (v.visibility == visibility)
				return v;
		}

		return null;
	}

	public List<Unit> getUnits() {
		return units;
	}

	public Unit getUnitByText(String text) {
		for (Unit u : units) {
			if (u.text.equals(text))
				return u;
		}

		return null;
	}

	public Unit getUnit(String unit) {
		for (Unit u : units) {
			if (u.unit.equals(unit))
				return u;
		}

		return null;
	}

	/**
	 * Inner (non-static) classes, so each instance is tied to an enclosing Common.
	 */
	public class Prio {
		public int prio;
		public String text;

		public Prio(int prio, String text) {
			this.prio = prio;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public class Visibility {
		public int visibility;
		public String text;

		public Visibility(int visibility, String text) {
			this.visibility = visibility;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public class Type {
		public int type;
		public String text;

		public Type(int type, String text) {
			this.type = type;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public class Unit {
		public String unit;
		public String text;

		public Unit(String unit, String text) {
			this.unit = unit;
			this.text = text;
		}

		@Override
		public String toString() {
			// Shows the name followed by the symbol, e.g. "Voltage [V]".
			return text + " [" + unit + "]";
		}
	}

	/**
	 * Scales by 10^fractionDigits, rounds half up with Math.round and scales back: round(1.23456,
	 * 2) gives 123.456 → 123 → 1.23. A negative count rounds to tens: round(1234, -2) gives 12.34
	 * → 12 → 1200.
	 */
	public static double round(double value, int fractionDigits) {
		return (Math.round(value * Math.pow(10, fractionDigits))) / (Math.pow(10, fractionDigits));
	}

	/**
	 * True if the file is the folder or lies below it once both are resolved (canonical paths); a name whose '..'
	 * segments lead out of the folder is not.
	 */
	public static boolean isInFolder(File file, String folder) {
		// Path.startsWith compares whole name components, so "/data/foxbar" is not inside
		// "/data/fox"; an IOException during resolution gives false.
		try {
			Path dir = new File(folder).getCanonicalFile().toPath();
			return file.getCanonicalFile().toPath().startsWith(dir);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Dispatches first on the runtime class of val and then on the target type code; an unknown
	 * type code, or a value class not listed here, falls through to null.
	 */
	public static Object getValueAsType(Object val, int type) {
		// With no value, numeric and boolean targets get zero or false, while string and bytes
		// targets get null.
		if (val == null) {
			switch (type) {
			case TYPE_BOOLEAN:
				return (Boolean) false;
			case TYPE_INT:
				return 0;
			case TYPE_DOUBLE:
				return 0.0d;
			case TYPE_STRING:
				return null;
			case TYPE_ENUMERATION:
				return 0;
			case TYPE_BYTES:
				return null;
			case TYPE_LONG:
				return 0L;
			case TYPE_FLOAT:
				return 0f;
			case TYPE_TRISTATE:
				return 0;
			}
			return null;
		} else if (val instanceof Integer) {
			int i = (int) val;
			try {
				switch (type) {
				case TYPE_BOOLEAN:
					// Only positive values count as true, so -1 becomes false.
					return (Boolean) (i > 0);
				case TYPE_INT:
					return i;
				case TYPE_DOUBLE:
					return (double) i;
				case TYPE_STRING:
					return String.valueOf(i);
				case TYPE_ENUMERATION:
					return i;
				case TYPE_BYTES:
					// Little-endian order, lowest byte first: 0x01020304 becomes {0x04, 0x03,
					// 0x02, 0x01}.
					byte[] b = new byte[4];
					b[0] = (byte) (i & 0xFF);
					b[1] = (byte) ((i >> 8) & 0xFF);
					b[2] = (byte) ((i >> 16) & 0xFF);
					b[3] = (byte) ((i >> 24) & 0xFF);
					return b;
				case TYPE_LONG:
					return (Long) ((long) i);
				case TYPE_FLOAT:
					return (Float) ((float) i);
				case TYPE_TRISTATE:
					return i;
				}
			} catch (NumberFormatException e) {
				return getValueAsType(null, type);
			}
			return null;
		} else if (val instanceof Long) {
			long i = (Long) val;
			switch (type) {
			case TYPE_BOOLEAN:
				return (Boolean) (i > 0);
			case TYPE_INT:
				// Narrowing keeps the low 32 bits: 4294967297L becomes 1.
				return (int) i;
			case TYPE_DOUBLE:
				return (double) i;
			case TYPE_STRING:
				return String.valueOf(i);
			case TYPE_ENUMERATION:
				return (int) i;
			case TYPE_BYTES:
				byte[] b = new byte[8];
				b[0] = (byte) (i & 0xFF);
				b[1] = (byte) ((i >> 8) & 0xFF);
				b[2] = (byte) ((i >> 16) & 0xFF);
				b[3] = (byte) ((i >> 24) & 0xFF);
				b[4] = (byte) ((i >> 32) & 0xFF);
				b[5] = (byte) ((i >> 40) & 0xFF);
				b[6] = (byte) ((i >> 48) & 0xFF);
				b[7] = (byte) ((i >> 56) & 0xFF);
				return b;
			case TYPE_LONG:
				return i;
			case TYPE_FLOAT:
				return (Float) ((float) i);
			case TYPE_TRISTATE:
				return (int) i;
			}
		} else if (val instanceof Double) {
			double i = (Double) val;
			switch (type) {
			case TYPE_BOOLEAN:
				return (Boolean) (i > 0);
			case TYPE_INT:
				// The cast truncates toward zero (2.9 → 2, -2.9 → -2), and NaN becomes 0.
				return (int) i;
			case TYPE_DOUBLE:
				return i;
			case TYPE_STRING:
				return String.valueOf(i);
			case TYPE_ENUMERATION:
				return (int) i;
			case TYPE_BYTES:
				byte[] b = new byte[8];
				return b;
			case TYPE_LONG:
				return (long) i;
			case TYPE_FLOAT:
				return (float) i;
			case TYPE_TRISTATE:
				return (int) i;
			}
		} else if (val instanceof Float) {
			float i = (Float) val;
			switch (type) {
			case TYPE_BOOLEAN:
				return (Boolean) (i > 0);
			case TYPE_INT:
				return (int) i;
			case TYPE_DOUBLE:
				return (double) i;
			case TYPE_STRING:
				return String.valueOf(i);
			case TYPE_ENUMERATION:
				return (int) i;
			case TYPE_BYTES:
				byte[] b = new byte[8];
				return b;
			case TYPE_LONG:
				return (long) i;
			case TYPE_FLOAT:
				return i;
			case TYPE_TRISTATE:
				return (int) i;
			}
		} else if (val instanceof String) {
			String str = (String) val;
			try {
				switch (type) {
				case TYPE_BOOLEAN:
					// Only "1" or "true" (in any case) are true; "yes", "0" and "" are false.
					if (str.equals("1") || str.equalsIgnoreCase("true"))
						return (Boolean) true;
					else
						return false;

				case TYPE_INT:
					// A parse failure falls back to the null defaults below, so "abc" as int gives
					// 0, and " 5" also gives 0 because parseInt does not trim spaces.
					return Integer.parseInt(str);
				case TYPE_DOUBLE:
					return Double.parseDouble(str);
				case TYPE_STRING:
					return str;
				case TYPE_ENUMERATION:
					return Integer.parseInt(str);
				case TYPE_BYTES:
					byte[] bytes = null;
					try {
						// Any exception from hex decoding leaves the result null.
						bytes = FoxUtils.fromHexString(str);
					} catch (Exception e) {
					}
					return bytes;
				case TYPE_LONG:
					return Long.parseLong(str);
				case TYPE_FLOAT:
					return Float.parseFloat(str);
				case TYPE_TRISTATE:
					return Integer.parseInt(str);
				}
			} catch (NumberFormatException e) {
				return getValueAsType(null, type);
			}
			return null;
		} else if (val instanceof byte[]) {
			byte[] b = (byte[]) val;
			switch (type) {
			case TYPE_BOOLEAN:
				// Reads only the first byte, so the array must hold at least one.
				if (b[0] != 0)
					return (Boolean) true;
				else
					return false;
			case TYPE_INT:
				// Byte arrays are not decoded into numbers; every numeric target gets zero.
				return 0;
			case TYPE_DOUBLE:
				return 0d;
			case TYPE_STRING:
				return FoxUtils.toHexString(b);
			case TYPE_ENUMERATION:
				return 0;
			case TYPE_BYTES:
				return b;
			case TYPE_LONG:
				return 0L;
			case TYPE_FLOAT:
				return 0f;
			case TYPE_TRISTATE:
				if (b[0] != 0)
					return 1;
				else
					return 0;
			}
		} else if (val instanceof Boolean) {
			// Booleans map to 1/0 and to the strings "1"/"0", which the String branch above reads
			// back to the same boolean.
			boolean b = (Boolean) val;
			switch (type) {
			case TYPE_BOOLEAN:
				return (Boolean) b;
			case TYPE_INT:
				if (b)
					return (Integer) 1;
				else
					return (Integer) 0;
			case TYPE_DOUBLE:
				if (b)
					return (Double) 1.0d;
				else
					return (Double) 0.0d;
			case TYPE_STRING:
				if (b)
					return "1";
				else
					return "0";
			case TYPE_ENUMERATION:
				if (b)
					return (Integer) 1;
				else
					return (Integer) 0;
			case TYPE_BYTES:
				if (b)
					return new byte[] { 1 };
				else
					return new byte[1];
			case TYPE_LONG:
				if (b)
					return (Long) 1L;
				else
					return (Long) 0L;
			case TYPE_FLOAT:
				if (b)
					return (Float) 1.0f;
				else
					return (Float) 0.0f;
			case TYPE_TRISTATE:
				if (b)
					return (Integer) 1;
				else
					return (Integer) 0;
			}
		}

		return null;
	}

	public static boolean getAsBoolean(Object val) {
		// The result is unboxed directly: a null input gives false, and the String branch gives
		// false for anything other than "1" or "true".
		return (Boolean) getValueAsType(val, TYPE_BOOLEAN);
	}

	public static int getAsInteger(Object val) {
		// A null result (for example from a Short input, which no branch handles) is mapped to 0
		// here.
		Integer i = ((Integer) getValueAsType(val, TYPE_INT));
		return i != null ? i : 0;
	}

	public static long getAsLong(Object val) {
		Long l = (Long) getValueAsType(val, TYPE_LONG);
		return l != null ? l : 0L;
	}

	public static double getAsDouble(Object val) {
		Double v = (Double) getValueAsType(val, TYPE_DOUBLE);
		return v != null ? v : 0d;
	}

	public static float getAsFloat(Object val) {
		Float v = (Float) getValueAsType(val, TYPE_FLOAT);
		return v != null ? v : 0f;
	}

	public static String getAsString(Object val) {
		// Returns null for a null input; true becomes "1", and bytes become hex text.
		return (String) getValueAsType(val, TYPE_STRING);
	}

	public static byte[] getAsBytes(Object val) {
		return (byte[]) getValueAsType(val, TYPE_BYTES);
	}
}
