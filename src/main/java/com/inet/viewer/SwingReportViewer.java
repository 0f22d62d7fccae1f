package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.inet.report.BaseUtils;

/**
 * The Swing report viewer: a panel with one tab per report, each showing the pages of its RenderData one below the
 * other. The pages are read from the RenderData in the background and drawn by the viewer's page painter; a report
 * that can not be read shows its error instead.
 */
public class SwingReportViewer extends JPanel {

    /**
     * Suffix of the version of this build, e.g. a beta or patch marker. A release build has no suffix.
     */
    private static final String VERSION_SUFFIX = "";

    /** The gap in pixels around and between the pages. */
    private static final int    PAGE_GAP       = 10;

    /** One tab per report. */
    private final ReportTabbedPane reportTabs  = new ReportTabbedPane( this );

    /** The context for dialogs, errors and URLs of this viewer, created on first use. */
    private ViewerContext       viewerContext;

    /**
     * Creates an empty viewer; reports are added with {@link #addNewReportView(RenderData, boolean)}.
     */
    public SwingReportViewer() {
        super( new BorderLayout() );
        add( reportTabs, BorderLayout.CENTER );
    }

    /**
     * @return the suffix of the version of this build, empty for a release
     */
    public static String getVersionSuffix() {
        return VERSION_SUFFIX;
    }

    /**
     * The viewer is built with the reporting engine and has its version.
     * @return the version of this viewer, major.minor.patch followed by the suffix
     */
    public static String getVersion() {
        return BaseUtils.getVersion() + getVersionSuffix();
    }

    /**
     * @return the context of this viewer for its dialogs, errors and URLs; a {@link SwingViewerContext} if none was set
     */
    public ViewerContext getViewerContext() {
        if( viewerContext == null ) {
            viewerContext = new SwingViewerContext( this );
        }
        return viewerContext;
    }

    /**
     * Creates a view for the given RenderData and adds it as a new, selected tab. The page count is asked in the
     * background, the pages are shown when it is known.
     * @param data the report data
     * @param isClosable true if the user can close the tab (its cross or the middle mouse button)
     */
    public void addNewReportView( RenderData data, boolean isClosable ) {
        if( data == null ) {
            throw new IllegalArgumentException( "RenderData is null" );
        }
        final JPanel pages = new JPanel();
        pages.setLayout( new BoxLayout( pages, BoxLayout.Y_AXIS ) );
        pages.setBackground( Color.GRAY );
        JPanel centered = new JPanel( new FlowLayout( FlowLayout.CENTER, 0, PAGE_GAP ) );
        centered.setBackground( Color.GRAY );
        centered.add( pages );
        JScrollPane scroll = new JScrollPane( centered );
        scroll.getVerticalScrollBar().setUnitIncrement( 16 );
        String title = data.getReportTitle();
        reportTabs.addReportTab( title != null && title.length() > 0 ? title : "Report", scroll, isClosable );
        reportTabs.setSelectedComponent( scroll );
        Thread loader = new Thread( () -> {
            try {
                int count = data.getPageCount();
                SwingUtilities.invokeLater( () -> {
                    for( int i = 1; i <= count; i++ ) {
                        if( i > 1 ) {
                            pages.add( Box.createVerticalStrut( PAGE_GAP ) );
                        }
                        pages.add( new PagePanel( data, i ) );
                    }
                    pages.revalidate();
                    pages.repaint();
                } );
            } catch( Throwable th ) {
                // e.g. the refusal of the report server: its message and details take the place of the pages
                ViewerUtils.printStackTrace( th );
                String text = th.getMessage() != null ? th.getMessage() : th.toString();
                if( th instanceof ViewerException && ((ViewerException)th).getDetail() != null ) {
                    text += "\n\n" + ((ViewerException)th).getDetail();
                }
                JTextArea error = new JTextArea( text );
                error.setEditable( false );
                SwingUtilities.invokeLater( () -> {
                    pages.add( error );
                    pages.revalidate();
                    pages.repaint();
                } );
            }
        }, "Viewer page count" );
        loader.setDaemon( true );
        loader.start();
    }

    /**
     * Closes the tab of a report.
     * @param index the index of the tab
     */
    public void closeReportView( int index ) {
        reportTabs.removeTabAt( index );
    }

    /**
     * A page of a report. Its data is fetched and painted into an image in the background on first display; the
     * paper size comes from the page info of the page data.
     */
    static class PagePanel extends JComponent implements PageView {

        /** The paper size in pixels before the page info is read: Letter at 96 dpi. */
        private static final Dimension DEFAULT_SIZE = new Dimension( 816, 1056 );

        private final RenderData       data;

        private final int              page;

        private final ArrayList        fonts = new ArrayList();

        private byte[]                 pageData;

        private Dimension              paperSize;

        private volatile BufferedImage image;

        private boolean                loading;

        /**
         * Creates the panel of a page.
         * @param data the report data
         * @param page the page number, 1-based
         */
        PagePanel( RenderData data, int page ) {
            this.data = data;
            this.page = page;
            setPreferredSize( DEFAULT_SIZE );
            setMinimumSize( DEFAULT_SIZE );
            setMaximumSize( DEFAULT_SIZE );
        }

        /**
         * Paints the page image, and starts loading it on the first call.
         * @param g the graphics
         */
        @Override
        protected void paintComponent( Graphics g ) {
            BufferedImage img = image;
            if( img != null ) {
                g.drawImage( img, 0, 0, null );
                return;
            }
            g.setColor( Color.WHITE );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            synchronized( this ) {
                if( loading ) {
                    return;
                }
                loading = true;
            }
            Thread loader = new Thread( () -> {
                try {
                    BufferedImage rendered = renderPage();
                    Dimension size = new Dimension( rendered.getWidth(), rendered.getHeight() );
                    SwingUtilities.invokeLater( () -> {
                        image = rendered;
                        // the box layout of the pages sizes a page between its minimum and maximum: all three
                        // are the paper size, else the page gets half the width
                        setPreferredSize( size );
                        setMinimumSize( size );
                        setMaximumSize( size );
                        revalidate();
                        repaint();
                    } );
                } catch( Throwable th ) {
                    showError( th );
                }
            }, "Viewer page " + page );
            loader.setDaemon( true );
            loader.start();
        }

        /**
         * Reads the page data and paints it at 96 dpi into an image of the paper size. A page whose paper size differs
         * from the assumed one is painted a second time.
         * @return the image of the page
         * @throws ViewerException if the page data can not be read
         */
        BufferedImage renderPage() throws ViewerException {
            pageData = data.getPageData( page );
            Dimension size = DEFAULT_SIZE;
            while( true ) {
                paperSize = null;
                BufferedImage img = new BufferedImage( size.width, size.height, BufferedImage.TYPE_INT_RGB );
                Graphics2D g = img.createGraphics();
                try {
                    g.setColor( Color.WHITE );
                    g.fillRect( 0, 0, size.width, size.height );
                    PageModel model = new PageModel();
                    model.attach( g );
                    new PageRenderer( model, this, false, true ).renderPage( pageData );
                    model.releaseGraphics();
                } finally {
                    g.dispose();
                }
                if( paperSize == null || paperSize.equals( size ) ) {
                    return img;
                }
                size = paperSize;
            }
        }

        @Override
        public void onPageData( byte[] data ) {
            pageData = data;
        }

        @Override
        public byte[] getCachedPageData() {
            return pageData;
        }

        @Override
        public void showError( Throwable exception ) {
            ViewerUtils.printStackTrace( exception );
        }

        @Override
        public RenderData getReportData() {
            return data;
        }

        @Override
        public int getPage() {
            return page;
        }

        /**
         * The viewer shows every page; the printing options do not apply to it.
         */
        @Override
        public boolean acceptOptions( PrintJobInfo options ) {
            return true;
        }

        /**
         * Takes the paper size from the page info: the printable width in getBorderTop(), its height in
         * getBorderRight(), the left and right margin in getBorderBottom() and getPaddingTop(), the top and bottom
         * margin in getPaddingLeft() and getPaddingRight(), all in twips (15 twips a pixel at 96 dpi).
         */
        @Override
        public boolean acceptBoxFormat( PageInfo format ) {
            int width = format.getBorderTop() + format.getBorderBottom() + format.getPaddingTop();
            int height = format.getBorderRight() + format.getPaddingLeft() + format.getPaddingRight();
            if( width > 0 && height > 0 ) {
                paperSize = new Dimension( Math.round( width / 15f ), Math.round( height / 15f ) );
            }
            return true;
        }

        @Override
        public boolean isPromptPending() {
            return false;
        }

        @Override
        public void showPrompts( PromptData[] prompts ) {
            // an archive or a rendered report has no open prompts
        }

        @Override
        public Font getFont( int fontId, int charCount ) {
            return ViewerUtils.getFont( fonts, fontId, charCount, data );
        }

        @Override
        public void onPageRefreshed() {
            // Fonts are looked up again after the page was refreshed.
            fonts.clear();
        }
    }
}
