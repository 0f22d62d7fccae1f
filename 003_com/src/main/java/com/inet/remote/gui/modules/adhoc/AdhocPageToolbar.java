/*
 * Builds the export and page navigation toolbar of the ad hoc viewer: export and snapshot buttons,
 * an output format selector, first/previous/next/last buttons around a page counter, and a hidden
 * warning button. Each button and the format selector forward their action events, identified by
 * their action command, to one listener set by setListener. updatePageInfo enables controls from
 * the current page index and page count, and setWarning shows a page check warning whose click
 * refreshes the page it refers to.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.page.PageChecker;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.page.KeyLabel;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.ColumnLayoutData;
import nextapp.echo2.app.layout.RowLayoutData;

/**
 * The toolbar to control the page export and navigation.
 */
public class AdhocPageToolbar extends ContentPane implements ActionListener {

    private static final ImageReference warningImage = AdhocModule.getImageReference( "warning.gif" );//NOSONAR

    /**
     * The position of each entry matters: the configured format value is used as an index into
     * this list.
     */
    private SelectField formatSelect = new SelectField( new KeyLabel[]{new KeyLabel( "pdf", "Adobe PDF" ),
                                                                       new KeyLabel( "jpg", "JPEG" ),
                                                                       new KeyLabel( "png", "PNG" )} );

    private Button prevButton = new Button(), firstButton = new Button(), nextButton = new Button(), lastButton = new Button(),
                           snapshotButton = new Button(), exportButton = new Button();

    private Label pageCountLabel = new Label( "/" );

    private static final long serialVersionUID = 6654620520993691913L;

    private static final String PROPERTY_WARNING_TYPE = "propertyWarning";

    private Row toolbarRow;

    private ActionListener listener;

    private Column pageCountColumn;

    private Button warningButton;

    private final MessageBundle messages;

    public AdhocPageToolbar( MessageBundle messages, AdHocPanel panel )
    {
        super();

        this.messages = messages;

        ContentPane cp = new ContentPane();
        cp.setStyleName( AdHocStyle.toolbarBgImageSmall.getName() );

        firstButton.setStyleName( AdHocStyle.buttonFirst.getName() );
        firstButton.setToolTipText( messages.getMsg( "viewer.first" ) );

        prevButton.setStyleName( AdHocStyle.buttonPrev.getName() );
        prevButton.setToolTipText( messages.getMsg( "viewer.prev" ) );
        prevButton.setRenderId( "btnPagePrev" );

        nextButton.setStyleName( AdHocStyle.buttonNext.getName() );
        nextButton.setToolTipText( messages.getMsg( "viewer.next" ) );
        nextButton.setRenderId( "btnPageNext" );

        lastButton.setStyleName( AdHocStyle.buttonLast.getName() );
        lastButton.setToolTipText( messages.getMsg( "viewer.last" ) );

        exportButton.setStyleName( AdHocStyle.buttonExport.getName() );
        exportButton.setRenderId( "btnExport" );
        exportButton.setToolTipText( messages.getMsg( "viewer.export" ) );

        snapshotButton.setStyleName( AdHocStyle.buttonSnapshot.getName() );
        snapshotButton.setToolTipText( messages.getMsg( "viewer.snapshot" ) );

        toolbarRow = new Row();
        toolbarRow.setStyleName( AdHocStyle.toolbarRow.getName() );

        /*** LEFT ***/
        addButton( exportButton, "export" );
        addButton( snapshotButton, "snapshot" );

        // SPACER
        Label spacer = new Label();
        // This layout data is reused by all three spacers, giving each a 15 px width.
        RowLayoutData rld = new RowLayoutData();
        rld.setWidth( new Extent( 15, Extent.PX ) );
        rld.setAlignment( new Alignment( Alignment.RIGHT, Alignment.CENTER ) );
        spacer.setLayoutData( rld );
        toolbarRow.add( spacer );

        toolbarRow.add( formatSelect );

        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        // Default index 1 selects JPEG; an unparsable config value keeps this default.
        int selectedIdx = 1;
        String format = configuration.get( "adhoc.rendering.format", "1" );
        try
        {
            selectedIdx = Integer.parseInt( format );
        }
        catch( NumberFormatException e )
        {
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( "Invalid config value for adhoc.rendering.format: " + format );
            }
        }

        formatSelect.setSelectedIndex( selectedIdx );
        formatSelect.addActionListener( this );
        formatSelect.setActionCommand( "changeFmt" );
        formatSelect.setToolTipText( messages.getMsg( "viewer.format" ) );

        // SPACER
        spacer = new Label();
        spacer.setLayoutData( rld );
        toolbarRow.add( spacer );

        addButton( firstButton, "pageFirst" );

        addButton( prevButton, "pagePrev" );

        RowLayoutData rldBorder = new RowLayoutData();
        rldBorder.setWidth( new Extent( 80 ) );
        pageCountColumn = new Column();
        pageCountColumn.setLayoutData( rldBorder );
        ColumnLayoutData pageColumnLayout = new ColumnLayoutData();
        pageColumnLayout.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        pageCountLabel.setLayoutData( pageColumnLayout );
        pageCountColumn.add( pageCountLabel );
        pageCountColumn.setStyleName( AdHocStyle.columPageCount.getName() );
        toolbarRow.add( pageCountColumn );

        addButton( nextButton, "pageNext" );

        addButton( lastButton, "pageLast" );

        cp.add( toolbarRow );

        add( cp );

        // SPACER
        spacer = new Label();
        spacer.setLayoutData( rld );
        // Added after the row was placed in cp; it still appears because the same row object is
        // shown.
        toolbarRow.add( spacer );

        warningButton = new Button( "", warningImage );
        warningButton.setVisible( false );
        warningButton.setStyleName( AdHocStyle.buttonWarning.getName() );
        warningButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The warning stored by setWarning is kept as a component property, so the click
                // handler knows which page to refresh.
                Object w = warningButton.getProperty( PROPERTY_WARNING_TYPE );

                if( w != null )
                {
                    panel.refreshPage( ( (PageChecker.WARNING)w ).getRefPage(), true );
                }
            }
        } );

        toolbarRow.add( warningButton );
        // Hook called last so subclasses see the fully built toolbar row.
        initExtras();
    }

    /**
     * Every button added this way reports to this toolbar, which forwards the event with the given
     * command.
     */
    public void addButton( Button button, final String actionCommand )
    {
        button.setActionCommand( actionCommand );
        button.addActionListener( this );
        toolbarRow.add( button );
    }

    protected void initExtras()
    {
    }

    /**
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Without a listener, button and format events are dropped.
        if( listener != null )
        {
            listener.actionPerformed( e );
        }
    }

    public void setListener( ActionListener l )
    {
        listener = l;
    }

    /**
     * A negative page count disables paging and export; zero means the total is unknown. Example:
     * index 2 of 5 with a user view shows "2 / 5" and enables all navigation; index 2 with count 0
     * shows "2 / ?", keeps last disabled and disables export.
     */
    public void updatePageInfo( int pageIndex, int pageCount, boolean hasUserView )
    {
        if( hasUserView )
        {
            pageCountLabel.setText( pageIndex + " / " + ( ( pageCount > 0 ) ? Integer.toString( pageCount ) : "?" ) );
        }
        else
        {
            pageCountLabel.setText( "/" );
        }

        boolean enabled = pageCount >= 0;

        // Without a user view, or for a single page, both direction groups are disabled.
        boolean isFront = pageIndex == 1 || pageCount < 0 || pageCount == 1 || !hasUserView;
        boolean isLast = pageIndex == pageCount || pageCount < 0 || pageCount == 1 || !hasUserView;

        firstButton.setEnabled( !isFront );
        prevButton.setEnabled( !isFront );
        nextButton.setEnabled( !isLast );
        lastButton.setEnabled( !isLast && pageCount > 0 );

        exportButton.setEnabled( enabled && pageIndex > 0 && pageCount > 0 );
        snapshotButton.setEnabled( enabled && pageIndex > 0 && pageCount > 0 );
        formatSelect.setEnabled( enabled && pageCount > 0 );
        pageCountLabel.setEnabled( enabled );

        pageCountColumn.setStyleName( enabled && hasUserView ? AdHocStyle.columPageCount.getName()
                                      : AdHocStyle.columPageCountInactive.getName() );
    }

    public String getSelectedFormat()
    {
        // Returns the key of the selected entry, such as "pdf", "jpg" or "png".
        return ( (KeyLabel)formatSelect.getSelectedItem() ).getKey();
    }

    public void setWarning( PageChecker.WARNING warning )
    {
        if( warning == null )
        {
            warningButton.setVisible( false );
        }
        else
        {
            warningButton.setVisible( true );
            // The warning's string form is the message key; its tooltip uses the same key with
            // ".tooltip" appended.
            warningButton.setText( messages.getMsg( warning.toString() ) );
            warningButton.setToolTipText( messages.getMsg( warning.toString() + ".tooltip" ) );
            warningButton.setProperty( PROPERTY_WARNING_TYPE, warning );
        }
    }
}
