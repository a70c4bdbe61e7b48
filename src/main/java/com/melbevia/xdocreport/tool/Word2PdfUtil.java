/*
 * Converts a .docx file to PDF with Apache POI's XWPF model. The whole document is loaded into
 * memory and its input stream is closed before the PDF is written to destFile. An existing
 * destFile is overwritten.
 */
package com.melbevia.xdocreport.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xwpf.converter.pdf.PdfConverter;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * 利用apache poi将word转成pdf（支持docx）
 *
 */
public class Word2PdfUtil {

	/**
	 * 利用apache poi 将word转成pdf（支持docx）
	 * @throws Exception
	 */
	public static void Word2Pdf(String sourceFile, String destFile) throws Exception {
		XWPFDocument document;
		try (InputStream in = new FileInputStream(new File(sourceFile))) {
			document = new XWPFDocument(in);
		}
		try (OutputStream out = new FileOutputStream(new File(destFile))) {
			// Passing null means the converter uses its default PDF options.
			PdfConverter.getInstance().convert(document, out, null);
		}
	}

}
