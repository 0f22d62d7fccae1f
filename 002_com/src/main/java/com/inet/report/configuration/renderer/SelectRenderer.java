/*
 * Edits a SelectConfigProperty through a label and a combo box whose items are the property's
 * SelectOption objects. reloadOptions rebuilds the list, skipping options that need a plus license
 * the category lacks or whose condition fails, and preselects the option equal to the current
 * value. The updating flag keeps the item listener from writing back while the list is rebuilt, so
 * only a user selection sets the value and notifies listeners. refreshValue rebuilds the list and
 * then copies the combo's selection back into the property, so the two stay in step.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.model.properties.SelectOption;
import com.inet.report.configuration.util.SwingUtils;
import com.inet.report.configuration.view.CategoryView;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Renderer used a Combobox (dropdown) to select a value from a predefined set of values. Value are labeld and mapped. The label will be
 * presented to the user, the mapped value is the real value of the property.
 *
 * @param <T> Type of the underlying property.
 */
public class SelectRenderer<T extends Serializable> extends AbstractPropertyRenderer<T>
{
    private final SelectConfigProperty<T> property;

    /**
     * Created at construction but only laid out and filled in createEditor. Its items are
     * SelectOption instances, which the listener and refreshValue cast back.
     */
    private JComboBox comboBox = new JComboBox();

    /**
     * True only while reloadOptions runs. The item listener checks it to ignore the selection
     * events caused by clearing and refilling the combo.
     */
    private boolean updating = false;

    /**
     * Placeholder until createEditor replaces it with a label holding the property's text.
     * getLabel2 and setEnabled always use whichever label is current.
     */
    private JLabel label = new JLabel( "" );

    /**
     * Creates the renderer instance.
     *
     * @param property The property to render and edit.
     * @param context The context of its category.
     */
    public SelectRenderer( SelectConfigProperty<T> property, CategoryView.DialogContext context )
    {
        super( property, context );
        this.property = property;
        label.setName( "SelectRenderer_lblPropertyName" );
        comboBox.setName( "SelectRenderer_boxPropertySelection" );
    }

    @Override
    protected JComponent createEditor()
    {
        // The layout places the label in cell "0,0" and the combo in cell "1,0".
        setLayout( SwingUtils.createLabelValueLayout() );
        setToolTipText( getTooltip( property ) );

        label = new JLabel( property.getLabel() );
        label.setName( "SelectRenderer_lblPropertyName" );

        add( label, "0,0" );

        add( comboBox, "1,0" );
        // Filling the combo before bind means the first load fires no listener at all. The
        // updating flag covers later reloads.
        reloadOptions();
        bind();

        label.setLabelFor( comboBox );
        return this;
    }

    private void bind()
    {
        comboBox.addItemListener( new ItemListener() {

            @Override
            public void itemStateChanged( ItemEvent itemEvent )
            {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one. Reacting only to SELECTED writes the value once per change.
                if (itemEvent.getStateChange() == ItemEvent.SELECTED && !updating)
                {
                    Object selectedObject = comboBox.getSelectedItem();
                    // The selection is null when the combo is empty, for example when every option
                    // was filtered out, and the property value is then cleared.
                    if (selectedObject == null)
                    {
                        setValue( null );
                    }
                    else
                    {
                        SelectOption<T> option = (SelectOption<T>)selectedObject;
                        setValue( option.getValue() );
                    }
                    // The value is stored first, and only then are valueChanged and notifyChanged
                    // called in this order.
                    valueChanged();
                    notifyChanged();
                }
            }
        } );
    }

    /**
     * After rebuilding the options, makes the property match what the combo now shows. JComboBox's
     * default model auto-selects the first item added to an empty list, so if options A, B and C
     * are visible and the value X was filtered out, A becomes selected and the property is set to
     * A.
     */
    @Override
    public void refreshValue()
    {
        super.refreshValue();
        reloadOptions();
        //match with selected value
        SelectOption<T> selectedObject = (SelectOption<T>)comboBox.getSelectedItem();
        if (selectedObject == null && property.getValue() != null)
        {
            // An empty combo clears a non-null value.
            property.setValue( null );
        }
        else if (selectedObject != null && !selectedObject.getValue().equals( property.getValue() ))
        {
            property.setValue( selectedObject.getValue() );
        }
        valueChanged();
    }

    /**
     * Fills options in combobox
     */
    private void reloadOptions()
    {
        // Clearing the combo and calling addItem or setSelectedIndex fire item events. The flag
        // makes the listener skip all of them.
        updating = true;
        comboBox.removeAllItems();
        for (SelectOption<T> option : property.getOptions())
        {
            // The license test is checked before the option's condition. In both cases a hidden
            // option that equals the current value triggers setEditable(true) on the editor
            // context.
            if (option.isNeedPlusLicense() && !property.getParentCategory().isHavePlusLicense())
            {
                if (option.getValue().equals( property.getValue() ))
                {
                    getEditorContext().setEditable( true );
                }
            }
            else if (option.getCondition() != null && !option.getCondition().check())
            {
                if (option.getValue().equals( property.getValue() ))
                {
                    getEditorContext().setEditable( true );
                }
            }
            else
            {
                comboBox.addItem( option );
                if (option.getValue().equals( property.getValue() ))
                {
                    // The option just added sits at the last index, so selecting getItemCount() -
                    // 1 marks the current value. If no option equals the value, the model's
                    // automatic first-item selection is left in place.
                    comboBox.setSelectedIndex( comboBox.getItemCount() - 1 );
                }
            }
        }
        updating = false;
    }

    /**
     * Propagates the enabled state to the combo and the current label, which the panel alone would
     * not do.
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        comboBox.setEnabled( enabled );
        label.setEnabled( enabled );
    }

    @Override
    public JLabel getLabel2()
    {
        return label;
    }

    /**
     * Mirrors the tooltip onto the combo so it shows when hovering the dropdown itself.
     */
    @Override
    public void setToolTipText( String string )
    {
        super.setToolTipText( string );
        comboBox.setToolTipText( string );
    }

}
