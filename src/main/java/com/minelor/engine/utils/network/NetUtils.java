/*
 * Decodes percent-encoded text as UTF-8, turning + into a space.
 */
package com.minelor.engine.utils.network;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NetUtils {
	public static String urlDecode(String data) throws UnsupportedEncodingException {
		return URLDecoder.decode(data, "UTF-8");
	}
}
