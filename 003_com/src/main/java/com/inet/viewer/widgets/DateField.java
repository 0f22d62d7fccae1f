package com.inet.viewer.widgets;

import com.inet.viewer.DateRangeUtils;
import com.inet.viewer.DateWindow;
import com.inet.viewer.PromptValue;
import com.inet.viewer.ViewerUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;

/**
 * Class extends the standard JFormattedTextField with a date-chooser button.
 *
 */
public class DateField extends JFormattedTextField {

    private static Icon            icon    = ViewerUtils.getImageIcon( "date.gif" );

    /**
     * Derived from the enabled icon at class load; the cast requires getImageIcon to return an
     * ImageIcon, otherwise class initialisation fails.
     */
    private static Icon            disabledIcon    = new ImageIcon( GrayFilter.createDisabledImage( ((ImageIcon)icon).getImage() ) );

    private final Color invalidBackground = new Color( 255, 179, 179 );

    private boolean                timeMode     = true;

    private boolean                backgroundValidate     = false;

    private MouseInputAdapter mouseHandler = new DateFieldMouseHandler();
    
    private boolean prepareToNullTime = false;

    /**
     * Standard constructor sets the date field to no time mode.
     */
    public DateField() {
        this( false );
    }

    /**
     * Creates a new DateField with the given time mode.
     * 
     * @param timeMode <code>true</code> if the DateField should handle time values, otherwise <code>false</code>.
     */
    public DateField( boolean timeMode ) {
        // The shared prompt formats are passed in, so fixYearPattern in the next constructor
        // applies to that shared instance.
        this( (timeMode ? PromptValue.DATETIMEFORMAT : PromptValue.DATEFORMAT), timeMode );
    }
    
    /**
     * Creates a new DateField with the given dateformat and time mode.
     * 
     * @param format the date format
     * @param timeMode <code>true</code> if the DateField should handle time values, otherwise <code>false</code>.
     */
    public DateField( Format format, boolean timeMode ) {
        super( format );
        if(format instanceof DateFormat) {
            DateRangeUtils.fixYearPattern( (DateFormat)format );
        }
        this.timeMode = timeMode;
        setColumns( 10 );
        addMouseListener( mouseHandler );
        addMouseMotionListener( mouseHandler );
        // Revalidates on every insert or remove so the background follows typing; changedUpdate
        // only reports attribute changes, which do not alter the text.
        getDocument().addDocumentListener(new DocumentListener(){
            public void changedUpdate( DocumentEvent event) {
            }
            public void insertUpdate( DocumentEvent event) {
                if(backgroundValidate) {
                    updateBackground();
                }
            }
            public void removeUpdate( DocumentEvent event) {
                if(backgroundValidate) {
                    updateBackground();
                }
            }
        });
    }
    
    /**
     * If this option is set to <code>true</code> the background color of the {@link DateField} was changed, if the text is not a valid date.
     * 
     * @param enable <code>true</code> to enable the background validation, otherwise <code>false</code>.
     */
    public void setBackgroundValidate( boolean enable ) {
        if(backgroundValidate != enable) {
            backgroundValidate = enable;
            updateBackground();
        }
    }
    
    private void updateBackground() {
        // An empty text gives null from getDate, so with validation on, an empty field is also
        // coloured as invalid.
        if(backgroundValidate && getDate() == null) {
            setBackground( invalidBackground );
        } else {
            setBackground(isEnabled() ? UIManager.getColor( "TextField.background" ) : UIManager.getColor( "TextField.inactiveBackground" ));
        }
    }

    private boolean isInIconArea( Point location ) {
        // The hit area is the icon width plus 4 pixels from the right edge, a little wider than
        // the 2-pixel gap used when painting.
        return getWidth() - location.x <= icon.getIconWidth() + 4;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        // Draws the icon 2 pixels from the right edge, inside the space that getInsets reserves so
        // typed text never runs under it.
        int x = getWidth() - icon.getIconWidth() - 2;
        int y = (getHeight() - icon.getIconHeight()) / 2;
        if(isEnabled()) {
            icon.paintIcon( this, g, x, y );
        } else {
            disabledIcon.paintIcon( this, g, x, y );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        // Widens the right inset by the icon width plus 2, so the text area stops where the
        // painted icon begins.
        insets.right += icon.getIconWidth() + 2;
        return insets;
    }

    /**
     * Overwritten for handling empty dates.
     */
    @Override
    public void commitEdit() throws ParseException {
        // Blank or whitespace-only text clears the value instead of letting the formatter reject
        // it.
        if(getText().trim().length() == 0) {
            setValue( null );
        } else {
            super.commitEdit();
        }
    }

    /**
     * Sets the date.
     * 
     * @param date
     */
    public void setDate( Date date ) {
        setValue( date );
    }

    /**
     * Gets the selected date.
     * 
     * @return the selected date.
     */
    public Date getDate() {
        try {
            // Parses the current text rather than returning the committed value, so it mirrors
            // what is typed right now; any parse failure yields null.
            return (Date)getFormatter().stringToValue( getText() );
        } catch( ParseException e ) {
            return null;
        }
    }

    /**
     * If the inserted text is not a valid date, a {@link ParseException} is thrown.
     * 
     * @throws ParseException if the date is invalid
     */
    public void validateInput() throws ParseException {
        String text = getText();
        // Null or empty text counts as valid, matching commitEdit, which maps blank text to a null
        // value.
        if( text != null && text.length() > 0 ) {
            getFormatter().stringToValue( text );
        }
    }
    
    /**
     * If prepareToNullTime is set, a date value will be prepared to ensure no NULL time selection.
     * @param prepareToNullTime
     */
    public void setPrepareToNullTime(boolean prepareToNullTime) {
        this.prepareToNullTime = prepareToNullTime;
    }

    private class DateFieldMouseHandler extends MouseInputAdapter {

        public void mouseReleased( MouseEvent e ) {
            // Opens the chooser on a double click anywhere, or on a single click over the icon.
            if( isEnabled() && (e.getClickCount() > 1 || isInIconArea( e.getPoint() )) ) {
                Window ancestor = SwingUtilities.getWindowAncestor( e.getComponent() );
                DateWindow dateWindow;
                Point location = getLocationOnScreen();
                // The decorated default is switched off while the chooser window is built and
                // restored afterwards, so it gets no look-and-feel frame decoration.
                boolean decorated = JDialog.isDefaultLookAndFeelDecorated();
                if(decorated) {
                    JDialog.setDefaultLookAndFeelDecorated( false );
                }
                Date initDate = getDate();
                if( initDate == null && timeMode && prepareToNullTime) {
                    Calendar calendar = new GregorianCalendar();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    initDate = calendar.getTime();
                }
                // The chooser needs a Dialog or Frame owner; any other kind of ancestor fails the
                // Frame cast.
                if( ancestor instanceof Dialog ) {
                    // Placed directly below the field, at its left screen edge.
                    dateWindow = new DateWindow( (Dialog)ancestor, location.x, location.y + getHeight(), initDate, true, timeMode );
                } else {
                    dateWindow = new DateWindow( (Frame)ancestor, location.x, location.y + getHeight(), initDate, true, timeMode );
                }
                if(decorated) {
                    JDialog.setDefaultLookAndFeelDecorated( true );
                }
                SwingUtilities.invokeLater( new Runnable(){
                    public void run() {
                        dateWindow.requestFocusInWindow();
                    }
                } );
                // A null result leaves the field unchanged.
                Date date = dateWindow.getSelected();
                if( date != null ) {
                    setValue( date );
                    try {
                        // After setValue the text is already formatted from the date, so
                        // commitEdit should parse it back; a failure is ignored.
                        commitEdit();
                    } catch( ParseException e1 ) {
                        // ignore
                    }
                    // Focus moves on only after pending events are handled, so the chosen date is
                    // shown before the field loses focus.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            transferFocus();
                        }
                    });
                    
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseMoved(MouseEvent e) {
            if(isInIconArea( e.getPoint() ))
                    setCursor( Cursor.getDefaultCursor());
            // The default arrow cursor is shown over the icon, and the text cursor elsewhere.
            setCursor( isInIconArea( e.getPoint()) ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ));
        }
        
    }

}
