/*
 * Signs and verifies zip-based file packs with DSA, storing the signature as hex text inside the
 * zip archive comment after a fixed marker string. buildMessage feeds the CRC, time and size of
 * two named entries into a Signature object. signFilePack then finds the marker by scanning
 * backward from the end of the file and rewrites the comment length and comment in place, while
 * the two verify methods read the hex back and check it. Every key is the hex text of one DSA
 * value sharing the static p, q and g held here, and generateKeyPair makes new pairs with those
 * same parameters.
 */
package com.syrerio.twg.SoftwarePackageEditor;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FilePackSignature {
	// DSA domain parameters 
	private static BigInteger p = new BigInteger("9dbea0e1a87bfcd9dda5c9b5ca7176d51cee1f1bd1b2884562ecd2ce2ef01084f3dfb3a6ad62548cc801a4cfc37c95450745e28fffb1856297bc0a6c4208e409a0e758d2ec29fca418bade8fb7ddc7e31f47c944ddee4e2921a995ed75426eebcb24ac706392968daca4e273e4b20202c4362232ea15188c377a7f2c00f89519", 16);
	private static BigInteger q = new BigInteger("b5bb0a23eb2e79e21f218a882d19f85a7ccfcdf1", 16);
	private static BigInteger g = new BigInteger("91ae7b12f27537abe24109173da1ec943512ebef24c55ba4cb8682f29475c25305494cc25120e376e303050193cddcdb8711fc2a2039f6330739d2ee901a339747fd8298b9d2810d8ddc9765ffae55da4763efc45727b606a036ee7edd6c950ca9ff68999795251692b16e4324a3abe741b8e7a056ed83f1b250a237f66938ef", 16);

	/**
	 * Hands out the shared static p, q and g, so every key built in this class uses the same
	 * domain parameters as generateKeyPair.
	 */
	public static class dsaParams implements DSAParams {
		dsaParams() {
		}

		public java.math.BigInteger getP() {
			return p;
		}

		public java.math.BigInteger getQ() {
			return q;
		}

		public java.math.BigInteger getG() {
			return g;
		}
	}

	/**
	 * Single parameters instance returned by getParams of both key classes.
	 */
	private static dsaParams dsa_params = new dsaParams();

	public static class dsaPublicKey implements DSAPublicKey {
		private BigInteger y;

		/**
		 * keyHex is parsed as base 16, so "1f" gives y = 31; text that isn't hex throws
		 * NumberFormatException, which none of the callers' catch clauses handle.
		 */
		public dsaPublicKey(String keyHex) {
			y = new BigInteger(keyHex, 16);
		}

		public java.math.BigInteger getY() {
			return y;
		}

		public DSAParams getParams() {
			return dsa_params;
		}

		public String getAlgorithm() {
			return "DSA";
		}

		public String getFormat() {
			return null;
		}

		public byte[] getEncoded() {
			return null;
		}

		public String toString() {
			return y.toString(16);
		}
	}

	public static class dsaPrivateKey implements DSAPrivateKey {
		private BigInteger x;

		/**
		 * Same parsing as dsaPublicKey: the hex text of x, with non-hex input throwing
		 * NumberFormatException.
		 */
		public dsaPrivateKey(String keyHex) {
			x = new BigInteger(keyHex, 16);
		}

		public java.math.BigInteger getX() {
			return x;
		}

		public DSAParams getParams() {
			return dsa_params;
		}

		public String getAlgorithm() {
			return "DSA";
		}

		public String getFormat() {
			return null;
		}

		public byte[] getEncoded() {
			return null;
		}

		public String toString() {
			return x.toString(16);
		}
	}

	/**
	 * Returns true only when the comment was rewritten; a missing marker or any caught I/O or
	 * signature error yields false, with the error printed.
	 */
	public static boolean signFilePack(String privateKeyHex, String packPath) {
		ZipFile zipFile = null;
		RandomAccessFile ra = null;
		try {
			// Generate signature from the pack
			Signature dsaSignature = Signature.getInstance("DSA");
			dsaSignature.initSign(new dsaPrivateKey(privateKeyHex));
			// The message is built from the zip's entry metadata, and the zip is closed before the
			// same file is reopened for writing.
			zipFile = new ZipFile(packPath);
			buildMessage(zipFile, dsaSignature);
			zipFile.close();
			byte[] signature = dsaSignature.sign();

			// Write to the pack using RandomAccessFile
			ra = new RandomAccessFile(packPath, "rw");

			// Find the marker at the start of the zip comment
			int markerLength = "Tivoli IT Director Exported File Pack".getBytes("UTF8").length;
			// Scanning starts with the last markerLength bytes (37 for this marker) and moves
			// toward the start of the file one byte per pass.
			ra.seek(ra.length() - markerLength);
			byte[] markerBuf = new byte[markerLength];
			boolean foundMarker = false;
			long markerPos = 0;
			// A zip comment is at most 65535 bytes, so the marker can't begin farther than that
			// from the end.
			long minPos = Math.max(0, ra.length() - 65535);
			int offset = 0;
			while (ra.getFilePointer() > minPos) {
				markerPos = ra.getFilePointer();
				ra.readFully(markerBuf);
				if ((new String(markerBuf, "UTF8")).equals("Tivoli IT Director Exported File Pack")) {
					foundMarker = true;
					break;
				}
				ra.seek(ra.length() - (markerLength + offset));
				offset++;
			}
			if (!foundMarker) {
				return false;
			}
			// The two bytes just before the comment are the archive's comment-length field, low
			// byte first: bytes 0x96 0x00 give 150.
			ra.seek(markerPos - 2);
			int oldLength = ra.read() + ra.read()*256;
			int newLength = 0;
			ra.seek(markerPos - 2);
			// The signature bytes become hex text so the comment stays printable; the verify
			// methods turn it back into bytes with toByteArray.
			String sigString = (new BigInteger(signature)).toString(16);
			String packComment = "Tivoli IT Director Exported File Pack";
			byte[] comment = (packComment + sigString).getBytes("UTF8");
			// Pad the comment with zeroes so it is at least as long as the previous comment
			if (oldLength > comment.length) {
				for (int i = 0; i < oldLength - comment.length; i++) {
					packComment+="0";
				}
				comment = (packComment + sigString).getBytes("UTF8");
			}
			newLength = comment.length;

			// The length is written low byte first, so 300 becomes 0x2C then 0x01, and the comment
			// follows over the old one.
			ra.write(newLength & 0xff);
			ra.write((newLength >>> 8) & 0xff);
			ra.write(comment);
			ra.close();
			return true;
		}
		catch (java.io.IOException e1) {
			e1.printStackTrace();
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
			// closePack runs on every path, including the early return when no marker is found.
			closePack(zipFile, ra);
		}
		return false;
	}

	/**
	 * Returns true only if the hex after the marker verifies, under the given public key, against
	 * the message built from the same two entries.
	 */
	public static boolean verifyPackSignature(String publicKeyHex, String packPath) {
		ZipFile zipFile = null;
		RandomAccessFile ra = null;
		try {
			Signature dsaSignature = Signature.getInstance("DSA");
			dsaSignature.initVerify(new dsaPublicKey(publicKeyHex));
			zipFile = new ZipFile(packPath);
			buildMessage(zipFile, dsaSignature);
			zipFile.close();

			ra = new RandomAccessFile(packPath, "r");

			int markerLength = "Tivoli IT Director Exported File Pack".getBytes("UTF8").length;
			ra.seek(ra.length() - markerLength);
			byte[] markerBuf = new byte[markerLength];
			boolean foundMarker = false;
			long markerPos = 0;
			long minPos = Math.max(0, ra.length() - 65535);
			int offset = 0;
			while (ra.getFilePointer() > minPos) {
				markerPos = ra.getFilePointer();
				ra.readFully(markerBuf);
				if ((new String(markerBuf, "UTF8")).equals("Tivoli IT Director Exported File Pack")) {
					foundMarker = true;
					break;
				}
				ra.seek(ra.length() - (markerLength + offset));
				offset++;
			}
			if (!foundMarker) {
				return false;
			}
			ra.seek(markerPos - 2);
			int commentLength = ra.read() + ra.read()*256;
			// The comment is taken to end at the file's end, so the hex starts markerLength bytes
			// into it. For a 10000-byte file with a 150-byte comment, reading starts at 9887 and
			// takes 113 bytes.
			ra.seek(ra.length() - commentLength + markerLength);
			byte[] packNum = new byte[commentLength - markerLength];

			// Check for commentLength == 0

			if (packNum.length == 0) {
				System.out.println("This file pack is not signed");
				return false;
			}

			ra.readFully(packNum);

			String packNumString = new String(packNum, "UTF8");
			// Zero padding added during signing drops out when the hex is parsed.
			BigInteger packNumBigInt = new BigInteger(packNumString, 16);
			byte[] packNumBytes = packNumBigInt.toByteArray();

			return dsaSignature.verify(packNumBytes);

		}
		catch (java.io.IOException e1) {
			e1.printStackTrace();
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
			closePack(zipFile, ra);
		}
		return false;
	}

	/**
	 * Tries each public key in turn and returns true at the first that verifies; an empty
	 * enumeration or no match gives false. Every element must be a hex key String.
	 */
	public static boolean verifySignatureMultiKey(Enumeration pubKeys, String packPath) {
		ZipFile zipFile = null;
		RandomAccessFile ra = null;
		try {
			Signature dsaSignature = Signature.getInstance("DSA");
			zipFile = new ZipFile(packPath);

			ra = new RandomAccessFile(packPath, "r");

			int markerLength = "Tivoli IT Director Exported File Pack".getBytes("UTF8").length;
			ra.seek(ra.length() - markerLength);
			byte[] markerBuf = new byte[markerLength];
			boolean foundMarker = false;
			long markerPos = 0;
			long minPos = Math.max(0, ra.length() - 65535);
			int offset = 0;
			while (ra.getFilePointer() > minPos) {
				markerPos = ra.getFilePointer();
				ra.readFully(markerBuf);
				if ((new String(markerBuf, "UTF8")).equals("Tivoli IT Director Exported File Pack")) {
					foundMarker = true;
					break;
				}
				ra.seek(ra.length() - (markerLength + offset));
				offset++;
			}
			if (!foundMarker) {
				return false;
			}
			ra.seek(markerPos - 2);
			int commentLength = ra.read() + ra.read()*256;
			ra.seek(ra.length() - commentLength + markerLength);
			byte[] packNum = new byte[commentLength - markerLength];

			// Check for commentLength == 0

			if (packNum.length == 0) {
				System.out.println("This file pack is not signed");
				return false;
			}

			ra.readFully(packNum);

			String packNumString = new String(packNum, "UTF8");
			BigInteger packNumBigInt = new BigInteger(packNumString, 16);
			byte[] packNumBytes = packNumBigInt.toByteArray();
			while (pubKeys.hasMoreElements()) {
				dsaSignature.initVerify(new dsaPublicKey((String) pubKeys.nextElement()));
				// The message is fed again for each key, because initVerify resets the Signature
				// and verify consumes the data it has gathered.
				buildMessage(zipFile, dsaSignature);
				if (dsaSignature.verify(packNumBytes)) {
					return true;
				}
			}
			zipFile.close();

		}
		catch (java.io.IOException e1) {
			e1.printStackTrace();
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
			closePack(zipFile, ra);
		}
		return false;
	}

	/**
	 * Closes whichever resources were opened; under the Closeable contract, closing a ZipFile the
	 * caller already closed has no effect.
	 */
	private static void closePack(ZipFile zipFile, RandomAccessFile ra) {
		try {
			if (zipFile != null) {
				zipFile.close();
			}
			if (ra != null) {
				ra.close();
			}
		}
		catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Signs metadata rather than entry bytes: the CRC, modification time and uncompressed size of
	 * PackDef.fp and then PackCont.blk, each as base-36 text, in this fixed order. A size of 1000
	 * adds the text "rs". If either entry is absent, getEntry returns null and the next call
	 * throws NullPointerException.
	 */
	private static void buildMessage(ZipFile zipFile, Signature dsaSignature) throws java.io.UnsupportedEncodingException, java.security.SignatureException {
		ZipEntry packDef = zipFile.getEntry("PackDef.fp");
		dsaSignature.update(Long.toString(packDef.getCrc(), 36).getBytes("UTF8"));
		dsaSignature.update(Long.toString(packDef.getTime(), 36).getBytes("UTF8"));
		dsaSignature.update(Long.toString(packDef.getSize(), 36).getBytes("UTF8"));

		ZipEntry packCont = zipFile.getEntry("PackCont.blk");
		dsaSignature.update(Long.toString(packCont.getCrc(), 36).getBytes("UTF8"));
		dsaSignature.update(Long.toString(packCont.getTime(), 36).getBytes("UTF8"));
		dsaSignature.update(Long.toString(packCont.getSize(), 36).getBytes("UTF8"));
	}

	/**
	 * Both buffers are cleared and refilled with the hex of the new y and x. The pair is made with
	 * the class's fixed p, q and g, so it fits dsaPublicKey and dsaPrivateKey; provider failures
	 * become KeyException.
	 */
	public static void generateKeyPair(StringBuffer publicKey, StringBuffer privateKey) throws java.security.KeyException {
		KeyPairGenerator generator;
		try {
			SecureRandom random = new SecureRandom();
			generator = KeyPairGenerator.getInstance("DSA");
			generator.initialize(new DSAParameterSpec(p, q, g), random);
			KeyPair pair = generator.generateKeyPair();
			DSAPublicKey pub = (DSAPublicKey) pair.getPublic();
			publicKey.setLength(0);
			publicKey.append(pub.getY().toString(16));
			DSAPrivateKey priv = (DSAPrivateKey) pair.getPrivate();
			privateKey.setLength(0);
			privateKey.append(priv.getX().toString(16));
		}
		catch (java.security.NoSuchAlgorithmException e) {
			throw new java.security.KeyException("DSA not supported error creating keys");
		}
		catch (java.security.InvalidAlgorithmParameterException e) {
			throw new java.security.KeyException("DSA parameters not supported error creating keys");
		}
	}

	public static void main(String[] args) {
		// Accepts g with an optional count, or s and v with a key and a file name; anything else,
		// including ? or no arguments, prints the usage text.
		if (!(args.length < 1 || args[0].equals("?") || (args[0].equals("s") && args.length < 3) || (args[0].equals("v") && args.length < 3)) && (args[0].equals("s") || args[0].equals("v") || args[0].equals("g"))) {
			if (args[0].equals("g")) {
				StringBuffer publicKey = new StringBuffer();
				StringBuffer privateKey = new StringBuffer();
				int numKeys = 1;
				// Generate a specified number of keys
				if (args.length > 1) {
					try {
						numKeys = Integer.parseInt(args[1]);
					}
					catch (NumberFormatException e) {
						numKeys = 1;
					}
				}

				// The same two buffers are reused, and a failed pair is reported without stopping
				// the later ones.
				for (int i = 0; i < numKeys; i++) {
					try {
						generateKeyPair(publicKey, privateKey);
						System.out.println("Pub." + i + " = " + publicKey);
						System.out.println("Priv." + i + " = " + privateKey);
					}
					catch (java.security.KeyException e) {
						e.printStackTrace();
						System.out.println("Key generation failed.");
					}
				}
			}
			// Sign the file pack
			else if (args[0].equals("s")) {
				if (signFilePack(args[1], args[2])) {
					System.out.println("File pack successfully signed.");
				}
				else {
					System.out.println("Error signing file pack.");
				}
			}
			// Verify the file pack
			else {
				if (verifyPackSignature(args[1], args[2])) {
					System.out.println("This is a valid file pack");
				}
				else {
					System.out.println("This is not a valid signed file pack");
				}
			}
		}
		else {
			System.out.println("Usage :");
			System.out.println("\tFilePackSignature g <Number of Keys>        \t\t Generate Key Pair"); 
			System.out.println("\tFilePackSignature v <public key> <filename> \t\t Veifies pack"); 
			System.out.println("\tFilePackSignature s <private key> <filename>\t\t Signs pack"); 
		}
	}
}
