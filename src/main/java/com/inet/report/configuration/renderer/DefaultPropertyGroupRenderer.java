package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.ConfigPropertyGroup;
import com.inet.report.configuration.view.CategoryView;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A basic implementation of a {@link ConfigPropertyGroup}. It layouts all its contents
 * 
 */
public class DefaultPropertyGroupRenderer extends BaseRenderer<String> implements Renderer
{

    /**
     * A bold variant of the default label font, taken once when the class loads.
     */
    private static final Font FONT = new JLabel().getFont().deriveFont(Font.BOLD);

    private static final long serialVersionUID = 1L;

    private JLabel label;

    /**
     * Creates a new {@link DefaultPropertyGroupRenderer}.
     * 
     * @param configGroup the property group to render
     * @param presenter the presenter of the view
     */
    public DefaultPropertyGroupRenderer(ConfigPropertyGroup configGroup, CategoryView.Presenter presenter)
    {
        super(configGroup, presenter);
        // No gaps, so the group label starts flush at the leading edge.
        setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        label = new JLabel(configGroup.getLabel());
        label.setFont(FONT);
        label.setName("defaultpropertygrouprenderer_label");
        add(label);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent renderComponent0()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent renderErrorContainer(JComponent comp)
    {
        // Groups get no error panel, so validation messages of the group itself are never
        // displayed.
        return comp;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // The heading greys out together with the group.
        label.setEnabled(enabled);
    }

}
