/*
 * Lets the user edit a copy of one summary in a modal window, and getResult returns either the
 * edited copy or the untouched original. initComponents builds the name controls, the first-field
 * drop-down, the operation select and an empty parameter column. It then calls updateOperation,
 * which fills the operation list for the first field, picks an allowed operation, shows the
 * matching parameter input and refreshes an automatic name. Field and operation choices are
 * written straight into sumCopy. The nth number and the typed name are only copied in by check
 * when OK is pressed.
 */
package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.remote.gui.style.XmlStyleSheet;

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
 * The summary edit dialog.
 */
public class SumEditDialog extends WindowPane implements ActionListener {

    /**
     * Working copy that every control writes into; the caller's sum is never modified by this
     * dialog.
     */
    private final SumVO sumCopy;
    private final SumVO originalSum;
    private final MessageBundle messages;
    /**
     * These two flags record which input parameterColumn currently holds, so updateParameters
     * rebuilds the column only when the needed kind changes.
     */
    private boolean nthFieldShown = false;
    private boolean secondFieldShown = false;
    private final List<FieldVO> fields;
    /**
     * Holds the sums a new name must differ from; the edited sum itself is not among them.
     */
    private final List<SumVO> otherSums;
    private SelectField operationSelect;
    private SumBuilder sumHelper;
    private Column parameterColumn;
    private CheckBox autoNameCheckBox;
    private TextField nthField;
    private TextField nameField;
    private final boolean dataViewMode;
    private final boolean showFieldName;
    /**
     * Set to true only by the OK handler after check passes, and set to false by Cancel; getResult
     * uses it to choose between the copy and the original.
     */
    private boolean confirmed = false;

    /**
     * Creates a new instance.
     * @param sum The sum configuration (will be copied).
     * @param messages The bundle for static localized strings
     * @param l The locale for the user interface
     * @param fields A list of all available fields
     * @param otherSums A list of all sums; the given sum is left out of the dialog's own copy of this list.
     * @param dataViewMode Determines whether the dialog is present in data view mode
     * @param showFieldName Determines whether a field name can be changed.
     */
    public SumEditDialog( SumVO sum, MessageBundle messages, Locale l, List<FieldVO> fields, List<SumVO> otherSums, boolean dataViewMode, boolean showFieldName ) {
        this.showFieldName = showFieldName;
        // The caller's list is copied so that removing the edited sum leaves it untouched; remove
        // drops the first element equal to sum.
        this.otherSums = new ArrayList<>();
        this.otherSums.addAll( otherSums );
        this.otherSums.remove( sum );
        this.dataViewMode = dataViewMode;
        sumCopy = sum.copy();
        originalSum = sum;
        this.messages = messages;
        this.fields = fields;
        // The builder must exist before initComponents, which uses it for names and operation
        // items.
        sumHelper = new SumBuilder( messages, l );
        initComponents();
    }

    private void initComponents() {
        setStyleName( AdHocStyle.windowDialog.getName() );

        Column columnComponents = new Column();
        columnComponents.setCellSpacing( new Extent( 5 ) );
        columnComponents.setInsets( new Insets( 5 ) );

        // The check box is built first because createNameField reads its selection to decide
        // whether the name can be edited.
        createAutoNameCheckBox();
        createNameField();

        // With field names hidden, the name controls are still created but never added, and the
        // dialog is 250 high instead of 320.
        if( showFieldName ) {
            columnComponents.add( createLabel( messages.getMsg( "SumDialog.fieldname" ) ) );
            columnComponents.add( nameField );
            columnComponents.add( autoNameCheckBox );
            setHeight( new Extent( 320 ) );
        } else { // no auto labels.
            setHeight( new Extent( 250 ) );
        }
        columnComponents.add( createLabel( messages.getMsg( "SumDialog.firstfield" ) ) );
        columnComponents.add( createFieldSelect( true ) );

        columnComponents.add( createLabel( messages.getMsg( "SumDialog.summaryoperation" ) ) );
        operationSelect = new SelectField();
        operationSelect.setWidth( new Extent( 99, 2 ) );
        operationSelect.addActionListener( this );
        operationSelect.setStyleName( AdHocStyle.defaultSelect.getName() );
        operationSelect.setRenderId( "sumOperation" );
        columnComponents.add( operationSelect );

        // updateParameters later fills this column with either the nth number input or the
        // second-field drop-down.
        parameterColumn = new Column();
        columnComponents.add( parameterColumn );

        Button btnOK = new Button( messages.getMsg( "OK" ) );
        btnOK.setStyleName( AdHocStyle.buttonSmall.getName() );
        btnOK.setRenderId( "btnOK" );
        btnOK.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( check() ) {
                    confirmed = true;
                    // While automatic naming applies, the name that check accepted is replaced by
                    // a freshly generated one that avoids the names in otherSums.
                    if( autoNameCheckBox == null || autoNameCheckBox.isSelected() || !autoNameCheckBox.isEnabled() ) {
                        String name = sumHelper.generateName( sumCopy, otherSums, dataViewMode );
                        sumCopy.setName( name );
                        nameField.setText( name );
                    }
                    userClose();
                }
            }
        } );
        Button btnCancel = new Button( messages.getMsg( "Cancel" ) );
        btnCancel.setStyleName( AdHocStyle.buttonSmall.getName() );
        btnCancel.setRenderId( "btnCancel" );
        btnCancel.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                confirmed = false;
                userClose();
            }
        } );

        SplitPane control = new SplitPane( 6 );
        SplitPaneLayoutData layoutData = new SplitPaneLayoutData();
        layoutData.setAlignment( new Alignment( 4, 6 ) );
        Row row = new Row();
        row.add( btnOK );
        row.add( btnCancel );
        row.setLayoutData( layoutData );
        row.setCellSpacing( new Extent( 5 ) );
        row.setAlignment( new Alignment( 4, 6 ) );
        control.add( row );
        control.add( columnComponents );
        control.setSeparatorPosition( new Extent( 30 ) );
        add( control );

        // This call runs last because it needs operationSelect and parameterColumn; the select's
        // model starts empty, so this first call fills it.
        updateOperation( sumCopy.getOperation() );

        setTitle( messages.getMsg( "SumDialog.popUp.title" ) );
        setModal( true );
        setRenderId( "sumFieldDialog" );
    }

    /**
     * Enables or disables the autoname check box.
     * @param enabled whether the autoname check box is enabled; the name is generated automatically when it is disabled
     */
    public void setAutoNameEnabled( boolean enabled ) {
        // Disabling the check box also forces automatic naming on, which regenerates the name and
        // locks the field; enabling it clears the check mark and unlocks the name field.
        autoNameCheckBox.setEnabled( enabled );
        updateAutoName( !enabled );
    }

    /**
     * Gets the result of the dialog.
     * @return the result. If the user did not confirm the dialog the original sum is returned.
     */
    public SumVO getResult() {
        // After Cancel, or a close without OK, this is the very object the caller passed in, so
        // callers can detect that nothing changed.
        return confirmed ? sumCopy : originalSum;
    }

    private Component createAutoNameCheckBox() {
        autoNameCheckBox = new CheckBox( messages.getMsg( "SumDialog.autoname" ) );
        // The name is generated without the other sums, and the pattern below also accepts a
        // numeric suffix. Pattern.quote makes any regex characters in the base name match
        // literally. Example: with base A, the names A and A #12 count as automatic, while A # and
        // A copy do not.
        String autoname = sumHelper.generateName( sumCopy, null, dataViewMode );
        // the generated name, optionally followed by a " #n" suffix
        boolean isautoname = sumCopy.getName().matches( Pattern.quote( autoname ) + "( #(\\d)+)?" );
        autoNameCheckBox.setSelected( isautoname );
        autoNameCheckBox.addActionListener( this );
        autoNameCheckBox.setStyleName( AdHocStyle.checkBox.getName() );
        return autoNameCheckBox;
    }

    private Component createLabel( String laName ) {
        Label labelName = new Label( laName );
        labelName.setStyleName( AdHocStyle.labelOnPageBG.getName() );
        labelName.setEnabled( false );
        return labelName;
    }

    private Component createNameField() {
        nameField = new TextField();
        nameField.setText( sumCopy.getName() );
        nameField.setWidth( new Extent( 99, 2 ) );
        // The name can be edited only while automatic naming is off.
        nameField.setEnabled( autoNameCheckBox == null ? false : !autoNameCheckBox.isSelected() );
        nameField.setStyleName( AdHocStyle.textFieldDefault.getName() );
        return nameField;
    }

    /**
     * Validates the nth number first and then the name, stopping at the first failure. On a
     * failure it marks the bad field red, adds a message dialog to the parent and returns false,
     * so the window stays open. Example: the nth text " 3 " is trimmed and stored as 3, while "x3"
     * fails.
     */
    private boolean check() {
        // check summary parameter
        if( sumCopy.getOperation().isNthRequired() && nthField != null ) {
            String strNth = nthField.getText().trim();
            try {
                sumCopy.setNth( Integer.parseInt( strNth ) );
            } catch( NumberFormatException ex ) {
                nthField.setBackground( XmlStyleSheet.errorBackground );
                getParent().add( new MessageDialog( messages.getMsg( "SumDialog.title" ), messages.getMsg( "SumDialog.Parameter.requiresNumericValue" ), 2 ) );
                return false;
            }
        }

        // check name
        String displayname = nameField.getText().trim();
        // A name made only of whitespace counts as empty after trimming.
        if( displayname.length() == 0 ) {
            nameField.setBackground( XmlStyleSheet.errorBackground );
            getParent().add( new MessageDialog( messages.getMsg( "SumDialog.title" ), messages.getMsg( "SumDialog.Name.isEmpty" ), 2 ) );
            return false;
        }
        if( !isNameUnique( displayname ) ) {
            nameField.setBackground( XmlStyleSheet.errorBackground );
            getParent().add( new MessageDialog( messages.getMsg( "SumDialog.title" ), messages.getMsg( "SumDialog.Name.duplicate" ), 2 ) );
            return false;
        }
        // Only a valid, unique name is stored, and it is stored in trimmed form.
        sumCopy.setName( displayname );

        return true;
    }

    /**
     * Compares exactly and case-sensitively against every other sum's name, so "Total" and "total"
     * can coexist.
     */
    private boolean isNameUnique( String displayname ) {
        for( SumVO sum : otherSums ) {
            if( sum != originalSum ) {
                if( displayname.equals( sum.getName() ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    private Component createFieldSelect( final boolean isFirst ) {
        // The first-field list offers all fields; the second-field list offers only those that
        // filterNumericFields keeps.
        final FieldVO selected = isFirst ? sumCopy.getFirstField() : sumCopy.getSecondField();
        List<FieldVO> fieldList = fields;
        if( !isFirst ) {
            fieldList = sumHelper.filterNumericFields( fieldList );
        }
        // A current field that is missing from the available fields is put first in a new list. It
        // stays visible and selected, and the shared fields list is not changed.
        if( selected != null && !fields.contains( selected ) ) {
            fieldList = new ArrayList<>( fieldList );
            fieldList.add( 0, selected );
        }

        final SumLabelFactory labels = new SumLabelFactory( !dataViewMode );
        final FieldVO[] fieldArray = fieldList.toArray( new FieldVO[fieldList.size()] );
        String[] texts = new String[fieldArray.length];
        for( int i = 0; i < fieldArray.length; i++ ) {
            texts[i] = labels.getDisplayText( fieldArray[i] );
        }
        @SuppressWarnings("rawtypes")
        GenericDropDown dropDown = new GenericDropDown( fieldArray, texts );
        // The index falls back to the first entry when the current field is not in the list,
        // including when it is null.
        int index = 0;
        for( int i = 0; i < fieldList.size(); i++ ) {
            if( fieldList.get( i ).equals( selected ) ) {
                index = i;
                break;
            }
        }
        dropDown.setSelectedIndex( index );
        // The second field is written back so that sumCopy matches what the drop-down shows, even
        // when the old value was replaced by the fallback at index 0.
        if( !isFirst && !fieldList.isEmpty() ) {
            sumCopy.setSecondField( fieldList.get( index ) );
        }
        dropDown.setSelectionListener( new GenericDropDown.SelectionListener<FieldVO>() {

            @Override
            public void itemSelected( FieldVO object ) {
                if( isFirst ) {
                    sumCopy.setFirstField( object );
                    // The offered operations depend on the first field, so the operation list is
                    // rebuilt, and the current operation is kept if it is still allowed.
                    updateOperation( sumCopy.getOperation() );
                } else {
                    sumCopy.setSecondField( object );
                }
            }
        } );

        return dropDown;
    }

    /**
     * Shows the single input the current operation needs: a number if it needs nth, otherwise a
     * second-field drop-down if it needs a second field, otherwise nothing. Switching between
     * kinds clears the column first, while the same kind is left in place so entered values
     * survive.
     */
    private void updateParameters() {
        if( sumCopy.getOperation().isNthRequired() ) { // show nth dialog..

            if( nthFieldShown ) { // nothing to do...
                return;
            }
            if( secondFieldShown ) {
                clearParameters();
            }

            parameterColumn.add( createLabel( messages.getMsg( "SumDialog.Parameter.Number" ) ) );

            nthField = new TextField();
            // The field starts from the sum's stored value, and check parses the text back on OK.
            nthField.setText( Integer.toString( sumCopy.getNth() ) );
            nthField.setWidth( new Extent( 99, 2 ) );
            nthField.setStyleName( AdHocStyle.textFieldDefault.getName() );
            nthField.setRenderId( "txtNth" );
            parameterColumn.add( nthField );
            nthFieldShown = true;

        } else if( sumCopy.getOperation().isSecondFieldRequired() ) { // show second field dialog...

            if( secondFieldShown ) { // nothing to do...
                return;
            }
            if( nthFieldShown ) {
                clearParameters();
            }

            parameterColumn.add( createLabel( messages.getMsg( "SumDialog.Parameter.Field" ) ) );

            Component cmb2ndField = createFieldSelect( false );
            cmb2ndField.setRenderId( "cmbField2nd" );
            parameterColumn.add( cmb2ndField );
            secondFieldShown = true;

        } else { // no dialog needed
            if( nthFieldShown || secondFieldShown ) {
                clearParameters();
            }
        }
    }

    private void clearParameters() {
        if( parameterColumn.getComponentCount() > 0 ) {
            parameterColumn.removeAll();
        }
        // Both flags are reset so the next updateParameters call builds from an empty column.
        nthFieldShown = false;
        secondFieldShown = false;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // The operation select is the select field registered with this listener; its chosen item
        // is mapped back to an operation.
        if( e.getSource() instanceof SelectField ) {
            SelectField sel = (SelectField)e.getSource();
            SumBuilder.OperationItem op = (SumBuilder.OperationItem)sel.getSelectedItem();
            updateOperation( sumHelper.getOperation( op ) );
        }
        if( e.getSource() == autoNameCheckBox ) {
            updateAutoName( autoNameCheckBox.isSelected() );
            nameField.setEnabled( !autoNameCheckBox.isSelected() );
        }
    }

    private void updateAutoName( boolean selected ) {
        // The selection is set only when it differs, so a call coming from the check box's own
        // event does not set it again.
        if( selected != autoNameCheckBox.isSelected() ) {
            autoNameCheckBox.setSelected( selected );
        }
        nameField.setEnabled( !selected );
        // Turning automatic naming on replaces the name with a generated one that avoids
        // otherSums; turning it off keeps the current text for editing.
        if( selected ) {
            nameField.setText( sumHelper.generateName( sumCopy, otherSums, dataViewMode ) );
        }
    }

    private void updateOperation( SumVO.Operation operation ) {
        List<SumBuilder.OperationItem> operationItems = sumHelper.getOperationItems( sumCopy.getFirstField(),showFieldName );
        // The model is rebuilt only when the items change.
        boolean changed = operationItems.size() != operationSelect.getModel().size();
        // Once the sizes match, the items are compared one by one with equals.
        for( int i = 0; !changed && i < operationItems.size(); i++ ) {
            changed = !operationItems.get( i ).equals( operationSelect.getModel().get( i ) );
        }
        if( changed ) {
            DefaultListModel model = (DefaultListModel)operationSelect.getModel();
            model.removeAll();
            for( SumBuilder.OperationItem item : operationItems ) {
                model.add( item );
            }
        }
        SumBuilder.OperationItem op = sumHelper.getOperationItem( operation );
        // If the requested operation is not offered for the current first field, the first offered
        // item is used instead. Example: after a first-field change drops the current operation,
        // item 0 is selected and stored in sumCopy.
        if( !operationItems.contains( op ) ) {
            op = operationItems.get( 0 );
            operation = sumHelper.getOperation( op );
        }
        sumCopy.setOperation( operation );
        operationSelect.setSelectedItem( op );
        // The parameters and the name depend on the operation, so they are updated only after
        // setOperation.
        updateParameters();
        if( autoNameCheckBox == null || autoNameCheckBox.isSelected() || !autoNameCheckBox.isEnabled() ) {
            nameField.setText( sumHelper.generateName( sumCopy, otherSums, dataViewMode ) );
        }
    }

}
