/*
 * Edits a mailing-label layout: the user picks a preset or the custom entry from a left-hand list
 * and sees or enters size, gaps and margins in inches, centimetres or millimetres. Stored label
 * sizes are in twips (1/1440 inch). fillFields converts a label's twips into the chosen unit for
 * display, convertFields re-expresses custom values when the unit changes, and getUserChoices
 * converts the text fields back to twips. The unit field has to match the unit the text fields are
 * shown in, which the unit selector listener and setUserChoices maintain. The constructor's list
 * listener enables the text fields only while the custom entry is selected.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.components.ColumnSourcePane;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListCellRenderer;

/**
 * Mailing label.
 */
public class MailingLabelPage extends AdhocPage
{
    /**
     * Position of the custom entry in MailingLabelVO.MAILIG_LABELS, and so in labelList, whose
     * items come from that array in order.
     */
    private static final int CUSTOM_INDEX = 0; // index from MailingLabelVO.MAILIG_LABELS

    private ColumnSourcePane labelList;

    /**
     * Unit codes understood by fromTwips and toTwips: 0 inch, 1 cm, 2 mm; they also serve as the
     * selector's items.
     */
    private Integer[] units = new Integer[]{ 0, 1, 2 };

    private SelectField unitSelector = new SelectField( units );

    /**
     * Unit the text fields are currently shown in; starts at cm, and the locale check in the
     * constructor may switch it to inch.
     */
    private int unit = 1; // cm

    /**
     * Size and gap fields accept decimals shown with two places.
     */
    private NumberField widthField = new NumberField( false );

    private NumberField heightField = new NumberField( false );

    private NumberField hGapField = new NumberField( false );

    private NumberField vGapField = new NumberField( false );

    /**
     * Margin fields use integer formatting.
     */
    private NumberField topField = new NumberField( true );

    private NumberField leftField = new NumberField( true );

    private NumberField bottomField = new NumberField( true );

    private NumberField rightField = new NumberField( true );

    private CheckBox rightDownCheckBox = new CheckBox();

    /**
     * Four-column form: each row holds a label, a field, a label and a field.
     */
    private Grid formGrid = new Grid( 4 );

    /**
     * Default constructor
     * 
     * @param messages the messages
     */
    public MailingLabelPage( MessageBundle messages )
    {
        super( PageType.MailingLabel );
        rightDownCheckBox.setText( messages.getMsg( "mailingLabels.across_then_down" ) );

        labelList = new ColumnSourcePane( null, null, messages, false );
        labelList.setItems( Arrays.asList( MailingLabelVO.MAILIG_LABELS ) );
        // When a list entry is selected, a preset fills the fields in the unit chosen in the
        // selector, while the custom entry keeps whatever was typed; editing is enabled only for
        // the custom entry.
        labelList.addTableListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                MailingLabelVO selectedLabel = (MailingLabelVO)labelList.getSelectedVO();
                boolean customLabel = isCustomLabel( selectedLabel );
                if( selectedLabel != null && !customLabel )
                {
                    int selectedUnit = ( (Integer)unitSelector.getSelectedItem() ).intValue();
                    fillFields( selectedLabel, selectedUnit );
                }
                setFieldsEnabled( customLabel );
            }
        } );
        unitSelector.setCellRenderer( new ListCellRenderer()
        {
            public Object getListCellRendererComponent( Component list, Object value, int index )
            {
                // Renders each unit code as its localized name; unknown codes render as null.
                switch( ( (Integer)value ).intValue() )
                {
                    case 0:
                        return messages.getMsg( "unit.inch" );
                    case 1:
                        return messages.getMsg( "unit.cm" );
                    case 2:
                        return messages.getMsg( "unit.mm" );
                    default:
                        return null;
                }
            }
        } );

        // Changing the unit converts custom values through twips from the old unit to the new one,
        // while presets are simply refilled from their stored twips.
        unitSelector.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                MailingLabelVO selectedLabel = (MailingLabelVO)labelList.getSelectedVO();
                int newUnit = ( (Integer)unitSelector.getSelectedItem() ).intValue();

                try
                {
                    if( isCustomLabel( selectedLabel ) )
                    {
                        convertFields( unit, newUnit );
                    }
                    else if( selectedLabel != null )
                    {
                        fillFields( selectedLabel, newUnit );
                    }
                }
                finally
                {
                    // Set in finally so that unit matches the selector even if a conversion
                    // throws, which keeps the old unit correct for the next conversion.
                    unit = newUnit;
                }
            }
        } );

        // inch for the USA, Canada or an unknown country
        Locale locale = Locale.getDefault();
        // The active application's locale takes precedence over the JVM default when a session
        // exists; a null locale, or a US or Canadian country code, switches the starting unit to
        // inch.
        if( ApplicationInstance.getActive() != null )
            locale = ApplicationInstance.getActive().getLocale();
        String country = locale == null ? null : locale.getCountry();
        if( country == null || Locale.US.getCountry().equals( country ) || Locale.CANADA.getCountry().equals( country ) )
            unit = 0;

        // select the unit
        for( int i = 0; i < units.length; i++ )
        {
            if( units[i].intValue() == unit )
            {
                unitSelector.setSelectedIndex( i );
                break;
            }
        }

        String key = "mailingLabels.";
        // unit
        addFormRow( new Label( messages.getMsg( "unit.unit" ) ), unitSelector, null, null );

        // page heading
        addFormRow( new Label(), new Label( messages.getMsg( key + "pageHeader" ) ), new Label(),
                    new Label( messages.getMsg( key + "insetsHeader" ) ) );

        // size
        addFormRow( new Label( messages.getMsg( key + "width" ) ), widthField, //
                    new Label( messages.getMsg( key + "top" ) ), topField );
        addFormRow( new Label( messages.getMsg( key + "height" ) ), heightField, //
                    new Label( messages.getMsg( key + "left" ) ), leftField );

        // gap
        addFormRow( new Label( messages.getMsg( key + "hGap" ) ), hGapField, //
                    new Label( messages.getMsg( key + "bottom" ) ), bottomField );
        addFormRow( new Label( messages.getMsg( key + "vGap" ) ), vGapField, //
                    new Label( messages.getMsg( key + "right" ) ), rightField );

        // across then down
        formGrid.add( new Label() );
        GridLayoutData rightDownData = new GridLayoutData();
        rightDownData.setAlignment( Alignment.ALIGN_LEFT );
        rightDownCheckBox.setLayoutData( rightDownData );
        formGrid.add( rightDownCheckBox );

        formGrid.setInsets( new Insets( 20, 10, 0, 0 ) );

        SplitPane splitPane = new SplitPane();
        // A separator at 250 pixels gives the label list its starting width.
        splitPane.setSeparatorPosition( new Extent( 250, Extent.PX ) );
        splitPane.add( labelList );
        splitPane.add( formGrid );

        add( splitPane );
    }

    /**
     * Adds one row of grid cells. When labelB is null only two cells are added and the second gets
     * a column span of 3, so the row still fills the four-column grid; the unit row uses this.
     */
    private void addFormRow( Label labelA, Component cA, Label labelB, Component cB )
    {
        GridLayoutData layout = new GridLayoutData();
        layout.setAlignment( Alignment.ALIGN_LEFT );
        labelA.setLayoutData( layout );
        formGrid.add( labelA );

        layout = new GridLayoutData();
        layout.setAlignment( Alignment.ALIGN_LEFT );
        cA.setLayoutData( layout );
        formGrid.add( cA );

        if( labelB == null )
        {
            // layout still refers to cA's layout data at this point, so the span applies to cA.
            layout.setColumnSpan( 3 );
            return;
        }

        layout = new GridLayoutData();
        layout.setAlignment( Alignment.ALIGN_LEFT );
        labelB.setLayoutData( layout );
        formGrid.add( labelB );

        layout = new GridLayoutData();
        layout.setAlignment( Alignment.ALIGN_LEFT );
        cB.setLayoutData( layout );
        formGrid.add( cB );
    }

    /**
     * Converts each stored twips value of the label into the given unit and writes it to the
     * matching field; margins come from the label's insets.
     */
    private void fillFields( MailingLabelVO label, int unit )
    {
        widthField.setValue( fromTwips( label.getWidth(), unit ) );
        heightField.setValue( fromTwips( label.getHeight(), unit ) );
        hGapField.setValue( fromTwips( label.getHGap(), unit ) );
        vGapField.setValue( fromTwips( label.getVGap(), unit ) );
        topField.setValue( fromTwips( label.getMargins().top, unit ) );
        leftField.setValue( fromTwips( label.getMargins().left, unit ) );
        bottomField.setValue( fromTwips( label.getMargins().bottom, unit ) );
        rightField.setValue( fromTwips( label.getMargins().right, unit ) );
    }

    /**
     * Each value goes from the old unit to twips and then to the new unit. Example: 2.54 in cm
     * becomes 1440 twips, then 1 when the new unit is inch.
     */
    private void convertFields( int oldUnit, int newUnit )
    {
        double value;
        value = toTwips( widthField.getValue().doubleValue(), oldUnit );
        value = fromTwips( value, newUnit );
        widthField.setValue( value );
        value = toTwips( heightField.getValue().doubleValue(), oldUnit );
        value = fromTwips( value, newUnit );
        heightField.setValue( value );
        value = toTwips( hGapField.getValue().doubleValue(), oldUnit );
        value = fromTwips( value, newUnit );
        hGapField.setValue( value );
        value = toTwips( vGapField.getValue().doubleValue(), oldUnit );
        value = fromTwips( value, newUnit );
        vGapField.setValue( value );
        value = toTwips( topField.getValue().doubleValue(), oldUnit );
        value = fromTwips( value, newUnit );
        topField.setValue( value );
        value = toTwips( leftField.getValue().doubleValue(), oldUnit );
        value = fromTwips( value, newUnit );
        leftField.setValue( value );
        value = toTwips( bottomField.getValue().doubleValue(), oldUnit );
        value = fromTwips( value, newUnit );
        bottomField.setValue( value );
        value = toTwips( rightField.getValue().doubleValue(), oldUnit );
        value = fromTwips( value, newUnit );
        rightField.setValue( value );
    }

    /**
     * The custom entry is recognized by its name key, not by its position.
     */
    private boolean isCustomLabel( MailingLabelVO label )
    {
        return label != null && "mailingLabels.custom".equals( label.getName() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices()
    {
        // Returns null when no entry is selected.
        MailingLabelVO label = (MailingLabelVO)labelList.getSelectedVO();
        if( label != null )
        {
            if( isCustomLabel( label ) )
            {
                // Custom values are read in the current unit, turned into twips and truncated to
                // int. Width and height are at least 1 twip, so a zero or unparsable field still
                // gives a positive size. Example: a width of 2.54 cm gives 1440 twips.
                double width = toTwips( widthField.getValue().doubleValue(), unit );
                double height = toTwips( heightField.getValue().doubleValue(), unit );
                double hGap = toTwips( hGapField.getValue().doubleValue(), unit );
                double vGap = toTwips( vGapField.getValue().doubleValue(), unit );
                double top = toTwips( topField.getValue().doubleValue(), unit );
                double left = toTwips( leftField.getValue().doubleValue(), unit );
                double bottom = toTwips( bottomField.getValue().doubleValue(), unit );
                double right = toTwips( rightField.getValue().doubleValue(), unit );
                java.awt.Insets margins = new java.awt.Insets( (int)top, (int)left, (int)bottom, (int)right );

                label = new MailingLabelVO( "mailingLabels.custom", Math.max( 1, (int)width ),
                                            Math.max( 1, (int)height ), //
                                            (int)hGap, (int)vGap, margins );
            }
            else
            {
                // A preset is copied into a new object, so setting the unit and order below leaves
                // the shared entry in MAILIG_LABELS untouched.
                java.awt.Insets m = label.getMargins();
                label = new MailingLabelVO( label.getName(), (int)label.getWidth(), (int)label.getHeight(), //
                                            (int)label.getHGap(), (int)label.getVGap(), //
                                            new java.awt.Insets( m.top, m.left, m.bottom, m.right ) );
            }
            // The unit is stored with the label so that setUserChoices can restore the display
            // unit later.
            label.setUnit( unit );
            label.setRightDown( rightDownCheckBox.isSelected() );
        }
        return label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO vo )
    {
        MailingLabelVO label = (MailingLabelVO)vo;
        if( label != null )
        {
            // unit is set before fillFields runs, so the displayed values and the unit field
            // agree.
            unit = label.getUnit();

            if( !isCustomLabel( label ) )
            {
                // Presets are matched by name to find their index in MAILIG_LABELS, which equals
                // their row in labelList; a name with no match leaves the selection unchanged.
                int i = 0;
                for( MailingLabelVO mailingLabel : MailingLabelVO.MAILIG_LABELS )
                {
                    if( mailingLabel.getName().equals( label.getName() ) )
                    {
                        labelList.setSelectedIndex( i );
                        break;
                    }
                    i++;
                }
            }
            else
            {
                // Custom labels carry their own twips values, so the custom row is selected and
                // the fields are filled in the saved unit.
                labelList.setSelectedIndex( CUSTOM_INDEX );
                fillFields( label, label.getUnit() );
            }

            // select the unit
            for( int i = 0; i < units.length; i++ )
            {
                if( units[i].intValue() == label.getUnit() )
                {
                    unitSelector.setSelectedIndex( i );
                    break;
                }
            }

            // Restores whether labels run across the page first and then down.
            rightDownCheckBox.setSelected( label.isRightDown() );
        }
    }

    /**
     * Converts from twips (1/1440 inch) to the specified unit.
     * 
     * @param val value to be converted
     * @param unit unit index
     * @return result, the input value when the unit is unknown.
     */
    public static double fromTwips( double val, int unit )
    {
        // Example for 1440 twips: unit 0 gives 1, unit 1 gives 2.54 and unit 2 gives 25.4.
        switch( unit )
        {
            case 0:
                // inch
                return val / 1440;
            case 1:
                // cm
                return val * 2.54 / 1440;
            case 2:
                // mm
                return val * 2.54 * 10 / 1440;
            default:
        }
        return val;
    }

    /**
     * Converts to twips (1/1440 inch) from the specified unit.
     * 
     * @param val value to be converted
     * @param unit unit index
     * @return result, the input value when the unit is unknown.
     */
    public static double toTwips( double val, int unit )
    {
        // Inverse of fromTwips. Example: 1 inch, 2.54 cm and 25.4 mm each give 1440 twips, while
        // 10 mm gives 10 * 1440 * 0.1 / 2.54 ≈ 566.93.
        switch( unit )
        {
            case 0:
                // inch
                return val * 1440;
            case 1:
                // cm
                return val * 1440 / 2.54;
            case 2:
                // mm
                return val * 1440 * 0.1 / 2.54;
            default:
        }
        return val;
    }

    /**
     * Enables or disables all eight size, gap and margin fields together.
     */
    private void setFieldsEnabled( boolean enabled )
    {
        widthField.setEnabled( enabled );
        heightField.setEnabled( enabled );
        hGapField.setEnabled( enabled );
        vGapField.setEnabled( enabled );
        topField.setEnabled( enabled );
        leftField.setEnabled( enabled );
        bottomField.setEnabled( enabled );
        rightField.setEnabled( enabled );
    }

    /**
     * TextField for numbers.
     */
    private class NumberField extends TextField
    {
        private NumberFormat format;

        /**
         * Constructor
         * 
         * @param integerOnly <code>true</code> if only integer are allowed
         */
        public NumberField( boolean integerOnly )
        {
            // Integer fields use the locale's integer format; the others use the pattern #0.00, so
            // 1.5 shows as 1.50 and 0.254 as 0.25.
            format = integerOnly ? NumberFormat.getIntegerInstance() : new DecimalFormat( "#0.00" );
        }

        /**
         * Sets the value.
         * 
         * @param d the value value
         */
        public void setValue( double d )
        {
            // Zero is written as a plain "0" rather than as 0.00.
            if( d == 0 )
            {
                super.setText( "0" );
            }
            else
            {
                super.setText( format.format( d ) );
            }
        }

        /**
         * Every text entry is normalized: minus signs are stripped so values never turn negative,
         * text that does not parse becomes 0, and the result is reformatted. Example: "-3.5" in a
         * decimal field ends up as 3.50.
         */
        @Override
        public void setText( String text )
        {
            Number n = 0;
            try
            {
                if( text != null )
                    text = text.replace( "-", "" );
                n = format.parse( text );
            }
            catch( ParseException ex )
            {
                // ignore
            }
            super.setText( format.format( n.doubleValue() ) );
        }

        /**
         * Returns the value.
         * 
         * @return the value
         */
        public Number getValue()
        {
            // Null or unparsable text reads as 0; parsing stops at the first character it cannot
            // use, so "2.5x" reads as 2.5.
            String v = getText();
            if( v != null )
            {
                try
                {
                    return format.parse( v );
                }
                catch( ParseException ex )
                {
                    // ignore
                }
            }
            return Integer.valueOf( 0 );
        }
    }

}
