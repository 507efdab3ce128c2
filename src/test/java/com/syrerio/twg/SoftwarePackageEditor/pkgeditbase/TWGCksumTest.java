/*
 * Checks TWGCksum against the standard cksum check value for "123456789", 0x377A6011, which
 * cksum_ptr returns high byte first.
 */
package com.syrerio.twg.SoftwarePackageEditor.pkgeditbase;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TWGCksumTest {
	@Test
	public void givesTheValueOfCksum() throws Exception {
		TWGCksum cksum = new TWGCksum();
		byte[] data = "123456789".getBytes("UTF8");
		cksum.add(data, data.length);
		assertArrayEquals(new byte[] { 0x37, 0x7A, 0x60, 0x11 }, cksum.cksum_ptr());
	}
}
