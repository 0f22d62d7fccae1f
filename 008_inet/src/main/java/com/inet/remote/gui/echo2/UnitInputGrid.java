/*
 * Lets the user enter a length as a number plus a unit from MeasureUnit.ALL, converting between
 * the shown text and an internal integer through each unit's toInternal and fromInternal.
 * showValue writes an internal value into the text field in the selected unit, getCode reads it
 * back, and a listener on the unit list converts the current text from the previous unit into the
 * new one so the length stays the same. The field unit remembers which unit the text is written
 * in, which the listener needs because the selection has already changed when it runs.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.util.misc.MeasureUnit;

import java.text.NumberFormat;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ListDataListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListModel;

/**
 * A component which allows to input a length measure with a unit.
 */
public class UnitInputGrid extends Grid
{
    private TextField amountField;

    private SelectField unitSelect;

    private final MessageBundle localizer;

    /**
     * Unit the amount text is expressed in; only the select listener updates it, after converting
     * with the old value.
     */
    private MeasureUnit unit = MeasureUnit.DEFAULT;

    /**
     * Creates a unit input with a specific localizer.
     * 
     * @param localizer to translate texts
     */
    public UnitInputGrid( MessageBundle localizer )
    {
        this.localizer = localizer;
        setWidth( new Extent( 100, Extent.PERCENT ) );
        setInsets( new Insets( 0 ) );
        // The first column, holding the amount field, takes 80% of the width; the unit list takes
        // the rest.
        setColumnWidth( 0, new Extent( 80, Extent.PERCENT ) );

        amountField = new TextField();
        amountField.setWidth( new Extent( 100, Extent.PERCENT ) );
        GridLayoutData gld = new GridLayoutData();
        gld.setInsets( new Insets( 0, 0, 5, 0 ) );
        amountField.setLayoutData( gld );
        add( amountField );

        unitSelect = new SelectField( new UnitModel() );
        // Selects the entry equal to the initial unit; the list follows MeasureUnit.ALL order, so
        // indexes map straight back in selectedUnit.
        for( int i = 0; i < MeasureUnit.ALL.length; i++ )
        {
            if( MeasureUnit.ALL[i].equals( unit ) )
            {
                unitSelect.setSelectedIndex( i );
                break;
            }
        }

        unitSelect.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent arg0 )
            {
                double currentValue = 0;
                try
                {
                    // The locale-aware parse comes first; if it throws or yields no Number,
                    // Double.parseDouble is tried, and if that also fails currentValue stays 0, so
                    // invalid text becomes 0 in the new unit.
                    Object value = null;
                    try
                    {
                        value =
                            NumberFormat.getNumberInstance( ApplicationInstance.getActive().getLocale() )
                                        .parseObject( amountField.getText() );
                    }
                    catch( Exception e2 )
                    {
                        // ignore it (unlocalized number)
                    }

                    if( value instanceof Number )
                    {
                        currentValue = ( (Number)value ).doubleValue();
                    }
                    else
                    {
                        currentValue = Double.parseDouble( amountField.getText() );
                    }
                }
                catch( Exception e )
                {
                }
                // convert with the previously selected unit, then show the value in the new unit
                int code = unit.toInternal( currentValue );

                // The text was just converted with the old unit; storing the new selection makes
                // the next change convert from it.
                unit = selectedUnit();
                showValue( code );
            }
        } );

        add( unitSelect );
    }

    private MeasureUnit selectedUnit()
    {
        return MeasureUnit.ALL[unitSelect.getSelectedIndex()];
    }

    /**
     * Shows a new value. Then its numeric value is added to this component and the unit is the selected one.
     * 
     * @param value the size from internal storage
     */
    public void showValue( int value )
    {
        // Uses the selected unit, not the field unit, to choose digit limits: up to 1 fraction
        // digit for millimetres, 2 for centimetres, inches and points, none for pixels, six
        // integer digits at most for these five, and 2 fraction digits with no integer limit for
        // any other unit.
        MeasureUnit selected = selectedUnit();
        NumberFormat format = NumberFormat.getNumberInstance( ApplicationInstance.getActive().getLocale() );

        if( selected.equals( MeasureUnit.MILLIMETER ) )
        {
            format.setMinimumIntegerDigits( 1 );
            format.setMaximumIntegerDigits( 6 );
            format.setMinimumFractionDigits( 0 );
            format.setMaximumFractionDigits( 1 );
        }
        else if( selected.equals( MeasureUnit.CENTIMETER ) )
        {
            format.setMinimumIntegerDigits( 1 );
            format.setMaximumIntegerDigits( 6 );
            format.setMinimumFractionDigits( 0 );
            format.setMaximumFractionDigits( 2 );
        }
        else if( selected.equals( MeasureUnit.INCH ) )
        {
            format.setMinimumIntegerDigits( 1 );
            format.setMaximumIntegerDigits( 6 );
            format.setMinimumFractionDigits( 0 );
            format.setMaximumFractionDigits( 2 );
        }
        else if( selected.equals( MeasureUnit.POINT ) )
        {
            format.setMinimumIntegerDigits( 1 );
            format.setMaximumIntegerDigits( 6 );
            format.setMinimumFractionDigits( 0 );
            format.setMaximumFractionDigits( 2 );
        }
        else if( selected.equals( MeasureUnit.PIXEL ) )
        {
            format.setMinimumIntegerDigits( 1 );
            format.setMaximumIntegerDigits( 6 );
            format.setMinimumFractionDigits( 0 );
            // With no fraction digits and the default half-even rounding, 2.5 pixels shows as 2.
            format.setMaximumFractionDigits( 0 );
        }
        else
        {
            format.setMinimumIntegerDigits( 1 );
            format.setMinimumFractionDigits( 0 );
            format.setMaximumFractionDigits( 2 );
        }

        // fromInternal turns the stored integer into the selected unit before it is formatted in
        // the active locale.
        String formatted = format.format( selected.fromInternal( value ) );
        amountField.setText( formatted );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        // Children are switched explicitly so that both inputs follow the grid's enabled state.
        amountField.setEnabled( enabled );
        unitSelect.setEnabled( enabled );
        super.setEnabled( enabled );
    }

    /**
     * Translates the current unit and value to the internal value.
     * 
     * @return internal value
     */
    public int getCode()
    {
        // Parses like the unit listener but has no zero fallback: text that neither parser accepts
        // makes the second Double.parseDouble in the catch throw NumberFormatException to the
        // caller.
        double currentValue;
        try
        {
            Object value = null;
            try
            {
                value =
                    NumberFormat.getNumberInstance( ApplicationInstance.getActive().getLocale() )
                                .parseObject( amountField.getText() );
            }
            catch( Exception e2 )
            {
                // ignore it (unlocalized number)
            }

            if( value instanceof Number )
            {
                currentValue = ( (Number)value ).doubleValue();
            }
            else
            {
                currentValue = Double.parseDouble( amountField.getText() );
            }
        }
        catch( Exception e )
        {
            currentValue = Double.parseDouble( amountField.getText() );
        }
        // Converts with the selected unit, which equals unit after any selection change made
        // through the list.
        return selectedUnit().toInternal( currentValue );
    }

    /**
     * Sets a new tool tip.
     * 
     * @param description tooltip
     */
    public void setToolTip( String description )
    {
        amountField.setToolTipText( description );
        unitSelect.setToolTipText( description );
    }

    /**
     * A model for the select field to offer all units.
     */
    private class UnitModel implements ListModel
    {

        /**
         * {@inheritDoc}
         */
        public void addListDataListener( ListDataListener arg0 )
        {
            // not used
        }

        /**
         * {@inheritDoc}
         */
        public Object get( int index )
        {
            // Labels are translated on every call; index i always stands for MeasureUnit.ALL[i],
            // which selectedUnit relies on.
            return localizer.getText( MeasureUnit.ALL[index].getLabelKey() );
        }

        /**
         * {@inheritDoc}
         */
        public void removeListDataListener( ListDataListener arg0 )
        {
            // not used
        }

        /**
         * {@inheritDoc}
         */
        public int size()
        {
            // The list is fixed, so the listener methods above have nothing to notify.
            return MeasureUnit.ALL.length;
        }

    }
}
