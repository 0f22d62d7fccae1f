package com.inet.pdfc.presenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.pdfparser.PDFDocumentFactory;
import com.inet.pdfc.presenter.impl.ReportPDFPresenterImpl;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result of a comparison of two PDFs that differ in a word, as a report (<code>-export report</code>) and as a PDF of
 * the marked pages (<code>-export printpdf</code>). The presenters come from the reporting extensions of the core plugin,
 * started as the command line starts them. The comparison runs behind its licence check, as in DocumentDiffTest.
 */
public class ReportPresentersTest
{
    @TempDir
    Path dir;

    private ResultModel model;

    @BeforeEach
    void compare() throws Exception
    {
        ExportTestRun.useConfigFolder( dir );
        PluginManager.setPluginFilterForAPI();
        File first = writePdf( "first.pdf", "The quick brown fox jumps" );
        File second = writePdf( "second.pdf", "The quick red fox jumps" );
        // as the comparator does: the pages are read into the render cache of the comparison's session
        PdfcSession session = PdfcSession.createSession( new PdfcRenderCache() );
        session.setThreadLocal();
        model = new ResultModel();
        ResultModelUpdater updater = new ResultModelUpdater( model );
        updater.setImageCache( session.getStoreMap() );
        updater.addData( new InfoData( new FilePdfSource( first ), new FilePdfSource( second ), 1, 1, new DefaultProfile() ) );
        List<DrawableElement> firstElements = readFirstPage( session, updater, first, true );
        List<DrawableElement> secondElements = readFirstPage( session, updater, second, false );
        updater.addData( new PartialDiffs( AbstractComparator.simpleDiff( firstElements, secondElements, new DefaultProfile(), true ), true ) );
    }

    /**
     * The report presenter runs a report engine, which refuses without a licence key; behind that check (the steps
     * Engine.execute runs after it) the report of the comparison lists the removed and the added word of page 1. The
     * messages show as their keys: the first commit holds no message bundle.
     */
    @Test
    public void reportListsTheDifference() throws Exception
    {
        ReportPDFPresenter presenter = new ReportPDFPresenter( true, true, dir.toFile() );
        ReportException refusal = assertThrows( ReportException.class, () -> presenter.executeImmediately( model ) );
        assertEquals( ErrorCode.LicenseInvalid.getErrorCodeNumber(), refusal.getErrorCode(), refusal.toString() );

        Engine engine = new Engine( Engine.EXPORT_PDF );
        ReportPDFPresenterImpl.setPropertiesToEngineSingleResult( engine, model, true, true, true, false );
        String text;
        try( PDDocument doc = Loader.loadPDF( ExportTestRun.export( engine, null ) ) )
        {
            text = new PDFTextStripper().getText( doc );
        }
        assertTrue( text.contains( "1.00 $Settings.remove$ $Modification.remove.singular$" ), text );
        assertTrue( text.contains( "1.00 $Settings.add$ $Modification.add.singular$" ), text );
    }

    /**
     * The print presenter writes one page with the pages of both documents side by side: on each side the text of the
     * document lies in coloured markings.
     */
    @Test
    public void printPdfHasTheMarkedPages() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DifferencesPDFPresenter( out ).executeImmediately( model );
        BufferedImage image;
        try( PDDocument doc = Loader.loadPDF( out.toByteArray() ) )
        {
            assertEquals( 1, doc.getNumberOfPages() );
            image = new PDFRenderer( doc ).renderImage( 0 );
        }
        int width = image.getWidth() / 2, height = image.getHeight();
        for( int side = 0; side < 2; side++ )
        {
            boolean text = false, marking = false;
            // below the header line and above the footer line
            for( int x = side * width; x < side * width + width; x++ )
            {
                for( int y = height / 20; y < height * 19 / 20; y++ )
                {
                    Color c = new Color( image.getRGB( x, y ) );
                    int max = Math.max( c.getRed(), Math.max( c.getGreen(), c.getBlue() ) );
                    int min = Math.min( c.getRed(), Math.min( c.getGreen(), c.getBlue() ) );
                    text |= max < 160;
                    marking |= max - min > 20;
                }
            }
            assertTrue( text && marking, "side " + side + ": text " + text + ", marking " + marking );
        }
    }

    /**
     * A print range with an open end (from the first page to the last) prints the one page of the comparison.
     */
    @Test
    public void printPdfWithOpenEndedRange() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DifferencesPDFPresenter presenter = new DifferencesPDFPresenter( out );
        presenter.setPrintRange( 0, -1 );
        presenter.executeImmediately( model );
        try( PDDocument doc = Loader.loadPDF( out.toByteArray() ) )
        {
            assertEquals( 1, doc.getNumberOfPages() );
        }
    }

    /**
     * The JSON summary counts the pages of the one comparison once, also when it is built a second time.
     */
    @Test
    public void jsonSummaryCountsPagesOnce() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonSummaryPresenter presenter = new JsonSummaryPresenter( () -> out );
        presenter.executeImmediately( model );
        String json = presenter.getJson().replace( " ", "" );
        assertTrue( json.contains( "\"pagesFirst\":1," ) && json.contains( "\"pagesTotal\":1," ), json );
    }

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

    private static List<DrawableElement> readFirstPage( PdfcSession session, ResultModelUpdater updater, File file, boolean first ) throws Exception
    {
        try( PdfcSession.DocumentScope scope = session.createScope( first );
                        Document doc = new PDFDocumentFactory().readDocumentReduced( file.getName(), file, null, DocumentFactory.FEATURE.values() ) )
        {
            Page page = doc.getPages( null, 0, -1 ).nextElement();
            scope.getCache().putPage( page );
            updater.addData( new PageDataImpl( page.getPageIndex(), first, page.getWidth(), page.getHeight() ) );
            return page.getElementList().getList();
        }
    }
}
