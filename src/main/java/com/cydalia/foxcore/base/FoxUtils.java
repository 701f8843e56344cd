package com.cydalia.foxcore.base;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class FoxUtils
{
    /**
     * Shared by every concat call; each use must hold its lock and leave it empty afterwards.
     */
    private static final StringBuilder sb = new StringBuilder();
    private static final Calendar cal = Calendar.getInstance();
    
    
    /**
     * Returns a new FoxValue with key, timestamp and, for each value description, that value
     * converted to the description's unit when both units and the unit are set. Returns foxValue
     * itself, not a copy, when it is null or ed has no value descriptions. ed must not be null
     * when foxValue is non-null.
     */
    public static FoxValue cloneFoxValueWithUnit(FoxValue foxValue, FoxEventDesc ed, UnitConverter units, int visibility)
    {
        if(foxValue != null && ed.getValueDescs() != null)
        {
            FoxValue clone = new FoxValue(foxValue.getKey());
            clone.setTimestamp(foxValue.getTimestamp());
            
            // if event visible...
            if(ed.getVisib() >= visibility)
            {
                Object value = null;
                for(FoxValueDesc vd : ed.getValueDescs())
                {
                    // if units set and this value's unit set
                    if(units != null && vd.getUnit() != null)
                        value = units.getValueFor(vd.getUnit(), foxValue.getValue(vd.getKey()));
                    else
                        value = foxValue.getValue(vd.getKey());
                    
                    clone.setValue(vd.getKey(), value);
                }
            }
            
            // Below the visibility threshold the clone carries only key and timestamp. Values not
            // named by a description are never copied.
            return clone;
        }
        
        return foxValue;
    }
    
    /**
     * Joins the string forms of all arguments, writing "null" for null elements; no arguments give
     * "". Calls are serialized on the shared builder.
     */
    public static final String concat(Object... strings)
    {
        synchronized (sb)
        {
            try
            {
                for(int i = 0; i < strings.length; i++)
                {
                    if(strings[i] == null)
                        sb.append("null");
                    else
                        sb.append(strings[i].toString());
                }
                
                return sb.toString();
            }
            finally
            {
                // Clearing in finally leaves the shared builder empty for the next caller, even
                // when an argument's toString throws.
                sb.setLength(0);
            }
        }
    }
    
    
    /**
     * Maps a sign-extended byte back to 0..255, e.g. -1 becomes 255 and -128 becomes 128. Meant
     * for -128..255; smaller inputs stay negative.
     */
    public static int asUInt(int i)
    {
        if(i >= 0)
            return i;
        else
            return 256 + i;
    }
    
    /**
     * Same for shorts: -1 becomes 65535.
     */
    public static int asUIntFromShort(short s)
    {
        if(s >= 0)
            return (int)s;
        else
            return 65536 + s;
    }
    
    /**
     * Both branches keep only the low 8 bits of i, so 200 and -56 both give (byte)-56.
     */
    public static byte asByte(int i)
    {
        if(i >= 0)
            return (byte)i;
        else
            return (byte)(i - 256);
    }
    
    /**
     * Both branches keep only the low 16 bits, e.g. 40000 gives -25536.
     */
    public static short asShort(int i)
    {
        if(i >= 0)
            return (short)i;
        else
            return (short)(i - 65536);
    }
    
    /**
     * Big-endian join: 0x12,0x34,0x56,0x78 gives 0x12345678. Masking with 0xFF stops sign
     * extension from spilling into higher bytes. A highest byte of 0x80 or more gives a negative
     * result.
     */
    public static int asInt(byte highest, byte hi, byte lo, byte lowest)
    {
        int result = 0;
        result += ((highest&0xFF) << 24);
        result += ((hi&0xFF) << 16);
        result += ((lo&0xFF) << 8);
        
        result += FoxUtils.asUInt(lowest);
        
        return result;
    }
    
    /**
     * Big-endian unsigned 16-bit join in 0..65535, e.g. 0x01,0xFF gives 511.
     */
    public static int asUInt(byte hi, byte lo)
    {
        int result = 0;
        result += ((hi&0xFF) << 8);
        
        result += FoxUtils.asUInt(lo);
        
        return result;
    }
    
    /**
     * Returns the given value as 8 bytes. The bytes are in big endian (high to low)
     * 
     * @param val
     * @return
     */
    public static byte[] getBytes(long val)
    {
        byte[] res = new byte[8];
        res[0] = FoxUtils.getByte(val, 7);
        res[1] = FoxUtils.getByte(val, 6);
        res[2] = FoxUtils.getByte(val, 5);
        res[3] = FoxUtils.getByte(val, 4);
        
        res[4] = FoxUtils.getByte(val, 3);
        res[5] = FoxUtils.getByte(val, 2);
        res[6] = FoxUtils.getByte(val, 1);
        res[7] = FoxUtils.getByte(val, 0);
        
        return res;
    }
    
    /**
     * Returns the given value as 4 bytes. The bytes are in big endian (high to low)
     * 
     * @param val
     * @return
     */
    public static byte[] getBytes(int val)
    {
        byte[] res = new byte[4];
        res[0] = FoxUtils.getByte(val, 3);
        res[1] = FoxUtils.getByte(val, 2);
        res[2] = FoxUtils.getByte(val, 1);
        res[3] = FoxUtils.getByte(val, 0);
        
        return res;
    }
    
    
    /**
     * With createNew the input is left untouched. Otherwise data is reversed in place and the same
     * array is returned; arrays of 0 or 1 bytes stay as they are.
     */
    public static byte[] reverse(byte[] data, boolean createNew)
    {
        if(createNew)
        {
            byte[] rev = new byte[data.length];
            for(int i = 0; i < data.length; i++)
                rev[i] = data[data.length -1 - i];
            
            return rev;
        }
        else
        {
            int l = 0;
            int r = data.length -1;
            // swap (inverse) if there are more than 1 bytes
            while (l < r)
            {
                byte temp = data[l];
                data[l++] = data[r];
                data[r--] = temp;
            }
            
            return data;
        }
    }
    
    /**
     * Returns the byte on position bytePos. bytePos is in the range of 0 to 7.
     * 0 = least significant byte, 7 = most significant byte
     * <p>
     * NOTE: byte is a signed value in java, the java byte has a range of values from -128 to 127, while Byte in
     * C# has a range from 0 to 255
     * 
     * @param val
     * @param bytePos
     *            must be between 0 and 7, values greater than 7 throw IllegalArgumentException
     * @return
     * @throws IllegalArgumentException
     *             if bytePos > 7
     */
    public static byte getByte(long val, int bytePos)
    {
        if(bytePos > 7)
            throw new IllegalArgumentException("BytePos must be in the range of 0-7");
        
        // The arithmetic shift copies the sign bit, but the 0xFF mask below drops it, e.g. val
        // 0x1234 with bytePos 1 gives 0x12.
        val = val >> (bytePos*8);
        return FoxUtils.asByte((int)val & 0xFF);
    }
    
    public static byte getHiByte(int val)
    {
        return getByte(val, 1);
    }
    
    public static byte getLoByte(int val)
    {
        return getByte(val, 0);
    }
    
    /**
     * bit field starts with 0, counted from right to left
     * 
     * @param bit
     * @param value
     * @return
     */
    public static boolean isSet(int bit, int value)
    {
        if(bit > 31)
            throw new IllegalArgumentException("bit must be between 0 to 31");
                
        // Shift binds tighter than &, so this tests (1 << bit) & value.
        if((1 << bit & value) != 0)
            return true;
        else
            return false;
    }
    
    /**
     * Sets the bit on bitIndex to 1
     * 
     * @param bitIndex
     * @param val
     * 
     * @return
     */
    public static int setBit(int bitIndex, int val)
    {
        // Assigning to the parameter has no effect outside; only the return value carries the
        // result.
        return val |= (1 << bitIndex);
    }

    /**
     * Sets the bit to 0.
     * 
     * @param bitIndex
     * @param val
     * 
     * @return
     */
    public static int unsetBit(int bitIndex, int val)
    {
        // e.g. bitIndex 3 clears bit 3, so 0b1111 becomes 0b0111.
        int mask = ~(1 << bitIndex);
        return val & mask;
    }
    
    /**
     * e.g. 0b1011 gives 3 and -1 gives 32.
     */
    public static int countSetBits(int val)
    {
        int cnt = 0;

        int i = 0;
        while(i < 32)
        {
            if(FoxUtils.isSet(i, val))
            {
                cnt++;
            }

            i++;
        }

        return cnt;
    }

    /**
     * Returns -1 when no bit is set (val 0).
     */
    public static int getLowestSetBit(int val)
    {
        for(int i = 0; i < 32; i++)
        {
            if(FoxUtils.isSet(i, val))
                return i;
        }

        return -1;
    }
    
    /**
     * Returns -1 for 0; every negative value gives 31.
     */
    public static int getHighestSetBit(int val)
    {
        for(int i = 31; i >= 0; i--)
        {
            if(FoxUtils.isSet(i, val))
                return i;
        }
        
        return -1;
    }

    /**
     * Returns the binary representation of the given <i>val</i> parameter. Highest bit
     * is the most left bit.
     * 
     * @param val
     * @param bitPosLimit must be in the range from 0 to 31
     * 
     * @return
     */
    public static String toBinaryString(int val, int bitPosLimit)
    {
        // Emits bitPosLimit + 1 digits, from bit bitPosLimit down to bit 0, and drops higher bits.
        // val 5 with limit 7 gives "00000101"; a negative limit gives "".
        if(bitPosLimit > 31)
            throw new IllegalArgumentException("bitCount can only be in the range from 0 to 31");

        StringBuffer tmpBuf = new StringBuffer();
        for(int i = 31; i >= 0; i--)
        {
            if(i <= bitPosLimit)
            {
                if(FoxUtils.isSet(i, val))
                    tmpBuf.append(1);
                else
                    tmpBuf.append(0);
            }
        }

        return tmpBuf.toString();
    }
    
    
    /**
     * Decodes escapes to bytes: \xHH, then two- and three-letter lowercase control names in angle
     * brackets, then \\ and the single letters a b t n f r. The checks run in that order. A
     * backslash matching none is written as is, and the next char is processed normally.
     */
    public static byte[] fromStringWithHex(String data)
    {
    	if(data == null || data.length() == 0)
    		return new byte[0];
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
    	for(int i = 0; i < data.length(); i++)
    	{
    		// if start of special string
    		if(data.charAt(i) == '\\')
    		{
    			// check for hex string
    			if(i + 3 < data.length() && 
    				data.charAt(i + 1) == 'x')
    			{
    				// A non-hex digit makes the sequence fall through, so "\xZZ" ends up as four
    				// literal chars.
    				int hd1 = Character.digit(data.charAt(i+2), 16);
    	    		int hd2 = Character.digit(data.charAt(i+3), 16);
    	    		
    	    		if(hd1 >= 0 && hd2 >= 0)
    	    		{
    	    			// e.g. "\x4F": hd1 4 and hd2 15 give 0x4F.
    	    			int val = hd2;
    	        		val += hd1 << 4;
    	        		
    	        		baos.write(val);
    	        		i += 3;
    	        		continue;
    	    		}
    			}
    			
    			// check for <xx> strings
    			if(i + 4 < data.length() &&
    				data.charAt(i + 1) == '<' &&
    				data.charAt(i + 4) == '>')
    			{
    				// An unknown two-letter name falls through to the later checks and is not
    				// consumed.
    				String st = data.substring(i+2, i+4);
    				if("bs".equals(st))
    				{
    					baos.write((byte)8);
    					i += 4;
    					continue;
    				}
    				else if("lf".equals(st))
    				{
    					baos.write((byte)10);
    					i += 4;
    					continue;
    				}
    				else if("vt".equals(st))
    				{
    					baos.write((byte)11);
    					i += 4;
    					continue;
    				}
    				else if("ff".equals(st))
    				{
    					baos.write((byte)12);
    					i += 4;
    					continue;
    				}
    				else if("cr".equals(st))
    				{
    					baos.write((byte)13);
    					i += 4;
    					continue;
    				}
    				else if("so".equals(st))
    				{
    					baos.write((byte)14);
    					i += 4;
    					continue;
    				}
    				else if("si".equals(st))
    				{
    					baos.write((byte)15);
    					i += 4;
    					continue;
    				}
    				else if("em".equals(st))
    				{
    					baos.write((byte)25);
    					i += 4;
    					continue;
    				}
    				else if("fs".equals(st))
    				{
    					baos.write((byte)28);
    					i += 4;
    					continue;
    				}
    				else if("gs".equals(st))
    				{
    					baos.write((byte)29);
    					i += 4;
    					continue;
    				}
    				else if("rs".equals(st))
    				{
    					baos.write((byte)30);
    					i += 4;
    					continue;
    				}
    				else if("us".equals(st))
    				{
    					baos.write((byte)31);
    					i += 4;
    					continue;
    				}
    			}
    			
    			// check for <xxx> strings
    			if(i + 5 < data.length() &&
    				data.charAt(i + 1) == '<' &&
    				data.charAt(i + 5) == '>')
    			{
    				String st = data.substring(i+2, i+5);
    				if("nul".equals(st))
    				{
    					baos.write((byte)0);
    					i += 5;
    					continue;
    				}
    				else if("soh".equals(st))
    				{
    					baos.write((byte)1);
    					i += 5;
    					continue;
    				}
    				else if("stx".equals(st))
    				{
    					baos.write((byte)2);
    					i += 5;
    					continue;
    				}
    				else if("etx".equals(st))
    				{
    					baos.write((byte)3);
    					i += 5;
    					continue;
    				}
    				else if("eot".equals(st))
    				{
    					baos.write((byte)4);
    					i += 5;
    					continue;
    				}
    				else if("enq".equals(st))
    				{
    					baos.write((byte)5);
    					i += 5;
    					continue;
    				}
    				else if("ack".equals(st))
    				{
    					baos.write((byte)6);
    					i += 5;
    					continue;
    				}
    				else if("bel".equals(st))
    				{
    					baos.write((byte)7);
    					i += 5;
    					continue;
    				}
    				else if("tab".equals(st))
    				{
    					baos.write((byte)9);
    					i += 5;
    					continue;
    				}
    				else if("dle".equals(st))
    				{
    					baos.write((byte)16);
    					i += 5;
    					continue;
    				}
    				else if("dc1".equals(st))
    				{
    					baos.write((byte)17);
    					i += 5;
    					continue;
    				}
    				else if("dc2".equals(st))
    				{
    					baos.write((byte)18);
    					i += 5;
    					continue;
    				}
    				else if("dc3".equals(st))
    				{
    					baos.write((byte)19);
    					i += 5;
    					continue;
    				}
    				else if("dc4".equals(st))
    				{
    					baos.write((byte)20);
    					i += 5;
    					continue;
    				}
    				else if("nak".equals(st))
    				{
    					baos.write((byte)21);
    					i += 5;
    					continue;
    				}
    				else if("syn".equals(st))
    				{
    					baos.write((byte)22);
    					i += 5;
    					continue;
    				}
    				else if("etb".equals(st))
    				{
    					baos.write((byte)23);
    					i += 5;
    					continue;
    				}
    				else if("can".equals(st))
    				{
    					baos.write((byte)24);
    					i += 5;
    					continue;
    				}
    				else if("sub".equals(st))
    				{
    					baos.write((byte)26);
    					i += 5;
    					continue;
    				}
    				else if("esc".equals(st))
    				{
    					baos.write((byte)27);
    					i += 5;
    					continue;
    				}
    				else if("del".equals(st))
    				{
    					baos.write((byte)127);
    					i += 5;
    					continue;
    				}
    			}
    			
    			if(i + 1 < data.length())
    			{
    				char ch2 = data.charAt(i + 1);
    				
    				if(ch2 == '\\')
    				{
    					baos.write('\\');
    					i++;
    					continue;
    				}
    				else if(ch2 == 'a')
    				{
    					baos.write(7);
    					i++;
    					continue;
    				}
    				else if(ch2 == 'b')
    				{
    					baos.write(8);
    					i++;
    					continue;
    				}
    				else if(ch2 == 't')
    				{
    					baos.write(9);
    					i++;
    					continue;
    				}
    				else if(ch2 == 'n')
    				{
    					baos.write(10);
    					i++;
    					continue;
    				}
    				else if(ch2 == 'f')
    				{
    					baos.write(12);
    					i++;
    					continue;
    				}
    				else if(ch2 == 'r')
    				{
    					baos.write(13);
    					i++;
    					continue;
    				}
    			}
    		}
    		
    		// ByteArrayOutputStream keeps only the low 8 bits of each char, so chars above 0xFF
    		// are not written as multi-byte sequences.
    		baos.write(data.charAt(i));
    	}
    	
    	return baos.toByteArray();
    }
    
    
    /**
     * Creates a byte array of the given String. The String is interpreted as hex string, where two digits
     * are interpreted as byte.<br>
     * If the length is odd, a leading 0 is added. Spaces, commas, semicolons, colons and dashes are removed,
     * any other char which is not 0-9, A-F or a-f throws IllegalArgumentException.<br>
     * 0x prefixes are allowed, the hex string can be prefixed by 0x. If more than one hex string are
     * in the given string, the prefixed 0x are deleted.
     * E.g.: <b>"0xCD 23 0x2A2F 5a"</b> is the same as <b>"CD 23 2A2F 5a"</b>
     * <p>
     * Convert back with: {@link #toHexString(byte[], int, int)}
     * 
     * @param data
     * @return
     */
    public static byte[] fromHexString(String data)
    {
    	// Null or empty input gives an empty array. Any char other than hex digits and the removed
    	// separators throws IllegalArgumentException, and so do tabs and line breaks.
    	if(data == null || data.length() == 0)
    		return new byte[0];
    	
    	// replaceAll takes regexes, but none of these patterns has a special meaning, so each one
    	// removes literal text.
    	data = data.replaceAll("0x", "");
    	data = data.replaceAll("0X", "");
    	data = data.replaceAll(" ", "");
    	data = data.replaceAll(",", "");
    	data = data.replaceAll(";", "");
    	data = data.replaceAll(":", "");
    	data = data.replaceAll("-", "");
    	
    	// Padding happens after separators are gone, so "A BC" becomes "0ABC", giving 0x0A,0xBC.
    	if(data.length() % 2 != 0)
    		data = "0" + data;
    		
    	 ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
    	for(int i = 0; i < data.length(); i+=2)
    	{
    		int hd1 = Character.digit(data.charAt(i), 16);
    		int hd2 = Character.digit(data.charAt(i+1), 16);
    		
    		// i counts in the cleaned and possibly padded string, not in the input.
    		if(hd1 < 0 || hd2 < 0)
    			throw new IllegalArgumentException("Invalid hex digit on pos:" + i);
    		
    		int val = hd2;
    		val += hd1 << 4;
    		
    		baos.write(val);
    	}
    	
    	return baos.toByteArray();
    }
    
    /**
     * @see #toHexString(byte[], int, int)
     * 
     * @param data
     * @return
     */
    public static String toHexString(byte data)
    {
        byte[] arr = new byte[1];
        arr[0] = data;
        
        return toHexString(arr, 0, 1);
    }

    /**
     * The returned string is prefixed with 0x
     * 
     * @param data
     * 
     * @return
     * 
     * @see #toHexString(byte[], int, int)
     */
    public static String toHexString(byte[] data)
    {
        // A null array throws NullPointerException here.
        return toHexString(data, data.length);
    }
    
    /**
     * Converts byte array data to a hex string. 
     * 
     * @see #toHexString(byte[], int, int)
     */
    public static String toHexString(byte[] data, int len)
    {
        return toHexString(data, 0, len);
    }
    
    /**
     * Converts byte array data to a hex string. The given bytes are concatenated to a hex string.
     * 
     * @param data the byte array including offset and length
     * 
     * @param offset start of valid data (inclusive)
     * @param len length of valid data up to offset + len (exclusive)
     * 
     * @return returns the hex string prefixed with "0x"
     * 
     * @throws ArrayIndexOutOfBoundsException if offset, len does not fit within the byte array
     */
    public static String toHexString(byte[] data, int offset, int len)
    {
        // A local builder, distinct from the shared static one, so no locking is needed.
        StringBuffer sb = new StringBuffer("0x");
        
        for(int i = offset; i < (offset + len); i++)
        {
            // asUInt keeps 0..255, so Integer.toHexString gives at most two lowercase digits
            // instead of "ffffff80". e.g. {0x0A, (byte)0xFF} gives "0x0aff", and len 0 gives "0x".
            String val = Integer.toHexString(FoxUtils.asUInt(data[i]));
            if(val.length() == 1)
                sb.append("0");
            
            sb.append(val);
        }
        
        return sb.toString();
    }
    
    
    
    /**
     * Calculates a sum check byte (8 bit) by adding all bytes of <i>data</i>.
     * 
     * @param data
     * @param offset
     * @param len
     * @return
     */
    public static byte getAdditionCheckSumByte(byte[] data, int offset, int len)
    {
        // Sums signed bytes. Each differs from its unsigned value by 0 or 256, so the low 8 bits
        // match the unsigned sum: 0x80 + 0x90 is -128 + -112 = -240 and gives 0x10, as 128 + 144 =
        // 272 does. Int overflow also keeps the low 8 bits.
        int sum = 0;
        for(int i = offset; i < (offset + len); i++)
        {
            sum += data[i];
        }
        
        // % keeps the sign, so sum % 256 lies in -255..255; asByte reduces it to the low 8 bits.
        return FoxUtils.asByte(sum % 256);
    }
    
    /**
     * Calculates a xor check byte (8 bit) by xor-ing all bytes of <i>data</i>.
     * 
     * @param data
     * @param offset
     * @param len
     * @return
     */
    public static byte getXorCheckSumByte(byte[] data, int offset, int len)
    {
        int sum = 0;
        for(int i = offset; i < (offset + len); i++)
        {
            // Sign extension sets the upper 24 bits, but asByte keeps only the low 8, e.g. 0x0F ^
            // 0xF0 gives 0xFF.
            sum ^= data[i];
        }
        
        return FoxUtils.asByte(sum);
    }
    
    
    
    /**
     * Absolute gets leave bb's position unchanged, and limit is clamped to bb.limit(). Returns an
     * optional leading '-' followed by the digits before the first non-digit. The result may be ""
     * or "-" alone, which Integer.parseInt rejects.
     */
    public static String parseIntChars(ByteBuffer bb, int position, int limit)
    {
        StringBuffer sbuff = new StringBuffer();
        
        int pos = position;
        int lim = limit;
        int hlim = bb.limit();
        if(lim > hlim)
            lim = hlim;
        
        
        // first is the optional sign
        if(pos < lim && (char)bb.get(pos) == '-')
        {
            sbuff.append((char)bb.get(pos));
            pos++;
        }
        
        // second, isDigit all chars
        while(pos < lim && Character.isDigit((char)bb.get(pos)))
        {
            sbuff.append((char)bb.get(pos));
            pos++;
        }
        
        return sbuff.toString();
    }
    
    /**
     * delimiter is a set of chars, and any one of them ends the scan. The delimiter is not
     * included and bb's position is untouched. With no delimiter found, it reads up to the clamped
     * limit.
     */
    public static String parseCharsToDelimiter(ByteBuffer bb, String delimiter, int position, int limit)
    {
        StringBuffer sbuff = new StringBuffer();
        
        int pos = position;
        int lim = limit;
        int hlim = bb.limit();
        if(lim > hlim)
            lim = hlim;
        
        
        while(pos < lim && delimiter.indexOf((char)bb.get(pos)) == -1)
        {
            sbuff.append((char)bb.get(pos));
            pos++;
        }
        
        return sbuff.toString();
    }
    
    
    /**
     * Checks if the given String contains only valid ASCII chars. This means, the String
     * is not null or empty and only chars in range between 0 and 127.
     * 
     * @param value
     * @return
     */
    public static boolean isValidASCII(String value)
    {
        if(value == null || value.length() == 0)
            return false;
        
        // getBytes uses the platform default charset, so the check runs on that encoding of the
        // string.
        for(byte c : value.getBytes())
        {
            // bytes above 127 are negative
            if(c < 0)
                return false;
        }
        
        return true;
    }
    
    /**
     * Checks if the given String is a valid hex string. The hex string may start with 0x.
     * 
     * @param value
     * @return
     */
    public static boolean isValidHex(String value)
    {
        if(value == null || value.length() == 0)
            return false;
        
        String val;
        // Only a lowercase "0x" prefix is stripped. Unlike fromHexString, odd length and
        // separators are rejected. A bare "0x" passes, since nothing remains to check.
        if(value.startsWith("0x"))
            val = value.substring(2);
        else
            val = value;
        
        try
        {
            if(val.length() % 2 != 0)
                return false;
            
            for(byte c : val.toUpperCase().getBytes())
            {
                // 0x30..0x39 are ASCII '0'..'9' and 0x41..0x46 are 'A'..'F'.
                if(c < 0x30 || c > 0x39)
                {
                    if(c < 0x41 || c > 0x46)
                        return false;
                }
                
            }
            
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
