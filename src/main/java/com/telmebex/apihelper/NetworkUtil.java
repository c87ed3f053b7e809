package com.telmebex.apihelper;

import android.os.Build;

import com.telmebex.util.SdkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

/**
 * Query strings, nonces, request signatures and the user agent of the SDK's requests.
 */
public class NetworkUtil {
	private static final String NONCE_CHARS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * "k1=v1&k2=v2" with keys and values URL-encoded in UTF-8; a null value is sent empty.
	 */
	public static String getParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(NONCE_CHARS.charAt(RANDOM.nextInt(NONCE_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * MD5 of the parameters sorted by key, joined as "k1=v1&k2=v2" without encoding, followed
	 * directly by the secret.
	 */
	public static String getAppSignature(Map<String, String> params, String secret) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=')
					.append(entry.getValue() == null ? "" : entry.getValue());
		}
		sb.append(secret);
		return SdkUtil.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static String getAppUA() {
		return "yzbsdk/1.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
