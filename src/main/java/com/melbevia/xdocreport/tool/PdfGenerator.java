package com.melbevia.xdocreport.tool;

import com.melbevia.xdocreport.constant.TemplateConstant;

import fr.opensagres.xdocreport.converter.ConverterTypeTo;
import fr.opensagres.xdocreport.converter.Options;
import fr.opensagres.xdocreport.document.IXDocReport;
import fr.opensagres.xdocreport.document.registry.XDocReportRegistry;
import fr.opensagres.xdocreport.template.IContext;
import fr.opensagres.xdocreport.template.TemplateEngineKind;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class PdfGenerator {
	
	/**
	 * 模版生成PDF  (固定字段, 和 if,list,foreach)
	 * @param sourceFile 模版路径
	 * @param destFile  生成pdf的路径
	 * @param map				数据Map
	 * @param templateEngine 模版渲染引擎 
	 * @param watermark  水印模型  ;可设置为null不给
	 * @return  带水印的Pdf文件路径 或不带水印时为""
	 * @throws Exception 
	 */
	public static String generator(String sourceFile, String destFile, Map<String, Object> map,
			String templateEngine, Watermark watermark) throws Exception {

		//Docx转成pdf
		IXDocReport report;
		try (InputStream in = new FileInputStream(new File(sourceFile))) {
			// Only a case-insensitive match on velocity picks Velocity; every other value falls to
			// Freemarker. A null engine name throws here.
			report = XDocReportRegistry.getRegistry().loadReport(in,
					templateEngine.equalsIgnoreCase(TemplateConstant.TEMPLATE_RENDER_VELOCITY) ? TemplateEngineKind.Velocity
							: TemplateEngineKind.Freemarker);
		}
		IContext context = report.createContext();
		context.putMap(map);
		try (OutputStream out = new FileOutputStream(new File(destFile))) {
			Options options = Options.getTo(ConverterTypeTo.PDF);
			// Renders the template with the map and converts it to PDF in one call. The watermark step
			// below re-reads destFile by path, so this must run and close first.
			report.convert(context, options, out);
		}
		
		//水印
		if (watermark != null) {
			// The watermark works on the finished PDF, so the path is set only after conversion.
			watermark.setFilePath(destFile);
			return Watermark.addWaterMark(watermark);
		}
		
		// Without a watermark the PDF is still written to destFile, but "" is returned rather than
		// that path.
		return "";
	}
}
