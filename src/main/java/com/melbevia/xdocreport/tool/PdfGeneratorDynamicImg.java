/*
 * Fills a Word template with text values and dynamic images, converts the result to PDF, and can
 * then watermark it. generator loads the template, declares every image field in field metadata,
 * fills a context with the text map and then one image provider per image path, and converts to
 * destFile. Only after that does it pass destFile to Watermark. Image paths may be local files or
 * http(s) URLs, and when useImageSize is false each image is resized through ImageUtil using
 * criticalImgWidth.
 */
package com.melbevia.xdocreport.tool;

import com.melbevia.xdocreport.constant.TemplateConstant;
import com.melbevia.xdocreport.util.ImageUtil;
import com.melbevia.xdocreport.util.ReadUrlFileUtil;

import fr.opensagres.xdocreport.converter.ConverterTypeTo;
import fr.opensagres.xdocreport.converter.Options;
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

public class PdfGeneratorDynamicImg {
	/**
	 * 模版生成PDF  (参数包括固定字段, 动态图片 和 if,list,foreach)
	 * 数组类型的图片对应模板标签 key1，key2...，字符串类型的图片对应标签 key
	 * @param sourceFile 模版路径
	 * @param destFile  生成pdf的路径
	 * @param map				文本Map
	 * @param templateEngine 模版渲染引擎 
	 * @param imageMap  图片Map
	 * @param useImageSize 是否使用图片原始尺寸（false时按临界图片宽度计算尺寸）
	 * @param criticalImgWidth 临界图片宽度
	 * @param watermark  水印模型  ;可设置为null不给
	 * @return  带水印的Pdf文件路径 或不带水印时为""
	 * @throws Exception 
	 */
	public static String generator(String sourceFile, String destFile, Map<String, Object> map,
			String templateEngine, Map<String, Object> imageMap, boolean useImageSize,
			float criticalImgWidth, Watermark watermark) throws Exception {

		IXDocReport report;
		try (InputStream in = new FileInputStream(new File(sourceFile))) {
			// Any engine name other than velocity, compared without case, selects Freemarker,
			// including an unknown name. A null templateEngine throws a NullPointerException here.
			// The template stream is closed as soon as loading returns.
			report = XDocReportRegistry.getRegistry().loadReport(in,
					templateEngine.equalsIgnoreCase(TemplateConstant.TEMPLATE_RENDER_VELOCITY) ? TemplateEngineKind.Velocity
							: TemplateEngineKind.Freemarker);
		}
		// imageMap must not be null. An empty map skips both image passes, so the template is
		// filled from the text map alone.
		if (imageMap.size() != 0) {
			FieldsMetadata schema = report.createFieldsMetadata();
			for (Map.Entry<String, Object> entry : imageMap.entrySet()) {
				
				// A String[] value declares one field per element, numbered from 1: key photo with
				// three paths declares photo1, photo2 and photo3. Values that are neither String
				// nor String[] are ignored in both passes, and an empty array declares nothing.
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
			// The metadata has to be in place before the context is built and converted, so that
			// XDocReport renders these fields as images instead of text.
			report.setFieldsMetadata(schema);
		}
		IContext context = report.createContext();
		// Text values go in before the images, so an image put later under the same key takes that
		// entry's place.
		context.putMap(map);
		if (imageMap.size() != 0) {
			// These sizes carry over from one image to the next. They are only used when
			// useImageSize is false.
			float imgWidth = 0, imgHight = 0;
			for (Map.Entry<String, Object> entry : imageMap.entrySet()) {
				
				if (entry.getValue() instanceof String[]) {
					String imgMetaKey = entry.getKey().toString();

					IImageProvider img = null;
					String[] fileName = (String[]) entry.getValue();
					for (int i = 0; i < fileName.length; i++) {

						// Any path starting with http:// or https:// is fetched through
						// ReadUrlFileUtil. Its width and height are read from that class's static
						// fields right after the fetch, under a lock so that no other thread's
						// fetch overwrites them in between. Other strings are opened as local files.
						if (fileName[i].matches("https?://.*")) {
							synchronized (ReadUrlFileUtil.class) {
								img = new ByteArrayImageProvider(ReadUrlFileUtil.readIimage(fileName[i], useImageSize), useImageSize);
								imgWidth = ReadUrlFileUtil.imgWidth;
								imgHight = ReadUrlFileUtil.imgHight;
							}
						} else {
							File imgFile = new File(fileName[i]);
							// The pixel size is read only when a scaled size must be computed. In
							// that case the file must be in a format ImageIO can decode.
							if (!useImageSize) {
								BufferedImage sourceImg = ImageIO.read(imgFile);
								imgWidth = sourceImg.getWidth();
								imgHight = sourceImg.getHeight();
							}
							img = new FileImageProvider(imgFile, useImageSize);
						}
						
						if (!useImageSize) {
							// getCalculateSize takes the source width, height and criticalImgWidth
							// and returns the size to use under ImageUtil's width and height keys.
							// setSize then fixes the image at that size in the output.
							Map<String, Float> imgSizemap = ImageUtil.getCalculateSize(imgWidth, imgHight, criticalImgWidth);
							imgWidth = imgSizemap.get(ImageUtil.imgWidthName);
							imgHight = imgSizemap.get(ImageUtil.imgHightName);
							img.setSize(imgWidth, imgHight);
						}
						
						// The number i + 1 matches the field name declared in the metadata pass
						// for the same element.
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

					// A plain String value fills the field named by the key itself, with no number
					// added.
					context.put(imgMetaKey, img);
				}
				
			}
		}
		
		//将Docx转成pdf
		try (OutputStream out = new FileOutputStream(new File(destFile))) {
			Options options = Options.getTo(ConverterTypeTo.PDF);
			// The converted PDF goes to destFile, and is closed, before any watermark is applied.
			report.convert(context, options, out);
		}
		
		//水印
		if (watermark != null) {
			// Watermark writes a new file beside destFile, adding _mark before a final .pdf, and
			// returns its path. It returns "" when a watermark field is blank or stamping fails.
			// In either case destFile keeps the unmarked PDF.
			watermark.setFilePath(destFile);
			return Watermark.addWaterMark(watermark);
		}
		
		// Without a watermark the caller gets "", not destFile, so the caller must keep track of
		// destFile itself.
		return "";
	}
}
