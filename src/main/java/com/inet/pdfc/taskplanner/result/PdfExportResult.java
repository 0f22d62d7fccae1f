/*
 * Renders a stored comparison, found by its GUID, into a temporary PDF file and hands that file to
 * the task planner under a readable download name. getFileResults calls createExportFile, which
 * turns the constructor flags into export settings, picks the sides to paint and the page layout,
 * and runs a PDF presenter. The presenter's overridden stream method creates the temp file and
 * stores it in exportFile. The file and any IOException are kept in fields, so later calls reuse
 * the first outcome instead of exporting again. release deletes the temp file.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.taskplanner.job.AbstractComparisonJob;
import com.inet.pdfc.taskplanner.utils.ExportFileNames;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.LocalFileResult;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * The result for a pdf export file.
 */
public class PdfExportResult implements ExportResult.ExportTask
{
    /**
     * Set from inside the presenter's getExportStream when output starts; stays null if the
     * presenter never asks for a stream, and getFileResults then returns null.
     */
    private File exportFile;

    private GUID guid;

    private boolean onlyPagesWithDiffs;

    private boolean onlyOnDifferences;

    private boolean scaleToPageHeight;

    private boolean withHeaderFooter;

    private boolean withComments;

    private boolean allOutlineMarkers;

    private boolean landscape;

    /**
     * "left" and "right" each paint one side; any other string paints both.
     */
    private String paintSides;

    /**
     * When null, the size is derived from the comparison content plus margins. When given, only
     * orientation is applied, and applyOrientation may swap width and height on this same
     * Dimension object.
     */
    private Dimension pageSize;

    /**
     * The first IOException from an export attempt, rethrown on later calls so a failed export is
     * not run again.
     */
    private IOException exportException;

    private boolean replaceSystemFonts;

    /**
     * Creates a new result class.
     * 
     * @param guid the guid
     * @param onlyPagesWithDiffs only pages with differences
     * @param onlyOnDifferences show only differences
     * @param scaleToPageHeight scale to page height
     * @param withHeaderFooter use header and footer
     * @param withComments add comments
     * @param allOutlineMarkers all outline markers
     * @param landscape use landscape
     * @param replaceSystemFonts replace the system fonts
     * @param paintSides supported values "left", "right" or "both"
     * @param pageSize The optional page size.
     */
    public PdfExportResult( GUID guid, boolean onlyPagesWithDiffs, boolean onlyOnDifferences, boolean scaleToPageHeight,
                            boolean withHeaderFooter, boolean withComments, boolean allOutlineMarkers, boolean landscape,
                            boolean replaceSystemFonts, String paintSides, Dimension pageSize )
    {
        this.guid = guid;
        this.onlyPagesWithDiffs = onlyPagesWithDiffs;
        this.onlyOnDifferences = onlyOnDifferences;
        this.scaleToPageHeight = scaleToPageHeight;
        this.withHeaderFooter = withHeaderFooter;
        this.withComments = withComments;
        this.allOutlineMarkers = allOutlineMarkers;
        this.landscape = landscape;
        this.replaceSystemFonts = replaceSystemFonts;
        this.paintSides = paintSides;
        this.pageSize = pageSize;
    }

    /**
     * Create the export file.
     * 
     * @return the file.
     * @throws IOException creation failed.
     */
    private File createExportFile() throws IOException
    {
        // The file check comes first, so a finished export is returned even if an exception field
        // were also set.
        if( exportFile != null )
            return exportFile;
        if( exportException != null )
            throw exportException;

        try
        {
            ComparePersistence comparePersistence = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid );
            // The File argument is null; output reaches disk only through the overridden
            // getExportStream below.
            DifferencesPDFPresenter pdfPresenter = new DifferencesPDFPresenter( (File) null )
            {
                @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "A temporary file is being created using information that was previously checked.")
                @Override
                protected OutputStream getExportStream() throws IOException
                {
                    String exportName = getDefaultExportName( "export" );
                    // Assigning the field here is how createExportFile learns where the presenter
                    // wrote; the random temp name is replaced by a readable name in
                    // getFileResults.
                    exportFile = File.createTempFile( exportName, ".pdf" );
                    return new FileOutputStream( exportFile );
                }
            };

            Settings settings = new DefaultSetting();
            settings.setEnabled( onlyPagesWithDiffs, Settings.OPTION.ONLYPAGESWITHDIFFS );
            settings.setEnabled( withHeaderFooter, Settings.EXPORT.FOOTER );
            // Header and footer share the single withHeaderFooter flag.
            settings.setEnabled( withHeaderFooter, Settings.EXPORT.HEADER );
            settings.setEnabled( withComments, Settings.EXPORT.COMMENTS );
            settings.setEnabled( scaleToPageHeight, Settings.EXPORT.SCALETOPAGEHEIGHT );
            settings.setEnabled( allOutlineMarkers, Settings.METAOPTION.ALLOUTLINEMARKER );
            settings.setEnabled( onlyOnDifferences, Settings.EXPORT.ONLY_ON_DIFFERENCES );

            // Unknown values fall to the default branch, so a typo still yields a two-sided
            // export.
            switch( paintSides )
            {
                case "left" :
                    pdfPresenter.setPaintSides( (byte)1 ); // left side only
                    break;
                case "right" :
                    pdfPresenter.setPaintSides( (byte)2 ); // right side only
                    break;
                default :
                    pdfPresenter.setPaintSides( (byte)3 ); // both sides
                    break;
            }
            Dimension pageDimension;
            if( pageSize == null )
            {
                // Example: a computed 600x800 with landscape becomes 800x600, then 820 wide and
                // 652 high with header/footer (600 + 20 + 32). Margins are added after the swap,
                // so they are never swapped.
                pageDimension = PngExportResult.computeExportSize( comparePersistence );
                applyOrientation( pageDimension, landscape );
                pageDimension.width += 20; // add space left + right for margin
                pageDimension.height += 20 + (withHeaderFooter ? 32 : 0); // add space top + bottom for margin and header/footer
            }
            else
            {
                pageDimension = pageSize;
                applyOrientation( pageDimension, landscape );
            }

            // The four trailing values of 10 match the 20 added per axis above, one 10 per edge.
            pdfPresenter.setPagelayout( pageDimension.width, pageDimension.height, //
                                        10, 10, 10, 10 );
            pdfPresenter.setReplaceSystemFonts( replaceSystemFonts );
            // With no result model the presenter never runs, exportFile stays null and no
            // exception is cached.
            ResultModel resultModel = comparePersistence.getResult();
            if( resultModel != null )
            {
                // The ONLYPAGESWITHDIFFS state is saved first, and the finally block writes it
                // back into the model's settings. This keeps the export's setting from sticking to
                // the stored result, even when the presenter throws.
                boolean oldVisibility = resultModel.isVisible( Settings.OPTION.ONLYPAGESWITHDIFFS );
                try
                {
                    comparePersistence.executeImmediatelyPresenters( settings, pdfPresenter );
                }
                finally
                {
                    Settings resultSettings = resultModel.getSettings();
                    resultSettings.setEnabled( oldVisibility, Settings.OPTION.ONLYPAGESWITHDIFFS );
                    resultModel.setSetting( resultSettings );
                }
            }
        }
        catch( IOException e )
        {
            // Cached before rethrowing, so the next call fails fast with the same exception.
            exportException = e;
            throw e;
        }
        return exportFile;
    }

    /**
     * Swaps width and height in place when they disagree with the wanted orientation. Example:
     * 600x800 with landscape becomes 800x600. Squares and sizes that already match are left
     * unchanged.
     */
    private void applyOrientation( Dimension size, boolean landscape )
    {
        if( (landscape && size.width < size.height) || (!landscape && size.width > size.height) )
        {
            int tmp = size.height;
            size.height = size.width;
            size.width = tmp;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return "PDF Export of GUID " + guid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileResult> getFileResults() throws Exception
    {
        File file = createExportFile();
        if( file != null )
        {
            // The download name comes from ExportFileNames, not from the temp file.
            return Arrays.asList( new NamedLocalFileResult( file, ExportFileNames.getExportFilename( guid, "export", "pdf" ) ) );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release()
    {
        // Nothing is deleted when no export has run yet.
        if( exportFile != null )
        {
            exportFile.delete();
        }
    }

    /**
     * A LocalFileResult that reports a fixed name instead of the file's own; ReportExportResult
     * reuses it.
     */
    static class NamedLocalFileResult extends LocalFileResult
    {

        private String fileName;

        /**
         * Creates a new result from a local file
         * 
         * @param file the file result
         * @param fileName the name of the file
         */
        public NamedLocalFileResult( File file, String fileName )
        {
            super( file, true );
            this.fileName = fileName;
        }

        @Override
        public String getFileName()
        {
            return fileName;
        }
    }
}
