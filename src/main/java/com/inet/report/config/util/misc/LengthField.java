package com.inet.report.config.util.misc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Field for lengths with units
 */
public class LengthField extends JComponent {

    private static final long serialVersionUID = 1L;

    private NumberField numberField;

    private JComboBox unitBox;

    /**
     * The value is held in twips; the displayed text is derived from it and the selected unit.
     */
    private int twips;

    /**
     * The name of the twips property, which hold the current value.
     */
    public static final String PROPERTY_TWIPS = "twips";

    /** The Eventhandler for this LengthField */
    private EventHandler handler = new EventHandler();

    /* Default Format */
    private static DecimalFormat DEFAULT_FORMAT = new DecimalFormat( "#.##" );

    /**
     * Create a new LengthField with default units and format
     */
    public LengthField() {
        this( 10, DEFAULT_FORMAT );
    }

    /**
     * Create a new LengthField with columns and a special format
     * @param columns The width of this LengthField in number of columns
     * @param format The Format
     */
    public LengthField( int columns, DecimalFormat format ) {
        setLayout( new BorderLayout() );
        numberField = new NumberField( columns, format );
        numberField.addActionListener( handler );
        numberField.addKeyListener( handler );
        numberField.addFocusListener( handler );
        unitBox = new JComboBox( Unit.ALL );
        unitBox.setEditable( false );
        unitBox.addActionListener( handler );
        unitBox.addFocusListener( handler );
        add( numberField, BorderLayout.CENTER );
        add( unitBox, BorderLayout.EAST );
    }

    /**
     * Format Modell and view so that we see on the screen the value of the currently selected unit
     */
    void updateFormat() {
        // Update numberField for new unit
        Unit unit = (Unit)unitBox.getSelectedItem();
        // Twips are turned into the selected unit and shown with a precision that depends on the
        // unit. PIXEL falls back to the shared DEFAULT_FORMAT.
        double value = unit.fromTwips( twips );
        DecimalFormat format;
        if( unit.equals( Unit.MM ) ) {
            format = new DecimalFormat( "#####0.#" );
        } else if( unit.equals( Unit.CM ) ) {
            format = new DecimalFormat( "#####0.##" );
        } else if( unit.equals( Unit.INCH ) ) {
            format = new DecimalFormat( "#####0.##" );
        } else if( unit.equals( Unit.POINTS ) ) {
            format = new DecimalFormat( "#####0.#" );
        } else if( unit.equals( Unit.TWIPS ) ) {
            format = new DecimalFormat( "#####0" );
        } else {
            format = DEFAULT_FORMAT;
        }
        numberField.setFormat( format );
        numberField.setValue( value );
    }

    /**
     * Set the twips to the value of the editor
     */
    void updateTwips() {
        // A failed parse counts as 0. The property change is only fired when the resulting twips
        // actually differ.
        int oldValue = twips;
        // Update twips
        Double value;
        try {
            value = numberField.parseDouble();
        } catch( ParseException ex ) {
            value = null;
        }
        double dvalue = ( value == null ) ? 0.0 : value.doubleValue();
        Unit unit = (Unit)unitBox.getSelectedItem();
        twips = unit.toTwips( dvalue );
        firePropertyChange( PROPERTY_TWIPS, oldValue, twips );
    }

    /**
     * Eventhandler
     */
    class EventHandler implements ActionListener, FocusListener, KeyListener {

        /* 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed( ActionEvent e ) {
            if( e.getSource() == unitBox ) {
                updateFormat();
            } else {
                updateTwips();
            }
        }

        /* 
         * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
         */
        public void focusLost( FocusEvent e ) {
            if( e.getSource() == unitBox ) {
                updateFormat();
            } else {
                updateTwips();
            }
        }

        /* 
         * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
         */
        public void focusGained( FocusEvent e ) {
            // nothing
        }

        /* 
         * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
         */
        public void keyPressed( KeyEvent e ) {
            // nothing
        }

        /* 
         * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
         */
        public void keyReleased( KeyEvent e ) {
            if( e.getSource() == unitBox ) {
                updateFormat();
            } else {
                // Recomputed on every key release, so twips tracks partial input while it is
                // typed.
                updateTwips();
            }
        }

        /* 
         * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
         */
        public void keyTyped( KeyEvent e ) {
            // nothing
        }

    }

    /**
     * Get the length in twips. This is setting by the caller and not validated.
     * @return The length in twips
     */
    public int getTwips() {
        return twips;
    }

    /**
     * Set the length in twips.
     * @param twips The length in twips
     */
    public void setTwips( int twips ) {
        // Only the display is refreshed here, and no property change is fired.
        this.twips = twips;
        updateFormat();
    }

    /* 
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        numberField.setEnabled( enabled );
        unitBox.setEnabled( enabled );
    }

    /**
     * Set the unit for the edit field
     * @param unit The Unit
     */
    public void setUnit( Unit unit ) {
        // The unit box fires an action event, which makes the text get re-formatted for the new
        // unit.
        unitBox.setSelectedItem( unit );
    }

    /**
     * Get the NumberField
     * @return The NumberField
     */
    public NumberField getNumberField() {
        return numberField;
    }
}
