package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.results.ResultModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.SuppressFBWarnings;

/**
 * This presenter is responsible for creating a file representation of the difference of two documents.
 */
@PublicApi
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No files are being read")
public abstract class ExportFilePresenter extends ExportPresenter
{

    /**
     * Implemented by printers that support printing a range of Pages.
     * The range is defined by calling {@link ExportFilePresenter#setPrintRange(int, int)}.
     */
    public interface HasPrintRange
    {
        /**
         * Define the range of Pages that should be printed.
         * 
         * @param from first page to print
         * @param to end of the range to print
         */
        void setPrintRange( int from, int to );
    }

    /**page index of the first page to print, -1 if all pages are printed*/
    private int printRangeFrom = -1;

    /**page index of the end of the range to print, -1 if all pages are printed*/
    private int printRangeTo = -1;

    /**
     * Null means no profile value was given; otherwise it holds the value to push into the model
     * once one is set.
     */
    private Boolean onlyOnDifferences;
    
    /**
     * Where to save the file.
     */
    File targetFolder;

    /**
     * Name of the export file, or null if the document name should be used
     * (see {@link #getExportStream()}).
     */
    File exportFile;

    /**
     * Apply the print range to the given printer.
     * @param printRange the {@link HasPrintRange} Object capable of printing only part of the document
     */
    protected void applyPrintRange( HasPrintRange printRange )
    {
        // Both values may be -1, meaning all pages.
        printRange.setPrintRange( printRangeFrom, printRangeTo );
    }

    /**
     * Limit the range to which differences are being highlighted.
     * 
     * @param from the page from which differences should be printed
     * @param to the page at which printing should end
     */
    public void setPrintRange( int from, int to )
    {
        printRangeFrom = from;
        printRangeTo = to;
    }

    /**
     * For the {@link ExportFilePresenter} it is possible to configure the
     * ONLY_ON_DIFFERENCES export setting by passing a {@link DefaultProfile}
     * that contains {@link PDFCProperty#EXPORT_PDF_ALWAYS}.
     * The {@link PDFCProperty} is inverted to the Setting it stands for.
     * 
     * @param configuration the profile to read the setting from
     * @return this presenter
     */
    public BasePresenter configure( IProfile configuration )
    {
        if( configuration instanceof DefaultProfile )
        {
            DefaultProfile profile = (DefaultProfile)configuration;
            // The setting is changed only when the property is explicitly present; absent means
            // the model keeps its current value.
            if( profile.getProperties().getProperty( PDFCProperty.EXPORT_PDF_ALWAYS.name() ) != null )
            {
                if( getModel() != null )
                {
                    // The property is the inverse of the setting: EXPORT_PDF_ALWAYS true disables
                    // ONLY_ON_DIFFERENCES.
                    getModel().getSettings().setEnabled( !Boolean.valueOf( configuration.getBool( PDFCProperty.EXPORT_PDF_ALWAYS ) ), Settings.EXPORT.ONLY_ON_DIFFERENCES );
                }
                else
                {
                    // applied later in setModel
                    onlyOnDifferences = !Boolean.valueOf( configuration.getBool( PDFCProperty.EXPORT_PDF_ALWAYS ) );
                }
            }
        }
        return this;
    }

    /**
     * The OutputStream to write into.
     * Created when calling this Method
     * 
     * @return The OutputStream to write into.
     * @throws IOException If something goes wrong
     */
    protected OutputStream getExportStream() throws IOException
    {
        // mkdirs can return false if another process created the folder meanwhile, so isDirectory
        // is checked last before failing.
        if( !targetFolder.exists() && !targetFolder.mkdirs() && !targetFolder.isDirectory() )
        {
            throw new IOException( "Could not create output folder '" + targetFolder.getAbsolutePath() + "'" );
        }
        if( exportFile == null )
        {
            // The generated name is remembered, so later calls on this presenter reuse the same
            // file.
            exportFile = new File( targetFolder, getDefaultExportName( "differences" ) + getExtension() );
        }
        // The file is opened for writing and replaces existing content; the caller owns and must
        // close the stream.
        return new FastBufferedOutputStream( new FileOutputStream( exportFile ), 32768 );
    }

    /**
     * @return The file extension of the export, including the leading dot
     */
    protected abstract String getExtension();

    /**
     * {@inheritDoc}
     */
    @Override
    public void setModel( ResultModel newModel )
    {
        super.setModel( newModel );
        // A value stored by configure before any model existed is applied here, after the
        // superclass has registered the model.
        if( onlyOnDifferences != null && newModel != null )
        {
            newModel.getSettings().setEnabled( onlyOnDifferences, Settings.EXPORT.ONLY_ON_DIFFERENCES );
        }
    }

}
