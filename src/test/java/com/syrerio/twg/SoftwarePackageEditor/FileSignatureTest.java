/*
 * Tests FileSignature with key pairs from FilePackSignature.generateKeyPair. verify accepts what
 * write produced only with the matching public key and unchanged contents. main signs or checks
 * each file named on standard input, and exists and isSignatureFile recognise the .sig file.
 */
package com.syrerio.twg.SoftwarePackageEditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSignatureTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StringBuffer pub = new StringBuffer();
	private StringBuffer priv = new StringBuffer();

	private File makeFile(String name, String text) throws Exception {
		File f = folder.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF8"));
		return f;
	}

	/**
	 * Feeds input to System.in and captures System.out, restoring both in finally, then returns
	 * what main printed.
	 */
	private String runMain(String input, String... args) throws Exception {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes("UTF8")));
			System.setOut(new PrintStream(out, true, "UTF8"));
			FileSignature.main(args);
		}
		finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		return out.toString("UTF8");
	}

	@Test
	public void writeThenVerify() throws Exception {
		FilePackSignature.generateKeyPair(pub, priv);
		String file = makeFile("a.txt", "some text").getPath();
		FileSignature.write(priv.toString(), file);
		assertTrue(FileSignature.verify(pub.toString(), file));

		StringBuffer otherPub = new StringBuffer();
		FilePackSignature.generateKeyPair(otherPub, new StringBuffer());
		assertFalse(FileSignature.verify(otherPub.toString(), file));

		// Same length with one letter changed, so the failure comes from the contents, not the
		// size.
		Files.write(new File(file).toPath(), "some texT".getBytes("UTF8"));
		assertFalse(FileSignature.verify(pub.toString(), file));
	}

	@Test
	public void mainSignsAndVerifiesFilesNamedOnStandardInput() throws Exception {
		FilePackSignature.generateKeyPair(pub, priv);
		File a = makeFile("a.txt", "first");
		File b = makeFile("b.txt", "second");
		// One path per line; main reads the names to sign or check from standard input.
		String names = a.getPath() + "\n" + b.getPath() + "\n";
		runMain(names, "ws", priv.toString());
		Files.write(b.toPath(), "changed".getBytes("UTF8"));
		// After b changed, only b should be reported, which shows each file is checked on its own.
		String out = runMain(names, "vs", pub.toString());
		assertTrue(out.contains("Invalid signature: " + b.getPath()));
		assertFalse(out.contains("Invalid signature: " + a.getPath()));
	}

	@Test
	public void existsAndIsSignatureFile() throws Exception {
		FilePackSignature.generateKeyPair(pub, priv);
		String signed = makeFile("signed.txt", "text").getPath();
		String unsigned = makeFile("unsigned.txt", "text").getPath();
		FileSignature.write(priv.toString(), signed);
		assertTrue(FileSignature.exists(signed));
		// A file's signature is expected beside it, at its path plus .sig.
		assertTrue(FileSignature.isSignatureFile(signed + ".sig"));
		assertFalse(FileSignature.exists(unsigned));
		// A plain .txt path is not taken as a signature file.
		assertFalse(FileSignature.isSignatureFile(unsigned));
	}
}
