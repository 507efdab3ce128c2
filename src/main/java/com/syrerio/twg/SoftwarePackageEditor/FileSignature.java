/*
 * Signs and verifies single files with detached DSA signatures kept in a companion file named by
 * adding .sig, using the key classes of FilePackSignature. updateSig builds the message from the
 * file's length and a TWGCksum checksum of its full contents. write signs that message and stores
 * a header string followed by the raw signature, and verify rebuilds the message and checks it
 * against the bytes after that header. main runs one signing or check, or handles a list of file
 * names read from standard input.
 */
package com.syrerio.twg.SoftwarePackageEditor;

import com.syrerio.twg.SoftwarePackageEditor.pkgeditbase.TWGCksum;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Signature;

public class FileSignature {
	private final static String HEADER_COMMENT = "The blue yak is on the red trail";

	/**
	 * True only for a name containing .sig whose file begins with the header written by writeUTF.
	 * A null name gives false, and a file too short for the header throws an IOException.
	 */
	public static boolean isSignatureFile(String file) throws IOException {
		DataInputStream sigin = null;
		try {
			if (file == null) {
				return false;
			}
			if ((file.lastIndexOf(".sig")) == -1) {
				return false;
			}
			sigin = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			if (!sigin.readUTF().equals(HEADER_COMMENT)) {
				return false;
			}
			return true;
		}
		finally {
			if (sigin != null) {
				sigin.close();
			}
		}
	}
	
	public static boolean exists(String file)
	{
		return (new File(file + ".sig")).exists();
	}

	/**
	 * Writes file + ".sig" as a writeUTF header (two length bytes, then the 32-byte string)
	 * followed by the signature bytes. Signature and key errors are printed and not rethrown, so
	 * only IOException reaches the caller.
	 */
	public static void write(String privateKeyHex, String file) throws IOException {
		DataOutputStream sigout = null;
		try {
			File f = new File(file);
			Signature dsaSignature = Signature.getInstance("DSA");
			dsaSignature.initSign(new FilePackSignature.dsaPrivateKey(privateKeyHex));

			updateSig(dsaSignature, f);

			sigout = new DataOutputStream(new FileOutputStream(file + ".sig"));
			sigout.writeUTF(HEADER_COMMENT);
			sigout.write(dsaSignature.sign());
		}
		catch (java.security.NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		}
		catch (java.security.SignatureException e3) {
			e3.printStackTrace();
		}
		catch (java.security.InvalidKeyException e4) {
			e4.printStackTrace();
		}
		finally {
			if (sigout != null) {
				sigout.close();
			}
		}
	}

	public static boolean verify(String publicKeyHex, String file) throws IOException {
		DataInputStream sigin = null;
		try {
			File f = new File(file);
			Signature dsaSignature = Signature.getInstance("DSA");
			dsaSignature.initVerify(new FilePackSignature.dsaPublicKey(publicKeyHex));

			updateSig(dsaSignature, f);

			sigin = new DataInputStream(new BufferedInputStream(new FileInputStream(file + ".sig")));
			if (!sigin.readUTF().equals(HEADER_COMMENT)) {
				return false;
			}

			// The buffer is the whole .sig length, more than what follows the header, so the loop
			// reads to end of file and keeps only total bytes. An 80-byte file with its 34-byte
			// header yields 46 signature bytes.
			byte[] inBytes = new byte[(int) (new File(file + ".sig").length())];
			int total = 0;
			int amtRead = 0;
			
			while ((amtRead = sigin.read(inBytes, total, inBytes.length - total)) != -1) {
				total += amtRead;
			}
			byte[] packNumBytes = new byte[total];
			System.arraycopy(inBytes, 0, packNumBytes, 0, total);

			return dsaSignature.verify(packNumBytes);
		}
		catch (java.security.NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		}
		catch (java.security.SignatureException e3) {
			e3.printStackTrace();
		}
		catch (java.security.InvalidKeyException e4) {
			e4.printStackTrace();
		}
		finally {
			if (sigin != null) {
				sigin.close();
			}
		}
		return false;
	}

	/**
	 * Order matters: the decimal length goes in first, then the checksum bytes, and write and
	 * verify must match. The whole file is read into one array sized by its length.
	 */
	private static void updateSig(Signature sig, File f) throws java.io.IOException, java.security.SignatureException {
		DataInputStream filein = null;
		try {
			sig.update(Long.toString(f.length()).getBytes("UTF8"));
			TWGCksum cksum = new TWGCksum();
			filein = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
			byte[] inbuf = new byte[(int) f.length()];
			filein.readFully(inbuf);
			cksum.add(inbuf, inbuf.length);
			sig.update(cksum.cksum_ptr());
		}
		finally {
			if (filein != null) {
				filein.close();
			}
		}
	}

	public static void main(String[] args) throws java.io.IOException {
		BufferedReader textIn = null;
		try {
			if (args.length == 3 && args[0].equals("w")) {
				write(args[1], args[2]);
				System.out.println("Signature file successfully written.");
			}
			// Verify a single file
			else if (args.length == 3 && args[0].equals("v")) {
				if (verify(args[1], args[2])) {
					System.out.println("This is a valid signature file.");
				}
				else {
					System.out.println("This is an invalid signature file.");
				}
			}
			// Sign or verify all files named in the list on standard input
			else if (args.length == 2 && (args[0].equals("ws") || args[0].equals("vs"))) {
				boolean write = args[0].equals("ws");
				String fileName = null;
				textIn = new BufferedReader(new InputStreamReader(System.in));
				// Each input line is taken as a file name; an IOException on any file ends the
				// whole run through the outer catch.
				while ((fileName = textIn.readLine()) != null) {
					if (write) {
						write(args[1], fileName);
					}
					else {
						if (!verify(args[1], fileName)) {
							System.out.println("Invalid signature: " + fileName);
						}
					}
				}
				System.out.println("Done!");
			}
			else {
				System.out.println("Usage:");
				System.out.println("	FileSignature w  <private key> <filename> Writes file");
				System.out.println("	FileSignature v  <public key>  <filename> Verifies file");
				System.out.println("	FileSignature ws <private key>            Writes files from file list on standard input");
				System.out.println("	FileSignature vs <public key>             Verifies files from file list on standard input");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (textIn != null) {
				textIn.close();
			}
		}

	}
}
