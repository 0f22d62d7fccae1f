package com.inet.report.configuration.renderer;

import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.FontSizeProperty;
import com.inet.report.config.structure.model.validator.client.ClientValidator;
import com.inet.report.config.structure.model.validator.client.ValidationResult;
import com.inet.report.config.structure.util.ConfigUtils;
import com.inet.report.configuration.view.CategoryView;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The base renderer which is the super class of all other renderers. It includes basic
 * functionalities like rendering the property and its properties when availible.
 * 
 */
public abstract class BaseRenderer<X extends Serializable> extends JPanel implements Renderer
{

    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor; link buttons, child renderers and validation all report to this
     * presenter.
     */
    private final CategoryView.Presenter presenter;

    private ConfigProperty<X> prop;

    /**
     * Labels collected from child renderers by renderChildProperties. getLabelElements returns
     * them after this renderer's own label.
     */
    private ArrayList<JLabel> childLabelComponents = new ArrayList<JLabel>();

    /**
     * One FILL column. valueChanged resets the rows to one PREFERRED row per message. The panel
     * stays hidden while there are no messages.
     */
    private JPanel errorPanel = new JPanel(new TableLayout(new double[]{TableLayout.FILL}, new double[]{TableLayout.PREFERRED}));

    /**
     * Cached result of isPropertyVisible. checkCondition compares the old and new value to report
     * a change.
     */
    private boolean visible;

    /**
     * Creates a new base renderer
     * @param property the property on which this renderer is operating
     * @param presenter the category view
     */
    public BaseRenderer(ConfigProperty<X> property, CategoryView.Presenter presenter)
    {
        super();
        setOpaque(false);
        this.prop = property;
        this.presenter = presenter;
        errorPanel.setOpaque(false);
        errorPanel.setVisible(false);
        presenter.addRenderer(this);
    }
    
    /**
     * {@inheritDoc}
     */
    public final JComponent renderComponent()
    {
        // subclasses will render their GUI at this point
        JComponent comp = renderComponent0();
        // A null from renderComponent0 means there is nothing to show. renderChildProperties then
        // leaves that child out of its table.
        if (comp == null)
        {
            return null;
        }
        comp.setOpaque( false );
        // The order matters: the link button sits beside the base component, children go below
        // that, and the error panel sits on top of everything. Each step may return a new panel,
        // so opacity is reset after every step.
        comp = renderLink(comp);
        comp.setOpaque( false );
        comp = renderChildProperties(comp);
        comp.setOpaque( false );
        comp = renderErrorContainer( comp );
        comp.setOpaque( false );
        
        // only update enable and visible state, we don't have to render here.
        // The next time when the rendering is requested the renderer must return the given enabled state.
        checkCondition();
        if (isPropertyEnabled(prop))
        {
            valueChanged();
        }
        comp.setOpaque( false );
        
        setToolTipText( createToolTip( prop ) );
        
        return comp;
    }
    
    /**
     * Creates the tooltip for the given property.
     * 
     * @param prop The property
     * @return The tooltip.
     */
    public String createToolTip( ConfigProperty<X> prop )
    {
        // Returns null when neither the custom tooltip nor the readable default value has
        // non-blank text. With tooltip "Port" and default 80 the result is "<html>Port<br><br><b>"
        // + defaultValue message + ": 80</b></html>".
        Object value = ConfigUtils.createReadableDefaultValue(prop);
        boolean isCustomText = prop.getTooltip() != null && prop.getTooltip().trim().length() > 0;
        boolean isValueText = value != null && value.toString().trim().length() > 0;
        if(!isCustomText && !isValueText)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        if(isCustomText)
        {
            sb.append( prop.getTooltip() );
        }
        if(isValueText)
        {
            if(isCustomText)
            {
                sb.append("<br><br>"); // space
            }
            
            sb.append("<b>");
            sb.append(MsgAdmin.getInstance().getMsg("defaultValue"));
            sb.append(": ");
            sb.append( value );
            // The unit message is appended after the number for font sizes only.
            if(prop instanceof FontSizeProperty) //size property has specific behavior
            {
                sb.append(" "); 
                sb.append( MsgAdmin.getInstance().getMsg("unit.pixel") );
            }
            sb.append("</b>");
        }
        sb.append("</html>");
        
        return sb.toString();
    }

    /**
     * Invoked to check whether the condition of any child properties has changed.
     * Note that due to the valueChanged() further calls will internal condition checks and thus
     * the visible state of properties might also change.
     * 
     * @return <code>true</code> if the visible state has changed for this renderer
     */
    public boolean checkCondition()
    {
        // check for the enabled state of the renderer
        boolean enabled = isEnabled();
        // The Swing enabled flag follows the property state. When it turns off, old messages are
        // removed. When it turns on, the value is validated again. The return value reflects only
        // the visibility change.
        boolean propertyEnabled = isPropertyEnabled(prop);
        if (enabled != propertyEnabled)
        {
            setEnabled(propertyEnabled);
        }
        if (enabled && !propertyEnabled)
        {
            errorPanel.removeAll();
            errorPanel.setVisible(false);
        }
        else if (!enabled && propertyEnabled)
        {
            valueChanged();
        }
        
        // check for the visible state
        boolean oldVisible = visible;
        // Called for its side effect on the visible field.
        isPropertyVisible();
        return oldVisible != visible;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPropertyVisible()
    {
        // A missing visible condition means the property is always visible.
        if (prop.getVisibleCondition() == null || prop.getVisibleCondition().check())
        {
            visible = true;
        }
        else 
        {
            visible = false;
        }
        return visible;
    }

    /**
     * Determines if the given property is enabled. The property is enabled when the
     * parent properties are valid, the condition exists and that is true and the license is correct
     * 
     * @param property the property for which the enabled state has to be determined
     * @return <code>true</code> if the given property is in state enabled
     */
    protected boolean isPropertyEnabled(ConfigProperty<?> property)
    {
        // Recurses up the parent chain, so one disabled ancestor disables every descendant. A
        // read-only category disables every property regardless of the other checks.
        if (property.getParentProperty() != null && !isPropertyEnabled(property.getParentProperty()))
        {
            return false;
        }
        else if (property.getCondition() != null && !property.getCondition().check())
        {
            return false;
        }
        else if (property.isNeedPlusLicense() && !property.getParentCategory().isHavePlusLicense())
        {
            return false;
        }
        else
        {
            if(property.getParentCategory().isReadonly()) {
                return false; //propert is readonly if UI mode is in readonly mode
            }
            
            return true;
        }
    }

    /**
     * Creates the error container
     * @param comp the component which should be added into the container as center component
     * @return the passed component in an panel with a border container
     */
    protected JComponent renderErrorContainer(JComponent comp)
    {
        JPanel cont = new JPanel();
        cont.setOpaque( false );
        cont.setLayout( new BorderLayout() );
        // Messages appear above the component (NORTH).
        cont.add(errorPanel, BorderLayout.NORTH);
        cont.add(comp, BorderLayout.CENTER);
        return cont;
    }

    /**
     * Renders the child properties of this renderer
     * @param comp the base component which is created by this renderer
     * @return a component with the sub components of the property or the base component
     * when the property has no child properties
     */
    protected JComponent renderChildProperties(JComponent comp)
    {
        // Without child properties the component is returned unchanged.
        if (!prop.getChildProperties().isEmpty())
        {
            // create new panel
            JPanel panel = new JPanel();

            //Store the element labels
            if (comp instanceof Renderer)
            {
                // The base component's own labels are collected too, so the caller gets every
                // label of this subtree.
                childLabelComponents.addAll(((Renderer) comp).getLabelElements());
            }

            // insert component and its properties into new layout panel.
            TableLayout layout = new TableLayout(new double[][]{{TableLayout.FILL}, {TableLayout.PREFERRED}});
            layout.setHGap(10);
            layout.setVGap(10);
            panel.setLayout(layout);
            panel.add(comp, "0,0");
            // Rows are inserted only for children that produce a component, so k stays contiguous
            // and no empty rows appear.
            int k = 1; // 0 is the real component
            for (ConfigProperty prop : prop.getChildProperties())
            {
                Renderer renderer = RendererFactory.get(prop, presenter);
                if (renderer.isPropertyVisible() && renderer != null)
                {
                    JComponent c = renderer.renderComponent();
                    if( c != null){
                        layout.insertRow(k, TableLayout.PREFERRED);
                        panel.add(c, "0," + (k));
                        // add label
                        childLabelComponents.addAll(renderer.getLabelElements());
                        k++;
                    }
                }
            }
            comp = panel;
        }
        return comp;
    }

    /**
     * Renders the link in the renderer
     * @param comp the base component of this renderer
     * @return a panel with the component and the link button or the base component
     * when the property has no link
     */
    protected JComponent renderLink(final JComponent comp)
    {
        if (prop.getLinkTo() != null)
        {
            // create new panel
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
            panel.add(comp);
            String s = prop.getLinkTo().getLabel();
            // An empty link label falls back to the property's own label.
            if (s.trim().length() == 0)
            {
                s = prop.getLabel();
            }
            final JButton btn = new JButton(s);
            panel.add(btn);
            btn.putClientProperty("label", s);
            btn.setToolTipText(s);
            btn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The clicked button is passed to the presenter. It is null if the source is
                    // not a JComponent.
                    JComponent comp = null;
                    if (e.getSource() instanceof JComponent)
                    {
                        comp = (JComponent)e.getSource();
                    }
                    presenter.openLink(prop.getLinkTo(), comp);
                }
            });
            // The button follows the enabled state of this renderer, not of the wrapped component.
            this.addPropertyChangeListener("enabled", new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    btn.setEnabled(isEnabled());
                }
            });
            return panel;
        }
        else
        {
            return comp;
        }
    }

    /**
     * Validates the current value of the property and shows the error messages in the error panel.
     */
    protected void valueChanged(){
        valueChanged(false);
    }
    
    /**
     * Validates the current value of the property and shows the error messages in the error panel.
     * @param silentCheck True if the client validators should not be run; only the asynchronous validation is performed.
     */
    protected void valueChanged(boolean silentCheck)
    {
        // Client validators run first, then the asynchronous messages are appended. Every message
        // is shown, not just the first.
        List<String> errors = new ArrayList<String>();
        if(!silentCheck)
            for (ClientValidator val : prop.getClientValidators())
            {
                ValidationResult result = val.check(prop);
                if (result != null)
                {
                    // The message is resolved with the JVM default locale.
                    errors.add(MsgAdmin.getInstance().getMsg(result.getMessageKey(), Locale.getDefault(), result.getParams()));
                }
            }
        errors.addAll(ConfigurationEditHandler.validateAsync(prop));
        errorPanel.removeAll();
        if (!errors.isEmpty())
        {
            // Adjust layout to fit count of current messages
            double[] d = new double[errors.size()];
            // One PREFERRED row per message. With 3 messages the labels land at "0,0", "0,1" and
            // "0,2", taken from the growing component count.
            Arrays.fill(d, TableLayout.PREFERRED);
            ((TableLayout)errorPanel.getLayout()).setRow(d);
            
            // Insert error messages
            for (String error : errors)
            {
                JLabel label = new JLabel("<html>"+error+"</html>")
                {
                    @Override
                    public Dimension getPreferredSize()
                    {
                        Dimension d = super.getPreferredSize();
                        // Caps the width at the root pane width minus 60 so long messages wrap
                        // inside the html label. This relies on the label being in a root pane
                        // whenever its size is queried.
                        return new Dimension(Math.min(getRootPane().getWidth() - 60, d.width), d.height);
                    }
                };
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setForeground(Color.red);
                errorPanel.add(label, "0,"+errorPanel.getComponentCount());
            }
            errorPanel.setVisible(true);
        } 
        else 
        {
            errorPanel.setVisible(false);
        }
        // The panel's children changed after it may already have been displayed, so it is laid out
        // and repainted again.
        errorPanel.validate();
        errorPanel.repaint();
        // The presenter is notified on every validation, even when no message changed.
        presenter.onPropertyModified(false);
    }
    
    /**
     * Calls {@link CategoryView.Presenter#checkConditions()}. Should be called from actionPerformed and
     * similar methods after calling {@link #valueChanged()} to check if the UI state can change.
     */
    protected void valueChangedConfirmed() {
        // Lets the presenter re-run the conditions of all renderers, so dependent properties can
        // be enabled or shown.
        presenter.checkConditions();
    }

    /**
     * Creates the GUI for the property.
     * @return the GUI representation of the property
     */
    protected abstract JComponent renderComponent0();

    /**
     * Gets a list of the labels for this component
     * @return the list of elements
     */
    public List<JLabel> getLabelElements()
    {
        // The own label comes first, followed by the child labels.
        ArrayList<JLabel> list = new ArrayList<JLabel>();
        if (getLabelElement() != null)
        {
            list.add(getLabelElement());
        }
        list.addAll(childLabelComponents);
        return list;
    }

    /**
     * Get the label of the component or null if none is available
     * @return the label or null
     */
    public JLabel getLabelElement()
    {
        // No label by default. Subclasses return theirs for alignment.
        return null;
    }
    
    /**
     * Returns the property of this renderer
     * @return an child instance of the abstract superclass {@link ConfigProperty} which is
     * the property of this renderer
     */
    protected final ConfigProperty<X> getProperty()
    {
        return prop;
    }
    
    /**
     * Get the presenter of the view
     * @return the view
     */
    protected final CategoryView.Presenter getPresenter()
    {
        return presenter;
    }
    
    /**
     * Sets the value of the property
     * 
     * @param value The value for the property.
     */
    public void setValue(X value)
    {
        // Stores the value without validating it. Only the presenter is notified.
        prop.setValue(value);
        presenter.onPropertyModified(false);
    }

    
}
