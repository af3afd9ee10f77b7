/*
 * Streams a file through MD5 in BUFF_SIZE chunks and returns the digest as hex text.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/** 文件的 MD5，32 位小写十六进制 */
	public static String getFileMD5String(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[AutoUpdate.BUFF_SIZE];
			int len;
			while ((len = in.read(buffer)) > 0) {
				md.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		// Signum 1 keeps the number positive, and %032x restores leading zero digits, so the
		// result is always 32 characters.
		return String.format("%032x", new BigInteger(1, md.digest()));
	}
}
