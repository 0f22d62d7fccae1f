package com.inet.pdfc.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.comparator.ReplacementMatcher;
import com.inet.pdfc.generator.filter.bidi.BidiSortFilter;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.pdfparser.PDFDocumentFactory;

import java.awt.Color;
import java.awt.RadialGradientPaint;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the comparator: the order of the elements, the size tolerance of drawn lines and the equality of identical
 * documents. Like {@link DocumentDiffTest} the tests start behind the licence check: they read the PDFs with the PDF
 * document factory and diff the elements of their first pages.
 */
public class ComparatorRulesTest
{
    @TempDir
    Path dir;

    @Test
    public void identicalDocumentsHaveNoDifferences() throws Exception
    {
        List<DrawableElement> first = read( writePdf( "first.pdf", 100, "Alpha one here", "Beta two there" ) );
        List<DrawableElement> second = read( writePdf( "second.pdf", 100, "Alpha one here", "Beta two there" ) );

        assertEquals( 3, first.size(), "two text lines and a drawn line" );
        assertEquals( List.of(), describe( AbstractComparator.simpleDiff( first, second, new DefaultProfile(), true ) ) );
    }

    @Test
    public void movedLineIsRemovedAndAddedInOrder() throws Exception
    {
        // The diff keeps the order of the elements: a line moved down is removed at its old place and added at its
        // new one, while the lines it passed stay matched.
        List<DrawableElement> first = read( writePdf( "first.pdf", 0, "Alpha one here", "Beta two there", "Gamma three" ) );
        List<DrawableElement> second = read( writePdf( "second.pdf", 0, "Beta two there", "Gamma three", "Alpha one here" ) );

        List<CompareDiffGroup> groups = AbstractComparator.simpleDiff( first, second, new DefaultProfile(), true );

        assertEquals( List.of( "AddedOrRemoved -[Alpha one here] +[]", "AddedOrRemoved -[] +[Alpha one here]" ), describe( groups ) );
    }

    @Test
    public void lineSizeTolerance() throws Exception
    {
        double tolerance = new DefaultProfile().getDouble( PDFCProperty.TOLERANCE_LINE_SIZE );
        assertTrue( tolerance > 0, "tolerance " + tolerance );
        List<DrawableElement> first = read( writePdf( "first.pdf", 100 ) );

        List<DrawableElement> within = read( writePdf( "within.pdf", (float)(100 + tolerance / 2) ) );
        assertEquals( List.of(), describe( AbstractComparator.simpleDiff( first, within, new DefaultProfile(), true ) ) );

        List<DrawableElement> beyond = read( writePdf( "beyond.pdf", (float)(100 + tolerance * 5) ) );
        List<String> groups = describe( AbstractComparator.simpleDiff( first, beyond, new DefaultProfile(), true ) );
        assertEquals( 1, groups.size(), groups.toString() );
        assertTrue( groups.get( 0 ).matches( "AddedOrRemoved -\\[.+\\] \\+\\[.+\\]" ), groups.toString() );
    }

    @Test
    public void replacementWithEmptySideDoesNotBreakTheMatch()
    {
        // A replacement may drop characters; words that differ in other characters still do not match.
        ReplacementMatcher matcher = new ReplacementMatcher( 1 );
        matcher.addReplacement( "x", "" );
        assertFalse( matcher.matches( "ax", "ab" ) );
    }

    @Test
    public void radialPaintsWithDifferentRadiiDiffer()
    {
        Color[] colors = { Color.RED, Color.BLUE };
        float[] fractions = { 0f, 1f };
        RadialGradientPaint small = new RadialGradientPaint( 50, 50, 10, fractions, colors );
        RadialGradientPaint large = new RadialGradientPaint( 50, 50, 20, fractions, colors );

        assertTrue( PaintComparator.DEFAULT.isEqual( small, new RadialGradientPaint( 50, 50, 10.5f, fractions, colors ) ) );
        assertFalse( PaintComparator.DEFAULT.isEqual( small, large ) );
        assertFalse( PaintComparator.DEFAULT.isEqual( large, small ) );
        // the paint comparator of the document model has the same rule
        com.inet.pdfc.model.PaintComparator model = new com.inet.pdfc.model.PaintComparator( 0.01 );
        assertFalse( model.isEqual( small, large ) );
        assertFalse( model.isEqual( large, small ) );
    }

    @Test
    public void sortedLineWithoutTextKeepsItsElements() throws Exception
    {
        List<DrawableElement> line = new ArrayList<>( read( writePdf( "line.pdf", 100 ) ) );
        assertEquals( 1, line.size(), "only the drawn line" );

        new BidiSortFilter().sortLine( line, false );

        assertEquals( 1, line.size(), "the drawn line stays" );
    }

    /**
     * Writes a one page PDF with the given text lines from the top and, if the length is positive, a horizontal line
     * below them.
     */
    private File writePdf( String name, float lineLength, String... lines ) throws IOException
    {
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() )
        {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream content = new PDPageContentStream( doc, page ) )
            {
                for( int i = 0; i < lines.length; i++ )
                {
                    content.beginText();
                    content.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                    content.newLineAtOffset( 72, 700 - 20 * i );
                    content.showText( lines[i] );
                    content.endText();
                }
                if( lineLength > 0 )
                {
                    content.moveTo( 72, 600 );
                    content.lineTo( 72 + lineLength, 600 );
                    content.stroke();
                }
            }
            doc.save( file );
        }
        return file;
    }

    private static List<DrawableElement> read( File file ) throws Exception
    {
        Document doc = new PDFDocumentFactory().readDocumentReduced( file.getName(), file, null, DocumentFactory.FEATURE.values() );
        try
        {
            return doc.getPages( null, 0, -1 ).nextElement().getElementList().getList();
        }
        finally
        {
            doc.close();
        }
    }

    /**
     * One line for each group: its type, the removed and the added elements.
     */
    private static List<String> describe( List<CompareDiffGroup> groups )
    {
        return groups.stream().map( group -> group.getType() + " -[" + labels( group.getRemovedElements() ) + "] +[" + labels( group.getAddedElements() ) + "]" ).collect( Collectors.toList() );
    }

    private static String labels( List<PagedElement> elements )
    {
        return elements.stream().map( PagedElement::getLabel ).collect( Collectors.joining( "|" ) );
    }
}
