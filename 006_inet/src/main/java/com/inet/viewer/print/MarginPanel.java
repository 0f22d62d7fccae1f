/*
 * Lets the user edit the four page margins of a print request and keeps them in the owning
 * dialog's attribute set as a MediaPrintableArea, along with an optional FormPrint attribute. The
 * fields show the margins rotated to match the requested orientation. applyMarginFields turns the
 * shown values back into portrait margins. setMargins either raises them to the printer's minimum
 * or, under form print, derives two of them from the current printable size, then stores them in
 * the four Float fields and the attribute set. displayMarginFields rotates them back for display,
 * and loadSettings syncs the whole panel from the attributes, which MediaPanel does after a media
 * change.
 */
package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.NumberFormatter;

class MarginPanel extends JPanel implements ActionListener, FocusListener {

    /**
     * Dialog whose attributes, print service and doc flavor every margin computation here reads
     * and writes.
     */
    private final PrintDialog owner;
    private JCheckBox formPrintBox;
    private JFormattedTextField topMarginField;
    private JFormattedTextField bottomMarginField;
    private JFormattedTextField leftMarginField;
    private JFormattedTextField rightMarginField;
    /**
     * Unit constant read once from PrintDialog.getUnits(); every margin, paper size and field
     * value in this panel is in this unit.
     */
    private final int units;
    /**
     * Last margins accepted by setMargins, in portrait terms; all four stay null until the first
     * accepted call, and setMargins reuses them only when all four are set.
     */
    private Float topValue;
    private Float rightValue;
    private Float leftValue;
    private Float bottomValue;

    MarginPanel( PrintDialog parent ) {
        owner = parent;

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 0;
        c.insets = PrintDialog.DEFAULT_INSETS;

        setLayout( gridbag );
        setBorder( BorderFactory.createTitledBorder( owner.getMsg( "border.margins" ) ) );

        DecimalFormat format;
        String labelString;
        units = PrintDialog.getUnits();
        // Millimetre values get up to three integer digits and inch values two, so 25.4 mm and 1.0
        // in both fit; either way one or two fraction digits and the separator are shown.
        if( units == MediaPrintableArea.MM ) {
            format = new DecimalFormat( "###.##" );
            format.setMaximumIntegerDigits( 3 );
            labelString = owner.getMsg( "label.millimetres" );
        } else {
            format = new DecimalFormat( "##.##" );
            format.setMaximumIntegerDigits( 2 );
            labelString = owner.getMsg( "label.inches" );
        }
        format.setMinimumFractionDigits( 1 );
        format.setMaximumFractionDigits( 2 );
        format.setMinimumIntegerDigits( 1 );
        format.setParseIntegerOnly( false );
        format.setDecimalSeparatorAlwaysShown( true );

        // One formatter instance is shared by all four fields and bounds values to 0 through 999;
        // invalid text may be typed, and each valid edit is committed straight into the field's
        // value.
        NumberFormatter formatter = new NumberFormatter( format );
        formatter.setMinimum( new Float( 0.0f ) );
        formatter.setMaximum( new Float( 999.0f ) );
        formatter.setAllowsInvalid( true );
        formatter.setCommitsOnValidEdit( true );

        // This panel is passed to createCheckBox as the listener, and actionPerformed tells the
        // box apart from the fields by event source.
        formPrintBox = PrintDialog.createCheckBox( "checkbox.formprint", owner.getMsg( "checkbox.formprint" ), owner.getMnemonic( "checkbox.formprint.mnemonic" ), this );
        formPrintBox.setName( "Vcb_formprint" );
        leftMarginField = new JFormattedTextField( formatter );
        leftMarginField.setName( "Vtf_leftMarginField" );
        // Losing focus and pressing Enter both lead to applyMarginFields, so an edit is taken
        // whether the user tabs away or confirms.
        leftMarginField.addFocusListener( this );
        leftMarginField.addActionListener( this );
        leftMarginField.getAccessibleContext().setAccessibleName( owner.getMsg( "label.leftmargin" ) );
        rightMarginField = new JFormattedTextField( formatter );
        rightMarginField.setName( "Vtf_rightMarginField" );
        rightMarginField.addFocusListener( this );
        rightMarginField.addActionListener( this );
        rightMarginField.getAccessibleContext().setAccessibleName( owner.getMsg( "label.rightmargin" ) );
        topMarginField = new JFormattedTextField( formatter );
        topMarginField.setName( "Vtf_topMarginField" );
        topMarginField.addFocusListener( this );
        topMarginField.addActionListener( this );
        topMarginField.getAccessibleContext().setAccessibleName( owner.getMsg( "label.topmargin" ) );
        bottomMarginField = new JFormattedTextField( formatter );
        bottomMarginField.setName( "Vtf_bottomMarginField" );
        bottomMarginField.addFocusListener( this );
        bottomMarginField.addActionListener( this );
        bottomMarginField.getAccessibleContext().setAccessibleName( owner.getMsg( "label.bottommargin" ) );

        // Two-column grid: RELATIVE fills all but the last cell of a row and REMAINDER ends it, so
        // labels and fields come in left/right then top/bottom pairs, with empty panels as spacer
        // rows.
        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintDialog.addComponent( formPrintBox, this, gridbag, c );

        PrintDialog.addComponent( new JPanel(), this, gridbag, c );

        c.gridwidth = GridBagConstraints.RELATIVE;
        // Each label joins the margin name with the unit caption and is bound to its field, so its
        // mnemonic moves focus there.
        JLabel label1 = new JLabel( owner.getMsg( "label.leftmargin" ) + ' ' + labelString, SwingConstants.LEADING );
        label1.setDisplayedMnemonic( owner.getMnemonic( "label.leftmargin.mnemonic" ) );
        label1.setLabelFor( leftMarginField );
        PrintDialog.addComponent( label1, this, gridbag, c );

        c.gridwidth = GridBagConstraints.REMAINDER;
        JLabel label3 = new JLabel( owner.getMsg( "label.rightmargin" ) + ' ' + labelString, SwingConstants.LEADING );
        label3.setDisplayedMnemonic( owner.getMnemonic( "label.rightmargin.mnemonic" ) );
        label3.setLabelFor( rightMarginField );
        PrintDialog.addComponent( label3, this, gridbag, c );

        c.gridwidth = GridBagConstraints.RELATIVE;
        PrintDialog.addComponent( leftMarginField, this, gridbag, c );

        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintDialog.addComponent( rightMarginField, this, gridbag, c );

        PrintDialog.addComponent( new JPanel(), this, gridbag, c );

        c.gridwidth = GridBagConstraints.RELATIVE;
        JLabel label2 = new JLabel( owner.getMsg( "label.topmargin" ) + ' ' + labelString, SwingConstants.LEADING );
        label2.setDisplayedMnemonic( owner.getMnemonic( "label.topmargin.mnemonic" ) );
        label2.setLabelFor( topMarginField );
        PrintDialog.addComponent( label2, this, gridbag, c );

        c.gridwidth = GridBagConstraints.REMAINDER;
        JLabel label4 = new JLabel( owner.getMsg( "label.bottommargin" ) + ' ' + labelString, SwingConstants.LEADING );
        label4.setDisplayedMnemonic( owner.getMnemonic( "label.bottommargin.mnemonic" ) );
        label4.setLabelFor( bottomMarginField );
        PrintDialog.addComponent( label4, this, gridbag, c );

        c.gridwidth = GridBagConstraints.RELATIVE;
        PrintDialog.addComponent( topMarginField, this, gridbag, c );

        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintDialog.addComponent( bottomMarginField, this, gridbag, c );
    }

    /**
     * The form print box only toggles the FormPrint attribute; any other source is one of the
     * margin fields.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        if( e.getSource() == formPrintBox ) {
            applyFormPrint();
        } else {
            applyMarginFields();
        }
    }

    /**
     * Edits are taken on focus loss, so gaining focus needs no work.
     */
    @Override
    public void focusGained( FocusEvent e ) {
    }

    @Override
    public void focusLost( FocusEvent e ) {
        applyMarginFields();
    }

    /**
     * Under form print the right and bottom fields are disabled because, in every orientation,
     * setMargins recomputes the two margins they show from the current printable size; FormPrint
     * must be in the attributes before setMargins runs, since it reads it there.
     */
    void applyFormPrint() {
        if( formPrintBox.isSelected() ) {
            owner.attributes.add( new FormPrint() );
            rightMarginField.setEnabled( false );
            bottomMarginField.setEnabled( false );
        } else {
            owner.attributes.remove( new FormPrint() );
            rightMarginField.setEnabled( true );
            bottomMarginField.setEnabled( true );
        }
    }

    /**
     * After storing, the fields are rewritten from the stored values, so a margin that setMargins
     * raised is shown raised, and a rejected entry is replaced on screen by the previously
     * accepted one.
     */
    void applyMarginFields() {
        float left = (Float)leftMarginField.getValue();
        float right = (Float)rightMarginField.getValue();
        float top = (Float)topMarginField.getValue();
        float bottom = (Float)bottomMarginField.getValue();

        // map the displayed values back to the margins of the portrait page
        OrientationRequested orient = getOrientation();
        // Reverse portrait mirrors both axes, so left swaps with right and top with bottom.
        if( orient == OrientationRequested.REVERSE_PORTRAIT ) {
            float tmp;
            tmp = left;
            left = right;
            right = tmp;
            tmp = top;
            top = bottom;
            bottom = tmp;
        } else if( orient == OrientationRequested.LANDSCAPE ) {
            float tmp;
            tmp = left;
            left = top;
            top = right;
            right = bottom;
            bottom = tmp;
        } else if( orient == OrientationRequested.REVERSE_LANDSCAPE ) {
            float tmp;
            tmp = left;
            left = bottom;
            bottom = right;
            right = top;
            top = tmp;
        }
        setMargins( left, right, top, bottom );
        displayMarginFields( orient );
    }

    /**
     * Takes margins in portrait terms. Any negative argument means "reload the current margins".
     * Without form print each margin is raised to the device minimum. Input that leaves no positive
     * printable width or height is dropped, and the attributes and stored values stay unchanged.
     */
    void setMargins( float left, float right, float top, float bottom ) {
        Class<?> areaClass = MediaPrintableArea.class;
        // A requested printable area wins over the service default; this area is the source when
        // margins are reloaded and gives the fixed width and height under form print.
        MediaPrintableArea printableArea = (MediaPrintableArea)owner.attributes.get( areaClass );

        if( printableArea == null ) {
            printableArea = (MediaPrintableArea)owner.printService.getDefaultAttributeValue( areaClass );
        }

        Media media;

        MediaPrintableArea onePrintableArea = null;
        // Only a MediaSizeName yields a paper size, so a tray or other media falls back to the
        // service default media.
        media = (Media)owner.attributes.get( Media.class );
        MediaSize size = null;

        if( media == null || !( media instanceof MediaSizeName ) ) {
            media = (Media)owner.printService.getDefaultAttributeValue( Media.class );
        }
        if (media != null && media instanceof MediaSizeName) {
            size = MediaSize.getMediaSizeForName( (MediaSizeName)media );
        }

        if( size == null ) {
            // no MediaSize, Letter
            size = new MediaSize( 8.5f, 11f, Size2DSyntax.INCH );
        }

        // The first printable area the service supports for this media gives the device's minimum
        // margins; the query runs on a copy so that adding the media does not alter the dialog's
        // attributes.
        if( media != null ) {
            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet( owner.attributes );
            aset.add( media );
            Object obj = owner.printService.getSupportedAttributeValues( areaClass, owner.docFlavor, aset );
            if( obj instanceof MediaPrintableArea[] && ( (MediaPrintableArea[])obj ).length > 0 ) {
                onePrintableArea = ( (MediaPrintableArea[])obj )[0];
            }
        }
        // With no area reported, the whole sheet counts as printable, so every minimum margin is
        // zero.
        if( onePrintableArea == null ) {
            onePrintableArea = new MediaPrintableArea( 0f, 0f, size.getX( units ), size.getY( units ), units );
        }

        float paperWidth = size.getX( units );
        float paperHeight = size.getY( units );

        boolean isFormPrint = owner.attributes.get( FormPrint.class ) != null;

        // Reloaded margins come from the last accepted values or, if none were ever accepted, from
        // the current area; e.g. Letter in inches with an area at 0.25, 0.25 sized 8 by 10.5 gives
        // 0.25 on all four sides.
        if( left < 0 || right < 0 || top < 0 || bottom < 0 ) {
            if( leftValue != null && rightValue != null && topValue != null && bottomValue != null ) {
                left = leftValue;
                top = topValue;
                right = rightValue;
                bottom = bottomValue;
            } else {
                left = printableArea.getX( units );
                top = printableArea.getY( units );
                right = paperWidth - left - printableArea.getWidth( units );
                bottom = paperHeight - top - printableArea.getHeight( units );
            }
        }

        // Each side's minimum is the gap the device area leaves there; e.g. a device area starting
        // at x 0.2 raises a left margin of 0.1 to 0.2, while 0.5 stays unchanged.
        if( !isFormPrint ) {
            float onePrintX = onePrintableArea.getX( units );
            float onePrintRight = paperWidth - onePrintX - onePrintableArea.getWidth( units );
            float onePrintY = onePrintableArea.getY( units );
            float onePrintBottom = paperHeight - onePrintY - onePrintableArea.getHeight( units );
            if( left < onePrintX ) {
                left = onePrintX;
            }
            if( top < onePrintY ) {
                top = onePrintY;
            }
            if( right < onePrintRight ) {
                right = onePrintRight;
            }
            if( bottom < onePrintBottom ) {
                bottom = onePrintBottom;
            }
        } else {
            // The printable width and height stay those of the current area, and the two portrait
            // margins shown in the disabled right and bottom fields are computed; e.g. portrait
            // Letter in inches, area width 8, left 0.3 gives right 8.5 - 8 - 0.3 = 0.2.
            OrientationRequested orient = getOrientation();
            if( orient == OrientationRequested.PORTRAIT ) {
                right = paperWidth - printableArea.getWidth( units ) - left;
                bottom = paperHeight - printableArea.getHeight( units ) - top;
            } else if( orient == OrientationRequested.REVERSE_PORTRAIT ) {
                left = paperWidth - printableArea.getWidth( units ) - right;
                top = paperHeight - printableArea.getHeight( units ) - bottom;
            } else if( orient == OrientationRequested.LANDSCAPE ) {
                right = paperWidth - printableArea.getWidth( units ) - left;
                top = paperHeight - printableArea.getHeight( units ) - bottom;
            } else if( orient == OrientationRequested.REVERSE_LANDSCAPE ) {
                left = paperWidth - printableArea.getWidth( units ) - right;
                bottom = paperHeight - printableArea.getHeight( units ) - top;
            }
            // A computed margin below zero means the entered margins leave no room for the fixed
            // area, so nothing is stored.
            if( left < 0 || right < 0 || top < 0 || bottom < 0 ) {
                return;
            }
        }
        // A zero or negative size returns here, with nothing stored.
        float printableWidth = paperWidth - left - right;
        if( printableWidth <= 0 ) {
            return;
        }
        float printableHeight = paperHeight - top - bottom;
        if( printableHeight <= 0 ) {
            return;
        }
        // Only values that passed every check reach the fields and the attribute set, where the
        // new area takes the place of any earlier one.
        leftValue = new Float( left );
        rightValue = new Float( right );
        topValue = new Float( top );
        bottomValue = new Float( bottom );
        owner.attributes.add( new MediaPrintableArea( left, top, printableWidth, printableHeight, units ) );
    }

    /**
     * The check box follows FormPrint, and applyFormPrint is called directly because setSelected
     * raises no action event; the -1 arguments reload the margins and re-check them against the
     * current media before they are shown for the current orientation.
     */
    public void loadSettings() {
        formPrintBox.setSelected( owner.attributes.get( FormPrint.class ) != null );
        applyFormPrint();
        setMargins( -1, -1, -1, -1 );
        displayMarginFields( getOrientation() );
    }

    /**
     * No orientation at all is shown like PORTRAIT, as applyMarginFields reads it.
     */
    private void displayMarginFields( OrientationRequested orient ) {
        // Each branch is the inverse of the matching rotation in applyMarginFields, so a stored
        // value returns to the same field it was typed into.
        if( orient == null || orient == OrientationRequested.PORTRAIT ) {
            leftMarginField.setValue( leftValue );
            rightMarginField.setValue( rightValue );
            topMarginField.setValue( topValue );
            bottomMarginField.setValue( bottomValue );
        } else if( orient == OrientationRequested.REVERSE_PORTRAIT ) {
            leftMarginField.setValue( rightValue );
            rightMarginField.setValue( leftValue );
            topMarginField.setValue( bottomValue );
            bottomMarginField.setValue( topValue );
        } else if( orient == OrientationRequested.LANDSCAPE ) {
            leftMarginField.setValue( bottomValue );
            rightMarginField.setValue( topValue );
            topMarginField.setValue( leftValue );
            bottomMarginField.setValue( rightValue );
        } else if( orient == OrientationRequested.REVERSE_LANDSCAPE ) {
            leftMarginField.setValue( topValue );
            rightMarginField.setValue( bottomValue );
            topMarginField.setValue( rightValue );
            bottomMarginField.setValue( leftValue );
        }
    }

    /**
     * Returns the requested orientation, else the service default; either may be null, which
     * applyMarginFields and displayMarginFields both handle as portrait.
     */
    private OrientationRequested getOrientation() {
        Class<?> orientClass = OrientationRequested.class;
        OrientationRequested orient = (OrientationRequested)owner.attributes.get( orientClass );
        return (OrientationRequested)( ( orient == null ) ? owner.printService.getDefaultAttributeValue( orientClass ) : orient );
    }
}
