/*
 * Wraps an IP filter panel so that editing the filter writes the panel's chosen filter back to the
 * property. The whole component is built in the constructor, so renderComponent0 only returns this
 * renderer.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.gui.widget.IPFilterComponentPanel;
import com.inet.report.config.structure.model.properties.IPFilterProperty;
import com.inet.report.configuration.view.CategoryView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Renderer for an {@link IPFilterProperty}
 */
public class IPFilterRenderer extends BaseRenderer<String> {

    private static final long serialVersionUID = 1L;
    private IPFilterComponentPanel ipFilterComponentPanel;

    /**
     * @param property Property which should be rendered
     * @param presenter The presenter of the category
     */
    public IPFilterRenderer(final IPFilterProperty property, final CategoryView.Presenter presenter) {
        super(property, presenter);
        this.setLayout(new BorderLayout());

        this.ipFilterComponentPanel = new IPFilterComponentPanel();
        this.add(ipFilterComponentPanel, BorderLayout.CENTER);
        // The panel gets the property's current filter before the change listener is attached, so
        // this initial load is not written back through setValue.
        this.ipFilterComponentPanel.setFilter(property.getValue());
        this.ipFilterComponentPanel.setOpaque(false);
        // The event name must match the name the panel fires, spelled exactly as here; each such
        // event pushes getChosenFilter into the property via setValue.
        this.ipFilterComponentPanel.addPropertyChangeListener("IpFIlterChanged", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                setValue(ipFilterComponentPanel.getChosenFilter());
            }
        });
        this.ipFilterComponentPanel.setPreferredSize(new Dimension(400, 200));

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.ipFilterComponentPanel.setEnabled(enabled);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.BaseRenderer#renderComponent0()
     */
    @Override
    public JComponent renderComponent0()
    {
        return this;
    }

    @Override
    public void setToolTipText(String toolTip)
    {
        super.setToolTipText(toolTip);
        // Copies the tooltip to the inner panel as well, since that panel fills the center of this
        // renderer.
        ipFilterComponentPanel.setToolTipText(toolTip);
    }

}
