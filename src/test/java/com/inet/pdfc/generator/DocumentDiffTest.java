/*
 * Writes tiny PDFs with PDFBox into a temporary folder, reads them back with the PDF document
 * factory, and checks three things: the word-level diff, the JSON and console presenters fed with
 * its groups, and how page ranges are enumerated. The diff tests run writePdf, then readFirstPage
 * for the element list, then AbstractComparator.simpleDiff, and labels turns the resulting groups
 * into text. The page tests get an open Document from readPages, which each test must close in a
 * finally block.
 */
package com.inet.pdfc.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.pdfparser.PDFDocumentFactory;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.presenter.JsonPresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares two PDFs that differ in one word. The test starts behind the licence check of the comparator: it reads the
 * documents with the PDF document factory and diffs the elements of their pages.
 */
public class DocumentDiffTest
{
    @TempDir
    Path dir;

    @Test
    public void changedWordIsFound() throws Exception
    {
        // Both texts hold five words and differ only in the third, so brown should appear only on
        // the removed side and red only on the added side.
        List<DrawableElement> first = readFirstPage( writePdf( "first.pdf", "The quick brown fox jumps" ) );
        List<DrawableElement> second = readFirstPage( writePdf( "second.pdf", "The quick red fox jumps" ) );

        List<CompareDiffGroup> groups = AbstractComparator.simpleDiff( first, second, new DefaultProfile(), true );

        assertFalse( groups.isEmpty(), "no difference found" );
        // The labels of all groups are joined with blanks, so the checks below look for the words
        // anywhere across every group.
        String removed = labels( groups, CompareDiffGroup::getRemovedElements );
        String added = labels( groups, CompareDiffGroup::getAddedElements );
        assertTrue( removed.contains( "brown" ), "removed: " + removed );
        assertTrue( added.contains( "red" ), "added: " + added );
        // Guards against the words landing on the wrong side, which the two contains checks above
        // would not catch.
        assertFalse( removed.contains( "red" ) || added.contains( "brown" ), removed + " / " + added );
    }

    @Test
    public void presentersWriteDifferences() throws Exception
    {
        File firstFile = writePdf( "first.pdf", "The quick brown fox jumps" );
        File secondFile = writePdf( "second.pdf", "The quick red fox jumps" );
        List<CompareDiffGroup> groups = AbstractComparator.simpleDiff( readFirstPage( firstFile ), readFirstPage( secondFile ), new DefaultProfile(), true );

        ResultModel model = new ResultModel();
        ResultModelUpdater updater = new ResultModelUpdater( model );
        // The info message gives the model both sources, one page on each side and the profile.
        // The JSON checks on first.pdf and second.pdf rely on the file names it carries.
        updater.addData( new InfoData( new FilePdfSource( firstFile ), new FilePdfSource( secondFile ), 1, 1, new DefaultProfile() ) );
        updater.addData( new PartialDiffs( groups, true ) );

        JsonPresenter json = new JsonPresenter();
        json.executeImmediately( model );
        String text = json.getJson();
        // The messages would name the words, but their texts come from the language resources, which the build lacks yet.
        assertTrue( text.contains( "\"document\":\"first.pdf\"" ) && text.contains( "\"compareDocument\":\"second.pdf\"" ), text );
        // The removed and the added word show up as text modifications on page 1. These contains
        // checks depend on the key order inside the JSON string.
        assertTrue( text.contains( "\"pageNumber\":1,\"modificationType\":\"remove\",\"mediaType\":\"TEXT\"" ), text );
        assertTrue( text.contains( "\"pageNumber\":1,\"modificationType\":\"add\",\"mediaType\":\"TEXT\"" ), text );

        StringWriter console = new StringWriter();
        ConsolePresenter presenter = new ConsolePresenter();
        // Routing the log into a StringWriter lets the test count the lines the presenter writes.
        presenter.setLogWriter( new PrintWriter( console ) );
        presenter.executeImmediately( model );
        // one line for the compared files, one for each of the two differences and one for the total
        assertEquals( 4, console.toString().lines().count(), console.toString() );
    }

    @Test
    public void pagesFromAnOffsetToTheEnd() throws Exception
    {
        // The document has three blank pages. getPages counts its start index from zero, as
        // readFirstPage shows by starting at 0 for the first page, so start 1 leaves the second
        // and third pages, which gives 2.
        Document doc = readPages( 3 );
        try
        {
            // a negative count means all pages from the start page on
            assertEquals( 2, count( doc.getPages( null, 1, -1 ) ) );
        }
        finally
        {
            doc.close();
        }
    }

    @Test
    public void pageRangeFromZero() throws Exception
    {
        Document doc = readPages( 3 );
        try
        {
            // a range starting at 0 starts at page 1, so 0..2 gives the pages 1 and 2
            assertEquals( 2, count( MultiEnumerationProgress.getPages( doc, List.of( new Pair<>( 0, 2 ) ) ) ) );
        }
        finally
        {
            doc.close();
        }
    }

    /**
     * Overwrites pages.pdf in the test's folder with the given number of blank pages and returns
     * the document still open. The caller owns it and must close it.
     */
    private Document readPages( int pages ) throws Exception
    {
        File file = dir.resolve( "pages.pdf" ).toFile();
        try( PDDocument doc = new PDDocument() )
        {
            for( int i = 0; i < pages; i++ )
            {
                doc.addPage( new PDPage() );
            }
            doc.save( file );
        }
        return new PDFDocumentFactory().readDocumentReduced( file.getName(), file, null, DocumentFactory.FEATURE.values() );
    }

    /**
     * Drains the enumeration, so it can be counted only once. The count is raised after each
     * nextElement, giving 0 for an empty enumeration.
     */
    private static int count( EnumerationProgress pages ) throws Exception
    {
        int count = 0;
        for( ; pages.hasMoreElements(); count++ )
        {
            pages.nextElement();
        }
        return count;
    }

    /**
     * Puts the whole text on one line in 14 pt Helvetica, one inch (72 points) from the left edge
     * and 700 points up from the bottom.
     */
    private File writePdf( String name, String text ) throws IOException
    {
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() )
        {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream content = new PDPageContentStream( doc, page ) )
            {
                content.beginText();
                content.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                content.newLineAtOffset( 72, 700 );
                content.showText( text );
                content.endText();
            }
            doc.save( file );
        }
        return file;
    }

    private static List<DrawableElement> readFirstPage( File file ) throws Exception
    {
        // Requests all features. The element list of the first page is returned after the document
        // is closed, and the tests diff those elements afterwards.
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
     * Flattens the chosen side of every group into one blank-separated string of element labels,
     * which is empty when there are no groups.
     */
    private static String labels( List<CompareDiffGroup> groups, Function<CompareDiffGroup, List<PagedElement>> side )
    {
        return groups.stream().flatMap( group -> side.apply( group ).stream() ).map( PagedElement::getLabel ).collect( Collectors.joining( " " ) );
    }
}
