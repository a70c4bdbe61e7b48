package com.melbevia.xdocreport.util;

import com.melbevia.xdocreport.constant.TemplateConstant;
import com.melbevia.xdocreport.tool.PdfGenerator;
import com.melbevia.xdocreport.tool.PdfGeneratorDynamicImg;
import com.melbevia.xdocreport.tool.Watermark;
import com.melbevia.xdocreport.tool.Word2PdfUtil;
import com.melbevia.xdocreport.tool.WordGenerator;
import com.melbevia.xdocreport.tool.WordGeneratorDynamicImg;

import java.util.Map;

/**
 * XDOCreport工具类
 */
public class ContractUtil {


	/**
	 * 根据xdocReport模版，生成非动态图的word文件
	 * @param templateFile
	 * @param destFile
	 * @param root
	 * @throws Exception
	 */
	public static void generateWord(String templateFile,String destFile,Map<String,Object> root) throws Exception {
		// Every method here passes the fixed engine name "freemarker", so templates given to this
		// class must be written for that engine.
		WordGenerator.generator(templateFile,destFile,root ,TemplateConstant.TEMPLATE_RENDER_FREEMARKER);
	}


	/**
	 * 根据xdocReport模版，生成支持动态图的word文件
	 * @param templateFile
	 * @param destFile
	 * @param root
	 * @param imgFile
	 * @param isUseOriginImgWH: 是否用传入的图片原尺寸展示
	 * @throws Exception
	 */
	public static void generateWordDynamicImg(String templateFile,String destFile,Map<String,Object> root, Map<String,Object> imgFile,boolean isUseOriginImgWH,float pictureWidth) throws Exception {
		// pictureWidth is forwarded whatever isUseOriginImgWH is.
		WordGeneratorDynamicImg.generator(templateFile,destFile,root ,TemplateConstant.TEMPLATE_RENDER_FREEMARKER,imgFile,isUseOriginImgWH, pictureWidth);
	}

	/**
	 * 根据xdocReport模版，生成支持动态图的文件
	 * @param templateFile
	 * @param destFile
	 * @param root
	 * @param imgFile
	 * @param isUseOriginImgWH: 是否用传入的图片原尺寸展示
	 * @throws Exception
	 */
	public static void generatePdfDynamicImg(String templateFile,String destFile,Map<String,Object> root, Map<String,Object> imgFile,boolean isUseOriginImgWH, float pdfWidth) throws Exception {
		// Same call as generatePdfDynamicImgWithMark but with null for the watermark; the String
		// the generator returns is dropped here.
		PdfGeneratorDynamicImg.generator(templateFile,destFile,root ,TemplateConstant.TEMPLATE_RENDER_FREEMARKER,imgFile,isUseOriginImgWH, pdfWidth, null);
	}

	/**
	 * 根据xdocReport模版，生成支持动态图的文件，支持加水印
	 * @param templateFile
	 * @param destFile
	 * @param root
	 * @param imgFile
	 * @param isUseOriginImgWH: 是否用传入的图片原尺寸展示
	 * @throws Exception
	 */
	public static String generatePdfDynamicImgWithMark(String templateFile,String destFile,Map<String,Object> root, Map<String,Object> imgFile,boolean isUseOriginImgWH, float pdfWidth, Watermark mark) throws Exception {
		// The generator's String result is returned as is, unlike generatePdfDynamicImg, which
		// discards it.
		return PdfGeneratorDynamicImg.generator(templateFile,destFile,root ,TemplateConstant.TEMPLATE_RENDER_FREEMARKER,imgFile,isUseOriginImgWH, pdfWidth, mark);
	}


	/**
	 * 根据xdocReport模版， 生成静态Pdf合同
	 * @param templateFile
	 * @param destFile
	 * @param root
	 * @throws Exception
	 */
	public static void generatePdf(String templateFile,String destFile,Map<String,Object> root) throws Exception {
		// Same call as generatePdfWithMark with null for the watermark; the returned String is not
		// passed back to the caller.
		PdfGenerator.generator(templateFile,destFile,root ,TemplateConstant.TEMPLATE_RENDER_FREEMARKER, null);
	}


	/**
	 * 根据xdocReport模版， 生成Pdf的合同，支持加水印
	 * @param templateFile
	 * @param destFile
	 * @param root
	 * @throws Exception
	 */
	public static String generatePdfWithMark(String templateFile,String destFile,Map<String,Object> root, Watermark mark) throws Exception {
		return PdfGenerator.generator(templateFile,destFile,root ,TemplateConstant.TEMPLATE_RENDER_FREEMARKER, mark);
	}



	/**
	 * word转成pdf
	 * @param wordPath
	 * @param pdfPath
	 * @throws Exception
	 */
	public static void word2Pdf(String wordPath,String pdfPath) throws Exception{
		Word2PdfUtil.Word2Pdf(wordPath,pdfPath);
	}

}
