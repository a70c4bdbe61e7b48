package com.melbevia.xdocreport.tool;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.melbevia.xdocreport.util.ReadUrlFileUtil;
import com.melbevia.xdocreport.util.StringUtil;

import java.io.FileOutputStream;

/**
 * pdf加水印  (可设置 文本 或 图片  两种水印)
 *
 */
public class Watermark {
	
	/**
	 * 水印文字类型
	 */
	public static final String MARK_TYPE_WORD = "01";
	/**
	 * 水印图片类型
	 */
	public static final String MARK_TYPE_IMAGE = "02";
	
	/**
	 * 待添加水印的pdf路径
	 */
	private String filePath;
	/**
	 * 水印类型 （01文字/02图片）
	 */
	private String markType;
	/**
	 * 内容   （如果是文字类型，则填文字，如果是图片类型，则填图片路径（支持http））
	 */
	private String content;
	
	public Watermark(){}
	
	public Watermark(String markType,String content){
		this.markType = markType;
		this.content = content;
	}

	/**
	 * 添加水印
	 * @param watermark  水印模型（待添加水印的pdf路径、水印类型 01:文字 02:图片、水印内容）
	 * @return  带水印的Pdf文件路径，失败为""
	 */
   public static String addWaterMark(Watermark watermark){
	   
		//非空校验
		if (StringUtil.isBlank(watermark.getFilePath()) || StringUtil.isBlank(watermark.getMarkType())
				|| StringUtil.isBlank(watermark.getContent())) {
			// A missing path, type or content returns "" without reading or writing any file. This
			// is the same result as a failure below.
			return "";
		}
	   
	   
	   String src =  watermark.getFilePath();
	   String markType = watermark.getMarkType();
	   String content = watermark.getContent();
	   
	   // Output goes beside the source: report.pdf becomes report_mark.pdf, and report.PDF becomes
	   // report_mark.PDF. Only a final .pdf, in any case, is kept after the mark; a path without it
	   // gets _mark appended, so the output never overwrites the source being read.
	   String outPath = src.replaceFirst("(?i)(\\.pdf)?$", "_mark$1");  //生成带水印的Pdf路径
	  
	   PdfReader reader = null;
	   FileOutputStream out = null;
       PdfStamper stamper; 
       try{
	       reader = new PdfReader(src);  //待添加水印的Pdf版
	       // PDF pages are numbered from 1, so total is one past the last page and the loops run
	       // while i < total.
	       int total=reader.getNumberOfPages()+1;
	       stamper = new PdfStamper(reader, out = new FileOutputStream(outPath));  //加完水印后生成的带水印Pdf件
	       // This is an Asian font, so Chinese watermark text can be drawn. It is created for
	       // image watermarks as well.
	       BaseFont base = BaseFont.createFont("STSong-Light","UniGB-UCS2-H", BaseFont.NOT_EMBEDDED); //STSong-Light -字体
	       Rectangle pageRect = null; 
	       // A type other than 01 or 02 still writes an unmarked copy to outPath and returns that
	       // path.
	       if (markType.equals(MARK_TYPE_IMAGE)){  //图片水印
	    	   for (int i = 1; i < total; i++) { 
	    		   PdfContentByte under = stamper.getUnderContent(i);  // 水印在内容之下
	    		   pageRect = stamper.getReader().getPageSizeWithRotation(i); 
	    		   
	    		   Image image = null;
	    		   // The image is loaded again for every page. An http path is fetched once per
	    		   // page.
	    		   if (content.matches("https?://.*")) {
	   				image = Image.getInstance(ReadUrlFileUtil.readIimage(content, false));
					} else {
						image = Image.getInstance(content);
					}
	    		   
	    		   // The position and the 550x400 fitting box are fixed in points, whatever the
	    		   // page size.
	    		   image.setAbsolutePosition(10, 200);//位置，左下角坐标
	    		   image.scaleToFit(550, 400); //图片自动调整  
	    		   image.setRotationDegrees(-30);//水印旋转 
	    		   under.addImage(image);
	    		   
	   		       under.setFontAndSize(base, 8); 
	    	   }  
	       }else if (markType.equals(MARK_TYPE_WORD)) { 
	    	   float wordSize = 100.0f; 
	    	   //按页加入水印  
	    	   for (int i = 1; i < total; i++) { 
	    		   pageRect = stamper.getReader().getPageSizeWithRotation(i); 
	    		   // 水印坐标（居中） 
	    		   float x = pageRect.getWidth() / 2; 
	    		   // This is the centre of the page as rotated, lowered by 10 points.
	    		   float y = pageRect.getHeight() / 2 - 10;

	    		   //内容下添加水印（Pdf内容会遮住水印） 
	    		   PdfContentByte under= stamper.getUnderContent(i); 
	    		   under.saveState();

	    		   // set transparency  
	    		   PdfGState gs = new PdfGState(); 
	    		   gs.setFillOpacity(0.5f); 
	    		   under.setGState(gs); 

	    		   under.beginText(); 
	    		   under.setFontAndSize(base, wordSize); 
	    		   under.setColorFill(new BaseColor(230,230,230)); 
	    		   // 文字水印 
	    		   // 内容较短时 加大字间距  
	    		   if(content.length() * wordSize < 600f){
	    			   // Integer division widens the gaps in short text. For example, "AB" gives 2
	    			   // * 100 = 200 < 600, so the spacing is 600 / 2 = 300. Text of six or more
	    			   // characters keeps normal spacing.
	    			   under.setCharacterSpacing(600 / content.length()); 
	    		   }
	    		   // The text is centred on (x, y) and turned 40 degrees.
	    		   under.showTextAligned(Element.ALIGN_CENTER, content, x, y, 40); 
	    		   under.endText(); 
	    		   under.restoreState();
	    		   under.setLineWidth(1f); 
	    		   under.stroke();
	    	   } 
       }

       // Closing the stamper writes the marked file. It is closed before the reader it draws from.
       stamper.close();
       reader.close();
       } catch (Exception e) {
    	   // Any failure returns "" after printing the trace. No exception reaches the caller.
    	   outPath = "";
    	   e.printStackTrace();
       } finally {
    	   // A failure part way leaves the reader and the output file open unless they are closed here.
    	   if (reader != null) reader.close();
    	   try { if (out != null) out.close(); } catch (Exception e) { }
       }
       return outPath;
   }



	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getMarkType() {
		return markType;
	}

	public void setMarkType(String markType) {
		this.markType = markType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
   
   
}
