/*
 * Signs text with an RSA private key and decodes a stored Base64, URL-encoded key string. Both
 * methods print any exception and return null.
 */
package com.dradalio.ad;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA签名，以及Base64编码内容的解码
 *
 */
final class RsaSigner {
	private String encodedKey;
	
	/**
	 * 构造一个key提供者
	 * @param encodeKey Base64编码的内容
	 */
	public RsaSigner(String encodeKey) {
		this.encodedKey = encodeKey;
	}
	
	/**
	 * 签名
	 * @param content 主文
	 * @param privateKey key
	 * @return
	 */
	public static String sign(String content, String privateKey) {
		try {
			// The key must be Base64 of a PKCS#8 encoding. A decode failure gives null, which
			// makes the spec constructor throw, so sign returns null. The signature is SHA-1 with
			// RSA over the UTF-8 bytes, returned as Base64.
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64Codec.decode(privateKey));//私钥
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);
			java.security.Signature signature = java.security.Signature.getInstance("SHA1WithRSA");
			signature.initSign(priKey);
			signature.update( content.getBytes( "utf-8" ) );//内容数据编码
			byte[] signed = signature.sign();
			return Base64Codec.encode(signed);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Base64解码后再做URL解码
	 * @return
	 */
	final String decodeKey() {
		try {
			return java.net.URLDecoder.decode(new String(Base64Codec.decode(encodedKey)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
