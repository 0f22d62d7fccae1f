/*
 * Builds the report viewer toolbar: export and snapshot buttons, an output format selector, first,
 * previous, next and last paging buttons around a page counter, and a hidden warning button. Every
 * toolbar button and the format selector route their events through this class's actionPerformed
 * to the single external listener set by setActionListener, and the action command such as
 * "export", "pageNext" or "changeFmt" identifies the source. The owner calls updatePageState after
 * page changes to refresh the counter and what is enabled, getFormat to read the chosen format
 * key, and setWarning to show or hide a warning. Clicking that warning sends the workspace to the
 * page it refers to.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.page.PageChecker;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.page.FormatOption;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;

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
 * The toolbar for viewing Reports.
 */
public class ViewerToolbar extends ContentPane implements ActionListener
{
    /**
     * Loaded once and shared by every toolbar instance.
     */
    private static final ImageReference warningImage = AdhocModule.loadImage("warning.gif");

    // / combo box for formats
    private SelectField formatField = new SelectField( new FormatOption[]
    { new FormatOption( "pdf", "Adobe PDF" ), new FormatOption( "jpg", "JPEG" ), new FormatOption( "png", "PNG" ) } );

    // / pager buttons
    private Button prevButton = new Button();

    private Button firstButton = new Button();

    private Button nextButton = new Button();

    private Button lastButton = new Button();

    private Button snapshotButton = new Button();

    private Button exportButton = new Button();

    /**
     * Starts with the same "/" text that updatePageState uses when paging is not allowed.
     */
    private Label pageLabel = new Label( "/" );

    /**
     * addToolbarButton appends to this row, so it throws NullPointerException if called before the
     * constructor creates the row.
     */
    private Row toolbarRow;

    // / the external action listener for all button
    private ActionListener actionListener;

    /**
     * Holds the page label; updatePageState switches its style between the active and inactive
     * page count styles.
     */
    private Column pageColumn;

    /**
     * Hidden until setWarning receives a warning, which is stored on the button as the
     * "propertyWarning" property for its click handler.
     */
    private Button warningButton;

    /**
     * Used for tooltips in the constructor and later for warning texts in setWarning.
     */
    private final MessageBundle messages;

    /**
     * Creates a new toolbar and adds all components.
     *
     * @param messages MessafeBundle
     * @param workspace {@link AdhocWorkspace}
     */
    public ViewerToolbar( MessageBundle messages, final AdhocWorkspace workspace )
    {
        this.messages = messages;
        // Inner pane that carries the background style and holds the toolbar row; this pane only
        // wraps it.
        final ContentPane toolbarCntr = new ContentPane();
        toolbarCntr.setStyleName( AdHocStyle.toolbarBgImageSmall.getName() );
        // add buttons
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

        // add toolbar
        toolbarRow = new Row();
        toolbarRow.setStyleName( AdHocStyle.toolbarRow.getName() );
        // The order of the add calls sets the left-to-right layout: export, snapshot, separator,
        // format, separator, first, previous, page counter, next, last, spacer, warning.
        addToolbarButton( exportButton, "export" );
        addToolbarButton( snapshotButton, "snapshot" );
        Label separator = new Label();
        // This single 15-pixel layout data object is shared by both separators and the spacer.
        RowLayoutData rld2 = new RowLayoutData();
        rld2.setWidth( new Extent( 15, Extent.PX ) );
        rld2.setAlignment( new Alignment( 5, 4 ) );
        separator.setLayoutData( rld2 );
        toolbarRow.add( separator );
        // add weiteres
        toolbarRow.add( formatField );
        Configuration c = ConfigurationManager.getInstance().getCurrent();
        int selIdx;
        String s = c.get( ConfigKey.ADHOC_RENDERING_FORMAT.getKey(), ConfigKey.ADHOC_RENDERING_FORMAT.getDefault() );
        try
        {
            // The configured value is an index into the format options, where 0 is PDF, 1 is JPEG
            // and 2 is PNG; "2" selects PNG.
            selIdx = Integer.parseInt( s );
        }
        catch( NumberFormatException e )
        {
            // A non-numeric value such as "abc" falls back to index 1, which is JPEG, and is
            // reported only in paranoid mode.
            selIdx = 1;
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( "Invalid config value for adhoc.rendering.format: " + s );
            }
        }
        formatField.setSelectedIndex( selIdx );
        // The format field uses the same dispatch path as the buttons, so the external listener
        // sees format changes as "changeFmt".
        formatField.addActionListener( this );
        formatField.setActionCommand( "changeFmt" );
        formatField.setToolTipText( messages.getMsg( "viewer.format" ) );
        separator = new Label();
        separator.setLayoutData( rld2 );
        toolbarRow.add( separator );
        addToolbarButton( firstButton, "pageFirst" );
        addToolbarButton( prevButton, "pagePrev" );
        RowLayoutData rowLayoutData = new RowLayoutData();
        rowLayoutData.setWidth( new Extent( 80 ) );
        pageColumn = new Column();
        pageColumn.setLayoutData( rowLayoutData );
        ColumnLayoutData columnLayoutData = new ColumnLayoutData();
        columnLayoutData.setAlignment( new Alignment( 4, 4 ) );
        pageLabel.setLayoutData( columnLayoutData );
        pageColumn.add( pageLabel );
        pageColumn.setStyleName( AdHocStyle.columPageCount.getName() );
        toolbarRow.add( pageColumn );
        addToolbarButton( nextButton, "pageNext" );
        addToolbarButton( lastButton, "pageLast" );
        toolbarCntr.add( toolbarRow );
        // The spacer and warning button are added after this call, but they still appear because
        // they go into the same row object.
        add( toolbarCntr );

        Label locationLabelSpacer = new Label();
        locationLabelSpacer.setLayoutData( rld2 );
        toolbarRow.add( locationLabelSpacer );

        warningButton = new Button( "", warningImage );
        warningButton.setVisible( false );
        warningButton.setStyleName( AdHocStyle.buttonWarning.getName() );
        warningButton.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                // Reads back the warning stored by setWarning; when none is stored, the click does
                // nothing.
                Object warning = warningButton.getProperty( "propertyWarning" );
                if( warning != null )
                {
                    workspace.showPage( ( (PageChecker.WARNING)warning ).getRefPage(), true );
                }
            }
        } );
        toolbarRow.add( warningButton );
    }

    /**
     * Add style to the toolbarbuttons.
     *
     * @param button {@link Button}
     * @param action the key
     */
    public void addToolbarButton( Button button, String action )
    {
        // Each call registers this toolbar, not the external listener, so the handler can be
        // swapped later through setActionListener.
        button.setActionCommand( action );
        button.addActionListener( this );

        toolbarRow.add( button );
    }

    /**
     * Actionhandling
     *
     * @param e ActionEvent
     */
    public void actionPerformed( ActionEvent e )
    {
        // Events are dropped while no external listener is set.
        if( actionListener != null )
        {
            actionListener.actionPerformed( e );
        }
    }

    /**
     * Sets the ActionListener for all buttons in the toolbar.
     *
     * @param listener ActionListener
     */
    public void setActionListener( ActionListener listener )
    {
        // Holds only one listener, so a new one replaces the old one.
        this.actionListener = listener;
    }

    /**
     * Updates the toolbar according to the toolbar state. the current page number and the number of pages.
     *
     * @param currentPage int
     * @param pageCount int
     * @param allowPaging boolean
     */
    public void updatePageState( int currentPage, int pageCount, boolean allowPaging )
    {
        if( allowPaging )
        {
            // A count of 0 or less shows "?"; for example, (3, -1) displays "3 / ?".
            pageLabel.setText( currentPage + " / " + ( pageCount > 0 ? Integer.toString( pageCount ) : "?" ) );
        }
        else
        {
            pageLabel.setText( "/" );
        }

        boolean pageCountKnown = true;
        // A negative count means the total is unknown, which disables export, snapshot, the format
        // field and the label.
        if( pageCount < 0 )
        {
            pageCountKnown = false;
        }
        // (3, 5, true) enables both the back and forward buttons, while (5, 5, true) disables
        // forward. (1, 0, true) disables back and enables next, but keeps last disabled because
        // the count is not above 0.
        boolean backButtons = currentPage != 1 && pageCount >= 0 && pageCount != 1 && allowPaging;
        boolean lastPage = currentPage != pageCount && pageCount >= 0 && pageCount != 1 && allowPaging;

        firstButton.setEnabled( backButtons );
        prevButton.setEnabled( backButtons );
        nextButton.setEnabled( lastPage );
        lastButton.setEnabled( lastPage && pageCount > 0 );
        // Export and snapshot need a known positive count and a current page above 0, while the
        // format field needs only the positive count.
        exportButton.setEnabled( pageCountKnown && currentPage > 0 && pageCount > 0 );
        snapshotButton.setEnabled( pageCountKnown && currentPage > 0 && pageCount > 0 );
        formatField.setEnabled( pageCountKnown && pageCount > 0 );
        pageLabel.setEnabled( pageCountKnown );
        pageColumn.setStyleName( pageCountKnown && allowPaging ? AdHocStyle.columPageCount.getName()
                                                              : AdHocStyle.columPageCountInactive.getName() );
    }

    /**
     * The selected export format key.
     *
     * @return String
     */
    public String getFormat()
    {
        // Returns the key of the selected option, for example "pdf", "jpg" or "png".
        return ( (FormatOption)formatField.getSelectedItem() ).getKey();
    }

    /**
     * Shows or hides the warning icon when new warnings has been conputed.
     *
     * @param warning
     */
    public void setWarning( PageChecker.WARNING warning )
    {
        // Passing null hides the button. Otherwise the message key is warning.toString(), and the
        // tooltip key adds ".tooltip" to it, so "X" uses "X.tooltip".
        if( warning == null )
        {
            warningButton.setVisible( false );
        }
        else
        {
            warningButton.setVisible( true );
            warningButton.setText( messages.getMsg( warning.toString() ) );
            warningButton.setToolTipText( messages.getMsg( warning.toString() + ".tooltip" ) );
            warningButton.setProperty( "propertyWarning", warning );
        }
    }
}
