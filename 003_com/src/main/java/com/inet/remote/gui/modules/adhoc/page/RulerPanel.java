package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.adhoc.base.model.LayoutVO;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.remote.gui.template.TemplateButtons;
import com.inet.report.BaseUtils;

import echopointng.ContainerEx;
import echopointng.DirectHtml;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.FillImage;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Style;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.SplitPaneLayoutData;
import nextapp.echo2.webcontainer.ClientProperties;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * Component for editing layout column widths.
 */
public class RulerPanel extends ContentPane
{

    private static final String PROPERTY_COLUMNNAME = "propColName";

    private static final int RULER_HEIGHT = 40;

    /**
     * Layout.
     */
    private LayoutVO layout;

    /**
     * Sequential marker panes. Each subsequent pane starts at the separator of the previous.
     */
    private List<SplitPane> separatorPanes = new ArrayList<SplitPane>();

    /**
     * Column names. One entry for each column.
     */
    private List<String> columnNames = new ArrayList<String>();

    /**
     * Column widths in layout units (15 units per pixel).
     */
    private List<Integer> columnWidths = new ArrayList<Integer>();

    /**
     * Maximum column sizes for given page layout. Widths calculated by this Panel must not exceed this maximum.
     */
    private int availableWidth = 0;

    /**
     * The ruler container used in non IE-6 browsers.
     */
    private ContainerEx rulerContainer;

    /**
     * The pane holding the column markers.
     */
    private ContentPane headerPane = new ContentPane();

    /**
     * The ruler split panes.
     */
    private SplitPane leftSplit;

    /**
     * The ruler split panes.
     */
    private SplitPane rightSplit;

    /**
     * The root panel when we build the pane for the IE 6 browser.
     */
    private SplitPane ie6Split;

    /**
     * Listeners for change events.
     */
    private Set<RulerListener> listeners = new HashSet<RulerListener>();

    /**
     * Avoid recursive events.
     */
    private boolean firingEvent = false;

    /**
     * User confirms manual changes to column sizes.
     */
    private Button verifyButton;

    /**
     * Width of marker images, in pixels.
     */
    private int markerImageWidth = 0;

    /**
     * Current width of marker separators.
     */
    private int separatorWidth;

    /**
     * Draw markers with AdHoc image.
     */
    private boolean markerImageEnabled;

    /**
     * Minimum size of column.
     */
    private int minColumnWidth;

    /**
     * <code>true</code> if the current component is valid. This value is use to sync the styles from outside.
     */
    private boolean valid = true;

    /**
     * Create a new instance.
     * <p>
     * The ruler is not runnable on initialization time. You must still set a layout and add column names.
     */
    public RulerPanel( MessageBundle bundle )
    {
        ContainerEx scrollPane = new ContainerEx();
        scrollPane.setScrollBarPolicy( 1 );
        scrollPane.add( buildRuler() );

        SplitPane rulerPanes = new SplitPane( SplitPane.ORIENTATION_VERTICAL_BOTTOM_TOP, new Extent( 10 ) );
        ContentPane unitPane = new ContentPane();
        unitPane.setStyleName( isInch() ? AdHocStyle.paneRulerInch.getName() : AdHocStyle.paneRulerMM.getName() );
        rulerPanes.add( unitPane );
        rulerPanes.add( scrollPane );

        leftSplit = new SplitPane( SplitPane.ORIENTATION_HORIZONTAL_LEADING_TRAILING );
        ContentPane marker = new ContentPane();
        marker.setStyleName( AdHocStyle.rulerMarkerBackground.getName() );
        leftSplit.add( marker );
        leftSplit.add( headerPane );

        rightSplit = new SplitPane( SplitPane.ORIENTATION_HORIZONTAL_TRAILING_LEADING );
        marker = new ContentPane();
        marker.setStyleName( AdHocStyle.rulerMarkerBackground.getName() );
        rightSplit.add( marker );
        rightSplit.add( leftSplit );

        SplitPane mainSplit = new SplitPane( SplitPane.ORIENTATION_VERTICAL_BOTTOM_TOP );
        mainSplit.setSeparatorPosition( new Extent( 15 ) );
        mainSplit.add( rightSplit );
        mainSplit.add( rulerPanes );

        verifyButton = new Button();
        verifyButton.setStyleName( AdHocStyle.buttonVerify.getName() );
        verifyButton.setToolTipText( bundle.getMsg( "Ruler.verify" ) );
        verifyButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if( readWidthsFromPanes() )
                {
                    scaleColumnWidths();
                    syncSplitPanes();
                    fireChangeEvent();
                }
                // This fires on every click, so after a correction the listeners are called twice.
                fireChangeEvent();
            }
        } );
        ContentPane verifyPane = new ContentPane();
        verifyPane.add( verifyButton );
        verifyPane.setInsets( new Insets( 3 ) );

        SplitPane rulerBar = new SplitPane( SplitPane.ORIENTATION_HORIZONTAL_TRAILING_LEADING );
        rulerBar.setSeparatorPosition( new Extent( RULER_HEIGHT ) );
        rulerBar.add( verifyPane );
        rulerBar.add( mainSplit );

        SplitPane units = new SplitPane( SplitPane.ORIENTATION_HORIZONTAL );
        units.setSeparatorPosition( new Extent( RULER_HEIGHT - 3 ) );
        units.setSeparatorWidth( new Extent( 3 ) );
        units.setStyleName( AdHocStyle.splitDefault.getName() );

        Label unitLabel = new Label( isInch() ? "inch" : "mm");
        SplitPaneLayoutData splitPaneLayoutData = new SplitPaneLayoutData();
        splitPaneLayoutData.setAlignment( new Alignment( 5, 6 ) );
        unitLabel.setLayoutData( splitPaneLayoutData );
        unitLabel.setStyleName( AdHocStyle.rulerUnits.getName() );

        units.add( unitLabel );
        units.add( rulerBar );

        ContentPane topbarFrame = new ContentPane();
        topbarFrame.add( units );
        topbarFrame.setInsets( new Insets( 2 ) );

        ContainerContext ec = (ContainerContext)ApplicationInstance.getActive().getContextProperty(
                                                                                                   ContainerContext.CONTEXT_PROPERTY_NAME );
        ClientProperties clientProperties = ec.getClientProperties();
        String ua = clientProperties.getString( "navigatorUserAgent" );
        // This decides between the two root containers. setLayout relies on exactly one of
        // rulerContainer and ie6Split being non-null.
        if( ua != null && ua.matches( ".*MSIE 6.*" ) )
        {
            ie6Split = new SplitPane( SplitPane.ORIENTATION_HORIZONTAL_LEADING_TRAILING );
            ie6Split.setSeparatorPosition( new Extent( 10 ) );
            ie6Split.add( topbarFrame );
            ie6Split.setRenderId( "rulerIE6Split" );
            add( ie6Split );
        }
        else
        {
            rulerContainer = TemplateButtons.createContainer( 1, 44 );
            rulerContainer.setRenderId( "rulerCenterFrame" );
            rulerContainer.add( topbarFrame );
            add( rulerContainer );
        }
        setRenderId( "rulerFrame" );

        //find out width of marker images
        InputStream is = null;
        // The marker image width decides whether setLayout draws separators with the image. If the
        // image is missing or unreadable, the width stays 0 and the image mode stays off.
        Style style = ApplicationInstance.getActive().getStyleSheet().getStyle( SplitPane.class,
                                                                                AdHocStyle.splitRulerMarkerImage.getName() );
        if( style != null )
        {
            Object prop = style.getProperty( "separatorHorizontalImage" );
            if( prop instanceof FillImage && ((FillImage)prop).getImage() instanceof StaticImageReference )
            {

                String resource = ((StaticImageReference)((FillImage)prop).getImage()).getResource();
                if( resource != null )
                {
                    try
                    {
                        is = Thread.currentThread().getContextClassLoader().getResourceAsStream( resource );
                        if( is != null )
                        {
                            BufferedImage img = ImageIO.read( is );
                            if( img != null )
                            {
                                markerImageWidth = img.getWidth();
                            }
                        }
                    }
                    catch( IOException e )
                    {
                        if( BaseUtils.isInfo() )
                        {
                            BaseUtils.info( "Missing AdHoc ruler marker image. The marker image will be disabled." );
                        }
                    }
                    finally
                    {
                        if( is != null )
                        {
                            try
                            {
                                is.close();
                            }
                            catch( IOException e )
                            {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the widths from the current display.
     *
     * @return layout
     */
    public LayoutVO getLayout()
    {
        if( layout == null )
        {
            return null;
        }

        // Positions dragged by the user are pulled in before returning. If they overflowed, the
        // rescaled widths are pushed back to the panes and the listeners are notified.
        if( readWidthsFromPanes() )
        {
            // column widths were corrected
            scaleColumnWidths();
            syncSplitPanes();
            fireChangeEvent();
        }
        layout.setMarkerAsWidth( columnWidths );
        return layout;
    }

    /**
     * Set the new column widths and refresh display.
     * <p>
     * This method will ignore all but the page width, margins and the width for each column.
     *
     * @param layout
     */
    public void setLayout( LayoutVO layout, List<FormattedFieldVO> fields )
    {
        // This works on a copy, so the caller's layout is not changed by later edits here.
        this.layout = layout == null ? new LayoutVO() : layout.copy();
        availableWidth = this.layout.getPageWidth() - this.layout.getLeftMargin() - this.layout.getRightMargin();

        // Layout units are 15 per pixel, so this is the page width in pixels plus 4. For example,
        // a page width of 9000 units gives 600 + 4 = 604 pixels.
        int rulerWidth = this.layout.getPageWidth() / 15 + 4;
        // ruler width depends on page size, plus 8 pixels for getting margin
        if( rulerContainer != null )
        {
            rulerContainer.setOutsets( new Insets( ( ( rulerWidth / -2 ) - 8 ) - RULER_HEIGHT, 3, 0, 0 ) );
            rulerContainer.setWidth( new Extent( rulerWidth + 80 ) ); //scrollbar width plus small margin, so that scroller does not jump
            rulerContainer.setBorder( new Border( new Extent( 1 ), Color.LIGHTGRAY, 2 ) ); //add the border that the ruler fits into some wizards area
        }
        else
        {
            //we must not make the splitpane exactly the size of the ruler
            //otherwise FF (at least) provides a scrollbar (until you
            //leave the pages scroll the first time)
            ie6Split.setSeparatorPosition( new Extent( rulerWidth + 80 ) ); //scrollbar width plus small margin, so that scroller does not jump
        }

        leftSplit.setSeparatorPosition( new Extent( (this.layout.getLeftMargin() + this.layout.getLeftGap()) / 15 ) );
        // The right inset uses the left gap too, as the code stands.
        rightSplit.setSeparatorPosition( new Extent( (this.layout.getRightMargin() + this.layout.getLeftGap()) / 15 ) );

        columnNames.clear();
        for( FormattedFieldVO field : fields )
        {
            columnNames.add( field.getField().getDisplayName( true ) );
        }
        if( columnNames.size() > 0 )
        {
            columnWidths = this.layout.getMarkerWidth();
        }
        else
        {
            columnWidths.clear();
        }

        // Adding 7 before dividing by 15 rounds to the nearest pixel. For example, a gap total of
        // 22 units gives (22 + 7) / 15 = 1.
        int sepWidth = (this.layout.getLeftGap() + this.layout.getRightGap() + 7) / 15;
        minColumnWidth = (this.layout.getMinWidth() + 7) / 15;
        boolean oldEnabled = markerImageEnabled;
        // The image is used only when the gaps, in pixels, are narrower than the image. The
        // separator then takes the image width, and the minimum column width shrinks by the
        // difference so the text stays clear of the image. For example, with sepWidth 2 and image
        // width 9, minColumnWidth drops by 7.
        if( sepWidth < markerImageWidth )
        {
            markerImageEnabled = true;
            separatorWidth = markerImageWidth;

            //ensure that text will not overlap into the image
            //a negative gap must be accepted... but how much is needed?
            minColumnWidth = minColumnWidth - (markerImageWidth - sepWidth);
        }
        else
        {
            //no or a positive gap is enough to draw the image as marker
            markerImageEnabled = false;
            separatorWidth = sepWidth;
        }

        // Existing panes are restyled only when the image mode flips. Panes added later get the
        // current style from addSplitPane.
        if( oldEnabled != markerImageEnabled )
        {
            updateSeparators();
        }

        syncSplitPanes();
        updateLabels();
    }

    /**
     * Needs to be called whenever markerImageEnabled or separatorWidth has changed.
     */
    private void updateSeparators()
    {
        for( SplitPane pane : separatorPanes )
        {
            if( markerImageEnabled )
            {
                pane.setStyleName( AdHocStyle.splitRulerMarkerImage.getName() );
            }
            else
            {
                pane.setStyleName( AdHocStyle.splitRulerMarkerNoImage.getName() );
            }
            pane.setSeparatorWidth( new Extent( separatorWidth ) );
        }
    }

    /**
     * Create the graphics of the ruler.
     * <p>
     * The ruler has resolution of one unit. Subsections are a half unit and half the subsection width.
     *
     * @return a component containing the ruler.
     */
    private Component buildRuler()
    {
        boolean inch = isInch();
        // The unit label plus the filler div makes one step. That is 96 px per inch or 189 px per
        // 50 mm.
        int unitSize = inch ? 30 : 60;
        int divWidth = ((inch ? 96 : 189) - unitSize);
        int unit = inch ? 1 : 50;
        StringBuilder html = new StringBuilder();

        // the foreground of the ruler units style is used for the ruler text
        Style viewAsStyle = ApplicationInstance.getActive().getStyle( AdHocStyle.rulerUnits.getComponentClass(),
                                                                      AdHocStyle.rulerUnits.getName() );
        Color forground = null;
        if( viewAsStyle != null )
        {
            Object value = viewAsStyle.getProperty( "foreground" );
            if( value instanceof Color )
            {
                forground = (Color)value;
            }
        }

        // place units in divs floating left against each other, each followed by a subsection div,
        // followed by units in divs, etc
        html.append( "<div style=\"height:14px; overflow:hidden;" );
        if( forground != null )
        {
            html.append( "color: rgb(" ).append( forground.getRed() ).append( "," ).append( forground.getGreen() ).append(
                                                                                                                           "," ).append(
                                                                                                                                          forground.getBlue() ).append( ")" );
        }
        html.append( "\">" );
        html.append( "<div style=\"float:left; width:" + (unitSize / 2) + "px; font-size: 12px;\">0</div>" );
        // This draws 29 labelled ticks after 0: 1 to 29 inches, or 50 to 1450 mm in steps of 50.
        for( int i = unit; i < unit * 30; i += unit )
        {
            html.append( "<div style=\"float:left; width:" + divWidth + "px;\">&nbsp;</div>" );
            html.append( "<div style=\"float:left; width:" + unitSize + "px; text-align: center; font-size: 12px;\">" );
            html.append( i );
            html.append( "</div>" );
        }
        html.append( "</div>" );
        return new DirectHtml( html.toString() );
    }

    /**
     * @return true if the current user uses inch as measurement
     */
    private boolean isInch()
    {
        Locale l = ApplicationInstance.getActive().getLocale();
        if( l == null )
        {
            l = Locale.getDefault();
        }
        return "ca".equalsIgnoreCase( l.getCountry() ) || "us".equalsIgnoreCase( l.getCountry() );
    }

    /**
     * Add a new field and redraw the ruler.
     *
     * @param name field display name.
     * @return <code>true</code>
     */
    public boolean addColumn( String name )
    {
        if( layout == null )
        {
            // not validated yet
            return true;
        }

        int numColums = columnWidths.size();
        columnNames.add( name );
        if( numColums == 0 )
            numColums = 1;

        // The current marker positions are read first so that manual drags are not lost when the
        // widths are rebuilt.
        readWidthsFromPanes();
        // The new column starts with an equal share based on the count before it was added, or the
        // full width if it is the first. The call to scaleColumnWidths then fits all widths into
        // availableWidth.
        columnWidths.add( availableWidth / numColums );
        scaleColumnWidths();
        syncSplitPanes();
        updateLabels();
        fireChangeEvent();
        return true;
    }

    /**
     * Set {@link #columnWidths} to the largest possible values.
     * <p>
     * This method does nothing if {@link #columnWidths} is empty.
     */
    private void scaleColumnWidths()
    {
        if( columnWidths.size() == 0 )
            return; // not initialized yet

        columnWidths = layout.scaleWidth( columnWidths, layout.getMinWidth(), availableWidth );
    }

    /**
     * Add another split pane to the end of {@link #separatorPanes}.
     * <p>
     * This method will read {@link #columnNames} for the column names to add to the new {@link SplitPane}.
     */
    private void addSplitPane()
    {
        SplitPane splitPane = new PreventSelectionSplitPane();
        splitPane.setOrientation( SplitPane.ORIENTATION_HORIZONTAL_LEADING_TRAILING );
        // This takes the last two names, so it expects at least two entries in columnNames.
        // syncSplitPanes only calls it when there are two or more columns.
        splitPane.add( createColumnLabel( columnNames.get( columnNames.size() - 2 ) ) );
        splitPane.add( createColumnLabel( columnNames.get( columnNames.size() - 1 ) ) );
        splitPane.setSeparatorWidth( new Extent( separatorWidth ) );
        if( markerImageEnabled )
        {
            splitPane.setStyleName( AdHocStyle.splitRulerMarkerImage.getName() );
        }
        else
        {
            splitPane.setStyleName( AdHocStyle.splitRulerMarkerNoImage.getName() );
        }
        splitPane.setResizable( true );
        if( separatorPanes.size() == 0 )
        {
            headerPane.removeAll();
            headerPane.add( splitPane );
        }
        else
        {
            // The previous last pane's trailing label is replaced by the new pane, so that label
            // moves into the new pane's first slot.
            SplitPane parent = separatorPanes.get( separatorPanes.size() - 1 );
            parent.remove( 1 );
            parent.add( splitPane );

        }
        separatorPanes.add( splitPane );
    }

    /**
     * Create a column name for use in split panes.
     *
     * @param name name to use
     * @return pane
     */
    private Component createColumnLabel( String name )
    {
        StringBuilder html = new StringBuilder();
        html.append( "<div style=\"height: 100%; text-align:center; overflow: hidden;\">" );
        html.append( "<span style=\"font-size: 9px;\">" ).append( encodeHtml( name ) ).append( "</span>" );
        html.append( "</div>" );

        DirectHtml range = new DirectHtml( html.toString() );
        SplitPaneLayoutData llayoutData = new SplitPaneLayoutData();
        llayoutData.setMinimumSize( new Extent( minColumnWidth ) );
        range.setLayoutData( llayoutData );

        range.setProperty( PROPERTY_COLUMNNAME, name );
        return range;
    }

    /**
     * Encode plain text for use as HTML content.
     *
     * @param text the text
     * @return the HTML encoded text
     */
    private static String encodeHtml( String text )
    {
        // String.valueOf turns a null name into the text "null" rather than throwing.
        String value = String.valueOf( text );
        StringBuilder builder = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                default:
                    builder.append( c );
            }
        }
        return builder.toString();
    }

    /**
     * Remove the last split pane from {@link #separatorPanes}.
     */
    private void removeLastSplitPane()
    {
        // remove last entry
        if( columnWidths.size() == 0 )
        {
            headerPane.removeAll();
        }

        if( separatorPanes.size() == 0 )
        {
            return;
        }

        int lastIndex = separatorPanes.size() - 1;
        SplitPane pane = separatorPanes.get( lastIndex );
        pane.getParent().remove( pane );
        separatorPanes.remove( lastIndex );
    }

    /**
     * Update all split panes' separators according to columnWidths.
     */
    private void syncSplitPanes()
    {
        // There must be exactly one pane fewer than there are columns. Extra panes are trimmed
        // from the end first. When there are no columns, the panes are cleared directly below
        // instead of one at a time.
        while( (separatorPanes.size() + 1) > columnWidths.size() && columnWidths.size() != 0 )
        {
            removeLastSplitPane();
        }

        if( columnWidths.size() == 0 )
        {
            separatorPanes.clear();
            headerPane.removeAll();
        }

        // A single column has no separator, so its label sits directly in headerPane.
        if( columnWidths.size() == 1 && headerPane.getComponentCount() == 0 )
        {
            headerPane.add( createColumnLabel( columnNames.get( 0 ) ) );
        }

        // Each new pane nests inside the previous pane's second slot, so panes must be appended in
        // order.
        while( (separatorPanes.size() + 1) < columnWidths.size() )
        {
            addSplitPane();
        }

        if( columnWidths.size() < 2 )
        {
            // no resize separator
            return;
        }

        // set separator positions
        for( int i = 0; i < columnWidths.size() - 1; i++ )
        {
            Integer columnWidth = columnWidths.get( i );
            SplitPane pane = separatorPanes.get( i );
            // This rounds to the nearest pixel rather than truncating, so a width of 1507 units
            // becomes 100 px and 1508 becomes 101 px.
            int px = (int)Math.round( (double)columnWidth / 15.0 );
            int separatorPosition;

            if( (markerImageEnabled) && (i == 0) )
            {
                // With the marker image, the first separator is centred on the column edge and
                // shifted by the left gap, not placed flush after it. readWidthsFromPanes reverses
                // exactly this formula, so the two must be changed together.
                separatorPosition = px - ((separatorWidth / 2) + ((layout.getLeftGap() + 7) / 15));
            }
            else
            {
                separatorPosition = px - separatorWidth;
            }

            // A negative position is clamped to 0, so a very narrow column can read back wider
            // than it was stored.
            pane.setSeparatorPosition( new Extent( separatorPosition > 0 ? separatorPosition : 0 ) );
        }

        // set minimum separator position of all subsequent panes, so the marker always stays fixed for a separator
        for( SplitPane p : separatorPanes )
        {
            SplitPaneLayoutData layoutData = new SplitPaneLayoutData();
            int size = layout.getMinWidth() / 15;
            layoutData.setMinimumSize( new Extent( size ) );
            p.setLayoutData( layoutData );
        }
    }

    /**
     * Recreate the labels of all panes.
     */
    private void updateLabels()
    {
        if( columnNames.size() == 0 )
        {
            headerPane.removeAll();
            return;
        }

        if( columnNames.size() == 1 )
        {
            headerPane.removeAll();
            headerPane.add( createColumnLabel( columnNames.get( 0 ) ) );
            return;
        }

        for( int i = 0; i < separatorPanes.size(); i++ )
        {
            SplitPane pane = separatorPanes.get( i );
            String label = columnNames.get( i );

            if( pane.getComponentCount() > 0 && pane.getComponent( 0 ) != null )
            {
                // This compares references, not equals, so a name that is equal but a different
                // instance still recreates the label.
                if( label != pane.getComponent( 0 ).getProperty( PROPERTY_COLUMNNAME ) )
                {
                    pane.remove( 0 );
                    pane.add( createColumnLabel( label ), 0 );
                }
            }
            else
            {
                pane.add( createColumnLabel( label ) );
            }

            // each pane CAN display one label, the last pane CAN display two
            if( i == (separatorPanes.size() - 1) )
            {
                String label2 = columnNames.get( i + 1 );
                if( pane.getComponentCount() > 1 && pane.getComponent( 1 ) != null )
                {
                    if( label2 != pane.getComponent( 1 ).getProperty( PROPERTY_COLUMNNAME ) )
                    {
                        pane.remove( 1 );
                        pane.add( createColumnLabel( label2 ) );
                    }
                }
                else
                {
                    pane.add( createColumnLabel( label2 ) );
                }
            }
        }
    }

    /**
     * Read the column widths from the displayed markers.
     * <p>
     * This method will also fix widths if any will be outside of display. In this case it will call
     * {@link #scaleColumnWidths()}
     *
     * @return <code>true</code> if widths were corrected
     */
    private boolean readWidthsFromPanes()
    {
        if( separatorPanes.size() == 0 )
            return false;

        columnWidths.clear();
        int remaining = availableWidth;
        int sum = 0;
        for( int i = 0; i < separatorPanes.size(); i++ )
        {
            int separatorPosition = separatorPanes.get( i ).getSeparatorPosition().getValue();
            int position;

            if( markerImageEnabled && i == 0 )
            {
                // This is the inverse of the first-pane offset in syncSplitPanes. Any mismatch
                // between the two makes the widths drift on every read and sync cycle.
                position = separatorPosition + ((separatorWidth / 2) + ((layout.getLeftGap() + 7) / 15));
            }
            else
            {
                position = separatorPosition + separatorWidth;
            }

            // Pixels are converted back to layout units. The round trip loses up to 7 units per
            // column because syncSplitPanes rounded to whole pixels.
            int columnSize = position * 15;
            sum += columnSize;
            columnWidths.add( new Integer( columnSize ) );
        }

        // The last column has no separator of its own and takes whatever space remains. If the
        // earlier panes overflow the page, that remainder is negative and the widths get rescaled.
        remaining -= sum;
        columnWidths.add( new Integer( remaining ) );
        if( remaining < 0 )
        {
            // there is not enough space on the page
            scaleColumnWidths();
            return true;
        }
        return false;
    }

    /**
     * Swap two columns.
     *
     * @param col1 first column. Is swapped with column two.
     * @param col2 second column. Is swapped with column one.
     */
    public void swapColumns( int col1, int col2 )
    {
        // Negative indexes are not checked here and would make the list access throw.
        if( col1 >= columnWidths.size() )
            return;
        if( col2 >= columnWidths.size() )
            return;

        readWidthsFromPanes();

        Integer width = columnWidths.get( col1 );
        columnWidths.set( col1, columnWidths.get( col2 ) );
        columnWidths.set( col2, width );

        String name = columnNames.get( col1 );
        columnNames.set( col1, columnNames.get( col2 ) );
        columnNames.set( col2, name );

        scaleColumnWidths();
        syncSplitPanes();
        updateLabels();
        fireChangeEvent();
    }

    /**
     * Remove a column.
     *
     * @param column column to remove. The column must exist.
     */
    public void removeColumn( int column )
    {
        if( layout == null )
            return;
        if( columnWidths.size() <= column )
            return;

        readWidthsFromPanes();

        columnWidths.remove( column );
        columnNames.remove( column );

        scaleColumnWidths();
        syncSplitPanes();
        updateLabels();
        fireChangeEvent();
    }

    /**
     * Add a {@link RulerListener}.
     * <p>
     * If a listener is added twice, only one instance is part of the listener queue.
     *
     * @param listener listener
     */
    public void addChangeListener( RulerListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Remove a {@link RulerListener}.
     *
     * @param listener listener
     */
    public void removeChangeListener( RulerListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * @return <code>true</code> if all columns fit into the page.
     */
    public boolean isValid()
    {
        // Zero or one column is always treated as fitting.
        if( columnWidths.size() <= 1 )
            return true;

        int sum = 0;
        for( Integer i : columnWidths )
        {
            sum += i.intValue();
            // The sum may exceed the available width by up to 15 units (one pixel) to allow for
            // rounding in the pixel round trip.
            if( sum > (availableWidth + 15) )
                return false;
        }
        return true;
    }

    /**
     * Invoke the listeners.
     */
    private void fireChangeEvent()
    {
        updateValidationStyle();

        // The guard stops a listener that triggers another change from re-entering the loop. The
        // validation style is still updated before the guard.
        if( firingEvent )
            return;

        firingEvent = true;
        for( RulerListener listener : listeners )
        {
            listener.onChanged();
        }
        firingEvent = false;
    }

    /**
     * Update the style of the header depending on the valid state of the component
     */
    private void updateValidationStyle()
    {
        boolean valid = isValid();

        // The style is changed only on a transition. The initial valid = true means no style is
        // set until the first invalid state.
        if( valid != this.valid )
        {
            String id = valid ? AdHocStyle.wizardBackground.getName() : AdHocStyle.errorBackground.getName();
            headerPane.setStyleName( id );
        }

        this.valid = valid;
    }

    /**
     * Notify of changes on the ruler.
     */
    public interface RulerListener
    {

        /**
         * {@link RulerPanel} will invoke this method when the column widths change.
         */
        void onChanged();
    }
}
