package com.inet.remote.gui.dialogs;

import com.inet.lib.io.StringBuilderWriter;
import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import java.io.PrintWriter;
import java.util.Locale;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Style;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.SplitPaneLayoutData;

/**
 * A message dialog, for user information, warning, or error messages.
 */
public class MessageDialog extends WindowPane {

    /** An "undefined" dialog type. */
    public static final int TYPE_UNDEFINED = -1;

    /** A standard information message dialog. */
    public static final int TYPE_INFORMATION = 0;

    /** A warning message dialog. */
    public static final int TYPE_WARNING = 1;

    /** An error message dialog. */
    public static final int TYPE_ERROR = 2;

    private final int sideMargin = 18;
    private final int rowHeight = 30;

    private final int buttonRowHeight = 30;

    private final int iconSize = 32;

    private final int detailGap = 10;

    private int messageWidth = 500;

    private int messageHeight = rowHeight;

    private int detailHeight = 100;

    private int lineHeight = 16;

    /**
     * Creates a message dialog without a type icon.
     * 
     * @param message the message to display
     */
    public MessageDialog( String message ) {
        this( null, message, TYPE_UNDEFINED, null );
    }

    /**
     * Creates a message dialog.
     * 
     * @param message the message to display
     * @param type the type of dialog (Information, Warning or Error)
     */
    public MessageDialog( String title, String message, int type ) {
        this( title, message, type, 500, null );
    }

    /**
     * Creates a message dialog.
     * 
     * @param title the title of the dialog
     * @param message the message to display
     * @param type the type of dialog (Information, Warning or Error)
     * @param parent a content pane which acts as parent component (typically a
     * {@link ContentPane}. If null the default window is used).
     */
    public MessageDialog( String title, String message, int type, ContentPane parent ) {
        this( title, message, type, 500, parent );
    }

    /**
     * Creates a message dialog.
     * 
     * @param title the title of the dialog
     * @param message the message to display
     * @param type the type of dialog (Information, Warning or Error)
     * @param width the dialog width in pixel
     * @param parent a content pane which acts as parent component (typically a
     * {@link ContentPane}. If null the default window is used).
     */
    public MessageDialog( String title, String message, int type, int width, ContentPane parent ) {
        this( title, message, null, type, width, parent );
    }

    /**
     * Creates a message dialog.
     * 
     * @param title the title of the dialog
     * @param message the message to display
     * @param t an {@link Throwable} which is shown as content in a detailed
     * section of the dialog, can be null
     * @param type the type of dialog (Information, Warning or Error)
     */
    public MessageDialog( String title, String message, Throwable t, int type ) {
        this( title, message, t, type, 500, null );
    }

    /**
     * Creates a message dialog.
     * 
     * @param title the title of the dialog
     * @param message the message to display
     * @param t an {@link Throwable} which is shown as content in a detailed
     * section of the dialog, can be null
     * @param type the type of dialog (Information, Warning or Error)
     * @param width dialog width in pixel
     * @param parent a content pane which acts as parent component (typically a
     * {@link ContentPane}. If null the default window is used).
     */
    public MessageDialog( String title, String message, Throwable t, int type, int width, ContentPane parent ) {
        // The dialog is modal, so input elsewhere is blocked until it is closed.
        setModal( true );
        messageWidth = width;
        // The active application supplies the locale, the label style for text measuring and the
        // default window, so the constructor fails early if there is none.
        ApplicationInstance app = ApplicationInstance.getActive();
        if( app == null ) {
            throw new NullPointerException( "Active application not set." );
        }
        // The message area is at least as tall as the icon, so a short message still fits it.
        // Measuring uses messageWidth, so the width must be set before this call.
        messageHeight = Math.max( iconSize, measureTextHeight( message, app ) );
        // Adds the 10 px insets above and below the text. Example: a single-line message gives
        // max(32, 16) + 20 = 52.
        messageHeight += detailGap * 2;
        // The detail section only takes space when a throwable is shown. Otherwise its height is
        // 0, and that also drops the extra gap in the dialog height below.
        detailHeight = t == null ? 0 : detailHeight;
        Locale locale = app.getLocale();
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        // Locale fallback order is the application locale, then the JVM default.
        MessageBundle messageBundle = new MessageBundle( locale, "com.inet.remote.gui.i18n.LanguageResources" );

        if( title != null ) {
            setTitle( title );
        }
        // Width is the message width plus both side margins, plus the icon column when a type is
        // given. Example: 500 + 36 + (32 + 10) = 578 px with an icon, 536 px without.
        setWidth( new Extent( messageWidth + sideMargin * 2 + ( type == TYPE_UNDEFINED ? 0 : iconSize + detailGap ), Extent.PX ) );
        // Height is message + button row + title row + margins, plus the detail block and its gap.
        // Example: 52 + 30 + 30 + 36 = 148 px, or 148 + 110 = 258 px with a throwable.
        setHeight( new Extent( messageHeight + buttonRowHeight + rowHeight + sideMargin * 2
            + ( detailHeight == 0 ? 0 : detailHeight + detailGap ), Extent.PX ) );

        // Orientation 6 with a fixed first extent keeps the button row at its 30 px height. The
        // button grid is added first and becomes that fixed part.
        SplitPane messagePane = new SplitPane( 6, new Extent( buttonRowHeight, Extent.PX ) );
        messagePane.setSeparatorColor( Color.LIGHTGRAY );
        messagePane.setSeparatorHeight( new Extent( 2, Extent.PX ) );
        add( messagePane );

        // button row
        Grid buttonGrid = new Grid( 1 );
        buttonGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        buttonGrid.setHeight( new Extent( buttonRowHeight, Extent.PX ) );
        messagePane.add( buttonGrid );
        Row okButtonRow = new Row();
        okButtonRow.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        buttonGrid.add( okButtonRow );

        Button btnOK = new Button();
        btnOK.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent e ) {
                userClose();
            }
        } );
        okButtonRow.add( btnOK );

        // message row
        SplitPane iconPane = new SplitPane( 1, new Extent( 0, Extent.PX ) );
        messagePane.add( iconPane );
        Grid iconGrid = new Grid( 1 );
        iconGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        iconGrid.setHeight( new Extent( 100, Extent.PERCENT ) );
        iconGrid.setInsets( new Insets( 0, detailGap ) );
        iconPane.add( iconGrid );

        LabelEx imageLabel = new LabelEx();
        GridLayoutData gridData = new GridLayoutData();
        gridData.setAlignment( new Alignment( Alignment.RIGHT, Alignment.TOP ) );
        imageLabel.setLayoutData( gridData );
        imageLabel.setIntepretNewlines( true );
        iconGrid.add( imageLabel );

        switch( type ) {
            case TYPE_INFORMATION:
                imageLabel.setIcon( new ResourceImageReference( "/com/inet/remote/gui/template/images/info_32.png",
                    new Extent( iconSize, Extent.PX ), new Extent( iconSize, Extent.PX ) ) );
                iconPane.setSeparatorPosition( new Extent( iconSize + detailGap, Extent.PX ) );
                break;
            case TYPE_WARNING:
                imageLabel.setIcon( new ResourceImageReference( "/com/inet/remote/gui/template/images/warning_32.png",
                    new Extent( iconSize, Extent.PX ), new Extent( iconSize, Extent.PX ) ) );
                iconPane.setSeparatorPosition( new Extent( iconSize + detailGap, Extent.PX ) );
                break;
            case TYPE_ERROR:
                imageLabel.setIcon( new ResourceImageReference( "/com/inet/remote/gui/template/images/error_32.png",
                    new Extent( iconSize, Extent.PX ), new Extent( iconSize, Extent.PX ) ) );
                iconPane.setSeparatorPosition( new Extent( iconSize + detailGap, Extent.PX ) );
                break;
        }

        // Splits the message label from the detail section. The separator sits at messageHeight,
        // so the message keeps the height measured above.
        SplitPane textPane = new SplitPane( 5 );
        textPane.setSeparatorPosition( new Extent( messageHeight ) );
        iconPane.add( textPane );

        SplitPaneLayoutData contentLayoutData = new SplitPaneLayoutData();
        contentLayoutData.setInsets( new Insets( 10 ) );
        contentLayoutData.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        LabelEx label = new LabelEx( message );
        label.setLayoutData( contentLayoutData );
        label.setIntepretNewlines( true );
        label.setLineWrap( true );
        textPane.add( label );

        // detail row
        if( t != null ) {
            LabelEx lblDetails = new LabelEx();
            lblDetails.setWidth( new Extent( 99, Extent.PERCENT ) );
            lblDetails.setIntepretNewlines( true );

            // The detail text is the throwable summary, a dashed separator, then the printed stack
            // trace, with one more separator and trace per cause in the chain.
            StringBuilder stack = new StringBuilder( t.toString() );
            stack.append( "\n-------------------------\n" );
            // The writer appends into the same builder, so the output mixes in order with the
            // separators.
            PrintWriter sb = new PrintWriter( new StringBuilderWriter( stack ) );
            t.printStackTrace( sb );
            Throwable throwable = t;
            while( ( throwable = throwable.getCause() ) != null ) {
                stack.append( "\n-------------------------" );
                t.printStackTrace( sb );
            }

            lblDetails.setText( stack.toString() );

            ContentPane detailWrapper = new ContentPane();
            // The layout data object is shared with the message label, so the detail box gets the
            // same 10 px insets and top-left alignment.
            detailWrapper.setLayoutData( contentLayoutData );
            detailWrapper.setInsets( new Insets( 10 ) );
            // The black pane with 1 px insets around the white pane draws a one-pixel border
            // around the stack trace.
            ContentPane detailBorder = new ContentPane();
            detailWrapper.add( detailBorder );
            detailBorder.setBackground( Color.BLACK );
            detailBorder.setInsets( new Insets( 1 ) );
            ContentPane detailPane = new ContentPane();
            detailBorder.add( detailPane );
            detailPane.setBackground( Color.WHITE );
            detailPane.add( lblDetails );
            textPane.add( detailWrapper );
        }

        btnOK.setText( messageBundle.getMsg( "gui.label.ok" ) );

        // Adding the dialog to a parent makes it appear. Without a parent it goes onto the default
        // window's content pane.
        if( parent != null ) {
            parent.add( this );
        } else {
            app.getDefaultWindow().getContent().add( this );
        }

        setVisible( true );
    }

    /**
     * Estimates the pixel height of the text from the style font size and messageWidth. The result
     * is capped at 500 px. The text must not be null, since it is split directly.
     */
    private int measureTextHeight( String text, ApplicationInstance app ) {
        Style style = app.getStyle( LabelEx.class, null );
        if( style != null ) {
            Object property = style.getProperty( "font" );
            if( property instanceof Font ) {
                Extent extent = ( (Font)property ).getSize();
                // Only point sizes are converted, at about 1.4 px per pt. Example: 12 pt gives
                // 16.8, rounded to 17. The result never drops below the current lineHeight.
                if( extent.getUnits() == Extent.PT ) {
                    /*
                     * There is not a good solution to calculate the height of a line. Since
                     * there are no reliable test data for various fonts, are these values only
                     * calculated approximately.
                     */
                    double fontHeight = extent.getValue() * 1.40;
                    lineHeight = (int)Math.max( lineHeight, Math.round( fontHeight ) );
                }
            }
        }

        String[] lines = text.split( "\n" );
        int lineCount = 0;
        /*
         * Similarly, there is no reliable way to calculate how many characters fit into
         * a line, so that we can calculate the size. Thus, also this calculation is inaccurate.
         */
        double maxChar = lineHeight / 1.90;
        for( String line : lines ) {
            // Example: 100 characters ≈ 842 px, so ceil(842 / 500) = 2 wrapped lines. An empty
            // line still counts as one line.
            int lineLength = (int)Math.round( line.length() * maxChar );
            int linesForLine = (int)Math.ceil( lineLength / (double)messageWidth );
            lineCount += Math.max( 1, linesForLine );
        }
        return Math.min( 500, lineHeight * lineCount );
    }
}
