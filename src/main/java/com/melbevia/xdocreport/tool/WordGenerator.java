/*
 * Fills a Word template with values from a map and writes a Word document of the same format. It
 * handles plain fields and template logic only; image fields need WordGeneratorDynamicImg. The
 * template is read fully and its stream closed before the output file is opened.
 */
package com.melbevia.xdocreport.tool;

import com.melbevia.xdocreport.constant.TemplateConstant;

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

/**
 * 根据模版word生成word，参数为集合（支持简单的if,list,foreach等逻辑). 如果有动态图片，参考WordGeneratorDynamicImg
 *
 */
public class WordGenerator {
	
	/**
	 * 模版生成word文档  (参数仅仅包括固定字段, 和 if,list,foreach... 不包括动态图片)
	 * @param sourceFile 模版路径
	 * @param destFile  生成word的路径
	 * @param map				数据Map
	 * @param templateEngine 模版渲染引擎  velocity或freemarker
	 * @throws Exception 
	 */
	public static void generator(String sourceFile, String destFile, Map<String, Object> map,
			String templateEngine) throws Exception {

		IXDocReport report;
		try (InputStream in = new FileInputStream(new File(sourceFile))) {
			// Any engine name other than velocity, ignoring case, falls back to Freemarker. A null
			// name throws a NullPointerException.
			report = XDocReportRegistry.getRegistry().loadReport(in,
					templateEngine.equalsIgnoreCase(TemplateConstant.TEMPLATE_RENDER_VELOCITY) ? TemplateEngineKind.Velocity
							: TemplateEngineKind.Freemarker);
		}
		IContext context = report.createContext();
		context.putMap(map);
		try (OutputStream out = new FileOutputStream(new File(destFile))) {
			// process renders the template without converting it, so destFile should use the
			// template's own suffix.
			report.process(context, out);
		}

	}	
	
}
