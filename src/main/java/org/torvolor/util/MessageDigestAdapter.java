/*
 * Wraps a single MessageDigest to hash a stream or a string's bytes, returning raw bytes or a
 * lowercase hex string. Every public method is synchronized because they all share digest_, and
 * each resets it afterwards so one call's input never leaks into the next.
 */
package org.torvolor.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestAdapter {
	
	private MessageDigest digest_;

	public MessageDigestAdapter(String algorithm) throws NoSuchAlgorithmException {
		digest_ = MessageDigest.getInstance(algorithm);
	}

	public synchronized String digest(InputStream input) throws IOException {
		return toHexString(digestArray(input));
	}
	
	public synchronized String digest(String input) {
		return toHexString(digestArray(input));
	}

	public synchronized byte[] digestArray(InputStream input) throws IOException{
		try {
			byte[] buffer = new byte[4096];
			while (true) {
				int ch = input.read(buffer, 0, buffer.length);
				// read returns -1 only at end of stream, and a zero-byte read just loops again.
				if (ch < 0) break;
				digest_.update(buffer, 0, ch);
			}
		} catch (IOException e) {
			// 途中まで読んだ分を捨てて、次の呼び出しに残さない
			digest_.reset();
			throw e;
		}
		byte[] digest = digest_.digest();
		digest_.reset();
		return digest;
	}
	
	public synchronized byte[] digestArray(String input) {
		// getBytes uses the platform default charset, so hashes of non-ASCII text depend on it.
		byte[] digest = digest_.digest(input.getBytes());
		digest_.reset();
		return digest;
	}
	
	
	private String toHexString(byte[] bytes) {
		 StringBuffer builder = new StringBuffer(bytes.length * 2);
		 for (int i = 0; i < bytes.length; i++) {
		     // Masking with 0xFF stops negative bytes from sign-extending. For example, the byte
		     // 0x0A gives "a", which is padded to "0a".
		     String s = Integer.toHexString(bytes[i] & 0xFF);
		     if (s.length() == 1) builder.append("0");
		         builder.append(s);
		 	}
		 return builder.toString();
	}
}
