/*
 * Describes the crosstab HTML output to the layout engine: a single page, no MSO output, grid line
 * widths ignored, and group indentation reset when the report is normalized. Fonts get a layout
 * whose glyph widths and vertical metrics are all 1, so measuring does not depend on real font
 * files, and the HTML layout writes text without using positions.
 */
package com.inet.report.adhoc.server.renderer.crosstab.layouter;

import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.WriterCapabilities;

/**
 * Layouter capabilities for Crosstab HTML
 */
public class CrosstabWriterCapabilities extends AbstractWriterCapabilities {
	
	@Override
	public WriterCapabilities.NormalizeType getReportNormalizeType() {
		return WriterCapabilities.NormalizeType.ResetGroupIntendation;
	}
	
	@Override
	public boolean processRightAlignedFromRight() {
		return false;
	}
	
	@Override
	public boolean isSinglePage() {
		return true;
	}

	@Override
	public boolean supportMSO() {
		return false;
	}
	
	/**
	 * @return true to omit the line width from the pixel position to achieve a correct preview.
	 */
	@Override
	public boolean ignoreCrosstabGridLineWidth() {
		return true;
	}

	public boolean rotateImageChunks() {
		return false;
	}
	

	@Override
	public FontLayout getFontLayout(String name, int style, int size,String symbols) {
		return new FontLayout(symbols,size,size) {
			// Every character measures 1 unit wide, whatever the font name, style or size.
			public int charWidth(char c) {
				return 1;
			}

			public int stringWidthSpecial(String text) {
				return 1;
			}

			// Ascent, descent and leading are all 1, so each text line measures the same height.
			@Override
			public int getAscent() {
				return 1;
			}

			@Override
			public int getDescent() {
				return 1;
			}

			@Override
			public int getLeading() {
				return 1;
			}
		};
	}
}
