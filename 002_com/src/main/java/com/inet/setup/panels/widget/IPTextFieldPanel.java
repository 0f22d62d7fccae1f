/*
 * Builds a dotted IPv4 entry widget from four narrow numeric fields and three dot labels, placed
 * in an inner panel that borrows a text field's background and border so the group looks like one
 * field. The fields are chained through next and previous links. Their document filter accepts
 * only digits that keep a part at three characters or fewer and at 255 or less, and it moves focus
 * forward once a part can take no more digits. Key handling steps back on backspace in an empty
 * part and forward on space or period. Addresses come in either as an IPAdresse or as a dotted
 * string, and go out through getIPAddress, which wraps the four texts in an IPAdresse and joins
 * them.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Provides the IPEntry methods asComponent, setIPAddress and getIPAddress; the four part fields
 * below are the only place the address itself is kept.
 */
public class IPTextFieldPanel extends JPanel implements IPAdresseInputPanel.IPEntry {

    /**
     * Parts are in left-to-right order: txtPart1 is the first octet and the only part without a
     * previous link, txtPart4 the last and the only one without a next link.
     */
    private IPTextElement txtPart1;

    private IPTextElement txtPart2;

    private IPTextElement txtPart3;

    private IPTextElement txtPart4;

    /**
     * Static dot separators; they change only when setEnabled toggles them together with the
     * fields.
     */
    private JLabel       lblPart1;

    private JLabel       lblPart2;

    private JLabel       lblPart3;

    /**
     * Left alignment
     */
    public static final int LEFT  = 1;
    /**
     * Right alignment
     */
    public static final int RIGHT = -1;

    /**
     * Constructor
     */
    public IPTextFieldPanel( int textFieldLocation )
    {
        // textFieldLocation picks which side gets an empty filler panel with weightx 1.0 that
        // absorbs spare width: RIGHT puts it in column 0 so the address sits right, LEFT in column
        // 2 so it sits left, and any other value adds no filler.
        setLayout( new GridBagLayout() );

        // the ip part as a panel
        JPanel pnlIP = new JPanel();
        pnlIP.setLayout( new GridBagLayout() );
        // A throwaway JTextField supplies the look and feel's field background and border, so the
        // inner panel is drawn like one field while each part has an empty border.
        pnlIP.setBackground( new JTextField().getBackground() );
        pnlIP.setBorder( new JTextField().getBorder() );

        // textfields
        txtPart1 = new IPTextElement();
        // Three columns fit the longest allowed part, such as 255.
        txtPart1.setColumns( 3 );
        txtPart2 = new IPTextElement();
        txtPart2.setColumns( 3 );
        txtPart3 = new IPTextElement();
        txtPart3.setColumns( 3 );
        txtPart4 = new IPTextElement();
        txtPart4.setColumns( 3 );

        // adding the next Textelement
        txtPart1.setNext( txtPart2 );
        // The chain must be wired before typing starts: the document filter jumps to next, the key
        // listener to previous, and both do nothing at the ends where the link is null.
        txtPart2.setNext( txtPart3 );
        txtPart3.setNext( txtPart4 );

        // adding the previous Textelement
        txtPart2.setPrevious( txtPart1 );
        txtPart3.setPrevious( txtPart2 );
        txtPart4.setPrevious( txtPart3 );

        // labels
        lblPart1 = new JLabel( "." );
        lblPart2 = new JLabel( "." );
        lblPart3 = new JLabel( "." );

        // set the location of the textfield on the right side (right-
        // aligned)
        if( textFieldLocation == RIGHT )
            add( new JPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_NULL, 0, 0 ) );

        // Parts sit in the odd columns 1, 3, 5 and 7 with the dots in the even columns between
        // them; nothing stretches (weightx 0, fill NONE), so the inner panel keeps its preferred
        // width.
        pnlIP.add( txtPart1, new GridBagConstraints( 1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE, new Insets( 2, 1, 2, 1 ), 0, 0 ) );
        pnlIP.add( lblPart1, new GridBagConstraints( 2, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE, new Insets( 2, 1, 2, 1 ), 0, 0 ) );
        pnlIP.add( txtPart2, new GridBagConstraints( 3, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE, new Insets( 2, 1, 2, 1 ), 0, 0 ) );
        pnlIP.add( lblPart2, new GridBagConstraints( 4, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE, new Insets( 2, 1, 2, 1 ), 0, 0 ) );
        pnlIP.add( txtPart3, new GridBagConstraints( 5, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE, new Insets( 2, 1, 2, 1 ), 0, 0 ) );
        pnlIP.add( lblPart3, new GridBagConstraints( 6, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE, new Insets( 2, 1, 2, 1 ), 0, 0 ) );
        pnlIP.add( txtPart4, new GridBagConstraints( 7, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE, new Insets( 2, 1, 2, 1 ), 0, 0 ) );

        // adding the panel to the main panel
        add( pnlIP, new GridBagConstraints( 1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            GUIUtils.INSETS_NULL, 0, 0 ) );

        // set the location of the textfield on the left side (left-aligned)
        if( textFieldLocation == LEFT )
            add( new JPanel(), new GridBagConstraints( 2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_NULL, 0, 0 ) );
    }

    /**
     * Sets whether the textfields are enabled and editable or not
     * 
     * @see java.awt.Component#setEnabled(boolean)
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        // Editable and enabled are set together so a disabled panel neither accepts typing nor
        // looks active; the dot labels follow so the whole group greys out.
        txtPart1.setEditable( enabled );
        txtPart1.setEnabled( enabled );
        txtPart2.setEditable( enabled );
        txtPart2.setEnabled( enabled );
        txtPart3.setEditable( enabled );
        txtPart3.setEnabled( enabled );
        txtPart4.setEditable( enabled );
        txtPart4.setEnabled( enabled );

        lblPart1.setEnabled( enabled );
        lblPart2.setEnabled( enabled );
        lblPart3.setEnabled( enabled );

        super.setEnabled( enabled );
    }

    /**
     * Sets the IP address from instance of IPAdresse
     * 
     * @param adresse the IPAdresse
     */
    public void setIPAdresse( IPAdresse adresse )
    {
        // Each setText passes through the parts' digit filter just like typing, so a part that is
        // not at most three digits worth 255 or less is not stored in its field.
        txtPart1.setText( String.valueOf( adresse.getIPAdressePart( 1 ) ) );
        txtPart2.setText( String.valueOf( adresse.getIPAdressePart( 2 ) ) );
        txtPart3.setText( String.valueOf( adresse.getIPAdressePart( 3 ) ) );
        txtPart4.setText( String.valueOf( adresse.getIPAdressePart( 4 ) ) );
    }

    @Override
    public void setIPAddress( String adresse )
    {
        // The dot is escaped because split takes a regular expression; split drops trailing empty
        // strings, so "10.0.0." gives three parts and is rejected, while "10..0.1" gives four with
        // one empty part and leaves that field empty.
        String[] split = adresse.split( "\\." );
        if( split.length != 4 ) {
            throw new IllegalArgumentException();
        }
        txtPart1.setText( split[0] );
        txtPart2.setText( split[1] );
        txtPart3.setText( split[2] );
        txtPart4.setText( split[3] );
    }

    /**
     * Creates an IPAddress object
     * 
     * @return the created IPAddress object
     */
    private IPAdresse createIPAddressObject()
    {
        // An empty field passes "" rather than null, which getIPAdresse then turns into "0".
        String i1 = txtPart1.getText().length() > 0 ? txtPart1.getText() : ""; //$NON-NLS-1$
        String i2 = txtPart2.getText().length() > 0 ? txtPart2.getText() : ""; //$NON-NLS-1$
        String i3 = txtPart3.getText().length() > 0 ? txtPart3.getText() : ""; //$NON-NLS-1$
        String i4 = txtPart4.getText().length() > 0 ? txtPart4.getText() : ""; //$NON-NLS-1$

        return new IPAdresse( i1, i2, i3, i4 );
    }

    /**
     * Class IPTextElement.
     */
    private class IPTextElement extends JTextField {
        /**
         * Neighbour links set by the outer constructor; they are null at the chain ends, where
         * forward and backward jumps do nothing.
         */
        private IPTextElement previous  = null;

        private IPTextElement next      = null;

        /**
         * Upper bound on the digits in one part, used by the filter's length check.
         */
        private int           maxLength = 3;

        public IPTextElement()
        {
            super();
            // No border of its own, since the enclosing panel draws the shared one.
            setBorder( BorderFactory.createEmptyBorder() );
            // 0 is SwingConstants.CENTER, so digits are centred in each part.
            setHorizontalAlignment( 0 );
            // Every insertion, whether typed, pasted or set through setText, goes through this
            // document, so it is the one place where a part's content is checked.
            setDocument( new PlainDocument() {

                @Override
                public void insertString( int offset, String input, AttributeSet attributes )
                                throws BadLocationException
                {

                    // Null, or any input containing a non-digit such as a typed period or space,
                    // is silently dropped, which keeps separators out of the parts.
                    boolean condNumber = input != null && input.matches( "[0-9]+" );
                    if( condNumber ) {
                        // Length check: with "12" present, one more digit gives 3 and passes,
                        // while "1234" pasted into an empty part gives 4 and fails.
                        boolean condLength = input != null && input.length() + getLength() <= maxLength;
                        // The check places the input at the real insert offset in the current
                        // text. For example, "5" typed before "12" is tested as "512".
                        String text = getText( 0, offset ) + input + getText( offset, getLength() - offset );
                        int parseInt = Integer.parseInt( text );
                        // Value check: "25" plus "5" gives 255 and passes; "25" plus "6" gives 256
                        // and fails.
                        boolean condValue = text.length() > 0 && parseInt <= 255;

                        // Only input that passes both checks is stored; failing input is handed to
                        // the next part, or dropped on the last part, which has no next.
                        if( condLength && condValue ) {
                            super.insertString( offset, input, attributes );

                            if( next != null ) {
                                // Once the value is above 25, any further digit would make it at
                                // least 260, so focus moves on at once; typing "3" then "0" jumps
                                // after 30, whereas "2" then "5" stays for a possible third digit.
                                if( parseInt > 25 ) {
                                    next.requestFocus();
                                }
                                // A three-character part is full, so focus moves on even for
                                // values that are not above 25, such as "025".
                                if( text.length() == 3 ) {
                                    next.requestFocus();
                                }
                            }
                        }
                        else if( next != null ) {
                            // A rejected digit is carried over instead of lost: with "25" present,
                            // typing "6" gives 256, which fails, so focus moves to the next part
                            // and that part receives "6".
                            next.requestFocus();
                            try {
                                // The next part's text is set later on the event thread, after
                                // this insertString has returned, so another document is not
                                // changed from inside this document's update.
                                SwingUtilities.invokeLater( new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        next.setText( input );
                                    }
                                } );
                            }
                            catch( Exception ex ) {
                                ex.printStackTrace();
                            }

                        }
                    }
                }

            } );

            // Navigation keys are handled on release, after the document has already refused the
            // character itself.
            addKeyListener( new KeyListener() {

                @Override
                public void keyTyped( KeyEvent e )
                {

                }

                @Override
                public void keyReleased( KeyEvent e )
                {
                    // Because this runs on release, deleting the last remaining digit leaves the
                    // part empty and moves focus back in the same keystroke; on the first part
                    // nothing happens, as previous is null.
                    if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
                        IPTextElement source = (IPTextElement) e.getSource();
                        if( source.getPrevious() != null ) {
                            if( source.getText().length() == 0 ) {
                                source.getPrevious().requestFocus();
                            }
                        }
                    }
                    // Space or period advances only from a non-empty part, so an empty part can't
                    // be skipped this way; the character never lands in a part, because the
                    // document accepts digits only.
                    if( e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_PERIOD ) {
                        IPTextElement source = (IPTextElement) e.getSource();

                        if( source.getNext() != null ) {
                            if( source.getText().length() > 0 ) {
                                source.getNext().requestFocus();
                            }
                        }
                    }
                }

                @Override
                public void keyPressed( KeyEvent e )
                {

                }
            } );
        }

        /**
         * @param next the next to set
         */
        public void setNext( IPTextElement next )
        {
            this.next = next;
        }

        /**
         * @param previous the previous to set
         */
        public void setPrevious( IPTextElement previous )
        {
            this.previous = previous;
        }

        /**
         * @return the next
         */
        public IPTextElement getNext()
        {
            return next;
        }

        /**
         * @return the previous
         */
        public IPTextElement getPrevious()
        {
            return previous;
        }
    }

    /**
     * Class IPAdress. Saves the parts of the IP address
     */
    public class IPAdresse {
        /**
         * Parts are kept as text so an empty part can be told apart from "0" until getIPAdresse
         * runs; the no-argument constructor leaves all four null.
         */
        private String i1;

        private String i2;

        private String i3;

        private String i4;

        public IPAdresse()
        {

        }

        /**
         * Constructor for IPAdress
         * 
         * @param i1 the first part of the address
         * @param i2 the second part of the address
         * @param i3 the third part of the address
         * @param i4 the fourth part of the address
         */
        public IPAdresse( int i1, int i2, int i3, int i4 )
        {
            // Numeric parts are stored as their decimal text, e.g. 10 becomes "10"; no range check
            // is made here.
            this.i1 = String.valueOf( i1 );
            this.i2 = String.valueOf( i2 );
            this.i3 = String.valueOf( i3 );
            this.i4 = String.valueOf( i4 );
        }

        /**
         * Constructor for IPAdress
         * 
         * @param i1 the first part of the address
         * @param i2 the second part of the address
         * @param i3 the third part of the address
         * @param i4 the fourth part of the address
         */
        public IPAdresse( String i1, String i2, String i3, String i4 )
        {
            this.i1 = i1;
            this.i2 = i2;
            this.i3 = i3;
            this.i4 = i4;
        }

        /**
         * Returns the ip address part
         * 
         * @param part the number of the parts (1 - 4)
         * @return the ip address part as string
         */
        public String getIPAdressePart( int part )
        {
            // Parts are numbered 1 to 4, not from 0; any other number yields "" instead of an
            // exception.
            switch( part ) {
                case 1:
                    return i1;
                case 2:
                    return i2;
                case 3:
                    return i3;
                case 4:
                    return i4;
                default:
                    return ""; //$NON-NLS-1$
            }
        }

        /**
         * Returns the ip address
         * 
         * @return the ip address
         */
        public String getIPAdresse()
        {
            boolean b1 = false, b2 = false, b3 = false, b4 = false;
            if( i1.length() == 0 ) {
                i1 = "0"; //$NON-NLS-1$
                b1 = true;
            }
            if( i2.length() == 0 ) {
                i2 = "0"; //$NON-NLS-1$
                b2 = true;
            }
            if( i3.length() == 0 ) {
                i3 = "0"; //$NON-NLS-1$
                b3 = true;
            }
            if( i4.length() == 0 ) {
                i4 = "0"; //$NON-NLS-1$
                b4 = true;
            }

            if( b1 && b2 && b3 && b4 ) {
                return ""; //$NON-NLS-1$
            }
            else {
                return i1 + "." + i2 + "." + i3 + "." + i4; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            }
        }
    }

    /**
     * @see com.inet.setup.panels.widget.IPAdresseInputPanel.IPEntry#asComponent()
     */
    @Override
    public JComponent asComponent()
    {
        // The panel itself is the component handed to the IPEntry caller.
        return this;
    }

    @Override
    public String getIPAddress()
    {
        // A fresh IPAdresse is built on each call, so the "0" substitution in getIPAdresse never
        // touches the fields' text.
        return createIPAddressObject().getIPAdresse();
    }
}
