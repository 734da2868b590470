/*
 * Builds compact HS256 JSON Web Tokens. The one-argument sign puts the value into sub and iat
 * claims, then hands them with the app key's secret from SessionManager to the general sign. That
 * method serializes a fixed header and the claims, joins their base64url forms with a dot and
 * appends the HMAC-SHA256 of that joined string. All text is taken as UTF-8, so the signature
 * covers exactly the bytes that are encoded.
 */
package com.ralnevan.android.utils;

import android.util.Base64;

import com.ralnevan.android.SessionManager;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes JSON Web Tokens signed with HMAC SHA-256 (HS256).
 */
public final class JwtUtils {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String HS256 = "HS256";
	private static final String HMAC_SHA256 = "HmacSHA256";

	private JwtUtils() {
	}

	/**
	 * Signs {"sub": value, "iat": now in seconds} with the app key's secret.
	 */
	public static String sign(String value) {
		JSONObject claims = new JSONObject();
		try {
			claims.put("sub", value);
			// iat is in whole seconds: the millisecond clock is divided and truncated, e.g. 12999
			// ms gives 12.
			claims.put("iat", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		// The secret is read from the session on every call, so a key changed later signs only the
		// tokens made after it.
		return sign(claims, SessionManager.getInstance().getAppKey().getSecret(), HS256);
	}

	/**
	 * @return header.claims.signature, each part base64url without padding
	 * @throws IllegalArgumentException for an algorithm other than HS256
	 */
	public static String sign(JSONObject claims, String secret, String alg) {
		// The algorithm is checked before anything is built, so an unsupported alg never yields a
		// partial token.
		if (!HS256.equals(alg)) {
			throw new IllegalArgumentException("Unsupported JWT algorithm: " + alg);
		}
		JSONObject header = new JSONObject();
		try {
			header.put("alg", HS256);
			header.put("typ", "JWT");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		// This header.claims string is both the MAC input and the start of the returned token.
		String signingInput = encode(header.toString().getBytes(UTF_8)) + "."
				+ encode(claims.toString().getBytes(UTF_8));
		try {
			Mac mac = Mac.getInstance(HMAC_SHA256);
			// The secret's UTF-8 bytes are used directly as the HMAC key.
			mac.init(new SecretKeySpec(secret.getBytes(UTF_8), HMAC_SHA256));
			return signingInput + "." + encode(mac.doFinal(signingInput.getBytes(UTF_8)));
		} catch (GeneralSecurityException e) {
			// Checked crypto failures become unchecked, so callers need no try block.
			throw new IllegalStateException("Cannot sign with " + HMAC_SHA256, e);
		}
	}

	private static String encode(byte[] bytes) {
		// NO_WRAP keeps line breaks out of the token and NO_PADDING drops the trailing '='
		// characters, as the compact token form needs.
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
