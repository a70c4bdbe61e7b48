/*
 * Shared string constants: the UTF-8 encoding name, the .pdf, .doc and .docx suffixes, and two
 * template engine names. The generators test only the velocity name and otherwise choose
 * Freemarker.
 */
package com.melbevia.xdocreport.constant;

public final class TemplateConstant {
	public static final String ENCODING = "UTF-8";
	public static final String PDF_SUFFIX = ".pdf";
	public static final String WORD_DOC_SUFFIX = ".doc"; 
	public static final String WORD_DOCX_SUFFIX = ".docx";
	public static final String TEMPLATE_RENDER_VELOCITY = "velocity"; //velocity模版引擎
	public static final String TEMPLATE_RENDER_FREEMARKER = "freemarker"; //freemarker模版引擎
	
}
