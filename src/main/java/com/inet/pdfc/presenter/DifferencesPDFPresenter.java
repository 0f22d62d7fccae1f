package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Export PDF Document containing the display of this presenter
 */
@PublicApi
public class DifferencesPDFPresenter extends ExportFilePresenter
{

    /**{@inheritDoc}*/
    @Override
    public String getExtensionName()
    {
        return "Presenter_PDF";
    }

    private PrintToPDFFactory pdfFactory;

    private int pageWidth = 792;

    private int pageHeight = 1121;

    private int marginLeft = 10;

    private int marginTop = 10;

    private int marginRight = 10;

    private int marginBottom = 10;

    private OutputStream customStream = null;

    private String password = null;

    private boolean replaceSystemFonts = false;

    /**
     * @param rootFolder the directory where to place the exported PDFs, the name of the files will be based on the document
     *            names
     */
    public DifferencesPDFPresenter( File rootFolder )
    {
        this( rootFolder, true );
    }

    /**
     * @param target the directory where to place the exported PDF, or the file itself
     * @param isFolder if false, the PDf will always be written to the same file, regardless of what document has been exported
     */
    public DifferencesPDFPresenter( File target, boolean isFolder )
    {
        this();
        if( isFolder )
        {
            this.targetFolder = target;
        }
        else
        {
            // The absolute path is taken first so that a bare file name still yields a parent
            // folder; target.getParentFile() alone would return null for it.
            this.targetFolder = target.getAbsoluteFile().getParentFile();
            this.exportFile = target;
        }
    }

    /**
     * @param customStream the {@link OutputStream} to write the PDF into
     */
    public DifferencesPDFPresenter( OutputStream customStream )
    {
        this();
        this.customStream = customStream;
    }

    /**
     * Creates a PDF Presenter with default Settings
     *
     * @throws IllegalStateException When the Plugin "reporting" is not activated
     */
    protected DifferencesPDFPresenter() throws IllegalStateException
    {
        try
        {
            // The factory comes from the plugin manager; any runtime failure there is reported as
            // a missing reporting plugin, and the original exception is not kept as the cause.
            pdfFactory = PluginManager.getSingleInstance( PrintToPDFFactory.class );
        }
        catch( RuntimeException e )
        {
            throw new IllegalStateException( "Using the DifferencesPDFPresenter requires an activated 'reporting' plugin." );
        }
        // White is the default background for PDF output; callers may still override it, including
        // with null for transparency.
        setBackgroundColor( Color.white );
    }

    @Override
    public BasePresenter spawn( boolean spawnWithParent )
    {
        // The copy inherits the output target, layout, stream and password, so every spawned
        // presenter writes to the same place unless exportFile is unset and the name is derived
        // per document.
        DifferencesPDFPresenter presenter = (DifferencesPDFPresenter)super.spawn( spawnWithParent );
        presenter.targetFolder = targetFolder;
        presenter.marginBottom = marginBottom;
        presenter.marginLeft = marginLeft;
        presenter.marginRight = marginRight;
        presenter.marginTop = marginTop;
        presenter.pageHeight = pageHeight;
        presenter.pageWidth = pageWidth;
        // Sharing the custom stream means several spawned presenters would all write into one
        // stream.
        presenter.customStream = customStream;
        presenter.password = password;
        return presenter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected OutputStream getExportStream() throws IOException
    {
        // A custom stream takes precedence, so targetFolder and exportFile are ignored and no file
        // is created or logged.
        return customStream != null ? customStream : super.getExportStream();
    }

    @Override
    public void onComparisonDone() throws Exception
    {
        // Output is skipped only when there are no differences and the setting asks for it; with
        // the setting off, a PDF is written even for identical documents.
        if( getModel().getDifferencesCount( true ) == 0 && getModel().getSettings().isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES ) )
        {
            LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile().getName(),
                                     getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }
        PrintPainter printPainter = createAndSetupPrintPainter();
        // The stream is passed as a method reference, so the file is opened only when the printer
        // asks for it, after the painter is set up.
        PrintToX printToX =
                          pdfFactory.createPrinter( pageWidth, pageHeight, marginLeft, marginTop, marginRight, marginBottom, printPainter,
                                                    this::getExportStream, password, replaceSystemFonts );
        // Only printers implementing HasPrintRange honour the page range; for others the range set
        // on this presenter has no effect.
        if( printToX instanceof HasPrintRange )
        {
            applyPrintRange( (HasPrintRange)printToX );
        }
        try
        {
            printToX.export();
        }
        catch( Exception e )
        {
            // Any export failure is wrapped as a presenting error so callers see one error code.
            throw PdfcException.create( PdfcErrorCode.errorWhilePresenting, e );
        }
        // exportFile is set either at construction or lazily by getExportStream, so it stays null
        // only when a custom stream was used.
        if( exportFile != null )
        {
            LOGGER.info( Msg.getMsg( "Export.pdfTarget", exportFile.getAbsoluteFile() ) );
        }
    }

    /**
     * Set an open password for the PDF.
     * 
     * @param password password that is used to restrict access to the generated PDF to the persons who know the password
     */
    public void setPassword( String password )
    {
        this.password = password;
    }

    @Override
    protected String getExtension()
    {
        return ".pdf";
    }

    /**
     * Set whether system fonts should be replaced when the PDF is created.
     * 
     * @param replaceSystemFonts the font replacement flag passed to the PDF printer
     */
    public void setReplaceSystemFonts( boolean replaceSystemFonts )
    {
        this.replaceSystemFonts = replaceSystemFonts;
    }

    /**
     * Set the page size and the margins of the generated PDF.
     * 
     * @param pageWidth width of a page
     * @param pageHeight height of a page
     * @param marginLeft left margin
     * @param marginTop top margin
     * @param marginRight right margin
     * @param marginBottom bottom margin
     */
    public void setPagelayout( int pageWidth, int pageHeight, int marginLeft, int marginTop, int marginRight,
                               int marginBottom )
    {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;

    }
}
