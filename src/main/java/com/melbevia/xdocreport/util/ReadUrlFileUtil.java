/*
 * Reads a URL's whole body into a byte array and, when useImageSize is false, decodes it as an
 * image and stores its pixel width and height in static fields. The method locks the class, so a
 * caller reading those fields under the same lock sees its own picture's size.
 */
package com.melbevia.xdocreport.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * 读取网络文件（图片）
 */
public class ReadUrlFileUtil {

	/**
	 * 最近读取的图片宽度（读取时锁住本类，调用方须在同一锁内读取）
	 */
	public static float imgWidth;
	/**
	 * 最近读取的图片高度
	 */
	public static float imgHight;

	/**
	 * 读取网络图片
	 * @param url 图片地址
	 * @param useImageSize 是否使用图片原始尺寸（false时解析图片并记录宽高到imgWidth、imgHight）
	 * @return 图片内容
	 * @throws Exception 读取失败
	 */
	public static synchronized byte[] readIimage(String url, boolean useImageSize) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new URL(url).openStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Closed in finally so a failed read still releases the stream.
			in.close();
		}
		byte[] data = out.toByteArray();
		if (!useImageSize) {
			BufferedImage sourceImg = ImageIO.read(new ByteArrayInputStream(data));
			imgWidth = sourceImg.getWidth();
			imgHight = sourceImg.getHeight();
		}
		return data;
	}

}
