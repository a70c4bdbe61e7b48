/*
 * Exercises Word and PDF generation, watermarking, conversion and the size and download helpers
 * against two templates, writing every output into a JUnit temporary folder. A loopback HTTP
 * server serves that folder's files, so pictures and watermarks can also be read from URLs. setUp
 * writes the 400 x 200 and 40 x 30 PNGs and starts the server before any test runs. The helpers at
 * the end unzip document.xml, extract page-one PDF text and list page-one image XObjects so the
 * tests can check results.
 */
package com.melbevia.xdocreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.melbevia.xdocreport.tool.PdfGenerator;
import com.melbevia.xdocreport.tool.Watermark;
import com.melbevia.xdocreport.tool.WordGenerator;
import com.melbevia.xdocreport.util.ContractUtil;
import com.melbevia.xdocreport.util.ImageUtil;
import com.melbevia.xdocreport.util.ReadUrlFileUtil;
import fr.opensagres.xdocreport.core.XDocReportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The generators, the watermark and the conversion, through ContractUtil or the tool classes, then
 * the rules they rest on.
 * Templates: freemarker.docx (name, items, pictures photo, pics1, pics2) and velocity.docx.
 */
public class ContractUtilTest {

	/**
	 * As a class rule the folder exists before setUp and is removed after tearDown, so the
	 * pictures and the server root outlive every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServer server;
	private static String url;
	/** 400 x 200 and 40 x 30 pixels, served at url + name too. */
	private static String wide, small;

	@BeforeClass
	public static void setUp() throws Exception {
		wide = picture("wide.png", 400, 200);
		small = picture("small.png", 40, 30);
		// Port 0 lets the system pick a free loopback port; the port actually bound is read back
		// to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The request path is resolved under the temporary folder, so url + "wide.png"
				// serves the file written above.
				File file = new File(tmp.getRoot(), exchange.getRequestURI().getPath());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				// A missing file answers 404 with length -1, which HttpServer treats as no body;
				// the failing download and picture-watermark cases rely on this 404.
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	@Test
	public void fillsFieldsAndListWithEitherEngine() throws Exception {
		String dest = out("fields.docx");
		ContractUtil.generateWord(template("freemarker"), dest, data());
		String xml = documentXml(dest);
		// The ampersand appears escaped in the XML, so field values are written as text, not
		// markup.
		assertTrue(xml.contains("Name: Tom &amp; Co"));
		assertTrue(xml.contains("Items: apple;pear;"));

		WordGenerator.generator(template("velocity"), dest, data(), "VELOCITY");
		assertTrue(documentXml(dest).contains("Items: apple;pear;"));

		// Any name but velocity loads the template with Freemarker.
		WordGenerator.generator(template("freemarker"), dest, data(), "other");
		assertTrue(documentXml(dest).contains("Items: apple;pear;"));

		// A render that fails on a missing field lets go of the output file.
		try {
			// An empty map leaves name undefined, so rendering throws.
			ContractUtil.generateWord(template("freemarker"), dest, new HashMap<String, Object>());
			fail();
		} catch (XDocReportException expected) {
		}
		// Checked after the exception, so the output file must also be closed on the failure path.
		assertFalse(isOpen(dest));
	}

	@Test
	public void fillsPicturesScaledToCriticalWidth() throws Exception {
		String dest = out("pictures.docx");
		// Critical width 100 shrinks the 400 x 200 pictures to 100 x 50 (200 * 100 / 400) and
		// leaves the 40 x 30 one as it is.
		ContractUtil.generateWordDynamicImg(template("freemarker"), dest, data(), pictures(), false, 100);
		String xml = documentXml(dest);
		// split yields one piece more than there are matches, so this counts three embedded
		// pictures.
		assertEquals(3, xml.split("r:embed=\"xdocreport_").length - 1);
		// 100 x 50 pixels for the two wide pictures (file and URL), 40 x 30 for the small one, in EMU.
		assertEquals(3, xml.split("<wp:extent cx=\"952499\" cy=\"476249\"/>").length);
		// 40 x 30 is not wider than 100 and keeps its size; at 9525 EMU per pixel that is 381000 x
		// 285750.
		assertTrue(xml.contains("<wp:extent cx=\"381000\" cy=\"285750\"/>"));

		try {
			ContractUtil.generateWordDynamicImg(template("freemarker"), dest, new HashMap<String, Object>(), pictures(), false, 100);
			fail();
		} catch (XDocReportException expected) {
		}
		assertFalse(isOpen(dest));
	}

	@Test
	public void writesPdfAndReturnsMarkedPathOnlyWithWatermark() throws Exception {
		String dest = out("fields.pdf");
		// With no watermark the generator returns an empty string instead of a marked path.
		assertEquals("", PdfGenerator.generator(template("freemarker"), dest, data(), "freemarker", null));
		assertTrue(pdfText(dest).contains("Name: Tom & Co"));

		String marked = ContractUtil.generatePdfWithMark(template("freemarker"), dest, data(),
				new Watermark(Watermark.MARK_TYPE_WORD, "DRAFT"));
		// The marked copy sits beside the source, with _mark before the extension.
		assertEquals(out("fields_mark.pdf"), marked);
		String text = pdfText(marked);
		assertTrue(text.contains("Items: apple;pear;"));
		assertTrue(text.contains("DRAFT"));
	}

	@Test
	public void writesPdfWithPicturesAndPictureWatermark() throws Exception {
		String marked = ContractUtil.generatePdfDynamicImgWithMark(template("freemarker"), out("pictures.pdf"), data(),
				pictures(), false, 100, new Watermark(Watermark.MARK_TYPE_IMAGE, url + "small.png"));
		// The picture watermark is fetched over HTTP from the local server.
		assertEquals(out("pictures_mark.pdf"), marked);
		assertTrue(pdfText(marked).contains("Name: Tom & Co"));
		// Three filled pictures (not the 4 x 4 placeholders) and the watermark.
		assertEquals(new TreeSet<Integer>(Arrays.asList(40, 400)), imageWidths(marked));
		// Widths are those of the source images, not the scaled sizes, and the set merges
		// duplicates: 400 covers photo and the URL picture, 40 covers the small picture and the
		// watermark. Only the count of four shows all of them are present.
		assertEquals(4, xObjects(marked).size());
	}

	@Test
	public void marksPdfWithTextOrPictureAndRefusesBlankOrFailedMarks() throws Exception {
		// A one-page PDF is built directly with iText, so watermarking is tested apart from
		// generation.
		String src = out("plain.pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(src));
		document.open();
		document.add(new Paragraph("Hello"));
		document.close();

		assertEquals(out("plain_mark.pdf"), mark(src, Watermark.MARK_TYPE_WORD, "机密"));
		assertTrue(pdfText(out("plain_mark.pdf")).contains("机密"));
		// Each marked file is deleted so the blank case below can prove that no output was
		// written.
		new File(out("plain_mark.pdf")).delete();

		assertEquals(out("plain_mark.pdf"), mark(src, Watermark.MARK_TYPE_IMAGE, wide));
		assertEquals(new TreeSet<Integer>(Arrays.asList(400)), imageWidths(out("plain_mark.pdf")));
		new File(out("plain_mark.pdf")).delete();

		// Blank text and an unreachable picture each return an empty string instead of throwing.
		assertEquals("", mark(src, Watermark.MARK_TYPE_WORD, " "));
		assertFalse(new File(out("plain_mark.pdf")).exists());
		assertEquals("", mark(src, Watermark.MARK_TYPE_IMAGE, url + "missing.png"));
	}

	@Test
	public void convertsDocxToPdf() throws Exception {
		String dest = out("converted.pdf");
		ContractUtil.word2Pdf(template("velocity"), dest);
		// Converting the unfilled template keeps the placeholder as literal text.
		assertTrue(pdfText(dest).contains("Name: $name"));
	}

	@Test
	public void sizeIsScaledDownToCriticalWidthOnlyWhenWider() {
		Map<String, Float> size = ImageUtil.getCalculateSize(400, 200, 100);
		assertEquals(100f, size.get(ImageUtil.imgWidthName), 0);
		assertEquals(50f, size.get(ImageUtil.imgHightName), 0);

		size = ImageUtil.getCalculateSize(40, 30, 100);
		assertEquals(40f, size.get(ImageUtil.imgWidthName), 0);
		assertEquals(30f, size.get(ImageUtil.imgHightName), 0);
	}

	@Test
	public void readIimageReturnsBodyAndSizeAndFailsOnMissingUrl() throws Exception {
		assertArrayEquals(Files.readAllBytes(new File(wide).toPath()), ReadUrlFileUtil.readIimage(url + "wide.png", false));
		// useImageSize false makes the call decode the picture and record its 400 x 200 size.
		assertEquals(400f, ReadUrlFileUtil.imgWidth, 0);
		assertEquals(200f, ReadUrlFileUtil.imgHight, 0);
		try {
			// The server answers 404 here, and URL.openStream turns that into an IOException
			// before any decoding.
			ReadUrlFileUtil.readIimage(url + "missing.png", false);
			fail();
		} catch (IOException expected) {
		}
	}

	private static String picture(String name, int width, int height) throws IOException {
		File file = new File(tmp.getRoot(), name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}

	private static Map<String, Object> data() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "Tom & Co");
		map.put("items", Arrays.asList("apple", "pear"));
		return map;
	}

	/** photo from a file, pics1 and pics2 from a file and a URL. */
	private static Map<String, Object> pictures() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("photo", wide);
		map.put("pics", new String[] { small, url + "wide.png" });
		return map;
	}

	private static String template(String name) {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		return "src/test/resources/" + name + ".docx";
	}

	private static String out(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private static String mark(String pdf, String type, String content) {
		Watermark watermark = new Watermark(type, content);
		watermark.setFilePath(pdf);
		// Returns the marked path, or an empty string when marking fails.
		return Watermark.addWaterMark(watermark);
	}

	/** Whether this process holds the file open, read from /proc/self/fd (Linux). */
	private static boolean isOpen(String path) throws IOException {
		// Each entry links to an open descriptor, and getCanonicalPath follows the link to its
		// target file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(new File(path).getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	private static String documentXml(String docx) throws IOException {
		ZipFile zip = new ZipFile(docx);
		try {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// entry as one token.
			return new Scanner(zip.getInputStream(zip.getEntry("word/document.xml")), "UTF-8").useDelimiter("\\A").next();
		} finally {
			zip.close();
		}
	}

	private static String pdfText(String pdf) throws IOException {
		return PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
	}

	private static PdfDictionary xObjects(String pdf) throws IOException {
		// The page's resource dictionary lists every image drawn on it under /XObject.
		return new PdfReader(pdf).getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
	}

	private static TreeSet<Integer> imageWidths(String pdf) throws IOException {
		PdfDictionary xObjects = xObjects(pdf);
		TreeSet<Integer> widths = new TreeSet<Integer>();
		for (PdfName name : xObjects.getKeys()) {
			// Dictionary values may be indirect references, so getPdfObject resolves them before
			// /Width is read.
			widths.add(((PdfDictionary) PdfReader.getPdfObject(xObjects.get(name))).getAsNumber(PdfName.WIDTH).intValue());
		}
		return widths;
	}
}
