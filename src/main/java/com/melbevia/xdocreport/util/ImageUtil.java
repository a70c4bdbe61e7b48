package com.melbevia.xdocreport.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片尺寸工具类
 */
public class ImageUtil {

	/**
	 * 尺寸Map中宽度的键
	 */
	public static String imgWidthName = "imgWidth";
	/**
	 * 尺寸Map中高度的键
	 */
	public static String imgHightName = "imgHight";

	/**
	 * 按临界图片宽度计算尺寸：宽于临界宽度时等比缩小到临界宽度，否则保持原尺寸
	 * @param width  图片宽度
	 * @param height 图片高度
	 * @param criticalWidth 临界图片宽度
	 * @return 新的宽度和高度（键为imgWidthName、imgHightName）
	 */
	public static Map<String, Float> getCalculateSize(float width, float height, float criticalWidth) {
		if (width > criticalWidth) {
			height = height * criticalWidth / width;
			width = criticalWidth;
		}
		Map<String, Float> sizeMap = new HashMap<String, Float>();
		sizeMap.put(imgWidthName, width);
		sizeMap.put(imgHightName, height);
		return sizeMap;
	}

}
