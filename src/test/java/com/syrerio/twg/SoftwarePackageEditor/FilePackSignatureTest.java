/*
 * Tests FilePackSignature on real zip packs built in a temporary folder. Signing needs the marker
 * text in the zip comment, and verification passes only with the matching public key. Each test
 * fills the key buffers through makeKeys, or the g command of main, before building, signing and
 * checking a pack.
 */
package com.syrerio.twg.SoftwarePackageEditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePackSignatureTest {
	/**
	 * The tests expect signFilePack to refuse a pack whose zip comment lacks this text.
	 */
	private static final String MARKER = "Tivoli IT Director Exported File Pack";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so these buffers start empty until makeKeys fills
	 * them.
	 */
	private StringBuffer pub = new StringBuffer();
	private StringBuffer priv = new StringBuffer();
	private StringBuffer otherPub = new StringBuffer();

	// The contents are over 64 KB, so the search for the marker stops before the start of the pack
	private String makePack(String comment) throws Exception {
		File pack = folder.newFile();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
		zip.putNextEntry(new ZipEntry("PackDef.fp"));
		zip.write("definition".getBytes("UTF8"));
		zip.putNextEntry(new ZipEntry("PackCont.blk"));
		byte[] contents = new byte[70000];
		// Random bytes hardly compress, so the stored entry stays close to 70000 bytes.
		new Random().nextBytes(contents);
		zip.write(contents);
		zip.setComment(comment);
		zip.close();
		return pack.getPath();
	}

	/**
	 * Only the public half of the second pair is kept, as a wrong key for the negative checks.
	 */
	private void makeKeys() throws Exception {
		FilePackSignature.generateKeyPair(pub, priv);
		FilePackSignature.generateKeyPair(otherPub, new StringBuffer());
	}

	@Test
	public void signThenVerify() throws Exception {
		makeKeys();
		String pack = makePack(MARKER);
		// An unsigned pack must fail, so the later true result comes from the signature.
		assertFalse(FilePackSignature.verifyPackSignature(pub.toString(), pack));
		assertTrue(FilePackSignature.signFilePack(priv.toString(), pack));
		assertTrue(FilePackSignature.verifyPackSignature(pub.toString(), pack));
		assertFalse(FilePackSignature.verifyPackSignature(otherPub.toString(), pack));
		// Signing and verifying must leave the pack closed in this process.
		assertFalse(isOpen(pack));
	}

	@Test
	public void refusesPackWithoutMarker() throws Exception {
		makeKeys();
		String pack = makePack("another comment");
		// The bytes are read first to show the refused sign left the file unchanged.
		byte[] before = Files.readAllBytes(Paths.get(pack));
		assertFalse(FilePackSignature.signFilePack(priv.toString(), pack));
		assertArrayEquals(before, Files.readAllBytes(Paths.get(pack)));
		assertFalse(FilePackSignature.verifyPackSignature(pub.toString(), pack));
		// The multi-key check must fail too, even with the pair's own public key in the list.
		assertFalse(FilePackSignature.verifySignatureMultiKey(new Vector(Arrays.asList(pub.toString())).elements(), pack));
	}

	private static boolean isOpen(String pack) throws Exception {
		// Each entry here stands for a descriptor open in this process; comparing canonical paths
		// matches the pack however its path was written.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; i < fds.length; i++) {
			if (fds[i].getCanonicalPath().equals(new File(pack).getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void signsAndVerifiesPackWithCommentOver255Bytes() throws Exception {
		makeKeys();
		// 37 marker characters plus 250 zeros give a 287-byte comment, too long for a one-byte
		// length.
		StringBuffer comment = new StringBuffer(MARKER);
		for (int i = 0; i < 250; i++) {
			comment.append('0');
		}
		String pack = makePack(comment.toString());
		assertTrue(FilePackSignature.signFilePack(priv.toString(), pack));
		assertTrue(FilePackSignature.verifyPackSignature(pub.toString(), pack));
	}

	@Test
	public void verifySignatureMultiKey() throws Exception {
		makeKeys();
		String pack = makePack(MARKER);
		FilePackSignature.signFilePack(priv.toString(), pack);
		Vector keys = new Vector();
		keys.add(otherPub.toString());
		// elements() is called again for each check because an Enumeration can be walked only
		// once.
		assertFalse(FilePackSignature.verifySignatureMultiKey(keys.elements(), pack));
		keys.add(pub.toString());
		assertTrue(FilePackSignature.verifySignatureMultiKey(keys.elements(), pack));
		assertFalse(isOpen(pack));
	}

	@Test
	public void mainGeneratesKeyPairsThatSignAndVerify() throws Exception {
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The output buffer replaces System.out, and finally restores it even if main throws.
			System.setOut(new PrintStream(out, true, "UTF8"));
			FilePackSignature.main(new String[] { "g", "2" });
		}
		finally {
			System.setOut(oldOut);
		}
		// The output must show two pairs, Pub.0/Priv.0 and Pub.1/Priv.1, in lowercase hex; groups
		// 1 and 2 capture the first pair.
		Matcher m = Pattern.compile("Pub\\.0 = ([0-9a-f]+)\\s+Priv\\.0 = ([0-9a-f]+)\\s+Pub\\.1 = [0-9a-f]+\\s+Priv\\.1 = [0-9a-f]+").matcher(out.toString("UTF8"));
		assertTrue(m.find());
		String pack = makePack(MARKER);
		assertTrue(FilePackSignature.signFilePack(m.group(2), pack));
		assertTrue(FilePackSignature.verifyPackSignature(m.group(1), pack));
	}
}
