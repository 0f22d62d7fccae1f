/*
 * Tells the report renderer how to measure output for the designer: positions are normalized to
 * pixels, border thicknesses come from a fixed table per style, and font metrics are taken for the
 * HTML-mapped font name.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.html.HtmlFontMapper;

public class DesignerWriterCapabilities extends AbstractWriterCapabilities {

    /**
     * {@inheritDoc}
     */
    @Override
    public WriterCapabilities.NormalizeType getReportNormalizeType() {
        return NormalizeType.Pixel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBorderThickness(int style, boolean shadow) {
        // Example: style 2 with a shadow gives 75 + 45 = 120, and an unknown style without a
        // shadow gives 0.
        int baseSize = shadow ? 75 : 0; // extra thickness for the shadow
        switch (style) {
            case 1:
            case 3:
            case 4:
                return baseSize + 15;
            case 2:
                return baseSize + 45;
            default:
                return baseSize;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableFontLayout getFontLayout(String name, int style, int height, String text) {
        String newName = HtmlFontMapper.getMappingFontName(name);
        // Fonts with no HTML mapping keep their own name.
        if (newName == null) {
            newName = name;
        }
        return super.getFontLayout(newName, style, height, text);
    }
}
