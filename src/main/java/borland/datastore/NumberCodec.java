/*
 * Packs numbers into row and key byte arrays and reads them back, either as plain big-endian ints,
 * shorts and longs or in tagged forms. In a tagged form the first byte holds flags and, in its low
 * five bits, the count of bytes after it, so encodedLength can step over a value without decoding
 * it. In the tag, 0x80 marks null and 0x40 a non-negative value, and each writer here sets 0x20.
 * Compact writers drop leading zero bytes, float and double writers drop trailing ones, and
 * reverseOrder widens floats and doubles through copyOrdered. Writers return the bytes used.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;

import java.math.BigDecimal;
import java.math.BigInteger;

class NumberCodec
{
	static final int readInt(byte[] row, int pos)
	{
		// Masking each byte with 0xff stops sign extension from filling the higher bits, so FF FF
		// FF FE reads as -2.
		int i = (row[pos++] & 0xff) << 24;
		i |= (row[pos++] & 0xff) << 16;
		i |= (row[pos++] & 0xff) << 8;
		i |= (row[pos] & 0xff);
		return i;
	}

	static final void writeInt(byte[] row, int pos, int i)
	{
		row[pos++] = (byte) (i >> 24);
		row[pos++] = (byte) (i >> 16);
		row[pos++] = (byte) (i >> 8);
		row[pos] = (byte) i;
	}

	static final long readLong(byte[] buffer, int index)
	{
		int hi = (buffer[index++] & 0xff) << 24;
		hi |= (buffer[index++] & 0xff) << 16;
		hi |= (buffer[index++] & 0xff) << 8;
		hi |= (buffer[index++] & 0xff);
		int lo = (buffer[index++] & 0xff) << 24;
		lo |= (buffer[index++] & 0xff) << 16;
		lo |= (buffer[index++] & 0xff) << 8;
		lo |= (buffer[index] & 0xff);
		// The low word is masked to 32 bits because a negative lo would otherwise sign-extend over
		// hi: hi 1 and lo -1 give 0x1FFFFFFFF.
		return ((long) hi) << 32 | ((long) lo) & 0xffffffffL;
	}

	static final void writeLong(byte[] row, int pos, long i)
	{
		int hi = (int) (i >> 32);
		row[pos++] = (byte) (hi >> 24);
		row[pos++] = (byte) (hi >> 16);
		row[pos++] = (byte) (hi >> 8);
		row[pos++] = (byte) hi;
		int lo = (int) i;
		row[pos++] = (byte) (lo >> 24);
		row[pos++] = (byte) (lo >> 16);
		row[pos++] = (byte) (lo >> 8);
		row[pos] = (byte) lo;
	}

	/**
	 * Widens a tagged value to dataSize data bytes and raises the tag's length field to match. The
	 * tag is read before it is rewritten, and each source byte is read just before its own
	 * position is written, so src and dst may be the same bytes. Non-negative values are padded
	 * with zeros, while negatives are inverted and padded with 0xFF. For example, tag 0x62 with
	 * data 3F F0 and dataSize 8 becomes 0x68, then 3F F0 and six zeros, and the call returns 9.
	 */
	static final int copyOrdered(byte[] src, int srcPos, byte[] dst, int dstPos, int dataSize)
	{
		int tag = src[srcPos];
		int length = tag & 0x1f;
		dst[dstPos] = (byte) (tag + dataSize - length);

		// A null still gets its rewritten tag but no data bytes.
		if ((tag & 0x80) == 128) { // null
			return 1;
		}

		int i = 0;
		if ((tag & 0x40) != 0) {
			while (i < length) {
				dstPos++;
				dst[dstPos] = src[++srcPos];
				i++;
			}
			while (i < dataSize) {
				dstPos++;
				dst[dstPos] = 0;
				i++;
			}
		}
		else {
			while (i < length) {
				srcPos++;
				dstPos++;
				dst[dstPos] = (byte) ~src[srcPos];
				i++;
			}
			while (i < dataSize) {
				dstPos++;
				dst[dstPos] = -1;
				i++;
			}
		}

		return 1 + dataSize;
	}

	// size byte/data

	static final double readDouble(byte[] buffer, int index)
	{
		// The stored bytes are the high-order ones, and the second loop shifts them up to fill
		// eight, so 0x62 with 3F F0 reads as 0x3FF0000000000000, which is 1.0.
		int tag = buffer[index];
		int dataSize = tag & 0x1f;

		long result = 0L;
		int i = 0;
		// read out noncompressed value
		while (i < dataSize) {
			result <<= 8;
			result |= (buffer[++index] & 0xffL);
			i++;
		}
		// insert compressed high order zero bytes
		while (i < 8) {
			result <<= 8;
			i++;
		}
		// invert a negative-tagged value whose bits read as non-negative
		if ((tag & 0x40) == 0 && result >= 0) {
			result ^= -1;
		}

		return Double.longBitsToDouble(result);
	}

	// size byte/data
	static final int writeDouble(byte[] row, int pos, double d, boolean reverseOrder)
	{
		// Bytes are written from the top until only zero bits remain, so trailing zero bytes are
		// dropped: 1.0 writes 0x62, 3F F0 and returns 3, and 0.0 writes the tag 0x60 alone.
		long bits = Double.doubleToLongBits(d);

		int index = pos;
		if (bits < 0) {
			row[pos] = (byte) 0x20;
		}
		else {
			row[pos] = (byte) 0x60;
		}

		// loop until no residual value bits left in bits

		while (bits != 0) {
			row[++pos] = (byte) (bits >> 56);
			bits <<= 8;
		}

		row[index] |= (byte) (pos - index);

		// NOTE: source and target are the same array
		if (reverseOrder) {
			return copyOrdered(row, index, row, index, 8);
		}

		return pos - index + 1;
	}

	// size byte/data

	static final float readFloat(byte[] buffer, int index)
	{
		int tag = buffer[index];
		int dataSize = tag & 0x1f;

		int result = 0;
		int i = 0;
		// read out noncompressed value
		while (i < dataSize) {
			result <<= 8;
			result |= (buffer[++index] & 0xff);
			i++;
		}
		// insert compressed high order zero bytes
		while (i < 4) {
			result <<= 8;
			i++;
		}
		// invert a negative-tagged value whose bits read as non-negative
		if ((tag & 0x40) == 0 && result >= 0) {
			// Same rule as for doubles, applied to 32 bits.
			result ^= 0xffffffff;
		}

		return Float.intBitsToFloat(result);
	}

	// size byte/data
	static final int writeFloat(byte[] row, int pos, float f, boolean reverseOrder)
	{
		int bits = Float.floatToIntBits(f);

		int index = pos;
		if (bits < 0) {
			row[pos] = (byte) 0x20;
		}
		else {
			row[pos] = (byte) 0x60;
		}

		// loop until no residual value bits left in bits

		while (bits != 0) {
			row[++pos] = (byte) (bits >> 24);
			bits <<= 8;
		}

		row[index] |= (byte) (pos - index);

		if (reverseOrder) {
			return copyOrdered(row, index, row, index, 4);
		}

		return pos - index + 1;
	}

	// compact write
	// size or key-encoded order byte/data

	static final int writeCompactShort(byte buffer[], int index, int i, boolean reverseOrder)
	{
		// With reverseOrder a negative is stored as its magnitude under the negative tag, so -1
		// gives 0x21, 01. Without reverseOrder the two's-complement bytes are kept, so -1 gives
		// 0x22, FF FF. Zero is the tag 0x60 alone.
		int origin = index;

		if (i < 0) {
			buffer[index] = 0x20;
			if (reverseOrder) {
				i = -i; // take complement
			}
		}
		else {
			buffer[index] = 0x60;
		}

		if (i != 0) {
			byte byte0 = (byte) (i >> 8);
			if (byte0 != 0) {
				buffer[++index] = byte0;
			}
			buffer[++index] = (byte) i;
			buffer[origin] |= (byte) (index - origin);
		}
		return index - origin + 1;
	}

	static final short readCompactShort(byte[] buffer, int index)
	{
		int header = buffer[index];
		int length = header & 0x1f;

		short result = 0;

		while (length > 0) {
			result <<= 8;
			result |= (buffer[++index] & 0xff);
			length--;
		}
		// Only a stored magnitude reads as positive under a negative tag, and plain negatives come
		// back with their sign bit already set.
		if ((header & 0x40) == 0 && result > 0) { // number is negative
			result = (short) -result;
		}
		return result;
	}

	// compact write
	// size or key-encoded order byte/data

	static final int writeCompactInt(byte buffer[], int index, int i, boolean reverseOrder)
	{
		int origin = index;

		if (i < 0) {
			buffer[index] = 0x20;
			if (reverseOrder) {
				i = -i; // take complement
			}
		}
		else {
			buffer[index] = 0x60;
		}

		if (i != 0) {
			byte byte0 = (byte) (i >> 24);
			if (byte0 != 0) {
				buffer[++index] = byte0;
			}
			byte byte1 = (byte) (i >> 16);
			// Once a byte is written, index > origin forces every lower byte out, so only leading
			// zero bytes are dropped: 0x12345 writes 0x63, 01 23 45 and returns 4.
			if (byte1 != 0 || index > origin) {
				buffer[++index] = byte1;
			}
			byte byte2 = (byte) (i >> 8);
			if (byte2 != 0 || index > origin) {
				buffer[++index] = byte2;
			}
			buffer[++index] = (byte) i;
			buffer[origin] |= (byte) (index - origin);
		}
		return index - origin + 1;
	}

	static final int readCompactInt(byte[] buffer, int index)
	{
		int header = buffer[index];
		int length = header & 0x1f;

		int result = 0;

		while (length > 0) {
			result <<= 8;
			result |= (buffer[++index] & 0xff);
			length--;
		}

		if ((header & 0x40) == 0 && result > 0) { // number is ordered-negative
			result = -result;
		}
		return result;
	}

	static final int writeCompactLong(byte[] buffer, int index, long l, boolean reverseOrder)
	{
		int origin = index;

		// write the tag byte
		if (l < 0) { // high bit of l is set (sign == -1)
			buffer[index] = 0x20;
			if (reverseOrder) {
				l = -l; // take complement
			}
		}
		else {
			buffer[index] = 0x60;
		}

		if (l != 0) {

			// A zero high word is skipped entirely. Otherwise all four low bytes follow it, so
			// 0x100000000 writes 0x65, 01, 00 00 00 00.
			int hi = (int) (l >> 32);
			if (hi != 0) {
				byte byte0 = (byte) (hi >> 24);
				if (byte0 != 0) {
					buffer[++index] = byte0;
				}
				byte byte1 = (byte) (hi >> 16);
				if (byte1 != 0 || index > origin) {
					buffer[++index] = byte1;
				}
				byte byte2 = (byte) (hi >> 8);
				if (byte2 != 0 || index > origin) {
					buffer[++index] = byte2;
				}
				buffer[++index] = (byte) hi;
			}

			int lo = (int) (l & 0xffffffffL);

			byte byte0 = (byte) (lo >> 24);
			if (byte0 != 0 || index > origin) {
				buffer[++index] = byte0;
			}
			byte byte1 = (byte) (lo >> 16);
			if (byte1 != 0 || index > origin) {
				buffer[++index] = byte1;
			}
			byte byte2 = (byte) (lo >> 8);
			if (byte2 != 0 || index > origin) {
				buffer[++index] = byte2;
			}
			buffer[++index] = (byte) lo;

			buffer[origin] |= (byte) (index - origin);
		}
		return index - origin + 1;
	}

	/**
	 * Copies the tag after the value so that readTrailingLong can find the value from its end: 5
	 * writes 0x61, 05, 0x61 and returns 3.
	 */
	static final int writeCompactLongSized(byte[] buffer, int index, long value)
	{
		int size = writeCompactLong(buffer, index, value, true);
		buffer[index + size] = buffer[index];
		return size + 1;
	}

	static final long readTrailingLong(byte[] buffer, int index)
	{
		// index points at the trailing tag copy, and stepping back by the data length plus one
		// reaches the leading tag.
		int origin = index - (buffer[index] & 0x1f) - 1;
		return readCompactLong(buffer, origin);
	}

	static final long readCompactLong(byte[] buffer, int index)
	{
		int header = buffer[index];
		int length = header & 0x1f;

		long result = 0;
		while (length > 0) {
			result <<= 8;
			result |= (buffer[++index] & 0xffL);
			length--;
		}

		if ((header & 0x40) == 0 && result > 0) { // number is ordered-negative
			result = -result;
		}

		return result;
	}

	/**
	 * For a decimal the length field already counts the scale byte, so this still gives the whole
	 * encoded size.
	 */
	static final int encodedLength(byte b)
	{
		return (b & 0x1f) + 1;
	}

	static final void writeShort(byte[] row, int pos, int i)
	{
		row[pos++] = (byte) (i >> 8);
		row[pos] = (byte) i;
	}

	static final short readShort(byte[] buffer, int index)
	{
		int byte0 = buffer[index++] & 0xff;
		int byte1 = buffer[index] & 0xff;
		return (short) (byte0 << 8 | byte1);
	}

	// two's complement negation of a big-endian byte array
	private static final void negateBytes(byte[] bytes)
	{
		// Inverts every byte and adds one from the lowest, carrying while a byte wraps to zero, so
		// 01 00 becomes FF 00.
		int carry = 1;
		int i = bytes.length - 1;
		while (i >= 0) {
			bytes[i] ^= -1;
			if (carry != 0) {
				bytes[i]++;
				carry = (bytes[i] == 0) ? 1 : 0;
			}
			--i;
		}
	}

	/**
	 * The value is kept as an unscaled integer: 12.345 at scale 2 moves to 1234.5 and truncates to
	 * 1234, bytes 04 D2. The length argument counts the two header bytes, and data that needs more
	 * room throws through throwBigDecimalPrecision.
	 */
	static final int writeDecimal(byte[] row, int pos, BigDecimal bd, int length,
			int orig_precision, int orig_scale, boolean variableLength) throws DataSetException
	{
		int startPos = pos;

		// two header bytes: tag and scale
		length -= 2;
		if (orig_scale > 0) {
			bd = bd.movePointRight(orig_scale);
		}

		BigInteger bi = bd.toBigInteger();

		int sign = bi.signum(); // the sign of what is kept, so -0.001 at scale 2 is 0
		if (sign < 0) {
			bi = bi.abs();
		}
		byte[] bytes = bi.toByteArray();

		int byteCount = bytes.length;
		// skip a leading zero byte
		int start = 0;
		// toByteArray adds a zero byte when the top bit of the magnitude is set, as 128 gives 00
		// 80, and that byte is not stored.
		if (byteCount > 0 && bytes[0] == 0) {
			start = 1;
		}
		if (byteCount - start > length) {
			DataStoreException.throwBigDecimalPrecision(orig_precision);
		}

		// Variable-length values and zero keep only their significant bytes. A fixed-length value
		// sets 0x80 in the scale byte, which readDecimal tests, and a negative one is complemented
		// so it can be padded with 0xFF to full width.
		if (variableLength || sign == 0) {
			length = byteCount - start;
		}
		else {
			orig_scale += 0x80;

			// negative values are stored complemented
			if (sign < 0) {
				negateBytes(bytes);
			}
		}

		// tag byte: 0x20, the sign flag, and the data length plus the scale byte
		int tagByte = 0x20;
		if (sign >= 0) {
			tagByte |= 0x40;
		}
		// The length field counts the data bytes plus the scale byte, so fixed width 4 holding
		// -1234 at scale 2 gives tag 0x25, scale 0x82, then FF FF FB 2E.
		tagByte += length + 1; // length + 1 for scale byte

		row[pos++] = (byte) tagByte;
		row[pos++] = (byte) orig_scale;

		if (!variableLength) {
			if (sign < 0) {
				while (byteCount - start < length) {
					row[pos++] = -1;
					byteCount++;
				}
			}
			else if (sign > 0) {
				while (byteCount - start < length) {
					row[pos++] = 0;
					byteCount++;
				}
			}
		}

		for (; start < bytes.length; start++) {
			row[pos++] = bytes[start];
		}

		// measure length of encoded value
		return pos - startPos;
	}

	static final BigDecimal readDecimal(byte[] buffer, int index)
	{
		int header = buffer[index++];
		int length = header & 0x1f;

		length--;
		int signum = 0;
		int scale = 0;

		byte scaleByte = buffer[index++];
		// 0x80 in the scale byte marks the fixed-length form, and only that form is stored
		// complemented and padded.
		boolean variableLength = (scaleByte & 0x80) == 0;
		scale = scaleByte & 0x7f;

		// A zero has no data bytes and gets signum 0, which BigInteger needs for an empty
		// magnitude.
		if ((header & 0x40) == 0) { // number is ordered-negative
			signum = -1;
		}
		else if (length > 0) {
			signum = 1;
		}

		// Fixed-length padding is stripped, keeping at least one byte. A negative value keeps the
		// 0xFF before a byte below 0x80, since it is part of the complemented value (-256 is FF 00).
		if (!variableLength) {
			byte b = signum < 0 ? (byte) 0xff : 0;
			while (length > 1 && buffer[index] == b && (b == 0 || buffer[index + 1] < 0)) {
				index++;
				length--;
			}
		}

		byte[] bytes = new byte[length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = buffer[index++];
		}

		// Reading FF FF FB 2E under tag 0x25 strips both FF bytes and then negates FB 2E to 04 D2,
		// which gives -12.34 at scale 2.
		if (!variableLength && signum < 0) {
			negateBytes(bytes);
		}

		return new BigDecimal(new BigInteger(signum, bytes), scale);
	}
}
