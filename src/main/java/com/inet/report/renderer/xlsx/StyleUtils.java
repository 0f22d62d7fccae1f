/*
 * Holds one cell format and an outline level, and turns the format's four borders into a
 * SpreadsheetML border element. writeBorder checks each side on its own, using borderStyle to map
 * the side's style code and line width to a style name and writeColor to emit its ARGB color;
 * hasAnyBorder is a static pre-check on a format that needs no instance.
 */
package com.inet.report.renderer.xlsx;

import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;

class StyleUtils
{
    private int outlineLevel = 0;

    private CellAdornment cellFormat;

    StyleUtils( CellAdornment cellFormat )
    {
        this.cellFormat = cellFormat;
    }

    public void setOutlineLevel( int outlineLevel )
    {
        // Negative levels are ignored and the previous value is kept; the default is 0.
        if ( outlineLevel < 0 )
        {
            return;
        }
        this.outlineLevel = outlineLevel;
    }

    public int getOutlineLevel()
    {
        return outlineLevel;
    }

    public final boolean matchesFormat( CellAdornment format )
    {
        // A null on either side gives false, so two null formats do not match.
        if ( cellFormat == null || format == null )
        {
            return false;
        }
        return cellFormat.equals( format );
    }

    /**
     * The function determines whether the format has valid border parameters
     * @param format CellAdornment object
     * @return true if the format has a border
     */
    static boolean hasAnyBorder( CellAdornment format )
    {
        if ( format == null )
        {
            return false;
        }

        int bottom = format.getBottomStyle();
        int top = format.getTopStyle();
        int left = format.getLeftStyle();
        int right = format.getRightStyle();

        // The three tests look at all sides together: a non-zero style, a color other than -1 and
        // a positive width must each exist on some side, not necessarily the same one, so true
        // does not promise that writeBorder emits a styled side.
        if ( bottom == 0 && top == 0 && left == 0 && right == 0 )
        {
            return false;
        }

        int bottomcolor = format.getBottomBorderColor();
        int topcolor = format.getTopBorderColor();
        int leftcolor = format.getLeftBorderColor();
        int rightcolor = format.getRightBorderColor();

        if ( bottomcolor == -1 && topcolor == -1 && leftcolor == -1 && rightcolor == -1 )
        {
            return false;
        }

        int bottomwidth = format.getBottomLineWidth();
        int topwidth = format.getTopLineWidth();
        int leftwidth = format.getLeftLineWidth();
        int rightwidth = format.getRightLineWidth();

        if ( bottomwidth <= 0 && topwidth <= 0 && leftwidth <= 0 && rightwidth <= 0 )
        {
            return false;
        }

        return true;
    }

    private String borderStyle( int borderStyle, int border )
    {
        // The width is the border value divided by 20, e.g. 40 gives 2 and 80 gives 4.
        double width = border / 20d;

        // none
        // thin
        // medium
        // thick
        // dashed
        // mediumDashed
        // dotted
        // double

        if ( borderStyle == 0 || width <= 0 )
        {
            return "none";
        }

        String style = "thin";

        // Style 1 stays thin up to width 1, is medium above 1 and thick above 3; style 3 is
        // dashed, or mediumDashed above 3; style 2 is double and 4 dotted; any other non-zero code
        // stays thin. E.g. style 1 with border 80 gives width 4 and thick.
        switch ( borderStyle )
        {
            case 1:
            {
                if ( width > 1 )
                {
                    style = width > 3 ? "thick" : "medium";
                }
                break;
            }

            case 2:
            {
                style = "double";
                break;
            }

            case 3:
            {
                style = width > 3 ? "mediumDashed" : "dashed";
                break;
            }

            case 4:
            {
                style = "dotted";
                break;
            }
            default:
                break;
        }

        return style;
    }

    void writeBorder( SheetXmlWriter sheetWriter ) throws ReportException
    {
        sheetWriter.writeStartElement( "border" );

        // cellFormat must be non-null here. A side is styled only when its style, color and width
        // all pass, otherwise an empty side element is written; left, right, top, bottom, diagonal
        // is the order the border element requires.
        if ( cellFormat.getLeftStyle() != 0 && cellFormat.getLeftBorderColor() != -1 && cellFormat.getLeftLineWidth() > 0 )
        {
            sheetWriter.writeStartElement( "left" );
            sheetWriter.writeAttribute("style", borderStyle( cellFormat.getLeftStyle(), cellFormat.getLeftLineWidth() ) );
            writeColor( cellFormat.getLeftBorderColor(), sheetWriter );
            sheetWriter.writeEndElement();
        }
        else
        {
            sheetWriter.writeEmptyElement( "left" );
        }

        if ( cellFormat.getRightStyle() != 0 && cellFormat.getRightBorderColor() != -1 && cellFormat.getRightLineWidth() > 0 )
        {
            sheetWriter.writeStartElement( "right" );
            sheetWriter.writeAttribute("style", borderStyle( cellFormat.getRightStyle(), cellFormat.getRightLineWidth() ) );
            writeColor( cellFormat.getRightBorderColor(), sheetWriter );
            sheetWriter.writeEndElement();
        }
        else
        {
            sheetWriter.writeEmptyElement( "right" );
        }

        if ( cellFormat.getTopStyle() != 0 && cellFormat.getTopBorderColor() != -1 && cellFormat.getTopLineWidth() > 0 )
        {
            sheetWriter.writeStartElement( "top" );
            sheetWriter.writeAttribute("style", borderStyle( cellFormat.getTopStyle(), cellFormat.getTopLineWidth() ) );
            writeColor( cellFormat.getTopBorderColor(), sheetWriter );
            sheetWriter.writeEndElement();
        }
        else
        {
            sheetWriter.writeEmptyElement( "top" );
        }

        if ( cellFormat.getBottomStyle() != 0 && cellFormat.getBottomBorderColor() != -1 && cellFormat.getBottomLineWidth() > 0 )
        {
            sheetWriter.writeStartElement( "bottom" );
            sheetWriter.writeAttribute("style", borderStyle( cellFormat.getBottomStyle(), cellFormat.getBottomLineWidth() ) );
            writeColor( cellFormat.getBottomBorderColor(), sheetWriter );
            sheetWriter.writeEndElement();
        }
        else
        {
            sheetWriter.writeEmptyElement( "bottom" );
        }

        sheetWriter.writeEmptyElement( "diagonal" );
        sheetWriter.writeEndElement();
    }

    private void writeColor( int color, SheetXmlWriter sheetWriter ) throws ReportException
    {
        sheetWriter.writeEmptyElement( "color" );
        // The alpha is split off and the low 24 bits kept as RGB, then alpha hex and color hex are
        // joined into the ARGB value the rgb attribute takes.
        int alpha = ColorUtils.getAlpha( color );
        color = color & 0xFFFFFF;
        String sAlpha = XlsxDrawingStyles.byteToHex( alpha );
        String sColor = XlsxDrawingStyles.colorToHex( color );

        sheetWriter.writeAttribute("rgb", sAlpha + sColor );
    }
}
