/*
 * Builds signed query strings: signUrl sorts the parameters by key and joins them as key=value
 * pairs. It then appends a sign that computeSign derives by removing line breaks, passing the text
 * to DesUtils.encrypt and handing that result to StringUtils.md5.
 */
package com.eltario.teamcall.signing;

import com.eltario.android.utils.DesUtils;
import com.eltario.android.utils.StringUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UrlSigner {
	/**
	 * 对整个url签名，携带签名后的地址返回
	 * 
	 * @param url
	 *            原地址，参数没有签名之前的
	 * @param params
	 *            每次url请求的参数
	 * @return 签名后的url
	 */
	public static String signUrl(String url, Map<String, String> params) {
		// 参数按键名排序
		List<String> keys = new LinkedList<String>(params.keySet());
		Collections.sort(keys);
		StringBuilder secondUrl = new StringBuilder();
		for (String key : keys) {
			secondUrl.append(key).append("=").append(params.get(key))
					.append("&");
		}
		// Drops the trailing &; params must hold at least one entry, because with none lastIndexOf
		// gives -1 and deleteCharAt throws.
		secondUrl.deleteCharAt(secondUrl.lastIndexOf("&"));
		String s1 = secondUrl.toString().trim();
		// For {b=2, a=1} the result is url?a=1&b=2&sign= followed by computeSign of a=1&b=2.
		secondUrl.append("&").append("sign=").append(computeSign(s1));
		return url + "?" + secondUrl.toString().trim();
	}

	/**
	 * 计算签名值
	 * 
	 * @param targetString
	 *            待需要签名的字符串
	 * @return 签名后字符串，出错时为空串
	 */
	public static String computeSign(String targetString) {
		String ms = "";
		try {
			targetString = targetString.trim();
			targetString = targetString.replaceAll("\r", "");
			targetString = targetString.replaceAll("\n", "");
			String desString = DesUtils.encrypt(targetString.trim().replaceAll(
					"\r", "").replaceAll("\n", ""));
			desString = desString.trim();
			desString = desString.replaceAll("\r", "");
			desString = desString.replaceAll("\n", "");
			ms = StringUtils.md5(desString);
		} catch (Throwable t) {
		}
		return ms;
	}
}
