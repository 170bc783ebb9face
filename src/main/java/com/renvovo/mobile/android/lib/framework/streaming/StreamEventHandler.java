package com.renvovo.mobile.android.lib.framework.streaming;

/**
 * The StreamEventHandler serves as a base for handling data from
 * HTTP streams.
 */
public abstract class StreamEventHandler {

	/**
	 * Object used as an index for our offsets and array access into raw data
	 */
	public class OffsetIndex {
		private int offset;
		
		public OffsetIndex() {
			offset = 0;
		}
		
		/**
		 * Increments the index by specified value
		 * @param offsetIncrement
		 */
		public void incrementBy(int offsetIncrement) {
			if (offsetIncrement < 0) {
				throw new IllegalArgumentException("Cannot increment offset" +
						" by a negative number (" + offsetIncrement + ")");
			} else {
				offset += offsetIncrement;
			}
		}

		/**
		 * @return the current index
		 */
		public int currentIndex() {
			return offset;
		}
	}
	
	/**
	 * Returns the next byte in the stream, then
	 * increments the index by 1
	 * @param data
	 * @param offset
	 * @return the byte
	 */
	protected static byte getByte(byte[] data, OffsetIndex offset) {
		byte result = data[offset.currentIndex()];
		offset.incrementBy(1);
		return result;
	}
	
	/**
	 * Gets an int starting from the specified offset.
	 * @param data
	 * @param offset
	 * @return the int
	 */
	protected static int getInt(byte[] data, int offset) {
		int result = 0x00;
		for (int i = offset + 3; i > offset - 1; i--) {
			result <<= 8;
			result ^= (int)data[i] & 0xFF;
		}
		return result;
	}
	
	/**
	 * Gets an int starting from the specified offset, then increments the offset by 4
	 * @param data
	 * @param offset
	 * @return the int
	 */
	protected static int getInt(byte[] data, OffsetIndex offset) {
		int result = getInt(data, offset.currentIndex());
		offset.incrementBy(4);
		return result;
	}
	
	/**
	 * Gets a long starting from the specified offset.
	 * @param data
	 * @param offset
	 * @return the long
	 */
	protected static long getLong(byte[] data, int offset) {
		long result = 0x00;
		for (int i = offset + 7; i > offset - 1; i--) {
			result <<= 8;
			result ^= (long)data[i] & 0xFF;
		}
		return result;
	}
	
	/**
	 * Gets a long starting from the specified offset, then increments the offset by 8.
	 * @param data
	 * @param offset
	 * @return the long
	 */
	protected static long getLong(byte[] data, OffsetIndex offset) {
		long result = getLong(data, offset.currentIndex());
		offset.incrementBy(8);
		return result;
	}
	
	/**
	 * Gets a double starting from the specified offset.
	 * @param data
	 * @param offset
	 * @return the double
	 */
	protected static double getDouble(byte[] data, int offset) {
		return Double.longBitsToDouble(getLong(data, offset));
	}
	
	/**
	 * Gets a double starting from the specified offset, then increments the offset by 8.
	 * @param data
	 * @param offset
	 * @return the double
	 */
	protected static double getDouble(byte[] data, OffsetIndex offset) {
		double result = getDouble(data, offset.currentIndex());
		offset.incrementBy(8);
		return result;
	}
	
	/**
	 * Returns a UTF-8 string which is prepended with its length as an int.
	 * @param data
	 * @param offset
	 * @return the UTF-8 string
	 */
	protected static String getLengthPrependedUTF8String( byte[] data, int offset ) {
		int length = getInt(data, offset);
		String result = null;
		try {
			result = new String(data, offset + 4, length, "UTF-8");
		} catch (Exception e) {
			throw new NullPointerException(e.getMessage());
		}
		return result;
	}
	
	/**
	 * Returns a UTF-8 string which is prepended with its length as an int. Increments
	 * given offset object by the length of the string plus 4 for the int containing the length.
	 * @param data
	 * @param offset
	 * @return the UTF-8 string
	 */
	protected static String getLengthPrependedUTF8String( byte[] data, OffsetIndex offset ) {
		int length = getInt(data, offset);	
		String result;
		try {
			result = new String(data, offset.currentIndex(), length, "UTF-8");
		} catch (Exception e) {
			throw new NullPointerException(e.getMessage());
		}
		offset.incrementBy(length);
		return result;
	}	
	
	/**
	 * Get the event name to be processed
	 * @return Name of the event
	 */
	public abstract String getEventName();
	
	/**
	 * Process an event
	 * @param event
	 * @return Result from processing the event
	 */
	public abstract StreamEvent process(StreamEvent event);
}
