package com.melbevia.xdocreport.util;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 是否为空（null、""或只有空白字符）
	 * @param str
	 * @return
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

}
