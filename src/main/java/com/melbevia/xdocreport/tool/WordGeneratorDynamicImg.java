/*
 * Builds a Word document from a template, filling text fields from one map and image fields from
 * another, and writes it in the template's own format. Image paths can be local files or http(s)
 * URLs. When useImageSize is false, each image is rescaled through ImageUtil against
 * criticalImgWidth. The steps run in a fixed order: load the template, declare image fields in
 * metadata, build the context with text and then images, and finally process to destFile.
 */
package com.melbevia.xdocreport.tool;

import com.melbevia.xdocreport.constant.TemplateConstant;
import com.melbevia.xdocreport.util.ImageUtil;
import com.melbevia.xdocreport.util.ReadUrlFileUtil;

import fr.opensagres.xdocreport.document.IXDocReport;
import fr.opensagres.xdocreport.document.images.ByteArrayImageProvider;
import fr.opensagres.xdocreport.document.images.FileImageProvider;
import fr.opensagres.xdocreport.document.images.IImageProvider;
import fr.opensagres.xdocreport.document.registry.XDocReportRegistry;
import fr.opensagres.xdocreport.template.IContext;
import fr.opensagres.xdocreport.template.TemplateEngineKind;
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class WordGeneratorDynamicImg {
	 /**
		 * 模版生成word (参数包括固定字段, 动态图片)
		 * 数组类型的图片对应模板标签 key1，key2...，字符串类型的图片对应标签 key
		 * @param sourceFile 模版路径
		 * @param destFile  生成word的路径
		 * @param map				文本Map
		 * @param templateEngine 模版渲染引擎 
		 * @param imageMap  图片Map
		 * @param useImageSize 是否使用图片原始尺寸（false时按临界图片宽度计算尺寸）
		 * @param criticalImgWidth 临界图片宽度 
		 * @throws Exception 
		 */
		public static void generator(String sourceFile, String destFile, Map<String, Object> map,
				String templateEngine, Map<String, Object> imageMap, boolean useImageSize,
				float criticalImgWidth) throws Exception {

			IXDocReport report;
			try (InputStream in = new FileInputStream(new File(sourceFile))) {
				// An engine name that is not velocity, in any case, selects Freemarker. A null
				// name throws a NullPointerException.
				report = XDocReportRegistry.getRegistry().loadReport(in,
						templateEngine.equalsIgnoreCase(TemplateConstant.TEMPLATE_RENDER_VELOCITY) ? TemplateEngineKind.Velocity
								: TemplateEngineKind.Freemarker);
			}
			
			// A null imageMap throws a NullPointerException here. An empty one leaves only the
			// text fields to fill.
			if (imageMap.size() != 0) {
				FieldsMetadata schema = report.createFieldsMetadata();
				for (Map.Entry<String, Object> entry : imageMap.entrySet()) {
					
					// Each element of a String[] gets its own field, numbered from 1, so key logo
					// with two paths declares logo1 and logo2. Values of other types are skipped
					// in both passes.
					if (entry.getValue() instanceof String[]) {
						String imgMetaKey = entry.getKey().toString();

						String[] fileName = (String[]) entry.getValue();
						for (int i = 0; i < fileName.length; i++) {
							schema.addFieldAsImage(imgMetaKey + (i + 1) , useImageSize);
						}
					}
					
					if (entry.getValue() instanceof String) {
						String imgMetaKey = entry.getKey().toString();
						schema.addFieldAsImage(imgMetaKey, useImageSize);
					}
					
				}
				// Setting the metadata before creating the context tells XDocReport that these
				// fields hold images rather than text.
				report.setFieldsMetadata(schema);			
			}
			
			IContext context = report.createContext();
			// The image entries are added after the text map, so they replace any text value
			// stored under the same key.
			context.putMap(map);
			if (imageMap.size() != 0) {
				// These values are reused across images. They only matter when useImageSize is
				// false.
				float imgWidth = 0, imgHight = 0;
				for (Map.Entry<String, Object> entry : imageMap.entrySet()) {
					
					if (entry.getValue() instanceof String[]) {
						String imgMetaKey = entry.getKey().toString();
						
						IImageProvider img = null;
						String[] fileName = (String[]) entry.getValue();
						for (int i = 0; i < fileName.length; i++) {
							
							// A path starting with http:// or https:// is downloaded through
							// ReadUrlFileUtil, and its size is taken from that class's static fields
							// right after, under a lock so that no other thread's download overwrites
							// them in between. Other paths are read from disk.
							if (fileName[i].matches("https?://.*")) {
								synchronized (ReadUrlFileUtil.class) {
									img = new ByteArrayImageProvider(ReadUrlFileUtil.readIimage(fileName[i], useImageSize), useImageSize);
									imgWidth = ReadUrlFileUtil.imgWidth;
									imgHight = ReadUrlFileUtil.imgHight;
								}
							} else {
								File imgFile = new File(fileName[i]);
								// Pixel dimensions are read only when a new size will be computed.
								// In that case the file must be in a format ImageIO can decode.
								if (!useImageSize) {
									BufferedImage sourceImg = ImageIO.read(imgFile);
									imgWidth = sourceImg.getWidth();
									imgHight = sourceImg.getHeight();
								}
								img = new FileImageProvider(imgFile, useImageSize);
							}
							
							if (!useImageSize) {
								// ImageUtil returns the width and height to use under its two key
								// names, computed from the source size and criticalImgWidth.
								// setSize applies them to the image in the output.
								Map<String, Float> imgSizemap = ImageUtil.getCalculateSize(imgWidth, imgHight, criticalImgWidth);
								imgWidth = imgSizemap.get(ImageUtil.imgWidthName);
								imgHight = imgSizemap.get(ImageUtil.imgHightName);
								img.setSize(imgWidth, imgHight);
							}
								
							// The field name built from i + 1 must match the one declared in the
							// metadata loop.
							context.put(imgMetaKey + (i + 1), img);
						}
					}
					
					if (entry.getValue() instanceof String) {
						String imgMetaKey = entry.getKey().toString();

						IImageProvider img = null;
						String fileName = entry.getValue().toString();

						if (fileName.matches("https?://.*")) {
							synchronized (ReadUrlFileUtil.class) {
								img = new ByteArrayImageProvider(ReadUrlFileUtil.readIimage(fileName, useImageSize), useImageSize);
								imgWidth = ReadUrlFileUtil.imgWidth;
								imgHight = ReadUrlFileUtil.imgHight;
							}
						} else {
							File imgFile = new File(fileName);
							if (!useImageSize) {
								BufferedImage sourceImg = ImageIO.read(imgFile);
								imgWidth = sourceImg.getWidth();
								imgHight = sourceImg.getHeight();
							}
							img = new FileImageProvider(imgFile, useImageSize);
						}
						
						if (!useImageSize) {
							Map<String, Float> imgSizemap = ImageUtil.getCalculateSize(imgWidth, imgHight, criticalImgWidth);
							imgWidth = imgSizemap.get(ImageUtil.imgWidthName);
							imgHight = imgSizemap.get(ImageUtil.imgHightName);
							img.setSize(imgWidth, imgHight);
						}
						
						// A single String value fills the field whose name is exactly the key.
						context.put(imgMetaKey, img);
					}
					
				}
			}
			
			try (OutputStream out = new FileOutputStream(new File(destFile))) {
				// Unlike the PDF generator, this writes the rendered document directly, with no
				// conversion step and no watermark.
				report.process(context, out);
			}
		}

}
