package com.welnemex.amxtherma.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Formatter;

/**
 * General utility functions to do with bytes, byte arrays and other things
 * that are not covered in this library.
 * */
public abstract class ByteUtilities {
	
	private ByteUtilities() {}
	
	/**
	 * Throws an {@link IllegalArgumentException} if the length of {@code array}
	 * is not less than {@code size}.
	 * */
	public static void enforceSizeLimitOrThrow(byte[] array, int size) {
		// An array of exactly size bytes is rejected, so the largest allowed length is size - 1.
		if (array.length >= size)
			throw new IllegalArgumentException(
					"array must be less than " + size);
	}

	/**
	 * Traverses through <code>barr</code> until null(or end of array)
	 * is reached, outputting as a {@link String} with the correct
	 * encoding.
	 * 
	 * @param e the encoding to use
	 * @param barr the bytes to decode
	 * @param startIndex the index to start traversing
	 * @return the decoded {@link String}
	 */
	public static String bytesToNullTerminatedString(Charset e, byte[] barr, int startIndex) {
		// Decoding stops at the first zero byte or at the end of the array. A zero at startIndex
		// gives an empty string.
		int i = startIndex,
			size = 0;
		while (i < barr.length && barr[i] != (byte) 0){
			i++;
			size++;
		}
		return e.decode(
				ByteBuffer.wrap(barr, startIndex, size)).toString();
	}
	
	/**
	 * Converts a byte array between startIndex and endIndex to a hex string.
	 * startIndex is inclusive, endIndex is non-inclusive.
	 * 
	 * @param a The byte array to traverse
	 * @param startIndex The index to start reading, inclusive
	 * @param endIndex The index to stop reading, non-inclusive
	 * @return The byte array in hex format
	 * */
	public static String bytesToHexString(byte[] a, int startIndex, int endIndex){
		// The capacity is sized for the whole array even when only a range is formatted. This
		// affects only allocation.
		StringBuilder sb = new StringBuilder(a.length * 2);
		Formatter formatter = new Formatter(sb);
		for(int i = startIndex; i < endIndex; i++)
			formatter.format("%02x", a[i]);
		formatter.close();
		return sb.toString();
	}
	
	/**
	 * Converts a whole byte array to a hex string.
	 * 
	 * @param a The byte array to traverse
	 * @return The byte array in hex string format
	 * */
	public static String bytesToHexString(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		Formatter formatter = new Formatter(sb);
		for(byte b : a)
			formatter.format("%02x", b);
		formatter.close();
		return sb.toString();
	}
	
	/**
	 * Converts a byte array into an ambient sense value.
	 * 
	 * @param barr
	 * @param start the offset to start reading
	 * @param end the number of values to read
	 * @return the ambient sense value
	 */
	public static float[] byteArrayToAmbientSense(byte[] barr, int start, int end){
		// Each value is two unsigned big-endian bytes scaled to 0..1, so 0xffff maps to 1.0f. Here
		// end is a count, and the bytes from start to start + end*2 must exist or wrap throws
		// IndexOutOfBoundsException.
		ByteBuffer bb = ByteBuffer.wrap(barr, start, end * 2).order(ByteOrder.BIG_ENDIAN);
		float[] returnArray = new float[end];
		for(int i = 0; i < end; i++)
			returnArray[i] = ((float)bb.getChar() / (float)0xffff);
		return returnArray;
	}
	
	/**
	 * Converts an array of bytes into an array of spectral samples.
	 * Reading always begins at index 0; {@code start} is not used.
	 * 
	 * @param barr raw byte array of samples
	 * @param end number of samples to read
	 * @return array of samples
	 * */
	public static float[] byteArrayToSpectralSense(byte[] barr, int start, int end) {
		// The slice starts at 0, so barr needs at least end*2 bytes.
		ByteBuffer bb = ByteBuffer.wrap(barr, 0, end * 2).order(ByteOrder.BIG_ENDIAN);
			float[] f = new float[end];
			for (int i = 0; i < end; i++)
				f[i] = ((float)bb.getChar() / (float)0xffff);
			return f;
	}

	/**
	 * Converts a short to a byte array in big endian
	 * @param s
	 * @return byte array, in big endian
	 */
	public static byte[] shortToByteArrayBE(short s) {
		return new byte[] { 
			(byte)((s >> 8) & 0xff),
			(byte)(s & 0xff) 
		};
	}	
	
	/**
	 * Converts a char to a byte array in big endian
	 * @param c
	 * @return a byte array, in big endian
	 */
	public static byte[] charToByteArrayBE(char c){
		return new byte[]{
			(byte)((c >> 8) & 0xff),
			(byte)(c & 0xff)
		};
	}
	
	/**
	 * Converts an {@link int} to a byte array in big endian.
	 * 
	 * @param n
	 * @return byte array in big endian
	 */
	public static byte[] intToByteArrayBE(int n){
		return new byte[] {
			(byte) ((n >> 24) & 0xff),
			(byte) ((n >> 16) & 0xff),
			(byte) ((n >> 8) & 0xff),
			(byte) ((n) & 0xff)
		};
	}
	
	public static double[] floatArrayToDoubleArray(float[] farr) {
		return floatArrayToDoubleArray(farr, 0, farr.length);
	}
	
	public static double[] floatArrayToDoubleArray(float[] farr, int sIndex, int eIndex) {
		int s = eIndex - sIndex;
		double[] darr = new double[s];		
		// Index i of the result holds farr[sIndex + i]. If eIndex is less than sIndex, the array
		// size is negative and the allocation throws NegativeArraySizeException.
		for (int i = 0; i < s; i++)
			darr[i] = farr[i+sIndex];
			
		return darr;
	}
	
	public static byte[] intToLittleEndian(int n){
        return new byte[]{
        		(byte) ((n) & 0xff),
                (byte) ((n >>  8) & 0xff),
                (byte) ((n >> 16) & 0xff),
                (byte) ((n >> 24) & 0xff)
        };
	}
	
	/**
	 * Converts a {@link long} to a big endian array.
	 * 
	 * @param l the long to convert
	 * @return a big endian array representing the long
	 */
	public static byte[] longToByteArrayBE(long l){
		return new byte[]{
			(byte) ((l >> 56) & 0xffL),
			(byte) ((l >> 48) & 0xffL),
			(byte) ((l >> 40) & 0xffL),
			(byte) ((l >> 32) & 0xffL),
			(byte) ((l >> 24) & 0xffL),
			(byte) ((l >> 16) & 0xffL),
			(byte) ((l >> 8) & 0xffL),
			(byte) (l & 0xffL)
		};
	}
	
	/**
	 * Converts a {@link float} to a big endian byte array.
	 *
	 * @param f the float to convert
	 * @return a big endian byte array representing the float
	 */
	public static byte[] floatToByteArrayBE(float f){
		return intToByteArrayBE(Float.floatToRawIntBits(f));
	}
	
	public static byte[] floatToByteArrayLE(float x) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(x).array();
	}
	
	public static byte[] doubleToByteArrayBE(double d){
		return longToByteArrayBE(Double.doubleToRawLongBits(d));
	}
	
	
	/**
	 * Converts a boolean to a byte array.
	 * 
	 * @param b
	 *            the bool to convert
	 * @return a byte array representation of the boolean
	 */
	public static byte[] booleanToByteArrayBE(boolean b){
		return new byte[]{(byte) (b ? 1 : 0)};
	}
	
	
	/**
	 * Converts a big endian byte array to a {@link short}.
	 * 
	 * @param barr
	 *            the array to convert
	 * @return a short representing the array, or 0 if the array is invalid
	 */
	public static short byteArrayToShortBE(byte[] barr){
		return byteArrayToShortBE(barr, 0);
	}
	
	
	/**
	 * Converts a big endian byte array to a {@link short}.
	 * 
	 * @param barr
	 *            the array to convert
	 * @param startIndex
	 *            the index to read for the short
	 * @return a short representing the array, or 0 if the array is invalid
	 */
	public static short byteArrayToShortBE(byte[] barr, int startIndex) {
		// Out-of-range input returns 0, which cannot be told apart from a real zero. A negative
		// startIndex is not checked and throws.
		if (barr == null || barr.length < 2 || barr.length < startIndex + 2)
			return 0;

		int high = barr[startIndex] & 0xff;
		high <<= 8;
		int low = barr[startIndex + 1] & 0xff;
		// The cast keeps the sign, so {0xff, 0xfe} gives -2.
		return (short) (high | low);
	}
	
	public static short byteArrayToShortLE(byte[] barr) {
		return byteArrayToShortLE(barr, 0);
	}

	public static short byteArrayToShortLE(byte[] barr, int startIndex) {
		ByteBuffer bb = ByteBuffer.wrap(barr);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// This uses absolute indexing and throws IndexOutOfBoundsException instead of returning 0
		// when fewer than two bytes follow startIndex.
		return bb.getShort(startIndex);
	}
	
	/**
	 * Converts a big endian byte array to a {@link char}.
	 * 
	 * @param barr
	 *            the array to convert
	 * @return a char representing the array, or 0 if the array is invalid
	 */
	public static char byteArrayToCharBE(byte[] barr) {
		return byteArrayToCharBE(barr, 0);
	}
	
	/**
	 * Converts a big endian byte array to a {@link char}.
	 * 
	 * @param barr
	 *            the array to convert
	 * @param startIndex
	 *            the index to read for the char
	 * @return a char representing the array, or 0 if the array is invalid
	 */
	public static char byteArrayToCharBE(byte[] barr, int startIndex) {
		if (barr == null || barr.length < startIndex + 2)
			return 0;
		
		// Masking with 0xff keeps a negative byte from filling the high bits with ones.
		char high = (char) ((barr[startIndex] & 0xff) << 8);
		char low = (char) (barr[startIndex + 1] & 0xff);
		return (char) (high | low);
	}

	public static char byteArrayToCharLE(byte[] barr) {
		return byteArrayToCharLE(barr, 0);
	}
	
	public static char byteArrayToCharLE(byte barr[], int startIndex) {
		// The wrapped buffer starts at startIndex, and getChar reads from that position.
		ByteBuffer buffer = ByteBuffer.wrap(barr, startIndex, 2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer.getChar();
	}
	
	/**
	 * Converts a big endian byte array to an {@link int}.
	 * 
	 * @param barr
	 *            the array to convert
	 * @return an int representing the array, or 0 if the array is invalid
	 */
	public static int byteArrayToIntBE(byte[] barr){
		return byteArrayToIntBE(barr, 0);
	}
	
	/**
	 * Converts a big endian byte array to an {@link int}.
	 * 
	 * @param barr
	 *            the array to convert
	 * @param startIndex
	 *            the index to read for the int
	 * @return an int representing the array, or 0 if the array is invalid
	 */
	public static int byteArrayToIntBE(byte[] barr, int startIndex) {
		if (barr == null || barr.length < 4 || barr.length < startIndex + 4)
			return 0;
		
		// Each byte is masked before shifting so that sign extension cannot set the upper bits.
		return ((barr[startIndex] & 0xff) << 24)
				| ((barr[startIndex + 1] & 0xff) << 16)
				| ((barr[startIndex + 2] & 0xff) << 8)
				| (barr[startIndex + 3] & 0xff);
	}
	
	public static int byteArrayToIntLE(byte[] barr) {
		return byteArrayToIntLE(barr, 0);
	}

	public static int byteArrayToIntLE(byte[] barr, int startIndex) {
		ByteBuffer bb = ByteBuffer.wrap(barr);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt(startIndex);
	}
	
	/**
	 * Converts a big endian byte array to a {@link long}
	 * 
	 * @param barr
	 *            the array to convert
	 * @return a long representing the array
	 */
	public static long byteArrayToLongBE(byte[] barr){
		if (barr == null)
			return 0;
		
		long l = 0;
		// The first byte becomes the most significant. An array longer than 8 bytes gives negative
		// shifts, which Java masks to the low six bits, so the bytes overlap. An empty array gives
		// 0.
		int shift = barr.length * 8 - 8;
		for (byte b : barr) {
			l |= (long) (b & 0xff) << shift;
			shift -= 8;
		}
		
		return l;
	}
	
	public static long byteArrayToLongLE(byte[] barr) {
		if (barr == null)
			return 0;
		
		long l = 0;
		int shift = 0;
		for (byte b : barr) {
			// The first byte is the least significant. From the ninth byte on, the shift wraps
			// modulo 64.
			l |= (long) (b & 0xff) << shift;
			shift += 8;
		}
		
		return l;
	}
	
	/**
	 * Converts a big endian byte array to an {@link float}
	 * 
	 * @param barr
	 *            the array to convert
	 * @return an float representing the array, or 0 if the array is invalid
	 */
	public static float byteArrayToFloatBE(byte[] barr){
		return byteArrayToFloatBE(barr, 0);
	}
	
	
	/**
	 * Converts a big endian byte array to an {@link float}
	 * 
	 * @param barr
	 *            the array to convert
	 * @param startIndex
	 *            the index to read for the float
	 * @return an float representing the array, or 0 if the array is invalid
	 */
	public static float byteArrayToFloatBE(byte[] barr, int startIndex) {
		// This check covers startIndex + 4 past the end. Any other invalid input falls through to
		// byteArrayToIntBE, which also returns 0.
		if (barr == null || barr.length < startIndex + 4)
			return 0;
		
		return Float.intBitsToFloat(byteArrayToIntBE(barr, startIndex));
	}
		
	public static float byteArrayToFloatLE(byte[] barr) {
		return byteArrayToFloatLE(barr, 0);
	}
	
	public static float byteArrayToFloatLE(byte[] barr, int startIndex) {
		ByteBuffer bb = ByteBuffer.wrap(barr);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getFloat(startIndex);
	}
	
	/**
	 * Converts a big endian byte array to an {@link double}
	 * 
	 * @param barr
	 *            the array to convert
	 * @return an double representing the array, or 0 if the array is invalid
	 */
	public static double byteArrayToDoubleBE(byte[] barr) {
		if (barr == null || barr.length < 8)
			return 0;
		
		// Only the first 8 bytes are read; byteArrayToLongBE would fold in every byte.
		return Double.longBitsToDouble(byteArrayToLongBE(Arrays.copyOf(barr, 8)));
	}
	
	public static double byteArrayToDoubleLE(byte[] barr) {
		ByteBuffer bb = ByteBuffer.wrap(barr);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// This is a relative read from position 0. Bytes after the eighth are ignored, and fewer
		// than eight throws BufferUnderflowException.
		return bb.getDouble();
	}
	
	public static double byteArrayToDoubleLE(byte[] barr, int startIndex) {
		ByteBuffer bb = ByteBuffer.wrap(barr);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getDouble(startIndex);
	}

	/**
	 * Converts a byte array to a boolean.
	 * 
	 * @param barr the array to convert
	 * @return the boolean represented, or false if the array is null or empty
	 */
	public static boolean byteArrayToBoolean(byte[] barr) {
		if (barr == null || barr.length == 0)
			return false;
		
		// Any non-zero first byte counts as true, and the remaining bytes are ignored.
		return barr[0] != 0x00;
	}

	/**
	 * Converts a byte array to a string.
	 * 
	 * @param barr the array to convert
	 * @return the string representation
	 */
	public static String byteArrayToString(byte[] barr) {
		if (barr == null)
			return null;
		
		// This decodes with the platform default charset, so non-ASCII bytes can differ between
		// platforms.
		return new String(barr);
	}
	
	/**
	 * Converts a byte array to the correct ASCII value equivalent by going per byte
	 * @param barr the byte array to convert
	 * @param start the starting position
	 * @param len length
	 * 
	 */
	public static String byteArrayToASCIIString(byte[] barr, int start, int len){
		StringBuilder st = new StringBuilder();
		for(int i = start; i < len+start; i++){
			// Casting a byte to char sign-extends, so bytes 0x80-0xff become U+FF80-U+FFFF and not
			// Latin-1 characters.
			st.append((char)barr[i]);
		}
		return st.toString();
	}

	/**
	 * Converts a byte array to a bitset.
	 * 
	 * @param bytes the array to convert
	 * @return the bitset representation
	 */
	public static BitSet bitsetFromByteArray(byte[] bytes) {
	    BitSet bits = new BitSet();
	    for (int i=0; i< bytes.length*8; i++) {
	        // Bytes are read from the end of the array, so the last byte supplies bits 0-7 and the
	        // first byte the highest bits. For example {0x01, 0x80} sets bits 7 and 8.
	        if ((bytes[bytes.length-i/8-1]&(1<<(i%8))) > 0) {
	            bits.set(i);
	        }
	    }
	    return bits;
	}

	/**
	 * Converts a byte to a bitset.
	 * 
	 * @param byte1 the byte to convert
	 * @return the bitset representation
	 */
	public static BitSet bitsetFromByte(byte byte1) {
	    BitSet bits = new BitSet();
	    for (int i=0; i< 8; i++) {
	        if ((byte1&(1<<(i%8))) > 0) {
	            bits.set(i);
	        }
	    }
	    return bits;
	}
	
	public static byte[] bitSetToByteArray(BitSet bits) {
	    // The array gets one byte more than the BitSet's capacity needs, and capacity (size) is
	    // used rather than length. A 64-bit BitSet gives 9 bytes with a trailing zero byte. Bit i
	    // goes to byte i/8 in LSB-first order, which is the reverse of the byte order
	    // bitsetFromByteArray reads.
	    byte[] bytes = new byte[bits.size()/8+1];
	    for (int i=0; i<bits.size(); i++) {
	        if (bits.get(i)) {
	        		bytes[i/8] |= 1<<(i%8);
	        }
	    }
	    return bytes;
	}
	
	public static byte[] double2bytearray(double value) { 
        // doubleToLongBits collapses every NaN to a single form, whereas doubleToByteArrayBE keeps
        // the raw NaN bits.
        long l = Double.doubleToLongBits(value);
         
        byte[] bb = new byte[8];
         
        int i = 0;
        for (int j = 56; j >= 0; j -= 8){
            // The unsigned shift together with the byte cast writes the most significant byte
            // first.
            bb[i++] = (byte)(l>>>j);
        }
        return bb;
    }
	
	/*
	*	Convert little endian byte array to float
	*/
   	public static float arr2float(byte[] data, int start) {     
        byte[] b = new byte[4];   
        int j=0;
        for(int i = start; i < start+4; i++){
        	b[j] = data[i];
        	j++;
        }     
        int i = 0;  
        // The bytes are assembled little endian. For example {0x00, 0x00, 0x80, 0x3f} gives bits
        // 0x3f800000, which is 1.0f.
        for (int shift = 0; shift < 4 * 8; shift += 8) {  
        	i |= (b[shift / 8] & 0xFF) << shift;  
        }  
        return Float.intBitsToFloat(i);
    }
   	
   	public static long arr2long(byte[] data, int start) {     
        // Only four bytes are read, so the result always lies between 0 and 2^32-1.
        byte[] b = new byte[4]; 
        int j=0;
        for(int i = start; i < start+4; i++){
        	b[j] = data[i];
        	j++;
        }     
        long i = 0;  
        for (int shift = 0; shift < 4 * 8; shift += 8) {  
        	// The cast to long comes before the shift, so a high byte of 0x80 or above gives a
        	// positive value up to 0xffffffff and not a sign-extended negative one.
        	i |= (long)(b[shift / 8] & 0xFF) << shift;  
        }  
        return i;
    }
   	
	public static byte[] toByteArray(double[] data) {
		byte[] ret = new byte[data.length * 8];
		for (int i = 0; i < data.length; i++)
			ByteBuffer.wrap(ret, i * 8, 8).putDouble(data[i]);
		return ret;
	}
    
    public static int arr2int(byte[] data, int start) { 
    	// Two bytes are read little endian, so the result always lies between 0 and 65535.
    	int a = (data[start] & 0xff);
    	a |= (data[start + 1] & 0xff) << 8;
    	return a;
    }

	public static double[] toDoubleArray(byte[] data) {
		// Trailing bytes that do not fill a whole group of 8 are dropped.
		double[] ret = new double[data.length / 8];
		for (int i = 0; i < ret.length; i++)
			ret[i] = ByteBuffer.wrap(data, i * 8, 8).getDouble();
		return ret;
	}
    
    public static double arr2double(byte[] data, int start) {     
        byte[] b = new byte[8];   
        int j=0;
        for(int i = start; i < start+8; i++){
        	b[j] = data[i];
        	j++;
        }     
        long i = 0;  
        // 4 * 16 is 64, so all eight bytes are read, least significant first.
        for (int shift = 0; shift < 4 * 16; shift += 8) {  
        	i |= (long)(b[shift / 8] & 0xFF) << shift;
        }  
        return Double.longBitsToDouble(i);
    }
    
    public static short arr2short(byte[] barr){
    	// This reads big endian with no bounds check. Fewer than two bytes throws
    	// ArrayIndexOutOfBoundsException.
    	int high = barr[0] & 0xff;
        high <<= 8;
        int low = barr[1] & 0xff;
        return (short) (high | low);
    }


}
