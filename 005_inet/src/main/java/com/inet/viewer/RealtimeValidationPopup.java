package com.inet.viewer;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A class providing validation of the prompt values in real time and while editing.
 * <p> When valid input is recognized, the input will be formatted accodring to the used <code>Format</code>.
 * <p> When an invalid input is recognised, a popup with an error message will pip up.
 */
@InternalApi
public class RealtimeValidationPopup implements ActionListener, FocusListener, DocumentListener, PopupMenuListener {
    // popup variables
    private JComponent   targetComponent;

    private int          promptType;

    private boolean      popupError;

    private Timer        hideTimer;

    private Popup        popup;

    private JLabel       messageLabel;

    private JPanel       messagePanel;

    private boolean      popupShowing;

    private Point        popupLocation;

    // if table or combobox is under text field in grid,
    // then their selection events need to hide popups when selecting
    private JComboBox    surroundingComboBox;

    // flag to indicate validation should use US locale to format input
    private boolean      usFormatted;

    // flag to indicate whether class type has to be checked
    private boolean      checkClassType;

    // Class to be tested for class type
    private Class        expectedClass;

    // Constructor used for checking class type
    private Constructor  expectedConstructor;

    // Arguments for constructor, used for checking class type
    private Class[]      constructorArgTypes = {String.class};

    // original settings of the component
    private Color        originalBackground;

    //some background colors
    public static final Color POPUP_BGCOLOR_NORMAL     = new Color( 255, 255, 225 );

    public static final Color POPUP_BGCOLOR_ERROR      = new Color( 1.0f, 0.7f, 0.7f );

    public static final Color POPUP_BGCOLOR_INCOMPLETE = new Color( 255, 227, 119 );

    public static final Color LAYOUT_ERROR_BACKGROUND  = new Color( 1.0f, 0.7f, 0.7f );

    private Format       format;
    
    /**
     * Shared setup. The hide timer fires actionPerformed with a non-combo-box source after 5000
     * ms, which hides the popup.
     */
    private RealtimeValidationPopup(int promptType) {
        this.promptType = promptType;

        // create message label
        messageLabel = new JLabel();

        // create message panel
        messagePanel = new JPanel();
        messagePanel.setOpaque( true );
        
        // add label to panel
        messagePanel.add( messageLabel );

        // add mouse listener to panel
        MouseAdapter mouseListener = new MouseAdapter() {
            public void mouseClicked( MouseEvent e ) {
                hidePopup();
                e.consume();
            }
        };
        messagePanel.addMouseListener( mouseListener );

        // add a border
        messagePanel.setBorder( BorderFactory.createBevelBorder( BevelBorder.RAISED, Color.GRAY, Color.BLACK ) );

        // create timer for automated hiding
        hideTimer = new Timer( 5000, this );
    }
    
    /**
     * When initFormats finds no format for the type, no listeners are registered and
     * targetComponent stays null. Such an instance never validates, and unregister() does nothing.
     */
    public RealtimeValidationPopup(JTextComponent textcomponent, JComboBox surroundingBox, int promptType, boolean isUSformatted) {
        this( promptType );
        usFormatted = isUSformatted;
        initFormats();
        if( format == null ) {
            return; 
        }
        // add document listener to component
        Document document = textcomponent.getDocument();
        document.addDocumentListener( this );

        if( surroundingBox != null ) {
            // add action listener to combo box, so that validation will not occur during selection
            surroundingBox.addActionListener( this );
            // Opening the combo box list hides the popup, and selecting an item revalidates.
            surroundingBox.addPopupMenuListener( this );
            surroundingComboBox = surroundingBox;
        }

        targetComponent = textcomponent;
        targetComponent.addFocusListener( this );
        // Kept so unregister() can restore the colour that validation overwrote.
        originalBackground = targetComponent.getBackground();
    }
    
    private void initFormats() {
        format = null;
        // Only the remainder modulo 128 selects the format, so 137 is handled like 9 (date). 6 and
        // 7 are numbers, 9 date, 10 time, 15 date-time. Any other type leaves format null.
        switch( promptType % 128 ) {
            case 6:
            case 7:
                // US mode uses fresh US-locale formats. Otherwise the shared PromptValue formats
                // are used.
                format = usFormatted ? NumberFormat.getInstance( Locale.US ) : PromptValue.NUMBERFORMAT ;
                break;
            case 9:
                format = usFormatted ? DateFormat.getDateInstance( DateFormat.SHORT, Locale.US ) : PromptValue.DATEFORMAT ;
                break;
            case 10:
                format = usFormatted ? DateFormat.getTimeInstance( DateFormat.MEDIUM, Locale.US ) : PromptValue.TIMEFORMAT ;
                break;
            case 15:
                format = usFormatted ? DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, Locale.US ) : PromptValue.DATETIMEFORMAT ;
                break;
        }
        
        
    }

    /**
     * Runs on every document change, focus gain and combo selection. It sets the background colour
     * and shows or hides the popup.
     */
    private void validateInput() {
        // abort validation if field is a password field
        if( targetComponent instanceof JPasswordField ) {
            return;
        }

        // get value
        Object input = getValue();
        String inputString = input.toString();

        // decide whether validation needs to happen
        if( !targetComponent.isEnabled()
                || !targetComponent.isShowing()
                || (input.toString().length() == 0)
                || ((targetComponent instanceof JComboBox) && ((JComboBox)targetComponent).isPopupVisible())
                || ((promptType % 128 == 6 || promptType % 128 == 7) && inputString.equals( "-" )) ) { //$NON-NLS-1$
            // Skipped fields get a neutral background, and any old popup is hidden. A lone "-" in
            // a number field counts as typing in progress, not as an error.
            if( !targetComponent.isEnabled() ) {
                targetComponent.setBackground( UIManager.getDefaults().getColor( "TextField.disabledBackground" ) );
            } else {
                targetComponent.setBackground( POPUP_BGCOLOR_NORMAL );
            }
            hidePopup();
            return;
        }

        // try to format input        
        Object parsed = null;

        try {
            // if this is a prompt value, get the actual value string
            if( input instanceof PromptValue ) {
                // Entries that show only a description are accepted without parsing.
                if( ((PromptValue)input).isOnlyDescription() ) {
                    hidePopup();
                    return;
                }
                String desc = ((PromptValue)input).getDescription();
                // With a description, toString() would append " - description", so only the bare
                // value string is checked.
                if( desc != null && desc.length() > 0 ) {
                    inputString = ((PromptValue)input).getValueString();
                }
            }
           
            // try to parse string
            parsed = format.parseObject( inputString );
            
            // Parsing and formatting again yields the canonical text. For example, "007" in a
            // number field becomes "7", and the mismatch shows an "interpreted as" popup.
            String formatedObject = getFormatedText(parsed);

            // if expected class is set, make sure a new object of the expected class can also be received
            if( checkClassType && expectedClass != null ) {
                // if expected class is set to Object, change to String
                if( expectedClass == Object.class ) {
                    // This replaces the stored expectedClass permanently, because Object has no
                    // String constructor to try.
                    expectedClass = String.class;
                }
                // The expected class needs a public constructor taking one String. A missing
                // constructor or one that rejects the input lands in the catch below and marks the
                // input as bad.
                expectedConstructor = expectedClass.getConstructor( constructorArgTypes );
                expectedConstructor.newInstance( inputString );
            }

            // Must be cleared before showPopup, because wrapMessage reads it to choose the
            // "interpreted as" wording.
            popupError = false;

            // if parsed input does not match actual input, show a popup
            if( formatedObject.equals( inputString ) ) {
                hidePopup();
            } else {
                // show popup with updated value
                Point location = targetComponent.getLocationOnScreen();
                location.y += targetComponent.getHeight();
                showPopup( formatedObject, POPUP_BGCOLOR_NORMAL, location );
            }
            targetComponent.invalidate();
            targetComponent.setBackground( POPUP_BGCOLOR_NORMAL );
        } catch( Exception e ) {
            // Every failure ends here, from parsing, formatting or the reflective check. Input
            // that matches part of the date pattern gets the milder "incomplete" warning.
            if( isIncompleteInput( format, inputString ) )
                showIncompletePopup();
            else
                showErrorPopup();
        }
    }
    
    public String getFormatedText(Object parsedObject) {
        return format.format( parsedObject );
    }

    // try to figure out if the specified format supports the input String
    // then it is possible that this is an incomplete input
    private boolean isIncompleteInput( Format format, String input ) {
        // A FallbackDateFormat is checked through its primary format.
        if( format instanceof FallbackDateFormat ) {
            format = ((FallbackDateFormat)format).getPrimaryFormat();
        }
        // Only SimpleDateFormat patterns are probed, so number input is never reported as
        // incomplete.
        if( !(format instanceof SimpleDateFormat) ) {
            return false;
        }

        // Use a heuristic approach to see whether the format supports
        // an input String
        // if the format is for date-time "yyyy/MM/dd HH:mm:ss",
        // we test "yyyy" "MM" "dd" "HH" "mm" "ss" "yyyy/MM" "MM/dd"
        // "dd HH" "HH:mm" "yyyy/MM/dd" "MM/dd HH" "dd HH:mm"
        // "HH:mm:ss" and "yyyy/MM/dd HH"

        String currentPattern = ((SimpleDateFormat)format).toPattern();
        Format f = null;

        // check the length from the smallest substring to the biggest one
        for( int current_length = 1; current_length <= currentPattern.length(); current_length++ ) {
            // Every contiguous substring of the pattern is tried, shortest first. A pattern of
            // length n gives n(n+1)/2 candidates, e.g. 21 for "M/d/yy".
            for( int i = 0; i <= currentPattern.length() - current_length; i++ ) {
                String substring = currentPattern.substring( i, i + current_length );
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat( substring );
                    String parsed = sdf.format( sdf.parse( input ) );
                    // Zeros are removed from both sides so padding differences still match. For
                    // example, "05" parsed with "M" formats to "5", which equals "05" without its
                    // zero.
                    String inputNumLessString = input.replaceAll( "0", "" );
                    String parsedNumLessString = parsed.replaceAll( "0", "" );
                    boolean match = input.equals( parsed ) || inputNumLessString.equals( parsed );
                    match |= input.equals( parsedNumLessString ) || inputNumLessString.equals( parsedNumLessString );
                    if( match ) {
                        return true;
                    }
                } catch( Exception ex ) {
                }
            }
        }
        
        return false;
    }

    /**
     * Shows an error popup for an invalid input.
     *
     */
    public void showErrorPopup() {
        Point location = targetComponent.getLocationOnScreen();
        location.y += targetComponent.getHeight();
        // Set before showPopup so wrapMessage wraps the text as HTML.
        popupError = true;
        String hint = com.inet.viewer.i18n.Messages.getMsg( "prompt.invalid_input" );
        showPopup( hint + getFormatHint(), POPUP_BGCOLOR_ERROR, location );
        targetComponent.setBackground( LAYOUT_ERROR_BACKGROUND );
        targetComponent.invalidate();
    }
    
    /**
     * Shows a warning popup for an incomplete input.
     * <p> One example where this might occur is when the user is entering a date time in "yyyy/mm/dd hh:mm" format and the user enters a
     * "yyyy/mm/dd" value without entering any time value.
     */
    public void showIncompletePopup() {
        Point location = targetComponent.getLocationOnScreen();
        location.y += targetComponent.getHeight();
        // This counts as an error popup too, so isPopupError() returns true for incomplete input.
        popupError = true;
        String incomp = com.inet.viewer.i18n.Messages.getMsg( "prompt.incomplete_input" );
        showPopup( incomp + getFormatHint(), POPUP_BGCOLOR_INCOMPLETE, location );
        targetComponent.setBackground( POPUP_BGCOLOR_INCOMPLETE );
        targetComponent.invalidate();
    }

    // get a hint to the correct format
    private String getFormatHint() {
        String hint =""; //$NON-NLS-1$
        Format inputFormat = null;
        // Uses the raw type without the modulo 128 applied in initFormats. A type above 127 gets
        // no hint here.
        switch( promptType ) {
            case 9:
                inputFormat = PromptValue.DATEFORMAT;
                break;
            case 10:
                inputFormat = PromptValue.TIMEFORMAT;
                break;
            case 15:
                inputFormat = PromptValue.DATETIMEFORMAT;
                break;
        }
        if( inputFormat instanceof SimpleDateFormat ) {
            hint = com.inet.viewer.i18n.Messages.getFormattedMsg( "prompt.format_must_be", ((SimpleDateFormat)(inputFormat)).toPattern() );
        } else if( promptType == 6 || promptType == 7 ) {
            hint = com.inet.viewer.i18n.Messages.getMsg( "prompt.expected_number" );
        }
        return hint;
    }

    /**
     * Show popup with given message, color and location.
     * 
     * @param msg the message text to show
     * @param color the background color
     * @param location the location on the screen
     */
    private void showPopup( String msg, Color color, Point location ) {
        msg = wrapMessage( msg );
        messageLabel.setText( msg );
        messagePanel.setBackground( color );
        // While a popup is already showing, its first location is reused, so updates do not make
        // it jump.
        if( !popupShowing ) {
            popupLocation = location;
        } else {
            location = popupLocation;
        }
        // A Popup from PopupFactory cannot be moved or refilled once shown. It is hidden, then a
        // new one is created.
        if( popup != null ) {
            hidePopup();
        }

        popup = PopupFactory.getSharedInstance().getPopup( targetComponent, messagePanel, location.x, location.y );
        popup.show();
        popupShowing = true;

        // Restarting means the popup disappears 5 seconds after its last update.
        if( hideTimer.isRunning() ) {
            hideTimer.restart();
        } else {
            hideTimer.start();
        }
    }

    // use html tags, if there is a detailed message to display automatically
    private String wrapMessage(String msg) {
        // Error text is wrapped in HTML so the JLabel renders markup. Other text is placed into
        // the localized "interpreted as" message.
        if( popupError ) {
            msg = "<html>" + msg + "</html>"; //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            msg = com.inet.viewer.i18n.Messages.getFormattedMsg( "prompt.interpreted_as", msg );
        }
        return msg;
    }       

    //get value that is currently in text component
    private Object getValue() {

        
        if( targetComponent instanceof JPasswordField ) {
            // Password text is copied into a String, although validateInput returns early for
            // password fields.
            return new String(((JPasswordField)targetComponent).getPassword());
        }
        
        if( targetComponent instanceof JTextComponent ) {
            String text = ((JTextComponent)targetComponent).getText();
            // A plain text field returns its text directly.
            if( surroundingComboBox == null )
                return text;
            Object combobox = surroundingComboBox.getSelectedItem();
            // The selected item is preferred when the combo box is not editable, has no selection,
            // or matches the typed text. It may be a PromptValue. With no selection, this returns
            // "".
            if( targetComponent == null || !surroundingComboBox.isEditable() || combobox == null
                    || combobox.toString().equals( text ) ) {
                return combobox == null ? "" : combobox;
            } else {
                return text;
            }
        }
        else if( targetComponent instanceof JComboBox )
            return ((JComboBox)targetComponent).getSelectedItem();
        return null;
    }

    /**
     * Hide popup and timer.
     */
    public void hidePopup() {
        if( popup != null ) {
            popup.hide();
        }
        // popup is not cleared here. Clearing popupShowing lets the next showPopup take a fresh
        // location.
        popupShowing = false;
        if( hideTimer.isRunning() ) {
            hideTimer.stop();
        }
    }

    /**
     * Called after keystrokes
     * @param e DocumentEvent
     */
    public void changedUpdate( DocumentEvent e ) {
        validateInput();
    }

    /**
     * Called after keystrokes
     * @param e DocumentEvent
     */
    public void insertUpdate( DocumentEvent e ) {
        validateInput();
    }

    /**
     * Called after keystrokes
     * @param e DocumentEvent
     */
    public void removeUpdate( DocumentEvent e ) {
        validateInput();
    }

    /**
     * Called on action events of combo box and hide timer.
     * @param e ActionEvent
     */
    public void actionPerformed( ActionEvent e ) {
        // The combo box and the hide timer share this listener and are told apart by event source.
        if( e.getSource() instanceof JComboBox ) {
            // validate selection into the combo box
            validateInput();
        } else {
            // hide popup on hide timer
            hidePopup();
        }
    }

    /**
     * Called when a component in layout gains focus.
     * @param e FocusEvent
     */
    public void focusGained( FocusEvent e ) {
        validateInput();
    }

    /**
     * Called when a component in layout loses focus.
     * @param e FocusEvent
     */
    public void focusLost( FocusEvent e ) {
        hidePopup();
    }
    
    /**
     * Set if class type needs to be checked.
     * @param checkClassType true to check
     * @param classtype class
     */
    public void setCheckClassType( boolean checkClassType, Class classtype ) {
        this.checkClassType = checkClassType;
        this.expectedClass = classtype;
    }
    
    /**
     * Set the prompt type.
     * @param promutType prompt tpye
     */
    public void setPromptType(int promutType){
        // Re-derives the format, which replaces any format given through setFormat.
        promptType = promutType;
        initFormats();
    }

    /**
     * This is called just before a JComboBox show the popup window.
     * @param e PopupMenuEvent
     */
    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        hidePopup();
    }

    /**
     * This is called just before a JComboBox hide the popup window.
     * @param e PopupMenuEvent
     */
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
        // empty
        
    }

    /**
     * This is called when a JComboBox popup window is dismissed. Between this is a canceled popup menu and a popup menu which become
     * invisible.
     * @param e PopupMenuEvent
     */
    public void popupMenuCanceled( PopupMenuEvent e ) {
        // empty
        
    }

    /**
     * Uninstalls itself as a listener
     */
    public void unregister() {
        if( targetComponent == null ) {
            return;
        }
        if( targetComponent instanceof JTextField ) {
            ((JTextField)targetComponent).getDocument().removeDocumentListener( this );
        } else if( targetComponent instanceof JComboBox ) {
            ((JComboBox)targetComponent).removeActionListener( this );
            ((JComboBox)targetComponent).removePopupMenuListener( this );
        }
        targetComponent.removeFocusListener( this );

        if( surroundingComboBox != null ) {
            surroundingComboBox.removeActionListener( this );
            surroundingComboBox.removePopupMenuListener( this );
        }

        // Undoes the colours set by validation.
        targetComponent.setBackground( originalBackground );
    }

    /**
     * Needed for the validation because we must distinguish some real input errors.
     * @return true if we have an error popup active otherwise false
     */
    public boolean isPopupError() {
        return popupError;
    }

    /**
     * The given format is used until the next setPromptType call.
     */
    public void setFormat( Format f ) {
        format = f;
    }
}
