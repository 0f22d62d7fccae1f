package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToPng;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Export image or zip file containing the display of this presenter
 */
@PublicApi
public class DifferencesPNGPresenter extends ExportFilePresenter
{

    /**{@inheritDoc}*/
    @Override
    public String getExtensionName()
    {
        return "Presenter_PNG";
    }

    private int pageHeight = 1000;

    private int pageWidth = 1000;

    /**
     * The number of pages required to render the difference.
     * <p>
     * If it is greater than 1 the export will be a .zip else the result will be a .png.
     */
    private int pageCount;

    /**
     * @param rootFolder the directory where to place the exported images, the name of the files will be based on the document
     *            names
     */
    public DifferencesPNGPresenter( File rootFolder )
    {
        this( rootFolder, true );
    }

    /**
     * @param target the directory where to place the exported image, or the file itself
     * @param isFolder if false, the image will always be written to the same file, regardless of what document has been exported
     */
    public DifferencesPNGPresenter( File target, boolean isFolder )
    {
        super();
        if( isFolder )
        {
            this.targetFolder = target;
        }
        else
        {
            // Unlike the PDF presenter this uses the path as given, so a bare file name gives a
            // null folder and getExportStream would fail on it.
            this.targetFolder = target.getParentFile();
            this.exportFile = target;
        }
    }

    @Override
    public void onComparisonDone() throws Exception
    {
        if( getModel().getDifferencesCount( true ) == 0 && getModel().getSettings().isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES ) )
        {
            LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile().getName(),
                                     getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }
        PrintPainter printPainter = createAndSetupPrintPainter();
        // The page count must be known before export starts, because getExtension, called while
        // the export stream is opened, picks .png or .zip from it.
        pageCount = printPainter.calculatePages( pageWidth, pageHeight, PrintToPng.IMAGE_CONTEXT );
        PrintToPng printer = new PrintToPng( printPainter )
        {
            @Override
            protected OutputStream getOutputStream() throws IOException
            {
                // The stream is requested from the enclosing presenter so its folder and file
                // naming rules apply.
                return DifferencesPNGPresenter.this.getExportStream();
            }
        };
        applyPrintRange( printer );
        printer.setSize( pageWidth, pageHeight );
        try
        {
            printer.export();
        }
        catch( Exception e )
        {
            throw PdfcException.create( PdfcErrorCode.errorWhilePresenting, e );
        }
        if( exportFile != null )
        {
            LOGGER.info( Msg.getMsg( "Export.pngTarget", exportFile.getAbsoluteFile() ) );
        }
    }

    @Override
    protected String getExtension()
    {
        // One page (or zero) gives a single image; more pages are bundled as a zip, e.g. 3 pages
        // gives ".zip".
        return pageCount <= 1 ? ".png" : ".zip";
    }

    /**
     * Set the image limit to create the png file. If more space is needed for the different pages the result will be a .zip
     * file containing the png-files.
     * 
     * @param width of the image
     * @param height of the image
     */
    public void setSize( int width, int height )
    {
        this.pageHeight = height;
        this.pageWidth = width;
    }

    @Override
    public BasePresenter spawn( boolean spawnWithParent )
    {
        DifferencesPNGPresenter presenter = (DifferencesPNGPresenter)super.spawn( spawnWithParent );
        // The page count is not copied; the spawned presenter recomputes it in its own
        // onComparisonDone.
        presenter.targetFolder = targetFolder;
        presenter.pageHeight = pageHeight;
        presenter.pageWidth = pageWidth;
        return presenter;
    }
}
