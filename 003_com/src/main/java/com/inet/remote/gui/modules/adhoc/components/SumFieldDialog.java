package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.remote.gui.style.ApplicationStyleSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.SplitPaneLayoutData;
import nextapp.echo2.app.list.DefaultListModel;

/**
 * A dialog to let a user select a summary operation and the fields to apply the
 * operation to.
 */
public class SumFieldDialog extends WindowPane implements ActionListener {

    /** The summary field being edited. */
    private final SumVO    editedSum;

    /** The sum originally intended to be edited. */
    private final SumVO    originalSum;

    /** I18n. */
    private final MessageBundle  messages;

    /**
     * Set while the numeric N parameter row is in the parameter container; at most one of this and
     * secondFieldRowShown is true at a time.
     */
    private boolean        nthRowShown         = false;

    /**
     * Set while the second-field selector row is in the parameter container; cleared together with
     * nthRowShown by clearParameterRow.
     */
    private boolean        secondFieldRowShown = false;

    /** Available fields. */
    private final List<FieldVO> fields;

    /**
     * Sums to check the name against for uniqueness; a private copy of the caller's list with the
     * edited sum removed, so the caller's list is never changed here.
     */
    private final List<SumVO>   otherSums;

    /** Selector for the summary operation. */
    private SelectField    operationSelect;

    /** Provides options for SelectFields. */
    private SelectOptions  operationHelper;

    /** Top pane for parameters. */
    private Column         parameterContainer;

    /** Check Box for Sum name. */
    private CheckBox       autoNameCheckBox;

    /** Text Field for providing N parameter. */
    private TextField      nthField;

    /** Text Field for providing name of Sum. */
    private TextField      nameField;

    /**
     * Passed to name building and field labeling; when true, field labels are built with
     * FieldLabeler(false).
     */
    private final boolean  dataViewMode;

    /**
     * When false, the name row and the auto-name check box are not added to the dialog, but both
     * components are still created and used to hold and validate the name.
     */
    private final boolean withNameField;

    /** Whether the user confirmed his selection. */
    private boolean        confirmed           = false;

    /**
     * Create a dialog to let the user select a summary operation for the given
     * sum.
     *
     * @param sum
     *            The sum being edited.
     * @param messages
     *            The i18n bundle.
     * @param locale
     *            The locale of the calling view.
     * @param fields
     *            The list of all available fields.
     * @param otherSums
     *            The list of all existing sums.
     * @param dataView
     *            Whether the Ad-hoc data view is shown.
     * @param withNameField
     *            whether the field name can be set
     */
    public SumFieldDialog( SumVO sum, MessageBundle messages, Locale locale, List<FieldVO> fields, List<SumVO> otherSums,
            boolean dataView, boolean withNameField ) {
        this.withNameField = withNameField;
        // Copy before removing, so removing the edited sum does not change the list owned by the
        // caller.
        this.otherSums = new ArrayList<>();
        this.otherSums.addAll( otherSums );
        this.otherSums.remove( sum );
        this.dataViewMode = dataView;
        // All edits go to a copy, so Cancel can return the untouched original from getResult.
        this.editedSum = sum.copy();
        this.originalSum = sum;
        this.messages = messages;
        this.fields = fields;
        this.operationHelper = new SelectOptions( messages, locale );

        // Must run last, because buildUi reads editedSum, fields, otherSums and operationHelper.
        buildUi();
    }

    /**
     * Builds the interface components.
     */
    private void buildUi() {
        this.setStyleName( AdHocStyle.windowDialog.getName() );

        Column row = new Column();
        row.setCellSpacing( new Extent( 5 ) ); // 5px
        row.setInsets( new Insets( 5 ) );

        // The check box must exist before createNameField, which reads its state to decide whether
        // the name field is enabled.
        createAutoNameCheckBox();
        createNameField();

        if( withNameField ) {
            row.add( createLabel( messages.getMsg( "SumDialog.fieldname" ) ) );

            row.add( nameField );

            row.add( autoNameCheckBox );

            this.setHeight( new Extent( 320 ) );
        } else {
            this.setHeight( new Extent( 250 ) );
        }

        // add field selector
        row.add( createLabel( messages.getMsg( "SumDialog.firstfield" ) ) );
        row.add( createFieldSelector( true ) );

        // add operation selector
        row.add( createLabel( messages.getMsg( "SumDialog.summaryoperation" ) ) );
        this.operationSelect = new SelectField();
        this.operationSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        this.operationSelect.addActionListener( this );
        this.operationSelect.setStyleName( AdHocStyle.defaultSelect.getName() );
        this.operationSelect.setRenderId( "sumOperation" );
        row.add( this.operationSelect );

        // add parameter selector
        this.parameterContainer = new Column();
        row.add( parameterContainer );

        // add buttons
        Button btnOK = new Button( messages.getMsg( "OK" ) );
        btnOK.setStyleName( AdHocStyle.buttonSmall.getName() );
        btnOK.setRenderId( "btnOK" );
        final SumFieldDialog dlg = this;
        btnOK.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                if( dlg.validateInput() ) {
                    confirmed = true;
                    // The name is rebuilt on OK whenever it is automatic, either because the box
                    // is checked or because it is disabled, overwriting the name validateInput
                    // just stored.
                    if( autoNameCheckBox == null || autoNameCheckBox.isSelected() || !autoNameCheckBox.isEnabled() ) {
                        String sumName = SumFieldDialog.this.operationHelper.buildName( editedSum, otherSums, dataViewMode );
                        editedSum.setName( sumName );
                        nameField.setText( sumName );
                    }
                    userClose();
                }
            }
        } );

        Button btnCancel = new Button( messages.getMsg( "Cancel" ) );
        btnCancel.setStyleName( AdHocStyle.buttonSmall.getName() );
        btnCancel.setRenderId( "btnCancel" );
        btnCancel.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent event ) {
                confirmed = false;
                userClose();
            }
        } );

        // create a split pane to fill the dialog
        SplitPane dialog = new SplitPane( 6 );
        SplitPaneLayoutData buttonLayout = new SplitPaneLayoutData();
        buttonLayout.setAlignment( new Alignment( 4, 6 ) );
        Row buttonRow = new Row();
        buttonRow.add( btnOK );
        buttonRow.add( btnCancel );
        buttonRow.setLayoutData( buttonLayout );
        buttonRow.setCellSpacing( new Extent( 5 ) ); // 5px
        buttonRow.setAlignment( new Alignment( 4, 6 ) );
        dialog.add( buttonRow );
        dialog.add( row );
        dialog.setSeparatorPosition( new Extent( 30 ) ); // 30px

        this.add( dialog );

        // Runs after operationSelect and parameterContainer exist; it fills the operation options,
        // falls back to the first option if the stored operation is not offered, and builds the
        // parameter row.
        this.applyOperation( this.editedSum.getOperation() );

        this.setTitle( messages.getMsg( "SumDialog.popUp.title" ) );
        this.setModal( true );
        this.setRenderId( "sumFieldDialog" );
    }

    /**
     * Disabling the check box forces automatic naming, and enabling it switches to manual naming;
     * in both cases the box state is set to the opposite of enabled.
     */
    public void setAutoNameEnabled( boolean enabled ) {
        this.autoNameCheckBox.setEnabled( enabled );
        setAutoName( !enabled );
    }

    /**
     * @return the sum as edited by the user, or the given original sum if the
     *         user's input was canceled.
     */
    public SumVO getResult() {
        // Returns the copy only after a validated OK; closing the window any other way returns the
        // original instance unchanged.
        return this.confirmed ? this.editedSum : this.originalSum;
    }

    /**
     * Creates a small checkbox to decide whether the sums name should be set
     * automatically or customised
     *
     * @return a check box
     */
    private Component createAutoNameCheckBox() {
        this.autoNameCheckBox = new CheckBox( this.messages.getMsg( "SumDialog.autoname" ) );
        // A null list of other sums gives the bare automatic name without a uniqueness suffix,
        // which is then used as the pattern base.
        String autoName = this.operationHelper.buildName( this.editedSum, null, this.dataViewMode );
        // The box starts checked when the current name is the automatic name, optionally followed
        // by a number suffix, for example "Sum of Price #2"; quote() makes any regex characters in
        // the name literal.
        boolean alreadySet = this.editedSum.getName().matches( Pattern.quote( autoName ) + "( #(\\d)+)?" );
        this.autoNameCheckBox.setSelected( alreadySet );
        this.autoNameCheckBox.addActionListener( this );
        this.autoNameCheckBox.setStyleName( AdHocStyle.checkBox.getName() );
        return this.autoNameCheckBox;
    }

    /**
     * @param text
     *            the text of the label
     * @return the label component
     */
    private Component createLabel( String text ) {
        Label l = new Label( text );
        l.setStyleName( AdHocStyle.labelOnPageBG.getName() );
        l.setEnabled( false );
        return l;
    }

    /**
     * @return a text field to set the sums name
     */
    private Component createNameField() {
        this.nameField = new TextField();
        this.nameField.setText( this.editedSum.getName() );
        this.nameField.setWidth( new Extent( 99, Extent.PERCENT ) );
        // Editable only when automatic naming is off; this relies on createAutoNameCheckBox having
        // run first.
        this.nameField.setEnabled( this.autoNameCheckBox != null ? !this.autoNameCheckBox.isSelected() : false );
        this.nameField.setStyleName( AdHocStyle.textFieldDefault.getName() );
        return this.nameField;
    }

    /**
     * @return true if the current user input is a valid sum definition, false
     *         otherwise.
     */
    private boolean validateInput() {
        // nthField is null until an N operation has been shown; an empty or non-integer value is
        // rejected, while negative numbers are accepted.
        if( this.editedSum.getOperation().isNthRequired() && this.nthField != null ) {
            String value = this.nthField.getText().trim();
            try {
                int intValue = Integer.parseInt( value );
                this.editedSum.setNth( intValue );
            } catch( NumberFormatException ex ) {
                this.nthField.setBackground( ApplicationStyleSheet.LightRedColor );
                // The error is shown by the parent component, so this dialog must already be
                // attached when OK is pressed.
                getParent().add( new MessageDialog( this.messages.getMsg( "SumDialog.title" ), this.messages
                        .getMsg( "SumDialog.Parameter.requiresNumericValue" ), 2 ) );
                return false;
            }
        }
        // Names are trimmed before checks, so a name of only spaces counts as empty and is stored
        // without surrounding spaces.
        String name = this.nameField.getText().trim();
        if( name.length() == 0 ) {
            this.nameField.setBackground( ApplicationStyleSheet.LightRedColor );
            getParent().add( new MessageDialog( this.messages.getMsg( "SumDialog.title" ), this.messages
                    .getMsg( "SumDialog.Name.isEmpty" ), 2 ) );
            return false;
        } else if( !isNameUnique( name ) ) {
            this.nameField.setBackground( ApplicationStyleSheet.LightRedColor );
            getParent().add( new MessageDialog( this.messages.getMsg( "SumDialog.title" ), this.messages
                    .getMsg( "SumDialog.Name.duplicate" ), 2 ) );
            return false;
        }
        this.editedSum.setName( name );
        return true;//format was successfull, dialog can be closed
    }

    /**
     * Compares names exactly and case-sensitively; the original sum is skipped even though it was
     * already removed from otherSums.
     */
    private boolean isNameUnique( String newSumName ) {
        for( SumVO sum : this.otherSums ) {
            if( sum != this.originalSum && newSumName.equals( sum.getName() ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Generate a component to select a field from a list.
     *
     * @param first
     *            true if it the first field to be selected, false if it is the
     *            field for summary parameters.
     * @return a list box with available fields to select from
     */
    private Component createFieldSelector( final boolean first ) {
        FieldVO selected = first ? this.editedSum.getFirstField() : this.editedSum.getSecondField(); // deliver fist or second field based on parameter
        // The second-field list is a filtered subset, so its indexes can differ from the
        // first-field list.
        List<FieldVO> toShow = first ? this.fields : this.operationHelper.filterSecondFields( this.fields );

        FieldLabeler labelProvider = new FieldLabeler(!dataViewMode);
        FieldVO[] objects = toShow.toArray( new FieldVO[toShow.size()] );
        String[] labels = new String[objects.length];
        for (int i=0;i<objects.length;i++) {
            labels[i] = labelProvider.getLabel(objects[i]);
        }

        // fill selector and set currently selected field -- if it is not in the fields, then the first field gets
        // selected (= index 0). This case may happen when the parameters change, and a second field gets removed
        FieldSelector<FieldVO> fieldSelector = new FieldSelector<FieldVO>( objects, labels );
        // If the stored field is missing or null, index 0 is selected; for the second field the
        // model is set to that field, while the first field keeps the old one until changed.
        int selectedIndex = 0;
        for(int i=0;i<toShow.size();i++) {
            FieldVO fieldVO = toShow.get(i);
            if (fieldVO.equals(selected)) {
                selectedIndex = i;
                break;
            }
        }
        fieldSelector.setSelectedIndex(selectedIndex);
        if( !first && !toShow.isEmpty() ) {
            this.editedSum.setSecondField( toShow.get( selectedIndex ) );
        }

        fieldSelector.addSelectionListener( new FieldSelector.SelectionListener<FieldVO>() {
            public void selected( FieldVO field ) {
                if( first ) {
                    editedSum.setFirstField( field );
                    // Changing the first field can change which operations are valid, so the
                    // operation list and the parameter row are rebuilt.
                    applyOperation( editedSum.getOperation() );
                } else {
                    editedSum.setSecondField( field );
                }
            }
        } );
        return fieldSelector;
    }

    /**
     * Update the parameter row depending on the selected summary operation. May
     * show a text box to provide a single numeric parameter (e.g., for Nth
     * operations), or a list box to select a parameter field.
     */
    private void updateParameterRow() {
        // display a text field for a numeric parameter, if required by the operation
        if( this.editedSum.getOperation().isNthRequired() ) {
            // Return early so an existing N row, and any text the user typed into it, is kept
            // instead of being rebuilt.
            if( this.nthRowShown ) {
                return;
            }
            // Switching from a field parameter to a numeric parameter removes the old row first,
            // so only one parameter row ever exists.
            if( this.secondFieldRowShown ) {
                clearParameterRow();
            }
            // display a label
            this.parameterContainer.add( createLabel( this.messages.getMsg( "SumDialog.Parameter.Number" ) ) );

            // set up text field to provide parameter
            this.nthField = new TextField();
            // Shows the current N; the value is written back to the sum only on validation.
            this.nthField.setText( Integer.toString( this.editedSum.getNth() ) );
            this.nthField.setWidth( new Extent( 99, Extent.PERCENT ) );
            this.nthField.setStyleName( AdHocStyle.textFieldDefault.getName() );
            this.nthField.setRenderId( "txtNth" );
            this.parameterContainer.add( this.nthField );
            this.nthRowShown = true;
        } else if( this.editedSum.getOperation().isSecondFieldRequired() ) {
            // show a list box to select a second field, if required by the operation
            if( this.secondFieldRowShown ) {
                return;
            }
            if( this.nthRowShown ) {
                clearParameterRow();
            }
            this.parameterContainer.add( createLabel( this.messages.getMsg( "SumDialog.Parameter.Field" ) ) );

            Component fieldList = createFieldSelector( false );
            fieldList.setRenderId( "cmbField2nd" );
            this.parameterContainer.add( fieldList );

            this.secondFieldRowShown = true;
        } else if( this.nthRowShown || this.secondFieldRowShown ) {
            clearParameterRow();
        }
    }

    /**
     * Resets both flags, even when the container is already empty, so the next update builds a new
     * row.
     */
    private void clearParameterRow() {
        if( this.parameterContainer.getComponentCount() > 0 ) {
            this.parameterContainer.removeAll();
        }
        this.nthRowShown = false;
        this.secondFieldRowShown = false;
    }

    /**
     * Action listener for the operation selector and the auto name check box.
     *
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    public void actionPerformed( ActionEvent event ) {
        // Only operationSelect is a SelectField listening here, so the cast to an Option is safe.
        if( event.getSource() instanceof SelectField ) {
            SelectField operationSelect = (SelectField)event.getSource();
            SumVO.Operation op = this.operationHelper.toOperation( (SelectOptions.Option)operationSelect.getSelectedItem() );
            applyOperation( op );
        }
        if( event.getSource() == this.autoNameCheckBox ) {
            setAutoName( this.autoNameCheckBox.isSelected() );
            this.nameField.setEnabled( !autoNameCheckBox.isSelected() );
        }
    }

    private void setAutoName( boolean select ) {
        // Changes the box only when needed, so setting it from code does not redo a selection that
        // is already in place.
        if( select != this.autoNameCheckBox.isSelected() ) {
            this.autoNameCheckBox.setSelected( select );
        }
        this.nameField.setEnabled( !select );
        if( select ) {
            String sumName = this.operationHelper.buildName( this.editedSum, this.otherSums, this.dataViewMode );
            this.nameField.setText( sumName );
        }
    }

    private boolean sameOptions( List<SelectOptions.Option> options ) {
        if( options.size() != this.operationSelect.getModel().size() ) {
            return false;
        }
        for( int i = 0; i < options.size(); i++ ) {
            if( !options.get( i ).equals( this.operationSelect.getModel().get( i ) ) ) {
                return false;
            }
        }
        return true;
    }

    private void applyOperation( SumVO.Operation o ) {
        List<SelectOptions.Option> options = this.operationHelper.optionsFor( this.editedSum.getFirstField(), this.withNameField );
        // Compares the options entry by entry; the model is only rebuilt when they differ.
        if( !sameOptions( options ) ){
            // update operation select because the options have changed
            DefaultListModel listModel = (DefaultListModel) this.operationSelect.getModel();
            listModel.removeAll();
            for( SelectOptions.Option option : options ) {
                listModel.add( option );
            }
        }
        SelectOptions.Option selectedOption = this.operationHelper.toOption( o );
        // An operation that is not valid for the current first field falls back to the first
        // option; an empty option list would throw here.
        if( !options.contains( selectedOption ) ) {
            selectedOption = options.get( 0 );
            o = this.operationHelper.toOperation( selectedOption );
        }
        this.editedSum.setOperation( o );
        this.operationSelect.setSelectedItem( selectedOption );

        updateParameterRow();
        // The name is recomputed on every operation change while naming is automatic; a name typed
        // by hand is kept otherwise.
        if( this.autoNameCheckBox == null || this.autoNameCheckBox.isSelected() || !this.autoNameCheckBox.isEnabled() ) {
            String sumName = this.operationHelper.buildName( this.editedSum, this.otherSums, this.dataViewMode );
            this.nameField.setText( sumName );
        }
    }
}
