/*
 * Computes lowercase hex MD5 digests of a string's UTF-8 bytes or of a file's contents. Both
 * methods share one static MessageDigest, which keeps state between update and digest and is not
 * thread-safe, so each use holds a shared lock. The string version turns any failure into
 * HttpAccessException, while the file version prints the error and returns null.
 */
package com.valrovan.sdk.util;

import com.valrovan.sdk.common.Constant;
import com.valrovan.sdk.exception.HttpAccessException;
import com.valrovan.sdk.open.SDKErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.locks.ReentrantLock;

public class Md5Util {

	private static ReentrantLock reentrantLock = new ReentrantLock(false);
	private static MessageDigest md5;

	static {
		// If MD5 is unavailable, md5 stays null and each later call fails: the string version
		// throws HttpAccessException and the file version returns null.
		md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public static String getMd5(String str) throws HttpAccessException {
		if (str == null)
			return null;
		String md5Str = "";
		try {
			// lockInterruptibly throws if the thread is interrupted; the finally block checks
			// isHeldByCurrentThread so it unlocks only a lock that was actually taken.
			reentrantLock.lockInterruptibly();
			md5.update(str.getBytes("UTF-8"));
			// digest also resets the MessageDigest, so the next caller starts from a clean state.
			byte[] bytes = md5.digest();
			md5Str = bufferToHex(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpAccessException(SDKErrorCode.ENCRYPT_ERROR, Constant.Message.MCRYPT_ENCRYPT_ERROR, e);
		} finally {
			try {
				if (reentrantLock.isHeldByCurrentThread()) {
					reentrantLock.unlock();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new HttpAccessException(SDKErrorCode.ENCRYPT_ERROR, Constant.Message.MCRYPT_ENCRYPT_ERROR, e);
			}

		}
		return md5Str;

	}

	public static String getMd5(File file) {
		FileInputStream in = null;
		String md5Str = null;
		try {
			reentrantLock.lockInterruptibly();
			in = new FileInputStream(file);
			FileChannel ch = in.getChannel();
			// Maps the whole file read-only and feeds the buffer to the digest in one call.
			MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			md5.update(byteBuffer);
			md5Str = bufferToHex(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reentrantLock.isHeldByCurrentThread()) {
					reentrantLock.unlock();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return md5Str;

	}

	private static String bufferToHex(byte bytes[]) {
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Pads single-digit values: byte 0x0A gives "a", which becomes "0a", so each byte
			// yields two characters and an MD5 yields 32.
			if (Integer.toHexString(bytes[i] & 0xFF).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(bytes[i] & 0xFF));
			else
				md5StrBuff.append(Integer.toHexString(bytes[i] & 0xFF));
		}
		return md5StrBuff.toString().toLowerCase();
	}

}
