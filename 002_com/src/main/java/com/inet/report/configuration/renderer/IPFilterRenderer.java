/*
 * Edits a string-valued IP filter property through a filter panel that fills the renderer's
 * center. The panel is loaded with the property's current value during construction. Every change
 * the panel reports is written back through setValue, so the property follows the panel without a
 * separate commit step. Enabled state and tooltip are forwarded to the panel, and the renderer
 * itself serves as the editor component.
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
 * Allows to set IP filtering rules via user interface.
 * 
 */
public class IPFilterRenderer extends AbstractPropertyRenderer<String> {

    private IPFilterComponentPanel filterPanel;

    /**
     * Creates a new instance of {@link IPFilterRenderer}
     * 
     * @param property the property to render
     * @param viewContext gives access to context information for this renderer
     */
    public IPFilterRenderer(IPFilterProperty property, CategoryView.DialogContext viewContext) {
        super(property, viewContext);
        setLayout(new BorderLayout());
        filterPanel = new IPFilterComponentPanel();
        add(filterPanel, BorderLayout.CENTER);
        // The panel is seeded before the listener is attached, so a change event fired while
        // loading cannot reach setValue.
        filterPanel.setFilter(property.getValue());
        filterPanel.setOpaque(false);
        filterPanel.addPropertyChangeListener("IpFIlterChanged", new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                // On each "IpFIlterChanged" event the panel's current filter is read and stored as
                // the property value.
                setValue(filterPanel.getChosenFilter());
            }
        });
        filterPanel.setPreferredSize(new Dimension(400, 200));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled(enabled);
        // Forwarded because disabling a Swing container does not disable its children, which would
        // leave the panel editable.
        filterPanel.setEnabled(enabled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent createEditor() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text ) {
        super.setToolTipText( text );
        filterPanel.setToolTipText( text );
    }

}
