package com.inet.report.configuration.util;

import com.inet.report.config.structure.MsgAdmin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.JTextComponent;
import javax.swing.text.NumberFormatter;

/**
 * A TextField that shows if a value is valid or invalid. If a value is invalid,
 * a popup with the error message is shown.
 */
public class ValidatedTextField extends JPanel implements ActionListener {

    private final class ValueChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange( PropertyChangeEvent pce ) {
            // This listener is also registered for "validity" events (see initComponents), and it
            // fires them itself. The String check on the new value keeps it from reacting to those
            // Boolean events.
            if( "valueChange".equals( pce.getPropertyName() ) && pce.getNewValue() instanceof String ) {
                // Without focus the error is cleared instead of checked. focusLost and
                // setEnabled(true) both fire "valueChange", so leaving the field removes any shown
                // error and its colors.
                if( !textComponent.isFocusOwner() ) {
                    setErrorMessage( null );
                    return;
                }
                String text = (String)pce.getNewValue();
                String errorMessage = checkInput( text );
                setErrorMessage( errorMessage );
                if( errorMessage != null ) {
                    changeSupport.firePropertyChange( "validity", null, Boolean.FALSE );
                } else {
                    changeSupport.firePropertyChange( "validity", null, Boolean.TRUE );
                }
            }
        }
    }

    private class TextChangeListener implements DocumentListener {

        @Override
        public void insertUpdate( DocumentEvent e ) {
            hidePopup();
            timer.stop();
            // Every insert or remove restarts the 500 ms single-shot timer, so validation runs
            // half a second after the last edit. While checkInput is writing a value, no new check
            // is scheduled.
            if( !parsing ) {
                timer.start();
            }
        }

        @Override
        public void removeUpdate( DocumentEvent e ) {
            hidePopup();
            timer.stop();
            if( !parsing ) {
                timer.start();
            }
        }

        @Override
        public void changedUpdate( DocumentEvent e ) {
        }
    }

    private final ValueChangeListener changeListener = new ValueChangeListener();

    final JTextComponent textComponent;

    private final JPopupMenu popupMenu = new JPopupMenu();

    private Color defaultBackground;

    private Border defaultBorder;

    private Color errorBackground = new Color( 255, 238, 238 );

    private Color errorForeground = new Color( 166, 0, 0 );

    private Border errorBorder;

    /**
     * Listeners receive changeListener as the event source, not this panel. Every event here has a
     * null old value, so each call is delivered even if the new value repeats.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport( changeListener );

    private boolean parsing = false;

    private StringResolver validator;

    private Timer timer = new Timer( 500, this );

    private Format format;

    private JScrollPane scrollPane;

    /**
     * null means no character filtering. This applies to text areas and to formats other than
     * number and date.
     */
    private HashSet<Integer> allowedChars;

    private Number defaultValue;

    public ValidatedTextField() {
        this( null, false );
    }

    /**
     * defaultValue is assigned only after the delegated constructor has returned. The first
     * validity check, fired from initComponents through addValidityListener, therefore runs
     * without the empty-text default rule.
     */
    public ValidatedTextField( Format format, Number defaultValue ) {
        this( format, false );
        this.defaultValue = defaultValue;
    }

    public ValidatedTextField( boolean textArea ) {
        this( null, textArea );
    }

    private ValidatedTextField( Format format, boolean textArea ) {
        this.format = format;
        textComponent = createTextComponent( format, textArea );
        if( format != null ) {
            // avoid the grouping character
            if( format instanceof NumberFormat ) {
                ( (NumberFormat)format ).setGroupingUsed( false );
            }
            setFormat( format );
        }
        initComponents();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName( String name ) {
        // Only the text component is named; the panel keeps its own name.
        textComponent.setName( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text ) {
        super.setToolTipText( text );
        textComponent.setToolTipText( text );
    }

    /**
     * Show no error if disabled.
     * 
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled( boolean enabled ) {
        if( enabled ) {
            // Enable first, then fire "valueChange", so the revalidation in setErrorMessage sees
            // an enabled component and is allowed to show the popup.
            super.setEnabled( enabled );
            textComponent.setEnabled( enabled );
            changeSupport.firePropertyChange( "valueChange", null, textComponent.getText() );
        } else {
            // The error must be cleared while the field is still enabled. setErrorMessage restores
            // the default background and border only for an enabled component, so disabling first
            // would leave the error look in place.
            setErrorMessage( null );
            super.setEnabled( enabled );
            textComponent.setEnabled( enabled );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBaseline( int width, int height ) {
        // The text area sits inside the scroll pane, so the top insets of both borders are added.
        // For example, a baseline of 12 with insets of 1 and 2 gives 15.
        int baseline = textComponent.getBaseline( width, height );
        if( scrollPane != null ) {
            if( scrollPane.getBorder() != null ) {
                Insets insets = scrollPane.getBorder().getBorderInsets( scrollPane );
                if( insets != null ) {
                    baseline += insets.top;
                }
            }
            if( scrollPane.getViewportBorder() != null ) {
                Insets insets = scrollPane.getViewportBorder().getBorderInsets( scrollPane );
                if( insets != null ) {
                    baseline += insets.top;
                }
            }
        }
        return baseline;
    }

    /**
     * Create the text area or the formatted text field that holds the input.
     */
    private JTextComponent createTextComponent( Format format, boolean textArea ) {
        if( textArea ) {
            // A text area has no format, so setValue, getValue and addActionListener have no
            // effect on it, and getValue returns null.
            return new JTextArea( 3, 10 );
        } else {
            JFormattedTextField textField = new JFormattedTextField() {

                @Override
                protected void fireActionPerformed() {
                    // An Enter press shows the current error before the action listeners run. The
                    // listeners are notified even when the text is invalid.
                    isInputValid();
                    super.fireActionPerformed();
                }

                @Override
                public void setText( String t ) {
                    super.setText( t );
                }

                /**
                 * Cancel no VK_ESC
                 */
                @Override
                protected boolean processKeyBinding( KeyStroke ks, KeyEvent e, int condition, boolean pressed ) {
                    // Returning false skips the formatted field's Escape binding, which would
                    // revert the edit. The key stays unconsumed, so enclosing components can still
                    // bind it.
                    if( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
                        return false;
                    }
                    return super.processKeyBinding( ks, e, condition, pressed );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void setValue( Object value ) {
                    Caret caret = getCaret();
                    // Setting the value reformats the text and moves the caret. The old dot and
                    // mark are restored later on the event thread, after the new text is in place.
                    // setDot(mark) followed by moveDot(dot) keeps both the selection and its
                    // direction.
                    final int dot = caret == null ? 0 : caret.getDot();
                    final int mark = caret == null ? 0 : getCaret().getMark();
                    super.setValue( value );
                    SwingUtilities.invokeLater( new Runnable() {

                        final int markPosition = mark;

                        final int dotPosition = dot;

                        @Override
                        public void run() {
                            Caret caret = getCaret();
                            if( caret != null ) {
                                caret.setDot( markPosition );
                                caret.moveDot( dotPosition );
                            }
                        }
                    } );
                }
            };
            textField.setColumns( 10 );
            // COMMIT stores legal text as the value when focus is lost. Illegal text stays
            // visible, and the value keeps its previous content.
            textField.setFocusLostBehavior( JFormattedTextField.COMMIT );
            return textField;
        }
    }

    /**
     * Create all components and layout content.
     */
    private void initComponents() {
        this.setOpaque( false );

        // save to be able to restore defaults
        defaultBorder = textComponent.getBorder();
        defaultBackground = textComponent.getBackground();

        // the error border uses the padding from the default one
        Insets padding = defaultBorder.getBorderInsets( textComponent );
        // The error border is a 1 pixel line around the default padding. With default insets of 2
        // on each side, the error border's insets are 3. This requires the look and feel to have
        // given the text component a border.
        errorBorder = BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( errorForeground ), BorderFactory.createEmptyBorder( padding.top, padding.left, padding.bottom, padding.right ) );

        // build structure
        setLayout( new BorderLayout() );
        setBorder( BorderFactory.createEmptyBorder() );
        if( textComponent instanceof JTextArea ) {
            // a textarea need a scrollpane around it
            JTextArea jTextComponent = (JTextArea)textComponent;
            scrollPane = new JScrollPane( jTextComponent );
            this.add( scrollPane, BorderLayout.CENTER );
        } else {
            this.add( textComponent, BorderLayout.CENTER );
        }

        // setup the timer for delayed validation
        timer.setRepeats( false );

        // add document listener that retriggers a timer to check the syntax of the
        // text entered
        textComponent.getDocument().addDocumentListener( new TextChangeListener() );

        // setup the popup menu
        popupMenu.setFocusable( false );
        popupMenu.setOpaque( false );

        popupMenu.setUI( new BasicPopupMenuUI() {

            @Override
            public void installUI( JComponent c ) {
                super.installUI( c );
            }

            @Override
            public Popup getPopup( JPopupMenu popup, int x, int y ) {
                Popup p = super.getPopup( popup, x, y );
                // This assumes the popup menu sits in a JPanel when the popup is created. Naming
                // that panel and making it transparent leaves only the menu's own background and
                // border visible.
                JPanel panel = (JPanel)popup.getParent();
                panel.setName( "ValidationPopup.Panel" );
                panel.setOpaque( false );
                return p;
            }
        } );

        popupMenu.setBackground( errorBackground );
        // There is no top edge, so the popup's frame continues from the field's error border just
        // above it.
        popupMenu.setBorder( BorderFactory.createMatteBorder( 0, 1, 1, 1, errorForeground ) );

        addValidityListener( changeListener );

        textComponent.addMouseListener( new MouseAdapter() {

            /**
             * do not select everything when clicking into the text field when
             * the text is longer than the visible area. In this case, save and
             * restore the caret position.
             */
            @Override
            public void mousePressed( MouseEvent e ) {
                if( !textComponent.hasFocus() ) {
                    // we are not focused yet. A click will give us the focus;
                    // restore the caret position after the original
                    // implementation has been called.
                    final int mark = textComponent.getCaretPosition();
                    SwingUtilities.invokeLater( new Runnable() {

                        final int position = mark;

                        @Override
                        public void run() {
                            // The saved position is clamped to 0 and the document length, because
                            // the text may have changed between the press and this deferred call.
                            if( position < 0 ) {
                                textComponent.setCaretPosition( 0 );
                            } else if( position > textComponent.getDocument().getLength() ) {
                                textComponent.setCaretPosition( textComponent.getDocument().getLength() );
                            } else {
                                textComponent.setCaretPosition( position );
                            }
                        }
                    } );
                }
            }
        } );

        // do not select everything when getting the focus.
        textComponent.addFocusListener( new FocusAdapter() {

            @Override
            public void focusGained( FocusEvent e ) {
                if( format == null ) {
                    // Re-setting the same text drops any selection made on focus gain. It also
                    // fires document events, which restart the validation timer.
                    textComponent.setText( textComponent.getText() );
                }
            }

            @Override
            public void focusLost( FocusEvent e ) {
                timer.stop();
                // A pending delayed check is cancelled and the value is reported at once. Because
                // focus is already gone, the listener clears the error instead of showing one.
                changeSupport.firePropertyChange( "valueChange", null, textComponent.getText() );
            }
        } );

        textComponent.addComponentListener( new ComponentAdapter() {

            @Override
            public void componentMoved( ComponentEvent e ) {
                updatePopupLocation();
            }

            @Override
            public void componentResized( ComponentEvent e ) {
                updatePopupLocation();
            }

            @Override
            public void componentShown( ComponentEvent e ) {
                updatePopupLocation();
            }
        } );

        final ComponentListener componentListener = new ComponentListener() {

            @Override
            public void componentShown( ComponentEvent e ) {
                updatePopupLocation();
            }

            @Override
            public void componentResized( ComponentEvent e ) {
                updatePopupLocation();
            }

            @Override
            public void componentMoved( ComponentEvent e ) {
                updatePopupLocation();
            }

            @Override
            public void componentHidden( ComponentEvent e ) {
                // Hiding the panel leads to updatePopupLocation, which hides the popup when the
                // panel is no longer showing.
                updatePopupLocation();
            }
        };
        addComponentListener( componentListener );

        // follow changes of the window to keep the popup in sync
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                Window componentWindow = SwingUtilities.windowForComponent( textComponent );
                if( componentWindow != null ) {
                    componentWindow.addComponentListener( componentListener );
                }
            }
        } );
    }

    /**
     * Set the used format of the value.
     * 
     * @param format the formate or null for no type checking
     */
    public void setFormat( final Format format ) {
        this.format = format;
        if( textComponent instanceof JFormattedTextField ) {
            final JFormattedTextField textField = (JFormattedTextField)textComponent;
            final DocumentFilter filter = new DocumentFilter() {

                @Override
                public void insertString( FilterBypass fb, int offset, String string, AttributeSet attr ) throws BadLocationException {
                    super.insertString( fb, offset, filterAllowed( string ), attr );
                }

                @Override
                public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs ) throws BadLocationException {
                    super.replace( fb, offset, length, filterAllowed( text ), attrs );
                }

                // Disallowed characters are dropped rather than rejecting the whole edit, so
                // pasting "1a2" into a number field inserts "12". allowedChars is read on each
                // edit, so the set filled after the formatter factory is installed still applies.
                private String filterAllowed( String string ) {
                    if( allowedChars == null || string == null ) {
                        return string;
                    }
                    StringBuilder buf = new StringBuilder();
                    for( char c : string.toCharArray() ) {
                        if( allowedChars.contains( (int)c ) ) {
                            buf.append( c );
                        }
                    }
                    return buf.toString();
                }
            };
            if( format instanceof DateFormat ) {
                // Each formatter returns the shared filter, so character filtering stays active
                // whichever formatter the factory hands out.
                textField.setFormatterFactory( new DefaultFormatterFactory( new DateFormatter( (DateFormat)format ) {

                    @Override
                    protected DocumentFilter getDocumentFilter() {
                        return filter;
                    }
                } ) );
            } else if( format instanceof NumberFormat ) {
                textField.setFormatterFactory( new DefaultFormatterFactory( new NumberFormatter( (NumberFormat)format ) {

                    @Override
                    protected DocumentFilter getDocumentFilter() {
                        return filter;
                    }
                } ) );
            } else if( format != null ) {
                textField.setFormatterFactory( new DefaultFormatterFactory( new InternationalFormatter( format ) {

                    @Override
                    protected DocumentFilter getDocumentFilter() {
                        return filter;
                    }
                } ) );
            }
        }
        collectAllowedChars();
    }

    private void collectAllowedChars() {
        if( textComponent instanceof JFormattedTextField ) {
            JFormattedTextField.AbstractFormatter formatter = ( (JFormattedTextField)textComponent ).getFormatter();
            if( formatter instanceof NumberFormatter ) {
                Format numberFormat = ( (NumberFormatter)formatter ).getFormat();
                if( numberFormat instanceof NumberFormat ) {
                    allowedChars = new HashSet<Integer>();
                    if( numberFormat instanceof DecimalFormat ) {
                        // The allowed characters come from the pattern. '0' and '#' allow digits
                        // and '-'. '.' allows both '.' and ',' so that either decimal separator
                        // can be typed. Every other pattern character is allowed as itself.
                        // Example: "#0.00%" allows 0-9, '-', '.', ',' and '%'.
                        for( char c : ( (DecimalFormat)numberFormat ).toPattern().toCharArray() ) {
                            if( '0' == c || '#' == c ) {
                                addDigits( true );
                            } else if( '.' == c ) {
                                allowedChars.add( ( (int)'.' ) );
                                allowedChars.add( ( (int)',' ) );
                            } else {
                                allowedChars.add( (int)c );
                            }
                        }
                    } else {
                        // format is not defined, we have to allow all
                        addDigits( true );
                    }
                }
            } else if( formatter instanceof DateFormatter ) {
                allowedChars = new HashSet<Integer>();
                Format numberFormat = ( (DateFormatter)formatter ).getFormat();
                if( numberFormat instanceof SimpleDateFormat ) {
                    for( char c : ( (SimpleDateFormat)numberFormat ).toPattern().toCharArray() ) {
                        // Text fields (era, weekday, am/pm, zone names) allow letters. Numeric
                        // fields allow digits without '-'. Month allows both, and 'Z' allows
                        // letters, digits and '-'. Any other character is allowed as itself.
                        // Example: "dd.MM.yyyy" allows 0-9, A-Z, a-z and '.'.
                        if( 'G' == c || 'E' == c || 'c' == c || 'a' == c || 'z' == c || 'v' == c ) {
                            addLetters();
                        } else if( 'y' == c || 'd' == c || 'h' == c || 'H' == c || 'm' == c || 's' == c || 'S' == c || 'k' == c || 'K' == c ) {
                            addDigits( false );
                        } else if( 'L' == c || 'M' == c ) {
                            addLetters();
                            addDigits( false );
                        } else if( 'Z' == c ) {
                            addLetters();
                            addDigits( true );
                        } else {
                            allowedChars.add( (int)c );
                        }
                    }
                } else {
                    // format is not defined, we have to allow all
                    addLetters();
                    addDigits( true );
                }
            }
        }
    }

    private void addDigits( boolean includeMinus ) {
        for( int i = '0'; i <= '9'; i++ ) {
            allowedChars.add( i );
        }
        if( includeMinus ) {
            allowedChars.add( (int)'-' );
        }
    }

    private void addLetters() {
        for( int i = 'A'; i <= 'Z'; i++ ) {
            allowedChars.add( i );
        }
        for( int i = 'a'; i <= 'z'; i++ ) {
            allowedChars.add( i );
        }
    }

    /**
     * Set the text that is displayed.
     * 
     * @param text the text
     */
    public void setText( String text ) {
        textComponent.setText( text );
    }

    /**
     * Get the text.
     * 
     * @return text
     */
    public String getText() {
        return textComponent.getText();
    }

    /**
     * Set the value to use.
     * 
     * @param value
     */
    public void setValue( Object value ) {
        if( textComponent instanceof JFormattedTextField ) {
            ( (JFormattedTextField)textComponent ).setValue( value );
        }
    }

    /**
     * Get the value or null if no value can be calculated.
     * 
     * @return value
     */
    public Object getValue() {
        if( textComponent instanceof JFormattedTextField ) {
            JFormattedTextField textField = (JFormattedTextField)textComponent;
            String text = textField.getText();
            // Empty text yields null without a commit. Otherwise commitEdit parses and stores the
            // value. On a ParseException, null is returned and the stored value is left as it was.
            if( text == null || text.isEmpty() ) {
                return null;
            }

            try {
                textField.commitEdit();
                return textField.getValue();
            } catch( ParseException e ) {
                return null;
            }
        }
        return null;
    }

    /**
     * Add a listener that is notified when Enter or Return is pressed.
     * 
     * @param listener
     */
    public void addActionListener( ActionListener listener ) {
        if( textComponent instanceof JFormattedTextField ) {
            ( (JFormattedTextField)textComponent ).addActionListener( listener );
        }
    }

    /**
     * Add a listener for focus.
     * 
     * @param listener
     */
    @Override
    public void addFocusListener( FocusListener listener ) {
        textComponent.addFocusListener( listener );
    }

    /**
     * Add a listener for key events.
     * 
     * @param listener
     */
    @Override
    public void addKeyListener( KeyListener listener ) {
        textComponent.addKeyListener( listener );
    }

    /**
     * Add a listener for changes in content.
     * 
     * @param listener
     */
    public void addDocumentListener( DocumentListener listener ) {
        textComponent.getDocument().addDocumentListener( listener );
    }

    /**
     * Set a error message that describes why the entered text is not valid for
     * the expected values. Set to null to hide a current error.
     * 
     * @param text error message or null
     */
    public synchronized void setErrorMessage( String text ) {
        // The popup is always hidden and emptied first. For a disabled field, an error message
        // neither shows the popup nor changes colors, and null does not restore them either.
        hidePopup();

        popupMenu.removeAll();
        if( text != null ) {
            JLabel label = new JLabel( text ) {

                {
                    setBackground( errorBackground );
                    setOpaque( true );
                }

            };
            if( textComponent.isEnabled() ) {
                label.setBorder( BorderFactory.createEmptyBorder( 5, 20, 5, 20 ) );
                popupMenu.add( label );
                textComponent.setBackground( errorBackground );
                textComponent.setBorder( errorBorder );
                showPopup();
            }
        } else {
            if( textComponent.isEnabled() ) {
                textComponent.setBackground( defaultBackground );
                textComponent.setBorder( defaultBorder );
            }
        }
    }

    /**
     * Set the validator that is used to check if the value is valid. Validity
     * is checked after a short delay when the content has changed and focus is
     * lost.
     * 
     * @param value the object that can translate the text into a error message
     *            to show.
     */
    public void setValidator( StringResolver value ) {
        validator = value;
    }

    /**
     * Check if the current value is valid and display a error message if not.
     * 
     * @return is valid
     */
    public boolean isInputValid() {
        return validateText( textComponent.getText() );
    }

    /**
     * Check given text.
     * 
     * @param text text
     * @return true when the text is valid
     */
    private boolean validateText( String text ) {
        // check the syntax
        String errorText = checkInput( text );
        setErrorMessage( errorText );
        return errorText == null;
    }

    /**
     * Show the popup if the text has a error.
     */
    public synchronized void showPopup() {

        if( isShowing() && !popupMenu.isVisible() ) {
            updatePopupLocation();
            popupMenu.setVisible( true );
        }
    }

    /**
     * Update the location of the popup.
     */
    private void updatePopupLocation() {
        if( !isShowing() ) {
            hidePopup();
            return;
        }
        Point pnt = getLocationOnScreen();
        // The popup goes directly below the panel: a panel at screen (100, 200) with height 24
        // puts it at (100, 224).
        popupMenu.setLocation( pnt.x, pnt.y + getHeight() );
    }

    /**
     * Make sure the popup is invisble.
     */
    public void hidePopup() {
        if( popupMenu.isVisible() ) {
            popupMenu.setVisible( false );
        }
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        changeSupport.firePropertyChange( "valueChange", null, textComponent.getText() );
    }

    /**
     * Register listener for value and validity changes.
     * 
     * @param listener the listener
     */
    public void addValidityListener( PropertyChangeListener listener ) {
        changeSupport.addPropertyChangeListener( listener );
        // The current validity is sent to all registered listeners, not just the new one.
        // isInputValid also shows or hides the error popup as a side effect.
        changeSupport.firePropertyChange( "validity", null, Boolean.valueOf( isInputValid() ) );
    }

    /**
     * Set if this field is being updated by value changes and should not
     * trigger changes or reformatting of the input (because we know the content
     * can be parsed).
     * 
     * @param parsing
     */
    public void setParsing( boolean parsing ) {
        // While this is true, edits do not schedule a delayed validation.
        this.parsing = parsing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFocusOwner() {
        return textComponent.isFocusOwner();
    }

    /**
     * Check the syntax of the input text and return a error text.
     * 
     * @param text the entered text
     * @return error message or null if there is no error
     */
    private String checkInput( String text ) {
        // check against syntax requirement
        if( validator != null ) {
            String errorText = text;
            if( format instanceof NumberFormat ) {
                NumberFormat nformat = (NumberFormat)format;
                try {
                    // The validator gets the parsed number's toString form when the text parses:
                    // "007" gives "7" and "1.50" gives "1.5". If parsing fails, it gets the raw
                    // text.
                    Number value = nformat.parse( text );
                    errorText = value.toString();
                } catch( ParseException e ) {
                    // ignore and validate the raw text
                }
            }
            String reason = validator.resolve( errorText );
            if( reason != null ) {
                return reason;
            }
        }
        // an empty text is reported when a default value exists
        if( ( text == null || text.isEmpty() ) && defaultValue != null && !defaultValue.toString().isEmpty() ) {
            return MsgAdmin.getInstance().getMsg( "error.notset.default", Locale.getDefault(), new Object[] { defaultValue } );
        }
        if( format != null ) {
            // A ParseException message becomes the error text, for example "Unparseable number:
            // \"abc\"". NumberFormat.parse(String) reads only a leading number, so "12abc" gives
            // 12 and no error. A date parse result is discarded and only its success counts.
            try {
                Number number = null;
                // avoid fire events
                parsing = true;
                if( text != null && !text.isEmpty() ) {
                    if( format instanceof NumberFormat ) {
                        number = ( (NumberFormat)format ).parse( text );
                    } else if( format instanceof DateFormat ) {
                        ( (DateFormat)format ).parse( text );
                    }
                } else if( textComponent instanceof JFormattedTextField ) {
                    ( (JFormattedTextField)textComponent ).setValue( number );
                }
            } catch( ParseException pe ) {
                // got an error, return the message
                return pe.getMessage();
            } finally {
                parsing = false;
            }
        }
        return null;
    }
}
