package com.inet.pdfc.presenter;

import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.presenter.impl.PrintToDocxFactoryImpl;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Create a differences document of the modifications made between two compared PDf files This is a DocX file.
 */
public class DifferencesDocxPresenter extends ExportFilePresenter {

    /**
     * Default page size in points (1/72 inch). 792 x 1121 is used until setPagelayout replaces it;
     * spawn copies it to child presenters.
     */
    private int pageWidth = 792;

    private int pageHeight = 1121;

    /**
     * The four margins default to 10 points each and are passed unchanged to the printer factory.
     */
    private int marginLeft = 10;

    private int marginTop = 10;

    private int marginRight = 10;

    private int marginBottom = 10;

    private PrintToPDFFactory pdfFactory;

    /**
     * When this is set it takes precedence over the file-based stream from the superclass.
     */
    private OutputStream exportStream = null;

    /**
     * A null password is passed on to the printer factory as is.
     */
    private String password = null;

    /**
     * @return a key for PDF/C identification like: "Presenter_DocX"
     * @see com.inet.pdfc.presenter.BasePresenter#getExtensionName()
     */
    @Override
    public String getExtensionName() {
        return "Presenter_DocX";
    }

    //CHECKSTYLE:OFF
    public DifferencesDocxPresenter( File rootFolder ) {
        this( rootFolder, true );
    }

    public DifferencesDocxPresenter( File target, boolean isFolder ) {
        // Runs the protected constructor first, so the factory and background are set up before
        // the target fields are assigned.
        this();
        if( isFolder ) {
            this.targetFolder = target;
        } else {
            // With a file target, the folder is the parent of the absolute path. This means a
            // relative file name such as "out.docx" still gets a folder.
            this.targetFolder = target.getAbsoluteFile().getParentFile();
            this.exportFile = target;
        }
    }

    public DifferencesDocxPresenter( OutputStream exportStream ) {
        this();
        this.exportStream = exportStream;
    }

    /**
     * Default constructor for the DocX presenter. Creates the DocX print factory and sets a white background.
     */
    protected DifferencesDocxPresenter() throws IllegalStateException {
        // Creating the DocX factory fails with a RuntimeException when the reporting plugin is not
        // active. It is rethrown as IllegalStateException, so no presenter without a factory is
        // ever built.
        try {
            pdfFactory = new PrintToDocxFactoryImpl();
        } catch( RuntimeException e ) {
            throw new IllegalStateException( "Using the DifferencesDocxPresenter requires an activated 'reporting' plugin." );
        }
        setBackgroundColor( Color.white );
    }

    /**
     * @param spawnWithParent use for listeners settings of the parent
     * @return created presenter copy
     * @see com.inet.pdfc.presenter.BasePresenter#spawn(boolean)
     */
    @Override
    public BasePresenter spawn( boolean spawnWithParent ) {
        // The cast holds because super.spawn creates an instance of this class. The child shares
        // this factory-independent state, including the same export stream and password.
        DifferencesDocxPresenter newPresenter = (DifferencesDocxPresenter)super.spawn( spawnWithParent );
        newPresenter.targetFolder = this.targetFolder;
        newPresenter.marginBottom = marginBottom;
        newPresenter.marginLeft = marginLeft;
        newPresenter.marginRight = marginRight;
        newPresenter.marginTop = marginTop;
        newPresenter.pageHeight = pageHeight;
        newPresenter.pageWidth = pageWidth;
        newPresenter.exportStream = exportStream;
        newPresenter.password = password;
        return newPresenter;
    }

    //CHECKSTYLE:ON

    /**
     * {@inheritDoc}
     */
    @Override
    protected OutputStream getExportStream() throws IOException {
        // An explicitly given stream wins over the superclass stream. It is returned as is, not
        // reopened, for every call.
        if( exportStream != null ) {
            return exportStream;
        }
        return super.getExportStream();
    }

    /**
     * Create DocX file based on previously build comparison.
     * 
     * @see com.inet.pdfc.presenter.BasePresenter#onComparisonDone()
     */
    @Override
    public void onComparisonDone() throws Exception {
        // With no differences and the only-on-differences setting on, nothing is written, and only
        // a log line is emitted.
        if( getModel().getDifferencesCount( true ) == 0 && getModel().getSettings().isEnabled( Settings.EXPORT.ONLY_ON_DIFFERENCES ) ) {
            LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile().getName(), getModel()
                                                                                                                           .getComparisonParameters()
                                                                                                                           .getSecondFile()
                                                                                                                           .getName() ) );
            return;
        }

        PrintPainter painter = createAndSetupPrintPainter();

        // The stream is passed as a method reference, so it is only opened when the printer
        // actually exports.
        PrintToX printer = pdfFactory.createPrinter( pageWidth, pageHeight, marginLeft, marginTop, marginRight, marginBottom, painter,
                                                     this::getExportStream, password, false );
        // A print range is applied only if the created printer supports it; otherwise every page
        // is printed.
        if( printer instanceof HasPrintRange ) {
            applyPrintRange( (HasPrintRange)printer );
        }
        try {
            printer.export();
        } catch( Exception ex ) {
            // Any export failure is wrapped as a presenting error, so callers see one error type.
            throw PdfcException.create( PdfcErrorCode.errorWhilePresenting, ex );
        }
        // Only logged for file targets; stream targets have no file to report.
        if( exportFile != null ) {
            LOGGER.info( Msg.getMsg( "Export.pdfTarget", exportFile.getAbsoluteFile() ) );
        }
    }

    /**
     * Set the password for the export file.
     * 
     * @param password the password
     */
    public void setPassword( String password ) {
        this.password = password;
    }

    @Override
    protected String getExtension() {
        return ".docx";
    }

    /**
     * Set the page layout that is used for every page of the document. The values are in points which is 1/72 of a
     * inch.
     * 
     * @param pageWidth width of a page in points
     * @param pageHeight height of a page in points
     * @param marginLeft left page margin in points. Content will be cut off if the size is to small
     * @param marginTop top page margin in points
     * @param marginRight right page margin in points. Content will be cut off if the size is to small
     * @param marginBottom bottom page margin in points. Content will be cut off if the size is to small
     */
    public void setPagelayout( int pageWidth, int pageHeight, int marginLeft, int marginTop, int marginRight, int marginBottom ) {
        // Values are stored without any check; they are only used in the next onComparisonDone.
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }

}
