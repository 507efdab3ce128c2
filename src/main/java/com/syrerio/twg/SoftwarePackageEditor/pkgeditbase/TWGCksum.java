package com.syrerio.twg.SoftwarePackageEditor.pkgeditbase;

// The checksum of the Unix cksum command: the POSIX CRC of the bytes, then of their length
public class TWGCksum {
	/**
	 * A negative crc has its top bit set, which the shift drops, so the polynomial is folded in.
	 */
	private int crc = 0;
	private long length = 0;

	public TWGCksum() {
	}

	public void add(byte[] buf, int len) {
		for (int i = 0; i < len; i++) {
			crc = update(crc, buf[i]);
		}
		length += len;
	}

	/**
	 * Leaves crc and length unchanged, so more data may still be added afterwards.
	 */
	public byte[] cksum_ptr() {
		int sum = crc;
		// The length follows the data, low byte first, until no bits are left
		for (long n = length; n != 0; n >>>= 8) {
			sum = update(sum, (int) n);
		}
		sum = ~sum;
		return new byte[] { (byte) (sum >>> 24), (byte) (sum >>> 16), (byte) (sum >>> 8), (byte) sum };
	}

	private static int update(int crc, int b) {
		crc ^= (b & 0xff) << 24;
		for (int i = 0; i < 8; i++) {
			crc = (crc < 0) ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}
}
