/*
 * Shows a length as a number in a text field next to a drop-down of units, and exchanges values
 * with callers in twips. Text is parsed with the active locale's NumberFormat, falling back to
 * Double.parseDouble, and text that neither can parse counts as 0. The unit field records which
 * unit the current text is written in. When the user picks another unit, the listener converts the
 * text to twips with that old unit, stores the new unit and rewrites the text through updateText.
 * setUnit follows the same read, convert, rewrite order when called from code.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.util.misc.Unit;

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

public class NumberUnitField extends Grid {

    private static final long serialVersionUID = 1L;

    private TextField textField;

    private SelectField unitSelector;

    private final MessageBundle messages;

    /**
     * Unit of the text now shown; between a selection change and the listener running it still
     * names the old unit, which is what lets the listener convert correctly.
     */
    private Unit unit = Unit.PIXEL;

    /**
     * Read-only model over Unit.ALL; listeners are ignored because the list never changes.
     */
    private class UnitListModel implements ListModel {

        private static final long serialVersionUID = 1L;

        @Override
        public void addListDataListener( final ListDataListener arg0 ) {
        }

        @Override
        public Object get( final int pos ) {
            // Labels are localized message keys in Unit.ALL order, so a selected index maps
            // straight back to a Unit in getSelectedUnit.
            return messages.getMsg( Unit.ALL[pos].getKey() );
        }

        @Override
        public void removeListDataListener( final ListDataListener arg0 ) {
        }

        @Override
        public int size() {
            return Unit.ALL.length;
        }
    }

    public NumberUnitField( final MessageBundle messages ) {
        this.messages = messages;
        setWidth( new Extent( 100, Extent.PERCENT ) );
        setInsets( new Insets( 0 ) );
        // The text field in column 0 takes 80 percent of the width and the selector takes the
        // rest.
        setColumnWidth( 0, new Extent( 80, Extent.PERCENT ) );

        textField = new TextField();
        textField.setWidth( new Extent( 100, Extent.PERCENT ) );
        GridLayoutData layoutData = new GridLayoutData();
        // Leaves a 5 pixel gap between the text field and the selector.
        layoutData.setInsets( new Insets( 0, 0, 5, 0 ) );
        textField.setLayoutData( layoutData );

        add( textField );

        unitSelector = new SelectField( new UnitListModel() );
        // Selects the entry matching the initial unit so the selector and the unit field agree
        // from the start.
        for( int i = 0; i < Unit.ALL.length; i++ ) {
            if( Unit.ALL[i].equals( unit ) ) {
                unitSelector.setSelectedIndex( i );
                break;
            }
        }
        unitSelector.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( final ActionEvent arg0 ) {
                // Unparseable text silently becomes 0, so switching units then shows 0 in the new
                // unit.
                double d = 0;
                // The listener repeats getValue's parsing but cannot call it, because getValue
                // converts with the newly selected unit instead of the old one.
                try {
                    Object number = null;
                    try {
                        // The locale-aware parser is tried first; Double.parseDouble is the
                        // fallback for plain text.
                        number = NumberFormat.getNumberInstance( ApplicationInstance.getActive().getLocale() ).parseObject( textField.getText() );
                    } catch( Exception e ) {
                        //ignore
                    }

                    if( number instanceof Number ) {
                        d = ( (Number)number ).doubleValue();
                    } else {
                        d = Double.parseDouble( textField.getText() );
                    }
                } catch( Exception e ) {
                    //ignore
                }
                // convert with the previous unit before switching to the new one
                int value = unit.toTwips( d );
                unit = getSelectedUnit();
                updateText( value );
            }
        } );
        add( unitSelector );
    }

    private Unit getSelectedUnit() {
        // Needs a selected entry; an index of -1 would throw ArrayIndexOutOfBoundsException.
        return Unit.ALL[unitSelector.getSelectedIndex()];
    }

    /**
     * Value is in twips and is shown in the currently selected unit with unit-specific fraction
     * digits.
     */
    public void updateText( final int value ) {
        Unit selected = getSelectedUnit();
        String text;
        // A new formatter is built on each call from the active ApplicationInstance's locale, so
        // this only works while an Echo2 application instance is active.
        NumberFormat formatter = NumberFormat.getNumberInstance( ApplicationInstance.getActive().getLocale() );
        // Maximum fraction digits are 1 for MM, 2 for CM, INCH and POINTS, and 0 for TWIPS; any
        // other unit, such as PIXEL, allows 2 and keeps the formatter's default integer limit.
        if( selected.equals( Unit.MM ) ) {
            formatter.setMinimumIntegerDigits( 1 );
            formatter.setMaximumIntegerDigits( 6 );
            formatter.setMinimumFractionDigits( 0 );
            formatter.setMaximumFractionDigits( 1 );
        } else if( selected.equals( Unit.CM ) ) {
            formatter.setMinimumIntegerDigits( 1 );
            formatter.setMaximumIntegerDigits( 6 );
            formatter.setMinimumFractionDigits( 0 );
            formatter.setMaximumFractionDigits( 2 );
        } else if( selected.equals( Unit.INCH ) ) {
            formatter.setMinimumIntegerDigits( 1 );
            formatter.setMaximumIntegerDigits( 6 );
            formatter.setMinimumFractionDigits( 0 );
            formatter.setMaximumFractionDigits( 2 );
        } else if( selected.equals( Unit.POINTS ) ) {
            formatter.setMinimumIntegerDigits( 1 );
            formatter.setMaximumIntegerDigits( 6 );
            formatter.setMinimumFractionDigits( 0 );
            formatter.setMaximumFractionDigits( 2 );
        } else if( selected.equals( Unit.TWIPS ) ) {
            formatter.setMinimumIntegerDigits( 1 );
            formatter.setMaximumIntegerDigits( 6 );
            formatter.setMinimumFractionDigits( 0 );
            formatter.setMaximumFractionDigits( 0 );
        } else {
            formatter.setMinimumIntegerDigits( 1 );
            formatter.setMinimumFractionDigits( 0 );
            formatter.setMaximumFractionDigits( 2 );

        }
        // The formatter rounds to the chosen fraction limit, so with TWIPS selected the text is
        // always a whole number.
        text = formatter.format( selected.fromTwips( value ) );
        textField.setText( text );
    }

    /**
     * The value is read in the old unit before the selector changes, so the amount is kept and
     * only re-expressed; the unit field is then set to the newly selected unit.
     */
    public void setUnit( final Unit newUnit ) {
        int value = getValue();
        for( int i = 0; i < Unit.ALL.length; i++ ) {
            if( Unit.ALL[i].equals( newUnit ) ) {
                unitSelector.setSelectedIndex( i );
                break;
            }
        }
        unit = getSelectedUnit();
        updateText( value );
    }

    /**
     * Sets the enabled state of the text field, the unit selector and this component.
     * 
     * @param b the new enabled state
     */
    @Override
    public void setEnabled( boolean b ) {
        textField.setEnabled( b );
        unitSelector.setEnabled( b );
        super.setEnabled( b );
    }

    public int getValue() {
        double d = 0;
        try {
            Object number = null;
            try {
                // parseObject throws when no leading number can be read, which leaves number null
                // and sends the text to Double.parseDouble. A leading number followed by other
                // text, such as "12px", is read as 12.
                number = NumberFormat.getNumberInstance( ApplicationInstance.getActive().getLocale() ).parseObject( textField.getText() );
            } catch( Exception e ) {
                //ignore
            }
            if( number instanceof Number ) {
                d = ( (Number)number ).doubleValue();
            } else {
                d = Double.parseDouble( textField.getText() );
            }

        } catch( Exception e ) {
            // Unparseable text yields 0.
            d = 0;
        }
        // Converts with the unit currently chosen in the selector, not with the unit field.
        return getSelectedUnit().toTwips( d );
    }

    public void setToolTipText( final String tooltip ) {
        // The same tooltip is shown on both the text field and the selector.
        textField.setToolTipText( tooltip );
        unitSelector.setToolTipText( tooltip );
    }
}
