/*
 * Builds the /FontDescriptor dictionary for a font. Its metrics come from a HasFontInfo source or,
 * when only a FontTrueTypeNI is given, from that font's Java layout. Each write first runs
 * readSettings to fill the metric fields. It then emits the base entries, metrics, bounding box,
 * name, optional family, italic angle and stem width. The owning CID font sets the font file and,
 * for PDF/A, the CIDSet stream before the write; each is written only when it has been set.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.HasFontInfo;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.JavaFontLayout;
import com.inet.report.renderer.pdf.font.PDFFontUtils;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFDefautDictionary;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.util.MemoryStream;

import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * FontDescriptor object
 */
public class FontDescriptor extends PDFDefautDictionary {
	
	private int ascent;
	private int descent;
	private int capHeight;
	private int flags;
	private int bBox_xmin;// lower left x	
	private int bBox_ymin;// lower left y
	private int bBox_xmax;// upper right x	
	private int bBox_ymax;// upper right y
	private byte[] pdfnameBytes;
	private double italicAngle;
	private int stemV;
	
	private FontTrueTypeNI font;
	/**
	 * Each constructor sets only one of fontInfo and font, and readSettings uses fontInfo whenever
	 * it is present.
	 */
	private HasFontInfo fontInfo;
	
	private PDFObject fontFile;
	private CIDSet cidSet;

	public FontDescriptor( PDFContext context, @Nonnull byte[] pdfnameBytes, @Nonnull HasFontInfo fontInfo) {
		super( context, Type.INDIRECT_FOOT);
		this.pdfnameBytes = pdfnameBytes;
		this.fontInfo = fontInfo;
	}
		
	public FontDescriptor( PDFContext context, @Nonnull byte[] pdfnameBytes, @Nonnull FontTrueTypeNI font) {
		super(context, Type.INDIRECT_FOOT);
		this.pdfnameBytes = pdfnameBytes;
		this.font = font;
	}
	
	public void setFontFile(PDFObject fontFile) {
		this.fontFile = fontFile;
	}
	
	/**
	 * Sets the optional CIDSet stream
	 * @param cidSet the CIDSet stream
	 */
	public void setCidSet(CIDSet cidSet) {
		this.cidSet = cidSet;
	}

	private void readSettings() {
		if (fontInfo!=null) {
			ascent     = fontInfo.getAscent();
			descent    = fontInfo.getDescent();
			capHeight  = fontInfo.getCapHeight(); 
			flags      = fontInfo.getFlags();
			bBox_xmin  = fontInfo.getBBoxXMin();	
			bBox_ymin  = fontInfo.getBBoxYMin();
			bBox_xmax  = fontInfo.getBBoxXMax();	
			bBox_ymax  = fontInfo.getBBoxYMax();
			stemV	   = fontInfo.getStemV();
		} else {
			// In the fallback path the layout is fetched for the font's own name and twip size,
			// and every metric is converted to 1000-unit glyph space.
			FontLayout fl = font.getFontLayout(font.getFontName(), font.getSizeTwips());
			int sizeTwips = fl.getSizeTwips();
			// Layout metrics are in twips of the layout size, so multiplying by 1000 and dividing
			// by sizeTwips gives glyph units; e.g. an ascent of 180 at 240 twips becomes 750.
			ascent  = fl.getAscent() * 1000/sizeTwips;
			descent = -fl.getDescent() * 1000/sizeTwips;
			
			// The layout provides no cap height or stem width, so the cap height copies the ascent
			// and the stem width takes a fixed value.
			capHeight = ascent;
			stemV     = 74; // default stem width
			
			// Java2D y grows downward, so the negated minimum y becomes the box's upper y and the
			// negated maximum y becomes its lower y; the factor 15 is applied before the
			// 1000/sizeTwips scaling.
			Rectangle2D rec = fl.getJavaFont().getMaxCharBounds(JavaFontLayout.getFontRenderContext());
			int rXmin = (int)(rec.getMinX()*15); 
			int rYmin = (int)(rec.getMinY()*15);
			int rXmax = (int)(rec.getMaxX()*15);
			int rYmax = (int)(rec.getMaxY()*15);
			bBox_xmin = rXmin * 1000/sizeTwips;
			bBox_ymax = -rYmin* 1000/sizeTwips;
			bBox_xmax = rXmax* 1000/sizeTwips;
			bBox_ymin = -rYmax* 1000/sizeTwips;
			//flags
			boolean isSymbolFont = font.getFontName().equals("Symbol");
			boolean isNonSymbolic = true;
			if (!isSymbolFont) {
			    isNonSymbolic = !fl.isSymbolCodePage();
			    if (isNonSymbolic) {
			        isNonSymbolic = !PDFFontUtils.isBarcode(font.getFontName());
			    }
			}
			if (!isSymbolFont && isNonSymbolic) {
				flags = 32;
			} else {
				flags = 4;
			}

			if ((font.getStyle()&java.awt.Font.ITALIC)!=0) {
				flags |= 64;
			}
		}
	}

	@Override
	protected void writeInternal0( MemoryStream service ) {
		// Metrics are recomputed on every write, so the fields hold valid values only after this
		// call.
		readSettings();
		super.writeInternal0( service );
		
		service.write( FontUtils.getBytes( " /Type /FontDescriptor") );
		service.write( FontUtils.getBytes( " /Ascent ") );
		service.writeIntAsString( ascent );
		service.write( FontUtils.getBytes( " /Descent ") );
		service.writeIntAsString( descent );
		service.write( FontUtils.getBytes( " /CapHeight ") );
		service.writeIntAsString( capHeight );
		service.write( FontUtils.getBytes( " /Flags ") );
		service.writeIntAsString( flags );
		service.write( FontUtils.getBytes( " /FontBBox [") );
		service.writeIntAsString( bBox_xmin );
		service.write( ' ');
		service.writeIntAsString( bBox_ymin );
		service.write( ' ');
		service.writeIntAsString( bBox_xmax );
		service.write( ' ');
		service.writeIntAsString( bBox_ymax );
		service.write( FontUtils.getBytes( " ]") );
		service.write( FontUtils.getBytes( " /FontName /") );
		service.write( pdfnameBytes );
		
		if( font != null ) {
			service.write( FontUtils.getBytes( " /FontFamily(") );
            String fontFamilyString = font.getFontName();
            // Strips the _NOT_EMB_ marker from the family name; for example, Arial_NOT_EMB_
            // becomes Arial.
            if(fontFamilyString.endsWith("_NOT_EMB_")){
            	fontFamilyString = fontFamilyString.substring(0, fontFamilyString.length()-"_NOT_EMB_".length());
            }
            service.writeASCII(fontFamilyString);
            service.write(')');
		}
		
		service.write( FontUtils.getBytes( " /ItalicAngle ") );
		service.writeIntAsString( (int) italicAngle );
		service.write( FontUtils.getBytes("\n/StemV ") );
		service.writeIntAsString(stemV);	
		
		if( fontFile != null ) {
			// /FontFile2 is the key for TrueType font programs, which matches the font file stream
			// that FontEmbeddedCID passes in.
			service.write( FontUtils.getBytes("\n/FontFile2 ") );
			fontFile.writeDirect( service );
		}
		if(cidSet!=null) {
			service.writeASCII("/CIDSet ");
			cidSet.writeDirect(service);
		}
	}

}
