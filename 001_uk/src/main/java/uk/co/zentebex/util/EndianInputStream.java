/*
 * Reads fixed-width values from a wrapped byte stream in the byte order chosen at construction.
 * Multi-byte values are built from single-byte read() calls, readLong joins two readInt calls and
 * readDouble reinterprets readLong's bits.
 */
package uk.co.zentebex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class EndianInputStream extends FilterInputStream {

	private boolean littleEndian;

	EndianInputStream(InputStream in, boolean littleEndian) {
		super(in);
		this.littleEndian = littleEndian;
	}

	synchronized byte[] readBytes(int len) throws IOException {

		byte[] bytes = null;

		if (len > 0) {
			bytes = new byte[len];
			read (bytes, 0, len);
		}

		return bytes;
	}

	final String readCharsAsString(int len) throws IOException {

		String text = null;

		if (len > 0) {

			char[] chars = new char[len];

			if (littleEndian) {
				for (int j = 0; j < len; j++) {
					// Each char takes two bytes; 0x41 0x00 gives 'A' here, while big-endian
					// expects 0x00 0x41.
					chars[j] = (char) ((read() & 0xff) + ((read() & 0xff) << 8));
				}
			} else {
				for (int j = 0; j < len; j++) {
					chars[j] = (char) ((((read() & 0xff)) << 8) + (read() & 0xff));
				}
			}

			text = new String(chars);
		}

		return text;
	}

	final int readInt() throws IOException {

		int b1 = read();
		int b2 = read();
		int b3 = read();
		int b4 = read();

		if (littleEndian) {
			// Bytes 01 02 03 04 give 0x04030201 here and 0x01020304 below.
			return ((b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0));

		} else {
			return ((b1 << 24) + (b2 << 16) + (b3 << 8) + b4);
		}
	}

	final long readLong() throws IOException {

		if (littleEndian) {
			// Operands are evaluated left to right, so the first int read is the low word here;
			// masking stops its sign extension from clearing the high bits.
			return ((((long) readInt()) & 0xFFFFFFFFL) +
					(((long) readInt()) << 32));

		} else {
			return ((((long) readInt()) << 32) +
					(((long) readInt()) & 0xFFFFFFFFL));

		}
	}

	final double readDouble() throws IOException {

		return Double.longBitsToDouble(readLong());
	}
}
