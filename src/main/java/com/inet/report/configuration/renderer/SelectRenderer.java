package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.model.properties.SelectOption;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.view.CategoryView;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Renderer for select boxes
 */
public class SelectRenderer<T extends Serializable> extends BaseRenderer<T> {

    private final SelectConfigProperty<T> property;
    /**
     * The combo box is created in the field initializer, so checkCondition can fill it before
     * renderComponent0 has run.
     */
    private JComboBox boxPropertySelection = new JComboBox();
    private boolean programAddsItems = false;
    private JLabel lblPropertyName = new JLabel("");

    /**
     * inject property and sets presenter
     * @param property that should be rendered
     * @param presenter the presenter of the category
     */
    public SelectRenderer( SelectConfigProperty<T> property, CategoryView.Presenter presenter ) {
        super(property, presenter);
        this.property = property;
        lblPropertyName.setName("SelectRenderer_lblPropertyName");
        boxPropertySelection.setName("SelectRenderer_boxPropertySelection");
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.BaseRenderer#renderComponent0()
     */
    @Override
    protected JComponent renderComponent0()
    {
        // set the layout and the tooltip
        setLayout(GUIUtils.getDefaultTwoColumnLayout());
        // The tooltip is set before the label is replaced, so the new label gets it only through
        // later calls.
        this.setToolTipText(createToolTip(property));

        // add ProperyName
        lblPropertyName = new JLabel(property.getLabel());
        lblPropertyName.setName("SelectRenderer_lblPropertyName");

        // add elements
        add(lblPropertyName, "0,0"); // row 0, collum 0
        add(boxPropertySelection, "1,0"); // row 0, collum 1

        // add all items to selection box
        addItems();

        // init binding
        bind();

        // set labelFor
        lblPropertyName.setLabelFor(boxPropertySelection);

        return this;
    }

    /**
     * Binds the the gui elements to update the property
     */
    private void bind()
    {
        boxPropertySelection.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Selection events fired while addItems is rebuilding the list are ignored, so
                // refilling the box never writes the property.
                if( e.getStateChange() == ItemEvent.SELECTED && !programAddsItems ) {

                    Object item = boxPropertySelection.getSelectedItem();
                    if (item == null)
                    {
                        setValue(null);
                    }
                    else
                    {
                        SelectOption option = (SelectOption)item;
                        setValue((T)(Serializable)option.getValue());
                    }

                    valueChanged();
                    valueChangedConfirmed();
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.BaseRenderer#checkCondition()
     *
     * check the condition of the select property
     */
    @Override
    public boolean checkCondition() {
        // Each check rebuilds the options, since licenses and option conditions may change which
        // ones are allowed.
        boolean propertyVisible = super.checkCondition();

        // add the items
        addItems();

        SelectOption item = ((SelectOption)boxPropertySelection.getSelectedItem());

        // If the current value is no longer offered, the box has no selection and the property is
        // cleared. Otherwise the property follows the selected item, which may differ after a
        // rebuild.
        if( item == null && property.getValue() != null ) {
            property.setValue(null);

        } else if( item != null && !item.getValue().equals(property.getValue()) ) {
            ((SelectConfigProperty)property).setValue((Serializable)item.getValue());
        }

        valueChanged();

        return propertyVisible;
    }

    /**
     * Adds the items
     */
    private void addItems()
    {
        // The flag must be reset at the end; an exception in this loop would leave it set and
        // block all user selections.
        programAddsItems = true;
        boxPropertySelection.removeAllItems();

        for( SelectOption option : property.getOptions() ) {

            if( option.isNeedPlusLicense() && !property.getParentCategory().isHavePlusLicense() ) {
                // A hidden option that holds the current value marks the property as modified,
                // because checkCondition will then change the value.
                if( option.getValue().equals(property.getValue()) ) {
                    this.getPresenter().onPropertyModified(true);
                }

                // skip because not all options are available with no-Plus License

            } else if( option.getCondition() != null && !option.getCondition().check() ) {

                if( option.getValue().equals(property.getValue()) ) {
                    this.getPresenter().onPropertyModified(true);
                }

                // skip because the condition of the option is not fulfilled

            } else {

                boxPropertySelection.addItem(option);
                // Only items actually shown can be selected, so the index is that of the item just
                // added.
                if( option.getValue().equals(property.getValue()) ) {
                    boxPropertySelection.setSelectedIndex(boxPropertySelection.getItemCount()-1);
                }

            }
        }
        programAddsItems = false;
    }

    /**
     * Enable/disable the SelectRenderer together with its selection box and label.
     * @param enabled if the fields should be enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        boxPropertySelection.setEnabled(enabled);
        lblPropertyName.setEnabled(enabled);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.Renderer#getLabelElement()
     */
    @Override
    public JLabel getLabelElement()
    {
        return lblPropertyName;
    }

    /**
     * @see com.inet.report.configuration.renderer.BaseRenderer#setToolTipText(java.lang.String)
     */
    @Override
    public void setToolTipText(String toolTip)
    {
        super.setToolTipText(toolTip);
        boxPropertySelection.setToolTipText(toolTip);
    }

}
