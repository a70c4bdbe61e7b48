import com.melbevia.xdocreport.tool.Watermark;
import com.melbevia.xdocreport.util.ContractUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills a Freemarker template with fields, a list and pictures, and writes a Word file and a
 * watermarked PDF. Usage: Example template.docx outputFolder (the pictures lie beside the template).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String template = args[0];
		File outFolder = new File(args[1]);
		outFolder.mkdirs();
		String pictures = new File(template).getAbsoluteFile().getParent() + File.separator;

		Map<String, Object> root = new HashMap<String, Object>();
		root.put("number", "2026-001");
		root.put("customer", "ACME Ltd.");
		root.put("goods", Arrays.asList("paper", "ink", "pens"));

		Map<String, Object> images = new HashMap<String, Object>();
		images.put("photo", pictures + "photo.png");
		images.put("sign", new String[] { pictures + "sign.png", pictures + "sign.png" });

		String word = new File(outFolder, "contract.docx").getPath();
		ContractUtil.generateWordDynamicImg(template, word, root, images, false, 300);
		System.out.println(word);

		String pdf = new File(outFolder, "contract.pdf").getPath();
		System.out.println(ContractUtil.generatePdfDynamicImgWithMark(template, pdf, root, images, false, 300,
				new Watermark(Watermark.MARK_TYPE_WORD, "SAMPLE")));
	}
}
