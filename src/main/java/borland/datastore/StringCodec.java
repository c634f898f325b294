package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

import java.io.IOException;
import java.text.RuleBasedCollator;
import java.util.Locale;

/**
 * Stores a string as one tag byte, at most maxLength - 3 data bytes, then two zero bytes that mark
 * its end.
 */
class StringCodec extends ValueCodec2
{
	private Locale locale;
	private int collationMode;
	private RuleBasedCollator collator;

	StringCodec(int maxLength, int collationMode, Locale locale, boolean hasValue, RuleBasedCollator collator)
	{
		super();
		// A maxLength below 1 falls back to 32, so at most 29 data bytes.
		if (maxLength < 1) {
			maxLength = 32;
		}
		this.maxLength = maxLength;
		this.locale = locale;
		this.collationMode = collationMode;
		this.hasValue = hasValue;
		this.collator = collator;
	}

	boolean isVariableLength()
	{
		return true;
	}

	int getEncodedSize() throws DataSetException
	{
		return maxLength;
	}

	int getSkipLength(int pos)
	{
		// Tag byte, then data, then the two-byte terminator.
		return skip(cursor.expandBytes(), pos);
	}

	/**
	 * Scans from the first data byte for the first pair of adjacent zero bytes. An empty value
	 * (tag, 0, 0) gives 3. Text past the 0xFF marker is read in byte pairs, as rows write it
	 * (StringEncodingStream), so its terminator is the first zero pair.
	 */
	int skip(byte[] row, int pos)
	{
		// A null is the tag byte alone.
		if ((row[pos] & 0x80) != 0) {
			return 1;
		}
		int dataStart = pos + 1;
		int step = 1;
		do {
			pos += step;
			if (row[pos] == -1 && step == 1 && hasValue) {
				pos++;
				step = 2;
			}
		} while (row[pos] != 0 || row[pos + 1] != 0);
		return pos - dataStart + 1 + 2;
	}

	int set(byte[] row, int pos, Variant inValue)
	{
		if (inValue.isNull()) {
			return setNullValue(row, pos, inValue);
		}

		// A nonzero tag means the value is stored as that tag byte alone.
		row[pos] = (byte) VariantCodec.getNullTag(inValue);
		if (row[pos] != 0) {
			return 1;
		}

		String text = inValue.getString();
		int nchars = text.length();

		// Truncates so tag, data and terminator fit in maxLength. For 32 that is 29 characters.
		if (nchars + 1 + 2 > maxLength) {
			nchars = maxLength - 3;
		}

		if (hasValue) {

			int sourceIndex = 0;
			boolean quoted = false;

			// Starting sourceIndex at 1 skips the opening quote, and the reduced nchars stops the
			// copy before the closing one. "ab" in quotes stores a, b and is left unconverted.
			if (collationMode == 6 && nchars > 1) {
				if (text.charAt(0) == '"' && text.charAt(nchars - 1) == '"') {
					quoted = true;
					sourceIndex = 1;
					nchars--;
				}
			}

			// A zero char would read as part of the terminator, so the value is cut there.
			int zero = text.indexOf(0, sourceIndex);
			if (zero >= 0 && zero < nchars) {
				nchars = zero;
			}

			// The chars are written as rows write them (StringEncodingStream): one byte a char,
			// and from the first char at or above 0xFF a 0xFF marker and two bytes a char.
			// Bytes past the data limit are left in the stream's own buffer and cut by fit.
			int strStart = pos + 1;
			StringEncodingStream out = keyRow.encoder;
			boolean own = out.encode(text.substring(sourceIndex, nchars), row, strStart,
					maxLength - 3, false);
			nchars = fit(own ? out.buffer : row, own ? 0 : strStart, out.end - out.position);
			if (own) {
				System.arraycopy(out.buffer, 0, row, strStart, nchars);
			}
			pos += nchars;

			if (!quoted && collationMode != 0) {
				nchars = convertString(row, strStart, row, strStart, nchars);
			}
		}
		else {
			nchars = writeCollationKey(text, row, pos + 1);
			pos += nchars;
		}

		// The returned size counts the tag, the data and, when written, the two zero bytes.
		if (keyRow.direction == 0 || keyRow.lastKeyColumn != marker) {
			// force termination
			row[++pos] = 0;
			row[++pos] = 0;
			return nchars + 1 + 2;
		}

		return nchars + 1;
	}

	// copy from current index/row/cursor to index/row
	int copyValue(long internalRow, ValueCodec2 srcCodec, byte[] src, int srcOffset, int srcPos, byte[] row,
			int pos) throws DataSetException
	{
		int tag = src[srcPos];

		// A null tag is copied as a single byte with no data or terminator.
		if ((tag & 0x80) != 0) { // null
			row[pos] = (byte) tag;
			return 1;
		}

		row[pos] = 0;

		int nchars = 0;
		int lengthBytes = 0;

		// inline short string?
		if ((tag & 0x20) == 32) {
			lengthBytes = 1;
			nchars = tag & 0x1f;
		}

		else if ((tag & 0x10) == 16) {
			lengthBytes = 3;
			nchars = ((src[srcPos + 1] & 0xff) << 8);
			nchars |= (src[srcPos + 2] & 0xff);
		}

		else {
			srcCodec.prepareRead(src, srcPos);
			BlobInputStream blob = srcCodec.openStream(internalRow);
			try {
				// One byte past the limit lets fit cut the value at a char boundary.
				nchars = fit(row, pos + 1, blob.read(row, pos + 1, maxLength - 2));
			}
			catch (IOException e) {
				nchars = 0;
				// nchars stays 0 if reporting the error returns, so an empty terminated value is
				// written.
				DataSetException.IOException(e);
			}
			if (collationMode != 0) {
				nchars = convertString(row, pos + 1, row, pos + 1, nchars);
			}
			row[pos + 1 + nchars] = 0;
			row[pos + 2 + nchars] = 0;
			return nchars + 1 + 2;
		}

		nchars = fit(src, srcPos + lengthBytes, nchars);

		if (collationMode != 0) {
			nchars = convertString(src, srcPos + lengthBytes, row, pos + 1, nchars);
		}
		else {
			KeyRow.copyBytes(src, srcPos + lengthBytes, row, pos + 1, nchars);
		}

		row[pos + 1 + nchars] = 0;
		row[pos + 2 + nchars] = 0;
		return nchars + 1 + 2;
	}

	int get(int offset, Variant outValue)
	{
		int tag = cursor.readByteAt(offset);

		if ((tag & 0x80) != 0) { // null
			VariantCodec.setNullTag(outValue, tag);
			return 1;
		}

		byte[] key = cursor.expandBytes();
		int length = skip(key, offset) - 3;
		// The bytes are read back as rows read them (StringDecoder).
		keyRow.decoder.decode(key, offset + 1, length);
		outValue.setString(keyRow.decoder.takeString());
		return length + 1 + 2;
	}

	private int convertString(byte[] inRow, int ipos, byte[] row, int pos, int nchars)
	{
		if (hasValue) {

			// Clearing bit 0x20 upper-cases ASCII a-z only. Other bytes pass through unchanged.
			if ((collationMode & 2) != 0) {

				int limit = ipos + nchars;
				// Past the 0xFF marker only the low byte of a pair with a zero high byte is a char.
				int wide = limit;

				ipos--;
				while (++ipos < limit) {
					byte aChar = inRow[ipos];
					if (aChar == -1 && wide == limit) {
						wide = ipos;
					}
					if (aChar >= 'a' && aChar <= 'z' &&
						(ipos < wide || ((ipos - wide) & 1) == 0 && inRow[ipos - 1] == 0)) {
						row[pos] = (byte) (aChar & ~0x20);
					}
					else {
						row[pos] = aChar;
					}
					pos++;
				}
			}
			else {
				// No case rule: the bytes are copied as they are.
				KeyRow.copyBytes(inRow, ipos, row, pos, nchars);
			}
			return nchars;
		}

		// Without hasValue, the bytes are decoded as rows decode them (StringDecoder) and replaced
		// by their collation key.
		keyRow.decoder.decode(inRow, ipos, nchars);
		return nchars = writeCollationKey(keyRow.decoder.takeString(), row, pos);
	}

	/**
	 * Cuts n encoded bytes at start to the data limit, at a char boundary: past the 0xFF marker
	 * a char is a byte pair.
	 */
	private int fit(byte[] bytes, int start, int n)
	{
		if (n + 3 <= maxLength) {
			return n;
		}
		n = maxLength - 3;
		for (int i = start; i < start + n; i++) {
			if (bytes[i] == -1) {
				return n - ((start + n - i - 1) & 1);
			}
		}
		return n;
	}

	private int writeCollationKey(String text, byte[] row, int pos)
	{
		// Without bit 1 or a collator, nothing is written and only the text length is returned.
		if ((collationMode & 1) != 0 && collator != null) {

			byte[] bufferKey = collator.getCollationKey(text).toByteArray();

			if (keyRow.direction != 0 && keyRow.lastKeyColumn == marker) {
				bufferKey = trimKey(bufferKey);
			}
			else {
				bufferKey = compactKey(bufferKey);
			}

			// The key is clipped to the same maxLength - 3 data limit.
			int nchars = bufferKey.length < maxLength - 3 ? bufferKey.length : maxLength - 3;

			System.arraycopy(bufferKey, 0, row, pos, nchars);

			return nchars;
		}

		return text.length();
	}

	/*
	 * Keeps both bytes of each pair until a zero byte pair is seen; from
	 * there on only the second byte of each pair is kept
	 */

	private byte[] compactKey(byte[] bufferKey)
	{
		int i, j, zeroFlag;

		i = zeroFlag = 0;
		j = 0;
		// {1,2,0,0,0,5} becomes {1,2,0,5}. An odd trailing byte is dropped.
		while (i < bufferKey.length - 1) {
			if (bufferKey[i] == 0 && bufferKey[i + 1] == 0) {
				zeroFlag = 1;
			}
			if (zeroFlag == 0) {
				j++;
				bufferKey[j - 1] = bufferKey[i];
			}
			j++;
			bufferKey[j - 1] = bufferKey[i + 1];
			i += 2;
		}

		byte[] tmp = new byte[j];
		System.arraycopy(bufferKey, 0, tmp, 0, j);
		return tmp;
	}

	/*
	 * Cuts the key before the first zero byte pair; without such a pair the
	 * last scanned pair is dropped
	 */

	private byte[] trimKey(byte[] bufferKey)
	{
		int i = 0;

		// The non-short-circuit | makes both increments run, so i always moves by a whole pair.
		// {1,2,0,0,3,4} becomes {1,2}. A key that starts with a zero pair is returned unchanged.
		while (i < bufferKey.length - 1 && (bufferKey[i++] != 0 | bufferKey[i++] != 0)) {
		}
		if (i > 2) {
			byte[] tmp = new byte[i - 2];
			System.arraycopy(bufferKey, 0, tmp, 0, i - 2);
			return tmp;
		}
		return bufferKey;
	}

	void reset(int maxLength)
	{
		this.maxLength = maxLength;
	}

	boolean hasCollator()
	{
		return collator != null;
	}
}
