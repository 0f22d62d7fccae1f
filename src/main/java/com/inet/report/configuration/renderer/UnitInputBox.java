/*
 * A Swing compound field that edits a length kept as an integer number of twips, shown as a number
 * in a unit the user picks. A formatted text box sits in the centre and a non-editable unit combo
 * sits on the east side, and one shared ChangeListener sends events from both children to two
 * methods. When the unit changes, recomputeNumeric re-renders the stored twips in the new unit.
 * When the user edits the number, recomputeTwips converts it back and fires a "twips" property
 * change. The twips field is the value the rest of the class reads; setTwips replaces it and
 * redraws the text.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.configuration.util.FormattedTextBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class UnitInputBox extends JComponent {

    private static final long serialVersionUID = 1L;

    private FormattedTextBox numericField;

    private JComboBox        unitField;

    /**
     * The value the component holds, kept as an integer. The text field only shows a conversion of
     * it. It stays 0 until setTwips is called or the user edits the number.
     */
    private int              twips;

    /**
     * Property name that recomputeTwips fires, with the old and new twips values, so listeners
     * registered through addPropertyChangeListener can follow edits.
     */
    public static final String PROPERTY_TWIPS = "twips";

    /**
     * A single instance is registered on both children, and each handler tells them apart by
     * comparing the event source with unitField.
     */
    private ChangeListener   changeListener   = new ChangeListener();

    /**
     * Shared static pattern with at most two fraction digits. It is used by the no-argument
     * constructor and by recomputeNumeric for any unit it does not match explicitly.
     */
    private static DecimalFormat defaultFormat = new DecimalFormat( "#.##" );

    public UnitInputBox() {
        this( 10, defaultFormat );
    }

    public UnitInputBox( int columns, DecimalFormat numericFormat ) {
        setLayout( new BorderLayout() );
        numericField = new FormattedTextBox( numericFormat, null );
        numericField.addActionListener( changeListener );
        numericField.addKeyListener( changeListener );
        numericField.addFocusListener( changeListener );
        numericField.setName( "UnitInputBox_textfield" );
        // Each Unit is wrapped so the combo shows a localized label while getSelectedItem still
        // yields the Unit through getUnit. The list follows the order of Unit.values().
        Vector<UnitLabelWrapper> lvec = new Vector<UnitLabelWrapper>();
        for( Unit el : Unit.values() ) {
            lvec.add( new UnitLabelWrapper( el ) );
        }
        unitField = new JComboBox<UnitLabelWrapper>( lvec );
        // Not editable, so the selected item is always one of the wrappers added here, which the
        // casts in recomputeNumeric and recomputeTwips depend on.
        unitField.setEditable( false );
        unitField.addActionListener( changeListener );
        unitField.addFocusListener( changeListener );
        unitField.setName( "UnitInputBox_unitfield" );

        add( numericField, BorderLayout.CENTER );
        add( unitField, BorderLayout.EAST );
    }

    /**
     * Converts the stored twips into the selected unit and picks a display precision per unit. For
     * example, "#####0.#" for millimetres shows 12.34 as 12.3, while twips show whole numbers
     * only.
     */
    void recomputeNumeric() {
        Unit currentUnit = ( (UnitLabelWrapper)unitField.getSelectedItem() ).getUnit();
        double newvalue = currentUnit.convertTwipsToUnit( twips );
        DecimalFormat format;
        if( currentUnit.equals( Unit.MM ) ) {
            format = new DecimalFormat( "#####0.#" );
        } else if( currentUnit.equals( Unit.CM ) ) {
            format = new DecimalFormat( "#####0.##" );
        } else if( currentUnit.equals( Unit.INCH ) ) {
            format = new DecimalFormat( "#####0.##" );
        } else if( currentUnit.equals( Unit.POINT ) ) {
            format = new DecimalFormat( "#####0.#" );
        } else if( currentUnit.equals( Unit.TWIPS ) ) {
            format = new DecimalFormat( "#####0" );
        } else {
            format = defaultFormat;
        }
        // The format is replaced before the value is set, so setValue runs under the precision
        // chosen for the current unit.
        numericField.setFormat( format );
        numericField.setValue( newvalue );
    }

    /**
     * The text box's current value is read. If it is not a Number, twips and listeners are left
     * untouched. Otherwise it is converted through the selected unit's getTwips. JComponent's int
     * firePropertyChange sends nothing when the old and new values are equal.
     */
    void recomputeTwips() {
        int twipsold = twips;
        Object value = numericField.getValue();
        if( value instanceof Number ) {
            twips = ( (UnitLabelWrapper)unitField.getSelectedItem() ).getUnit().getTwips( ( (Number)value ).doubleValue() );
            firePropertyChange( PROPERTY_TWIPS, twipsold, twips );
        }
    }

    /**
     * Forwarded to both children because they cover the component's whole area, so the mouse never
     * rests on the parent itself.
     */
    @Override
    public void setToolTipText( String text ) {
        super.setToolTipText( text );
        numericField.setToolTipText( text );
        unitField.setToolTipText( text );
    }

    /**
     * Maps child events onto the two recompute methods. A combo action means the unit changed, so
     * the number is redrawn. An action on the text field, such as Enter, updates twips.
     */
    class ChangeListener implements ActionListener, FocusListener, KeyListener {

        @Override
        public void actionPerformed( ActionEvent e ) {
            if( e.getSource() == unitField ) {
                recomputeNumeric();
            } else {
                recomputeTwips();
            }
        }

        @Override
        public void focusLost( FocusEvent e ) {
            if( e.getSource() == unitField ) {
                recomputeNumeric();
            } else {
                // On leaving the text field, twips is taken from the typed text first and then
                // written back. This rounds the display to the unit's precision, for example
                // 12.345 mm to 12.3. Reversing the order would overwrite the typed text with the
                // old value.
                recomputeTwips();
                recomputeNumeric();
            }
        }

        @Override
        public void focusGained( FocusEvent e ) {
        }

        @Override
        public void keyPressed( KeyEvent e ) {
        }

        @Override
        public void keyReleased( KeyEvent e ) {
            // In this class only numericField gets this listener as a KeyListener, so key releases
            // normally take the recomputeTwips branch and update twips after every key.
            if( e.getSource() == unitField ) {
                recomputeNumeric();
            } else {
                recomputeTwips();
            }
        }

        @Override
        public void keyTyped( KeyEvent e ) {
        }
    }

    public int getTwips() {
        return twips;
    }

    /**
     * Does not fire PROPERTY_TWIPS; it only stores the value and redraws the number in the current
     * unit.
     */
    public void setTwips( int twips ) {
        this.twips = twips;
        recomputeNumeric();
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        numericField.setEnabled( enabled );
        unitField.setEnabled( enabled );
    }

    public void setUnit( Unit unit ) {
        // A new wrapper matches the combo's existing entry because equals compares unit names.
        // JComboBox sends an action event for the selection, which the ChangeListener turns into
        // recomputeNumeric.
        unitField.setSelectedItem( new UnitLabelWrapper( unit ) );
    }

    /**
     * Direct changes made through this box do not update twips until one of the listened events
     * (action, key release, focus loss) reaches recomputeTwips.
     */
    public FormattedTextBox getTextBox() {
        return numericField;
    }

    /**
     * toString supplies the combo label by looking up the unit's toString in MsgAdmin. equals and
     * hashCode use only the enum name, so two wrappers of the same unit are interchangeable.
     */
    private static class UnitLabelWrapper {
        private final Unit unit;

        public UnitLabelWrapper( Unit unit ) {
            this.unit = unit;
        }

        public Unit getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return MsgAdmin.getInstance().getMsg( unit.toString() );
        }

        @Override
        public boolean equals( Object obj ) {
            if( obj instanceof UnitLabelWrapper ) {
                UnitLabelWrapper wrapper = (UnitLabelWrapper)obj;
                return unit.name().equals( wrapper.getUnit().name() );
            }
            return false;
        }

        @Override
        public int hashCode() {
            return unit.name().hashCode();
        }
    }

}
