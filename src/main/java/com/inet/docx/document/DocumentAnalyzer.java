package com.inet.docx.document;

import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderPage;
import com.inet.docx.xwpf.XWPFDocumentOwnImpl;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.poi.ooxml.util.POIXMLUnits;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTable.XWPFBorderType;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;

/**
 * Lays out the body of a DOCX document into pages: paragraphs with their fonts, alignment, indentation and spacing,
 * tables with their cells, borders and shading, and inline pictures. Positions are kept in points.
 */
public class DocumentAnalyzer
{
    /** Font size in points if neither the run, its styles nor the document defaults give one. */
    private static final float DEFAULT_FONT_SIZE = 11;

    /** Space between the border of a table cell and its content, in points, if the table gives none. */
    private static final float CELL_PADDING      = 5.4f;

    /**
     * Something placed on a page.
     */
    private interface Part
    {
        /**
         * Adds the part to the page.
         *
         * @param page the page
         * @param x left side of the line that holds the part, in points
         * @param top top of that line, in points
         */
        void place( RenderPage page, float x, float top );
    }

    /**
     * A line of the layout: it is placed on a page as a whole.
     */
    private static class Line
    {
        private float            height;

        private final List<Part> parts = new ArrayList<>();

        /** true for the mark of a page break, which has no height and no parts */
        private boolean          pageBreak;

        /** true for space between paragraphs, which is left out at the top of a page */
        private boolean          spacing;
    }

    private final XWPFDocumentOwnImpl  document;

    private final PageProperties       pageLayout;

    private final FontRenderContext    frc           = new FontRenderContext( null, true, true );

    private final Set<String>          fontFamilies  = new HashSet<>( Arrays.asList( GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames() ) );

    /** the last number of each list level, key numId + ":" + ilvl */
    private final Map<String, Integer> listCounters  = new HashMap<>();

    private List<RenderPage>           pages;

    /**
     * Creates the analyzer for a document. The layout is done by {@link #getPages()}.
     *
     * @param document the document
     */
    public DocumentAnalyzer( XWPFDocumentOwnImpl document )
    {
        this.document = document;
        this.pageLayout = new PageProperties( document.getDocument().getBody().isSetSectPr() ? document.getDocument().getBody().getSectPr() : null );
    }

    /**
     * Returns the pages of the document, laying it out on the first call. A document without content has one empty
     * page.
     *
     * @return the pages
     */
    public List<RenderPage> getPages()
    {
        if( pages == null )
        {
            List<Line> lines = layoutBlock( document.getBodyElements(), contentWidth(), true );
            pages = new ArrayList<>();
            float top = pageLayout.getMarginTop() / 20f;
            float bottom = (pageLayout.getPageHeight() - pageLayout.getMarginBottom()) / 20f;
            float left = pageLayout.getMarginLeft() / 20f;
            RenderPage page = new RenderPage( pageLayout );
            pages.add( page );
            float y = top;
            for( Line line : lines )
            {
                if( line.pageBreak || (y + line.height > bottom && y > top) )
                {
                    page = new RenderPage( pageLayout );
                    pages.add( page );
                    y = top;
                }
                if( line.pageBreak || (line.spacing && y == top) )
                {
                    continue;
                }
                for( Part part : line.parts )
                {
                    part.place( page, left, y );
                }
                y += line.height;
            }
        }
        return pages;
    }

    /**
     * The width between the left and right margin.
     *
     * @return the width in points
     */
    private float contentWidth()
    {
        return (pageLayout.getPageWidth() - pageLayout.getMarginLeft() - pageLayout.getMarginRight()) / 20f;
    }

    /**
     * Lays out paragraphs and tables one below the other.
     *
     * @param elements the paragraphs and tables
     * @param width the available width in points
     * @param body true in the body of the document, where table rows are lines of their own and page breaks count
     * @return the lines
     */
    private List<Line> layoutBlock( List<IBodyElement> elements, float width, boolean body )
    {
        List<Line> lines = new ArrayList<>();
        for( IBodyElement element : elements )
        {
            if( element instanceof XWPFParagraph )
            {
                lines.addAll( layoutParagraph( (XWPFParagraph)element, width, body ) );
            }
            else if( element instanceof XWPFTable )
            {
                List<Line> rows = layoutTable( (XWPFTable)element, width );
                if( body )
                {
                    lines.addAll( rows );
                }
                else
                {
                    lines.add( join( rows ) );
                }
            }
        }
        return lines;
    }

    /**
     * Joins lines into one line that is placed as a whole.
     *
     * @param lines the lines
     * @return the joined line
     */
    private static Line join( List<Line> lines )
    {
        Line result = new Line();
        for( Line line : lines )
        {
            if( line.pageBreak )
            {
                continue;
            }
            float offset = result.height;
            for( Part part : line.parts )
            {
                result.parts.add( ( page, x, top ) -> part.place( page, x, top + offset ) );
            }
            result.height += line.height;
        }
        return result;
    }

    /**
     * Lays out a paragraph.
     *
     * @param paragraph the paragraph
     * @param width the available width in points
     * @param body true if page breaks count
     * @return the lines with the spacing before and after
     */
    private List<Line> layoutParagraph( XWPFParagraph paragraph, float width, boolean body )
    {
        List<Line> lines = new ArrayList<>();
        if( body && paragraph.isPageBreak() )
        {
            lines.add( pageBreak() );
        }
        float before = paragraph.getSpacingBefore() >= 0 ? paragraph.getSpacingBefore() / 20f : 0;
        int after = paragraph.getSpacingAfter();
        if( after < 0 )
        {
            XWPFStyles styles = document.getStyles();
            after = styles != null && styles.getDefaultParagraphStyle() != null ? Math.max( 0, styles.getDefaultParagraphStyle().getSpacingAfter() ) : 0;
        }
        if( before > 0 )
        {
            lines.add( spacing( before ) );
        }

        float indentLeft = Math.max( 0, paragraph.getIndentationLeft() ) / 20f;
        float indentRight = Math.max( 0, paragraph.getIndentationRight() ) / 20f;
        float firstLine = paragraph.getIndentationFirstLine() > 0 ? paragraph.getIndentationFirstLine() / 20f : 0;
        if( paragraph.getIndentationHanging() > 0 )
        {
            firstLine = -paragraph.getIndentationHanging() / 20f;
        }
        float lineWidth = Math.max( 10, width - indentLeft - indentRight );

        // the text of the paragraph split at hard line breaks, with pictures and page breaks between
        StringBuilder text = new StringBuilder( listLabel( paragraph ) );
        List<Object[]> attributes = new ArrayList<>();
        Map<TextAttribute, Object> defaultAttributes = attributes( paragraph, null );
        if( text.length() > 0 )
        {
            attributes.add( new Object[] { 0, text.length(), defaultAttributes } );
        }
        boolean first = true;
        for( XWPFRun run : paragraph.getRuns() )
        {
            Map<TextAttribute, Object> runAttributes = attributes( paragraph, run );
            String runText = run.text().replace( "\t", "    " );
            int start = 0;
            for( int i = 0; i <= runText.length(); i++ )
            {
                if( i == runText.length() || runText.charAt( i ) == '\n' || runText.charAt( i ) == '\r' )
                {
                    if( i > start )
                    {
                        attributes.add( new Object[] { text.length(), text.length() + i - start, runAttributes } );
                        text.append( runText, start, i );
                    }
                    if( i < runText.length() )
                    {
                        addText( lines, text, attributes, runAttributes, lineWidth, indentLeft, first ? firstLine : 0, paragraph.getAlignment(), paragraph );
                        first = false;
                    }
                    start = i + 1;
                }
            }
            for( XWPFPicture picture : run.getEmbeddedPictures() )
            {
                if( text.length() > 0 )
                {
                    addText( lines, text, attributes, runAttributes, lineWidth, indentLeft, first ? firstLine : 0, paragraph.getAlignment(), paragraph );
                    first = false;
                }
                Line line = picture( picture, lineWidth, paragraph.getAlignment() );
                if( line != null )
                {
                    float shift = indentLeft;
                    Line shifted = new Line();
                    shifted.height = line.height;
                    for( Part part : line.parts )
                    {
                        shifted.parts.add( ( page, x, top ) -> part.place( page, x + shift, top ) );
                    }
                    lines.add( shifted );
                    first = false;
                }
            }
            if( body && hasPageBreak( run ) )
            {
                if( text.length() > 0 )
                {
                    addText( lines, text, attributes, runAttributes, lineWidth, indentLeft, first ? firstLine : 0, paragraph.getAlignment(), paragraph );
                    first = false;
                }
                lines.add( pageBreak() );
            }
        }
        if( text.length() > 0 || first )
        {
            addText( lines, text, attributes, defaultAttributes, lineWidth, indentLeft, first ? firstLine : 0, paragraph.getAlignment(), paragraph );
        }
        if( after > 0 )
        {
            lines.add( spacing( after / 20f ) );
        }
        return lines;
    }

    /**
     * Whether a run holds a page break.
     *
     * @param run the run
     * @return true if so
     */
    private static boolean hasPageBreak( XWPFRun run )
    {
        for( CTBr br : run.getCTR().getBrList() )
        {
            if( br.isSetType() && br.getType() == STBrType.PAGE )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The label of a list item, e.g. a bullet or "3.", followed by a space, or an empty string for other paragraphs.
     *
     * @param paragraph the paragraph
     * @return the label
     */
    private String listLabel( XWPFParagraph paragraph )
    {
        if( paragraph.getNumID() == null )
        {
            return "";
        }
        String format = paragraph.getNumFmt();
        if( format == null || "bullet".equals( format ) )
        {
            return "\u2022 ";
        }
        if( "none".equals( format ) )
        {
            return "";
        }
        BigInteger level = paragraph.getNumIlvl();
        String key = paragraph.getNumID() + ":" + (level == null ? 0 : level.intValue());
        int number = listCounters.merge( key, 1, Integer::sum );
        // a deeper level starts again after an item of its parent
        for( String other : new ArrayList<>( listCounters.keySet() ) )
        {
            if( other.startsWith( paragraph.getNumID() + ":" ) && Integer.parseInt( other.substring( other.indexOf( ':' ) + 1 ) ) > (level == null ? 0 : level.intValue()) )
            {
                listCounters.remove( other );
            }
        }
        switch( format )
        {
            case "lowerLetter":
                return (char)('a' + (number - 1) % 26) + ") ";
            case "upperLetter":
                return (char)('A' + (number - 1) % 26) + ". ";
            default:
                return number + ". ";
        }
    }

    /**
     * Breaks the collected text into lines and clears it.
     *
     * @param lines the lines to add to
     * @param text the text, emptied afterwards
     * @param attributes the ranges of the text with their font attributes, emptied afterwards
     * @param lastAttributes the attributes of an empty line
     * @param width the width of the lines in points
     * @param indent the indentation of all lines in points
     * @param firstLine the extra indentation of the first line in points
     * @param alignment the alignment of the paragraph
     * @param paragraph the paragraph for the line spacing
     */
    private void addText( List<Line> lines, StringBuilder text, List<Object[]> attributes, Map<TextAttribute, Object> lastAttributes, float width,
                          float indent, float firstLine, ParagraphAlignment alignment, XWPFParagraph paragraph )
    {
        if( text.length() == 0 )
        {
            // an empty line is as high as its font
            TextLayout empty = new TextLayout( " ", lastAttributes, frc );
            Line line = new Line();
            line.height = lineHeight( empty, paragraph );
            lines.add( line );
            return;
        }
        AttributedString string = new AttributedString( text.toString() );
        for( Object[] range : attributes )
        {
            @SuppressWarnings( "unchecked" )
            Map<TextAttribute, Object> map = (Map<TextAttribute, Object>)range[2];
            string.addAttributes( map, (Integer)range[0], (Integer)range[1] );
        }
        LineBreakMeasurer measurer = new LineBreakMeasurer( string.getIterator(), frc );
        boolean first = true;
        while( measurer.getPosition() < text.length() )
        {
            float lineIndent = indent + (first ? firstLine : 0);
            float available = Math.max( 10, width - (first ? firstLine : 0) );
            TextLayout layout = measurer.nextLayout( available );
            boolean last = measurer.getPosition() >= text.length();
            if( alignment == ParagraphAlignment.BOTH && !last )
            {
                layout = layout.getJustifiedLayout( available );
            }
            float advance = layout.getVisibleAdvance();
            float dx = lineIndent;
            if( alignment == ParagraphAlignment.CENTER )
            {
                dx += (available - advance) / 2;
            }
            else if( alignment == ParagraphAlignment.RIGHT || alignment == ParagraphAlignment.END )
            {
                dx += available - advance;
            }
            Line line = new Line();
            line.height = lineHeight( layout, paragraph );
            TextLayout draw = layout;
            float offset = dx;
            float baseline = layout.getAscent() + (line.height - layout.getAscent() - layout.getDescent() - layout.getLeading()) / 2;
            line.parts.add( ( page, x, top ) -> page.addText( draw, x + offset, top + baseline ) );
            lines.add( line );
            first = false;
        }
        text.setLength( 0 );
        attributes.clear();
    }

    /**
     * The height of a line with the line spacing of the paragraph.
     *
     * @param layout the text of the line
     * @param paragraph the paragraph
     * @return the height in points
     */
    private static float lineHeight( TextLayout layout, XWPFParagraph paragraph )
    {
        float natural = layout.getAscent() + layout.getDescent() + layout.getLeading();
        double between = paragraph.getSpacingBetween();
        if( between <= 0 )
        {
            return natural;
        }
        LineSpacingRule rule = paragraph.getSpacingLineRule();
        if( rule == LineSpacingRule.EXACT )
        {
            return (float)between;
        }
        if( rule == LineSpacingRule.AT_LEAST )
        {
            return Math.max( natural, (float)between );
        }
        return (float)(natural * between);
    }

    /**
     * A line with an inline picture.
     *
     * @param picture the picture
     * @param width the available width in points
     * @param alignment the alignment of the paragraph
     * @return the line or null if the picture can't be read
     */
    private static Line picture( XWPFPicture picture, float width, ParagraphAlignment alignment )
    {
        BufferedImage image;
        try
        {
            image = picture.getPictureData() == null ? null : ImageIO.read( new ByteArrayInputStream( picture.getPictureData().getData() ) );
        }
        catch( IOException e )
        {
            image = null;
        }
        if( image == null )
        {
            return null;
        }
        double w = picture.getWidth() > 0 ? picture.getWidth() : image.getWidth() * 0.75;
        double h = picture.getDepth() > 0 ? picture.getDepth() : image.getHeight() * 0.75;
        if( w > width )
        {
            // scaled down to the available width, keeping the aspect ratio
            h = h * width / w;
            w = width;
        }
        double dx = alignment == ParagraphAlignment.CENTER ? (width - w) / 2 : alignment == ParagraphAlignment.RIGHT ? width - w : 0;
        Line line = new Line();
        line.height = (float)h;
        BufferedImage img = image;
        double pw = w;
        double ph = h;
        line.parts.add( ( page, x, top ) -> page.addImage( img, new Rectangle2D.Double( x + dx, top, pw, ph ) ) );
        return line;
    }

    /**
     * Lays out a table, one line for each row.
     *
     * @param table the table
     * @param width the available width in points
     * @return the rows
     */
    private List<Line> layoutTable( XWPFTable table, float width )
    {
        List<Line> rows = new ArrayList<>();
        List<Float> columns = new ArrayList<>();
        if( table.getCTTbl().getTblGrid() != null )
        {
            for( CTTblGridCol col : table.getCTTbl().getTblGrid().getGridColList() )
            {
                columns.add( PageProperties.twips( col.isSetW() ? col.getW() : null, 0 ) / 20f );
            }
        }
        int maxCells = 0;
        for( XWPFTableRow row : table.getRows() )
        {
            maxCells = Math.max( maxCells, row.getTableCells().size() );
        }
        float total = 0;
        for( float col : columns )
        {
            total += col;
        }
        if( columns.size() < maxCells || total <= 0 )
        {
            columns.clear();
            for( int i = 0; i < maxCells; i++ )
            {
                columns.add( width / Math.max( 1, maxCells ) );
            }
        }
        else if( total > width )
        {
            // a grid wider than the page is scaled down to fit
            for( int i = 0; i < columns.size(); i++ )
            {
                columns.set( i, columns.get( i ) * width / total );
            }
        }
        Color border = hasBorder( table ) ? Color.BLACK : null;
        float padLeft = table.getCellMarginLeft() > 0 ? table.getCellMarginLeft() / 20f : CELL_PADDING;
        float padRight = table.getCellMarginRight() > 0 ? table.getCellMarginRight() / 20f : CELL_PADDING;

        for( XWPFTableRow row : table.getRows() )
        {
            List<List<Line>> cellLines = new ArrayList<>();
            List<float[]> cellBounds = new ArrayList<>();
            List<Color> shading = new ArrayList<>();
            float height = Math.max( 0, row.getHeight() / 20f );
            int col = 0;
            float cx = 0;
            for( XWPFTableCell cell : row.getTableCells() )
            {
                int span = 1;
                CTTcPr tcPr = cell.getCTTc().getTcPr();
                if( tcPr != null && tcPr.isSetGridSpan() && tcPr.getGridSpan().getVal() != null )
                {
                    span = Math.max( 1, tcPr.getGridSpan().getVal().intValue() );
                }
                float cellWidth = 0;
                for( int i = col; i < Math.min( columns.size(), col + span ); i++ )
                {
                    cellWidth += columns.get( i );
                }
                col += span;
                List<Line> lines = layoutBlock( cell.getBodyElements(), Math.max( 10, cellWidth - padLeft - padRight ), false );
                float cellHeight = 0;
                for( Line line : lines )
                {
                    cellHeight += line.height;
                }
                height = Math.max( height, cellHeight );
                cellLines.add( lines );
                cellBounds.add( new float[] { cx, cellWidth } );
                shading.add( color( cell.getColor(), null ) );
                cx += cellWidth;
            }
            Line line = new Line();
            line.height = height;
            for( int i = 0; i < cellLines.size(); i++ )
            {
                float[] bounds = cellBounds.get( i );
                Color fill = shading.get( i );
                Line content = join( cellLines.get( i ) );
                float rowHeight = height;
                line.parts.add( ( page, x, top ) -> {
                    if( fill != null || border != null )
                    {
                        page.addRectangle( new Rectangle2D.Float( x + bounds[0], top, bounds[1], rowHeight ), fill, border );
                    }
                    for( Part part : content.parts )
                    {
                        part.place( page, x + bounds[0] + padLeft, top );
                    }
                } );
            }
            rows.add( line );
        }
        return rows;
    }

    /**
     * Whether a table has borders around its cells.
     *
     * @param table the table
     * @return true if so
     */
    private static boolean hasBorder( XWPFTable table )
    {
        XWPFBorderType type = table.getInsideHBorderType();
        if( type == null )
        {
            type = table.getTopBorderType();
        }
        return type != null && type != XWPFBorderType.NONE && type != XWPFBorderType.NIL;
    }

    /**
     * A mark for a page break.
     *
     * @return the mark
     */
    private static Line pageBreak()
    {
        Line line = new Line();
        line.pageBreak = true;
        return line;
    }

    /**
     * Empty space between paragraphs.
     *
     * @param height the height in points
     * @return the space
     */
    private static Line spacing( float height )
    {
        Line line = new Line();
        line.height = height;
        line.spacing = true;
        return line;
    }

    /**
     * The font attributes of a run: set on the run itself, else by its character style, the style of the paragraph
     * or the defaults of the document.
     *
     * @param paragraph the paragraph
     * @param run the run, or null for the attributes of the paragraph
     * @return the attributes
     */
    private Map<TextAttribute, Object> attributes( XWPFParagraph paragraph, XWPFRun run )
    {
        List<CTRPr> chain = new ArrayList<>();
        if( run != null && run.getCTR().getRPr() != null )
        {
            chain.add( run.getCTR().getRPr() );
        }
        XWPFStyles styles = document.getStyles();
        if( styles != null )
        {
            if( run != null )
            {
                addStyleChain( chain, styles, run.getStyle() );
            }
            String paragraphStyle = paragraph.getStyleID();
            if( paragraphStyle == null )
            {
                paragraphStyle = defaultParagraphStyle( styles );
            }
            addStyleChain( chain, styles, paragraphStyle );
            if( styles.getCtStyles().isSetDocDefaults() && styles.getCtStyles().getDocDefaults().isSetRPrDefault()
                && styles.getCtStyles().getDocDefaults().getRPrDefault().isSetRPr() )
            {
                CTRPr defaults = CTRPr.Factory.newInstance();
                defaults.set( styles.getCtStyles().getDocDefaults().getRPrDefault().getRPr() );
                chain.add( defaults );
            }
        }

        Float size = null;
        Boolean bold = null;
        Boolean italic = null;
        Color color = null;
        String family = null;
        for( CTRPr rPr : chain )
        {
            if( size == null && rPr.sizeOfSzArray() > 0 )
            {
                // half points, or a measure with a unit
                Object val = rPr.getSzArray( 0 ).getVal();
                size = val instanceof Number ? ((Number)val).floatValue() / 2 : PageProperties.twips( val, 0 ) / 20f;
            }
            if( bold == null && rPr.sizeOfBArray() > 0 )
            {
                bold = POIXMLUnits.parseOnOff( rPr.getBArray( 0 ) );
            }
            if( italic == null && rPr.sizeOfIArray() > 0 )
            {
                italic = POIXMLUnits.parseOnOff( rPr.getIArray( 0 ) );
            }
            if( color == null && rPr.sizeOfColorArray() > 0 && rPr.getColorArray( 0 ).getVal() != null )
            {
                Object val = rPr.getColorArray( 0 ).getVal();
                if( val instanceof byte[] && ((byte[])val).length == 3 )
                {
                    byte[] rgb = (byte[])val;
                    color = new Color( rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF );
                }
            }
            if( family == null && rPr.sizeOfRFontsArray() > 0 )
            {
                CTFonts fonts = rPr.getRFontsArray( 0 );
                family = fonts.getAscii() != null ? fonts.getAscii() : fonts.getHAnsi();
            }
        }
        Map<TextAttribute, Object> map = new HashMap<>();
        map.put( TextAttribute.FAMILY, fontFamily( family ) );
        map.put( TextAttribute.SIZE, size != null && size > 0 ? size : DEFAULT_FONT_SIZE );
        map.put( TextAttribute.WEIGHT, Boolean.TRUE.equals( bold ) ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR );
        map.put( TextAttribute.POSTURE, Boolean.TRUE.equals( italic ) ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR );
        map.put( TextAttribute.FOREGROUND, color != null ? color : Color.BLACK );
        if( run != null )
        {
            if( run.getUnderline() != null && run.getUnderline() != UnderlinePatterns.NONE )
            {
                map.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
            }
            if( run.isStrikeThrough() )
            {
                map.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
            }
        }
        return map;
    }

    /**
     * Adds the run properties of a style and the styles it is based on.
     *
     * @param chain the list to add to
     * @param styles the styles of the document
     * @param styleId the style or null
     */
    private static void addStyleChain( List<CTRPr> chain, XWPFStyles styles, String styleId )
    {
        Set<String> seen = new HashSet<>();
        while( styleId != null && seen.add( styleId ) )
        {
            XWPFStyle style = styles.getStyle( styleId );
            if( style == null )
            {
                return;
            }
            CTStyle ctStyle = style.getCTStyle();
            if( ctStyle.isSetRPr() )
            {
                chain.add( ctStyle.getRPr() );
            }
            styleId = style.getBasisStyleID();
        }
    }

    /**
     * The paragraph style that paragraphs without a style have.
     *
     * @param styles the styles of the document
     * @return the id or null
     */
    private static String defaultParagraphStyle( XWPFStyles styles )
    {
        for( CTStyle style : styles.getCtStyles().getStyleList() )
        {
            if( style.getType() == STStyleType.PARAGRAPH && style.isSetDefault() && POIXMLUnits.parseOnOff( style.xgetDefault() ) )
            {
                return style.getStyleId();
            }
        }
        return null;
    }

    /**
     * A font family that is installed: the given one, else a similar logical font.
     *
     * @param family the family of the document or null
     * @return the family name to use
     */
    private String fontFamily( String family )
    {
        if( family != null && fontFamilies.contains( family ) )
        {
            return family;
        }
        if( family != null && family.matches( "(?i).*(times|cambria|georgia|garamond|serif|roman).*" ) && !family.toLowerCase().contains( "sans" ) )
        {
            return Font.SERIF;
        }
        if( family != null && family.matches( "(?i).*(courier|mono|consolas).*" ) )
        {
            return Font.MONOSPACED;
        }
        return Font.SANS_SERIF;
    }

    /**
     * Reads a color given as hex RRGGBB.
     *
     * @param hex the color or "auto"
     * @param defaultColor the color if none can be read
     * @return the color
     */
    private static Color color( String hex, Color defaultColor )
    {
        if( hex == null || hex.length() != 6 )
        {
            return defaultColor;
        }
        try
        {
            return new Color( Integer.parseInt( hex, 16 ) );
        }
        catch( NumberFormatException e )
        {
            return defaultColor;
        }
    }
}
