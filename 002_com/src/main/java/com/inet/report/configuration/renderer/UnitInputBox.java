package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.configuration.util.ValidatedTextField;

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

/**
 * A control for entering a size used by the report engine, consisting of a value and a measurement unit.
 */
public class UnitInputBox extends JComponent
{

    private ValidatedTextField valueField;

    private JComboBox unitCombo;

    /**
     * The stored size always stays in twips. The text field only shows it converted to the
     * selected unit.
     */
    private int twips;

    private EventHandler listener = new EventHandler();

    /**
     * Used by the default constructor and for any unit not listed in updateFormat.
     */
    private static DecimalFormat DEFAULT_FORMAT = new DecimalFormat( "#.##" );

    /**
     * Create new interface with the default format.
     */
    public UnitInputBox()
    {
        this( 10, DEFAULT_FORMAT );
    }

    /**
     * create new interface
     *
     * @param columns width
     * @param format format
     */
    @SuppressWarnings("unchecked")
    public UnitInputBox( int columns, DecimalFormat format )
    {
        setLayout( new BorderLayout() );
        // One handler serves the text field and combo box as action, key and focus listener, and
        // dispatches by event source.
        valueField = new ValidatedTextField( format, null );
        valueField.addActionListener( listener );
        valueField.addKeyListener( listener );
        valueField.addFocusListener( listener );
        valueField.setName( "UnitInputBox_textfield" );

        Vector<UnitItem> items = new Vector<UnitItem>();
        for (Unit u : Unit.values())
        {
            items.add( new UnitItem( u ) );
        }

        // Lists every Unit in enum order; the first one starts out selected.
        unitCombo = new JComboBox( items );
        unitCombo.setEditable( false );
        unitCombo.addActionListener( listener );
        unitCombo.addFocusListener( listener );
        unitCombo.setName( "UnitInputBox_unitfield" );

        add( valueField, BorderLayout.CENTER );
        add( unitCombo, BorderLayout.EAST );
    }

    void updateFormat()
    {
        Unit unit = ((UnitItem)unitCombo.getSelectedItem()).getUnit();
        // The shown number is derived from twips each time. Switching units therefore re-expresses
        // the same size instead of reinterpreting the typed number; 1440 twips shown in INCH reads
        // 1.
        double value = unit.convertTwipsToUnit( twips );
        DecimalFormat format;

        // Display precision per unit: MM and POINT one decimal, CM and INCH two, TWIPS whole
        // numbers.
        if (unit.equals( Unit.MM ))
        {
            format = new DecimalFormat( "#####0.#" );
        }
        else if (unit.equals( Unit.CM ))
        {
            format = new DecimalFormat( "#####0.##" );
        }
        else if (unit.equals( Unit.INCH ))
        {
            format = new DecimalFormat( "#####0.##" );
        }
        else if (unit.equals( Unit.POINT ))
        {
            format = new DecimalFormat( "#####0.#" );
        }
        else if (unit.equals( Unit.TWIPS ))
        {
            format = new DecimalFormat( "#####0" );
        }
        else
        {
            format = DEFAULT_FORMAT;
        }

        // The format is set before the value so the value is rendered with the new unit's pattern.
        valueField.setFormat( format );
        valueField.setValue( value );
    }

    void commitTwips()
    {
        int old = twips;
        Object val = valueField.getValue();

        // Empty or unparsable input yields no Number. Twips then stays unchanged and no event is
        // fired.
        if (val instanceof Number)
        {
            twips = ((UnitItem)unitCombo.getSelectedItem()).getUnit().getTwips( ((Number)val).doubleValue() );
            // Component.firePropertyChange with equal old and new int values fires nothing, so
            // repeated commits of the same size stay silent.
            firePropertyChange( "twips", old, twips );
        }
    }

    @Override
    public void setToolTipText( String string )
    {
        super.setToolTipText( string );
        valueField.setToolTipText( string );
        unitCombo.setToolTipText( string );
    }

    /**
     * handler for events of elements of the unitinputbox
     */
    class EventHandler implements ActionListener, FocusListener, KeyListener
    {

        @Override
        public void actionPerformed( ActionEvent ae )
        {
            // Picking a unit only changes the display. Pressing Enter in the value field commits
            // the typed number.
            if (ae.getSource() == unitCombo)
            {
                updateFormat();
            }
            else
            {
                commitTwips();
            }
        }

        @Override
        public void focusGained( FocusEvent fe )
        {
            // All stuff is in focus lost
        }

        @Override
        public void focusLost( FocusEvent fe )
        {
            // Leaving the combo only reformats. Leaving the value field commits first, then shows
            // the committed size in the current unit's format.
            if (fe.getSource() == unitCombo)
            {
                // No value entered, we only need to change the units
                updateFormat();
            }
            else
            {
                commitTwips();
                updateFormat();
            }
        }

        @Override
        public void keyPressed( KeyEvent ke )
        {
            // Nothing is done here
        }

        @Override
        public void keyReleased( KeyEvent ke )
        {
            if (ke.getSource() == unitCombo)
            {
                updateFormat();
            }
            else
            {
                // Commits on every key release, so "twips" listeners see intermediate values while
                // the user types.
                commitTwips();
            }
        }

        @Override
        public void keyTyped( KeyEvent ke )
        {
            // Nothing is done here
        }

    }

    /**
     * Gets the value currently entered by the user in twips.
     *
     * @return A value in twips
     */
    public int getTwips2()
    {
        return twips;
    }

    /**
     * Sets the value to display (in twips).
     *
     * @param twips A value in twips
     */
    public void setTwips( int twips )
    {
        // Changing the size this way fires no "twips" property change.
        this.twips = twips;
        updateFormat();
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        valueField.setEnabled( enabled );
        unitCombo.setEnabled( enabled );
    }

    /**
     * Sets the unit tobe displayed by the control
     *
     * @param unit The unit to set to this control
     */
    public void setUnit( Unit unit )
    {
        // A fresh UnitItem can select the list entry because UnitItem equality compares only the
        // unit name.
        unitCombo.setSelectedItem( new UnitItem( unit ) );
    }

    /**
     * gets the used textfield
     * 
     * @return the editor textfield 
     */
    public ValidatedTextField getValueField()
    {
        return valueField;
    }

    /**
     * Container class for an individual unit in a dropdown box.
     */
    private static class UnitItem
    {
        private final Unit unit;

        /**
         * @param unit A unit from aenum
         */
        public UnitItem( Unit unit )
        {
            this.unit = unit;
        }

        /**
         * Gets the contained unit.
         *
         * @return The stored unit
         */
        public Unit getUnit()
        {
            return unit;
        }

        @Override
        public String toString()
        {
            // Displays the localized message keyed by the unit's toString.
            return MsgAdmin.getInstance().getMsg( unit.toString() );
        }

        @Override
        public boolean equals( Object compare )
        {
            if (compare instanceof UnitItem)
            {
                UnitItem u = (UnitItem)compare;
                // Name comparison lets separately created wrappers of the same unit match.
                // hashCode uses the same name to stay consistent with equals.
                return unit.name().equals( u.getUnit().name() );
            }

            return false;
        }

        @Override
        public int hashCode()
        {
            return unit.name().hashCode();
        }
    }

}
