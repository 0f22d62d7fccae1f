/*
 * Shows a window where the user picks an export format and, for some formats, one extra option,
 * then queues a browser download of the exported ad hoc report. The constructor fills the format
 * list first and then builds the options grid from it. Changing the format refills the option
 * select through updateOptionSelect. On OK, startExport gathers the format id, the prompt values
 * stored in the session and the chosen option into Properties for an ExportDownloadProvider. That
 * provider reuses or creates the session's AdHocRenderData and streams page chunks when the client
 * fetches the file.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.remote.gui.SessionUtil;
import com.inet.remote.gui.echo2.LabelGrid;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdHocPanel;
import com.inet.remote.gui.modules.adhoc.RenderService;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.Download;
import nextapp.echo2.app.filetransfer.DownloadProvider;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;

/**
 * This dialog allows a user to enter some basic parameters for export and
 * starts an ExportDownloadProvider, fetching the exported documents on server side.
 */
public class AdHocExportDialog extends WindowPane {

    /**
     * Each format id is sent as the export_fmt value and, lowercased, is used by
     * ExportDownloadProvider as the file extension and as the key for the MIME type lookup.
     */
    private static final String FORMAT_PDF = "pdf";

    private static final String FORMAT_PS = "ps";

    private static final String FORMAT_RTF = "rtf";

    private static final String FORMAT_XLS = "xls";

    private static final String FORMAT_CSV = "csv";

    private static final String FORMAT_XML = "xml";

    private static final String FORMAT_JPG = "jpg";

    private static final String FORMAT_PNG = "png";

    private static final String FORMAT_BMP = "bmp";

    private static final String FORMAT_GIF = "gif";

    /**
     * Key that carries the format id; the PostScript option reuses this key, so the chosen level
     * replaces the plain id in the export properties.
     */
    private static final String PROP_EXPORT_FMT = "export_fmt";

    private static final String PROP_DELIMITER = "delimiter";

    private static final String PROP_PDF_NAVIGATION = "navview";

    /**
     * Read back in writeFile to export a single page; only image formats offer it, and only when
     * the report has more than one page.
     */
    private static final String PROP_PAGE = "page";

    /**
     * Filled once by buildFormats; this order is the order of the format dropdown, and index 0
     * (PDF) is the fallback selection.
     */
    private ArrayList<ExportFormat> formats;

    private Label optionDescription;

    private SelectField formatSelect;

    private SelectField optionSelect;

    private MessageBundle messages;

    private MessageBundle adHocMessages;

    /**
     * Supplies the request handler and factory when the session holds no render data yet.
     */
    private final AdHocPanel host;

    private final String initialFormat;

    /**
     * Becomes the preselected page for image formats, while pageCount sets how many page choices
     * are built.
     */
    private final int currentPage;

    private final int pageCount;

    /**
     * posy sets the vertical position of the window; the dialog adds itself to the default
     * window's content, so callers only construct it.
     */
    public AdHocExportDialog( String initialFormat, AdHocPanel host, int currentPage, int pageCount, int posy ) {
        super();
        setStyleName( AdHocStyle.windowDialog.getName() );
        this.initialFormat = initialFormat;
        this.host = host;
        this.currentPage = currentPage;
        this.pageCount = pageCount;
        messages =
            new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.viewer.i18n.LanguageResources" );
        adHocMessages =
            new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.adhoc.base.i18n.LanguageResources" );

        setTitle( messages.getMsg( "export.title" ) );
        setWidth( new Extent( 400 ) );
        setHeight( new Extent( 180 ) );
        setPositionY( new Extent( posy ) );

        // Must run after messages is set, because option labels are localized, and before
        // buildOptionsGrid, which fills the format select from formats.
        buildFormats();

        // Build GUI
        SplitPane splitPane = new SplitPane( SplitPane.ORIENTATION_VERTICAL_BOTTOM_TOP, new Extent( 30 ) );
        // The split pane grows bottom to top with a 30 pixel split, so the first child (the button
        // grid) takes the fixed bottom strip and the options grid gets the rest.
        add( splitPane );

        Grid gButtons = new Grid( 1 );
        gButtons.setWidth( new Extent( 99, Extent.PERCENT ) );
        gButtons.setHeight( new Extent( 30, Extent.PX ) );
        splitPane.add( gButtons );
        Row rowButtons = new Row();
        rowButtons.setCellSpacing( new Extent( 5 ) );
        rowButtons.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        gButtons.add( rowButtons );
        Button btnOK = new Button( messages.getMsg( "ok" ) );
        btnOK.setStyleName( AdHocStyle.buttonSmall.getName() );
        btnOK.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // startExport reads the current selections, so it runs before the window is
                // closed.
                startExport();
                userClose();
            }
        } );
        rowButtons.add( btnOK );
        Button btnCancel = new Button( messages.getMsg( "cancel" ) );
        btnCancel.setStyleName( AdHocStyle.buttonSmall.getName() );
        btnCancel.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                userClose();
            }
        } );
        rowButtons.add( btnCancel );
        splitPane.add( buildOptionsGrid() );

        // Make this window visible
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( this );
        // The pane was attached to the default window's content just above; making it visible
        // shows it in the current client update.
        setVisible( true );
    }

    /**
     * Does nothing unless an ExportFormat is selected. Later puts win: prompt values copied from
     * the session can replace export_fmt, and the option value replaces both.
     */
    private void startExport() {
        Object selected = formatSelect.getSelectedItem();
        if( selected instanceof ExportFormat ) {
            ExportFormat format = (ExportFormat)selected;
            Properties exportProps = new Properties();
            exportProps.put( PROP_EXPORT_FMT, format.getFormat() );
            // Prompt values stored under "ahPromptsCurrent" are copied so the export uses the same
            // parameters as the current view; an attribute of any other type is ignored.
            Object raw = SessionUtil.getSession( ApplicationInstance.getActive() ).getAttribute( "ahPromptsCurrent" );
            if( raw instanceof Properties ) {
                exportProps.putAll( (Properties)raw );
            }
            // The option select is hidden for formats without options, such as RTF or XML, so no
            // option property is written for them.
            if( optionSelect.isVisible() ) {
                Object option = optionSelect.getSelectedItem();
                if( option instanceof KeyLabel ) {
                    KeyLabel kformat = (KeyLabel)option;
                    String key = format.getOptionProperty().getKey();
                    String value = kformat.getKey();
                    // An option with a null key, such as PDF's "none" entry, writes nothing, which
                    // leaves navview unset.
                    if( value != null && key != null ) {
                        exportProps.put( key, value );
                    }
                }
            }
            // The provider looks up the render data at construction, while the active application
            // instance and its session are reachable.
            ExportDownloadProvider dp = new ExportDownloadProvider( host, exportProps );
            // The download is only queued here; the provider's content type, file name and
            // writeFile are asked for when the client fetches the file.
            ApplicationInstance.getActive().enqueueCommand( new Download( dp, true ) );
        }
    }

    /**
     * Each format may get an option property (key plus description label), a list of choices and a
     * default choice. Formats given none keep options null, which updateOptionSelect shows as
     * having no property.
     */
    private void buildFormats() {
        // Build list of supported export formats
        formats = new ArrayList<ExportFormat>();
        ExportFormat exportFormat = new ExportFormat( FORMAT_PDF, "Adobe PDF" );
        exportFormat.setOptionProperty( new KeyLabel( PROP_PDF_NAVIGATION, messages.getMsg( "export.pdfNavigation" ) ) );
        exportFormat.setOptions( new KeyLabel[] { new KeyLabel( "bookmarks", messages.getMsg( "export.bookmarks" ) ),
                                                  new KeyLabel( "pages", messages.getMsg( "export.pages" ) ),
                                                  new KeyLabel( null, messages.getMsg( "export.none" ) ) },
                                 new KeyLabel( "bookmarks", messages.getMsg( "export.bookmarks" ) ) );
        formats.add( exportFormat );
        exportFormat = new ExportFormat( FORMAT_PS, "PostScript" );
        exportFormat.setOptionProperty( new KeyLabel( PROP_EXPORT_FMT, messages.getMsg( "export.psLevel" ) ) );
        // The PostScript levels are keyed by export_fmt itself, so choosing level 2 sends "ps2" as
        // the format, and the provider then uses "ps2" for the extension and MIME lookup.
        exportFormat.setOptions( new KeyLabel[] { new KeyLabel( FORMAT_PS, messages.getMsg( "export.psLevel1" ) ),
                                                  new KeyLabel( "ps2", messages.getMsg( "export.psLevel2" ) ),
                                                  new KeyLabel( "ps3", messages.getMsg( "export.psLevel3" ) ) },
                                 new KeyLabel( "ps3", messages.getMsg( "export.psLevel3" ) ) );
        formats.add( exportFormat );
        exportFormat = new ExportFormat( FORMAT_RTF, "RTF (Rich Text Format)" );
        formats.add( exportFormat );
        exportFormat = new ExportFormat( FORMAT_XLS, "MS Excel" );
        formats.add( exportFormat );
        exportFormat = new ExportFormat( FORMAT_CSV, "CSV (Comma Separated Values)" );
        exportFormat.setOptionProperty( new KeyLabel( PROP_DELIMITER, messages.getMsg( "export.delimiter" ) ) );
        // The delimiter values are the literal characters comma, semicolon and tab.
        exportFormat.setOptions(
                                 new KeyLabel[] {
                                                  new KeyLabel( ",", messages.getMsg( "export.comma" ) ),
                                                  new KeyLabel( ";", messages.getMsg( "export.semicolon" ) ),
                                                  new KeyLabel( "\t", messages.getMsg( "export.tab" ) ) },
                                 new KeyLabel( ",", messages.getMsg( "export.comma" ) ) );
        formats.add( exportFormat );
        exportFormat = new ExportFormat( FORMAT_XML, "XML" );
        formats.add( exportFormat );

        // Generate Page option for images
        KeyLabel[] pageNoLabels = new KeyLabel[pageCount];
        for( int i = 1; i <= pageCount; ++i ) {
            pageNoLabels[i - 1] = new KeyLabel( String.valueOf( i ), String.valueOf( i ) );
        }
        exportFormat = new ExportFormat( FORMAT_JPG, "JPEG" );
        // With a single page, image formats get no page option, so writeFile finds no page
        // property and writes every chunk it gets.
        if( pageCount > 1 ) {
            exportFormat.setOptionProperty( new KeyLabel( PROP_PAGE, messages.getMsg( "search.page" ) ) );
            exportFormat.setOptions( pageNoLabels,
                                     new KeyLabel( String.valueOf( currentPage ), String.valueOf( currentPage ) ) );
        }
        formats.add( exportFormat );
        exportFormat = new ExportFormat( FORMAT_PNG, "PNG" );
        if( pageCount > 1 ) {
            exportFormat.setOptionProperty( new KeyLabel( PROP_PAGE, messages.getMsg( "search.page" ) ) );
            exportFormat.setOptions( pageNoLabels,
                                     new KeyLabel( String.valueOf( currentPage ), String.valueOf( currentPage ) ) );
        }
        formats.add( exportFormat );
        exportFormat = new ExportFormat( FORMAT_BMP, "BMP" );
        if( pageCount > 1 ) {
            exportFormat.setOptionProperty( new KeyLabel( PROP_PAGE, messages.getMsg( "search.page" ) ) );
            exportFormat.setOptions( pageNoLabels,
                                     new KeyLabel( String.valueOf( currentPage ), String.valueOf( currentPage ) ) );
        }
        formats.add( exportFormat );
        exportFormat = new ExportFormat( FORMAT_GIF, "GIF" );
        if( pageCount > 1 ) {
            exportFormat.setOptionProperty( new KeyLabel( PROP_PAGE, messages.getMsg( "search.page" ) ) );
            exportFormat.setOptions( pageNoLabels,
                                     new KeyLabel( String.valueOf( currentPage ), String.valueOf( currentPage ) ) );
        }
        formats.add( exportFormat );
    }

    /**
     * Two-column grid: the format label and select, a group header spanning both columns, then the
     * option description and option select. The listener and the closing updateOptionSelect call
     * keep the option row matched to the format.
     */
    private Grid buildOptionsGrid() {
        Grid gOptions = new Grid( 2 );
        gOptions.setInsets( new Insets( 5, 2 ) );
        gOptions.setWidth( new Extent( 99, Extent.PERCENT ) );
        gOptions.setColumnWidth( 0, new Extent( 30, Extent.PERCENT ) );
        gOptions.setColumnWidth( 1, new Extent( 70, Extent.PERCENT ) );
        Label label = new Label( adHocMessages.getMsg( "Export.format" ) );
        label.setStyleName( AdHocStyle.labelOnPageBG.getName() );
        gOptions.add( label );
        formatSelect = new SelectField( formats.toArray( new ExportFormat[formats.size()] ) );
        formatSelect.setStyleName( AdHocStyle.defaultSelect.getName() );
        formatSelect.setRenderId( "sfFormat" );
        // Matching is exact and case sensitive; when initialFormat is null or matches no id, the
        // first format (PDF) is selected.
        if( initialFormat != null ) {
            boolean selected = false;
            for( ExportFormat format : formats ) {
                if( format.getFormat().equals( initialFormat ) ) {
                    formatSelect.setSelectedItem( format );
                    selected = true;
                }
            }
            if( !selected ) {
                formatSelect.setSelectedIndex( 0 );
            }
        } else {
            formatSelect.setSelectedIndex( 0 );
        }
        formatSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        gOptions.add( formatSelect );
        GridLayoutData gldSpan2 = new GridLayoutData();
        gldSpan2.setColumnSpan( 2 );
        LabelGrid lgOptions = new LabelGrid( adHocMessages.getMsg( "Export.options" ) );
        lgOptions.setStyleName( AdHocStyle.exportGroup.getName() );
        lgOptions.setLayoutData( gldSpan2 );
        gOptions.add( lgOptions );
        optionDescription = new Label( "" );
        optionDescription.setStyleName( AdHocStyle.labelOnPageBG.getName() );
        optionDescription.setLineWrap( false );
        gOptions.add( optionDescription );
        optionSelect = new SelectField();
        optionSelect.setRenderId( "sfOption" );
        optionSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        // The select is still empty here; updateOptionSelect below replaces its model and
        // selection.
        optionSelect.setSelectedIndex( 0 );
        optionSelect.setStyleName( AdHocStyle.defaultSelect.getName() );
        gOptions.add( optionSelect );
        formatSelect.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                updateOptionSelect();
            }
        } );
        // Run once here because the listener only reacts to later user changes, not to the
        // preselection made above.
        updateOptionSelect();
        return gOptions;
    }

    /**
     * For a format without options, the select gets an empty model and is hidden, which
     * startExport checks to skip the option. Otherwise the option property's text becomes the
     * description and the format's default choice is preselected.
     */
    private void updateOptionSelect() {
        Object selected = formatSelect.getSelectedItem();
        if( selected instanceof ExportFormat ) {
            ExportFormat format = (ExportFormat)selected;
            if( format.getOptions() == null ) {
                optionDescription.setText( messages.getMsg( "export.noProperty" ) );
                optionSelect.setModel( new DefaultListModel() );
                optionSelect.setVisible( false );
            } else {
                optionDescription.setText( format.getOptionProperty().toString() );
                optionSelect.setModel( new DefaultListModel( format.getOptions() ) );
                optionSelect.setSelectedItem( format.getDefaultOption() );
                optionSelect.setVisible( true );
            }
        }
    }

    /**
     * Holds one dropdown entry: toString gives the text shown in the SelectField and getFormat the
     * id sent as export_fmt; options and defaultOption are set together and stay null for formats
     * without choices.
     */
    private static class ExportFormat {

        private final String formatId;

        private final String displayName;

        private KeyLabel optionProperty;

        private KeyLabel[] options;

        private KeyLabel defaultOption;

        public ExportFormat( String formatId, String displayName ) {
            this.formatId = formatId;
            this.displayName = displayName;
        }

        public void setOptions( KeyLabel[] options, KeyLabel defaultOption ) {
            this.options = options;
            this.defaultOption = defaultOption;
        }

        public void setOptionProperty( KeyLabel optionProperty ) {
            this.optionProperty = optionProperty;
        }

        /**
         * @return the optionProperty
         */
        public KeyLabel getOptionProperty() {
            return optionProperty;
        }

        /**
         * @return the options
         */
        public KeyLabel[] getOptions() {
            return options;
        }

        /**
         * @return the defaultOption
         */
        public KeyLabel getDefaultOption() {
            return defaultOption;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return displayName;
        }

        /**
         * @return the formatId
         */
        public String getFormat() {
            return formatId;
        }

    }

    /**
     * Provides the exported document data for the download.
     */
    private static class ExportDownloadProvider implements DownloadProvider {

        private final Properties exportProperties;

        /**
         * Taken from the session attribute "ahRenderData" when present; otherwise created from the
         * host's request handler and factory and stored there, so later exports in the same
         * session share it.
         */
        private AdHocRenderData renderData;

        /**
         * Must be built on a request thread, since it reaches the HTTP session through
         * ApplicationInstance.getActive().
         */
        public ExportDownloadProvider( AdHocPanel host, Properties exportProperties ) {
            super();
            this.exportProperties = exportProperties;
            HttpSession session = SessionUtil.getSession( ApplicationInstance.getActive() );
            Object raw = session.getAttribute( "ahRenderData" );
            if( raw instanceof AdHocRenderData ) {
                renderData = (AdHocRenderData)raw;
            } else {
                IRequestHandler reqHandler = host.getConfig().getReqHandler();
                IRequestFactory reqFactory = host.getConfig().getReqFactory();
                AdHocRenderDataCommunicatorImpl renderService = new AdHocRenderDataCommunicatorImpl( reqHandler, reqFactory );
                renderData = new AdHocRenderData( renderService );
                session.setAttribute( "ahRenderData", renderData );
            }
        }

        /* (non-Javadoc)
         * @see nextapp.echo2.app.filetransfer.DownloadProvider#getContentType()
         */
        public String getContentType() {
            // The MIME type comes from the servlet context mapping for a file name with the format
            // as extension, such as "file.pdf"; without a context it falls back to "application/"
            // plus the format, such as "application/xls".
            String format = exportProperties.getProperty( PROP_EXPORT_FMT ).toLowerCase();
            ServletContext ctx = RenderService.INSTANCE.getContext();
            if( ctx != null ) {
                return ctx.getMimeType( "file." + format );
            } else {
                return "application/" + format;
            }
        }

        /* (non-Javadoc)
         * @see nextapp.echo2.app.filetransfer.DownloadProvider#getFileName()
         */
        public String getFileName() {
            // A missing or empty report title falls back to "AdHoc", giving for example
            // "AdHoc.pdf".
            String title = renderData.getReportTitle();
            if( title == null || title.length() == 0 ) {
                title = "AdHoc";
            }
            String ext = exportProperties.getProperty( PROP_EXPORT_FMT ).toLowerCase();
            return title + "." + ext;
        }

        /* (non-Javadoc)
         * @see nextapp.echo2.app.filetransfer.DownloadProvider#getSize()
         */
        public int getSize() {
            // -1 reports an unknown size, because the data is only produced while writing.
            return -1;
        }

        /* (non-Javadoc)
         * @see nextapp.echo2.app.filetransfer.DownloadProvider#writeFile(java.io.OutputStream)
         */
        public void writeFile( OutputStream out ) throws IOException {
            try {
                // The return value is discarded; this is the only call that hands the export
                // properties to the render data, and it comes before any page data is read.
                renderData.getExportChunkCount( exportProperties );
                int pageCount = renderData.getPageCount();
                // A page count of 0 is treated as unknown, so the loop below stops only when
                // getPageData returns null.
                if( pageCount == 0 ) {
                    pageCount = Integer.MAX_VALUE;
                }
                // page stays -1 when the property is missing, empty or not a number, and any value
                // of 0 or less means all pages.
                int page = -1;
                String pageStr = exportProperties.getProperty( PROP_PAGE );
                if( pageStr != null && pageStr.length() > 0 ) {
                    try {
                        page = Integer.parseInt( pageStr );
                    } catch( NumberFormatException e ) {
                        // bad value in export properties - just ignore it and interpret as empty
                    }
                }

                if( page <= 0 ) {
                    // Writes chunks in order until the first null; in this branch page is at most
                    // 0, so every chunk is written. With three chunks, pages 1 to 3 are written
                    // and a null from getPageData(4) ends the loop.
                    for( int i = 1; i <= pageCount; i++ ) {
                        byte[] data = renderData.getPageData( i );
                        if( data == null ) {
                            break;
                        } else if( page <= 0 || i == page ) {
                            out.write( data );
                        }
                    }
                } else {
                    // Only the chosen chunk is written, for example getPageData(2) for page 2; if
                    // it returns null the download is empty.
                    byte[] data = renderData.getPageData( page );
                    if( data != null ) {
                        out.write( data );
                    }
                }
            } catch( Throwable ex ) {
                // Any failure, including an IOException from the stream, goes to BaseUtils.error
                // and is not rethrown, so the client receives only the bytes already written.
                BaseUtils.error( ex );
            }
        }
    }

}
