package com.inet.report.configuration.renderer;

import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.FontSizeProperty;
import com.inet.report.config.structure.model.validator.client.ClientValidator;
import com.inet.report.config.structure.model.validator.client.ValidationResult;
import com.inet.report.config.structure.util.ConfigUtils;
import com.inet.report.configuration.view.CategoryView.DialogContext;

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
 * A property renderer displays a property to the user.
 * <p>
 * It provides the labels and input fields to input the value.
 *
 * @param <X> the property value type
 */
public abstract class AbstractPropertyRenderer<X extends Serializable> extends JPanel implements PropertyRenderer {

    /**
     * Every renderer registers itself with this context in its constructor. The context also
     * handles link opening, change notification and state updates.
     */
    private final DialogContext editorContext;

    private ConfigProperty<X> property;

    /**
     * Labels of nested child renderers, collected so that getLabels can return this renderer's
     * label plus those of its descendants.
     */
    private ArrayList<JLabel> childLabels = new ArrayList<JLabel>();

    /**
     * One fill column and one row of -2 (TableLayout.PREFERRED). showValidation replaces the rows
     * with one per message. The panel stays hidden until there is something to show.
     */
    private JPanel messagePanel = new JPanel(new TableLayout(new double[]{TableLayout.FILL}, new double[]{-2}));

    /**
     * creates a new instance.
     *
     * @param property the property that is displayed by this renderer.
     */
    public AbstractPropertyRenderer( ConfigProperty<X> property, DialogContext editorContext ) {
        setOpaque( false );
        this.property = property;
        this.editorContext = editorContext;
        messagePanel.setOpaque( false );
        messagePanel.setVisible( false );
        // This runs before the subclass constructor body and field initializers, so the context
        // receives a renderer whose subclass fields are not yet set.
        editorContext.addRenderer( this );
    }

    /**
     * Gets a editor component for the renderer.
     * <p>
     * This method calls the method {@link #createEditor} to create the editor and {@link #refreshValue()} to initialize
     * the editor.
     */
    @Override
    public final JComponent getComponent() {
        // Order matters: build the editor, add the link button, add child rows, then the message
        // header. Only then apply the state to the finished tree.
        JComponent component = createEditor();
        if( component == null )
            return null;

        component.setOpaque( false );

        JComponent wrapped = wrapWithLinkButton( component );
        wrapped.setOpaque( false );

        JComponent withChildRows = addChildRows(wrapped);
        withChildRows.setOpaque( false );

        JComponent updated = wrapWithHeader(withChildRows);

        updated.setOpaque( false );

        refreshValue();

        // A new panel starts enabled, so refreshValue sees no disabled-to-enabled change and would
        // not validate. This call shows the initial messages for active properties.
        if(isPropertyActive(property)) {
            valueChanged();
        }

        updated.setOpaque( false );

        // Done last because subclasses override setToolTipText to pass the text on to components
        // created in createEditor.
        setToolTipText( getTooltip( property ) );
        return updated;
    }

    /**
     * Creates the tooltip for the given property.
     * <p>
     * It contains the value of {@link ConfigProperty#getTooltip()} followed by the readable default value.
     *
     * @param property the property to generate the tooltip
     * @return a tooltip string in HTML format. <code>null</code> if there is neither a tooltip nor a default value
     */
    public String getTooltip( ConfigProperty<X> property ) {
        // Returns null when both the tooltip and the default are blank. Example: tooltip "Port",
        // default "8080" gives "<html>Port<br><br><b>[defaultValue message]: 8080</b></html>".
        String defaultValueString = ConfigUtils.createReadableDefaultValue( property );

        String tooltip = property.getTooltip();
        boolean hasTooltip = tooltip != null && tooltip.trim().length() > 0;
        boolean hasDefault = defaultValueString != null && defaultValueString.toString().trim().length() > 0;

        if( !hasTooltip && !hasDefault )
            return null;

        StringBuilder tooltipBuild = new StringBuilder();
        tooltipBuild.append( "<html>" );

        if( hasTooltip )
            tooltipBuild.append( tooltip );

        if( hasDefault ) {
            if( hasTooltip )
                tooltipBuild.append( "<br><br>" );

            tooltipBuild.append( "<b>" );
            tooltipBuild.append( MsgAdmin.getInstance().getMsg( "defaultValue" ) );
            tooltipBuild.append( ": " );

            tooltipBuild.append( defaultValueString );

            // FontSizeRenderer edits in pixels, so the default gets the pixel unit appended.
            if( property instanceof FontSizeProperty ) {
                tooltipBuild.append( " " );
                tooltipBuild.append( MsgAdmin.getInstance().getMsg( "unit.pixel" ) );

            }
            tooltipBuild.append( "</b>" );
        }

        tooltipBuild.append( "</html>" );
        return tooltipBuild.toString();
    }

    /**
     * Updates the enabled state from the property state and refreshes the validation messages.
     */
    @Override
    public void refreshValue() {
        // Acts only on state transitions. Becoming inactive clears and hides the messages, and
        // becoming active validates again.
        boolean wasEnabled = isEnabled();
        boolean active = isPropertyActive(property);
        if( wasEnabled != active )
            setEnabled( active );

        if( wasEnabled && !active ) {
            messagePanel.removeAll();
            messagePanel.setVisible( false );
        } else if( !wasEnabled && active ) {
            valueChanged();
        }
    }

    /**
     * Recursive: a property is inactive if any ancestor is inactive, its condition fails, it needs
     * a missing plus license, or its category is read-only.
     */
    protected boolean isPropertyActive( ConfigProperty<?> property ) {
        if( property.getParentProperty() != null && !isPropertyActive( property.getParentProperty() ) )
            return false;

        if( property.getCondition() != null && !property.getCondition().check() )
            return false;

        if( property.isNeedPlusLicense() && !property.getParentCategory().isHavePlusLicense() )
            return false;

        if( property.getParentCategory().isReadonly() )
            return false;

        return true;
    }

    /**
     * messagePanel is a single component and can have only one parent, so it appears above the
     * editor in the last wrapper built.
     */
    protected JComponent wrapWithHeader( JComponent property ) {
        JPanel result = new JPanel();
        result.setOpaque( false );
        result.setLayout( new BorderLayout() );
        result.add( messagePanel, BorderLayout.NORTH);
        result.add( property, BorderLayout.CENTER);
        return result;
    }

    /**
     * Returns the component unchanged when there are no children. Child renderers or components
     * that come back null get no row, so row indices stay contiguous.
     */
    protected JComponent addChildRows( JComponent property ) {
        List<ConfigProperty> childProperties = this.property.getChildProperties();
        if( childProperties.isEmpty() ) {
            return property;
        }

        JPanel result = new JPanel();
        if( property instanceof PropertyRenderer ) {
            List<JLabel> parentLabels = ((PropertyRenderer)property).getLabels();
            childLabels.addAll( parentLabels );
        }

        TableLayout layout = new TableLayout( new double[][]{{TableLayout.FILL}, {TableLayout.PREFERRED}} );
        layout.setHGap( 10 );
        layout.setVGap( 10 );
        result.setLayout( layout );

        result.add( property, "0,0" );
        int rowIndex = 1;
        for( ConfigProperty childProperty : childProperties ) {
            // Children share the editor context and register themselves with it too.
            PropertyRenderer childRenderer = PropertyRendererFactory.create( childProperty, editorContext );
            if( childRenderer == null )
                continue;

            JComponent childRow = childRenderer.getComponent();
            if( childRow == null )
                continue;

            // Row 0 holds the main editor, and each accepted child gets the next preferred-height
            // row.
            layout.insertRow( rowIndex, TableLayout.PREFERRED );
            result.add( childRow, "0,"+rowIndex );
            childLabels.addAll( childRenderer.getLabels() );
            rowIndex++;
        }
        return result;
    }

    /**
     * Creates the editor component for the property.
     *
     * @return the editor, null when not supported for this property
     */
    protected abstract JComponent createEditor();

    @Override
    public List<JLabel> getLabels() {
        ArrayList<JLabel> result = new ArrayList<JLabel>();
        if(getLabel2() != null) {
            result.add(getLabel2());
        }
        result.addAll( childLabels );
        return result;
    }

    /**
     * Gets the label that is used by the renderer to display the property name.
     *
     * @return the label
     */
    public JLabel getLabel2() {
        // Renderers without a name label add no label of their own to getLabels.
        return null;
    }

    /**
     * Wraps the editor with a link button if the property has an action linked to it.
     *
     * @param editor the editor to wrap when nedded
     * @return the editor or the wrapper
     */
    protected JComponent wrapWithLinkButton( JComponent editor ) {
        // The button is added only when a link is set. A blank link label falls back to the
        // property label.
        if( property.getLinkTo() != null ) {
            JPanel panel = new JPanel();
            panel.setLayout( new BoxLayout( panel, BoxLayout.LINE_AXIS ) );
            panel.add( editor );

            String label = property.getLinkTo().getLabel();
            if( label.trim().length() == 0 ) {
                label = property.getLabel();
            }

            final JButton button = new JButton( label );
            panel.add( button );
            button.putClientProperty( "label", label );
            button.setToolTipText( label );
            button.addActionListener( new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    JComponent c = null;
                    if(e.getSource() instanceof JComponent){
                        c = (JComponent)e.getSource();
                    }
                    // The clicked component is passed as anchor, or null if the source is not a
                    // JComponent.
                    editorContext.openLink( property.getLinkTo(), c );
                }

            } );
            // The button follows this renderer's enabled state, not the editor's.
            addPropertyChangeListener( "enabled", new PropertyChangeListener() {

                @Override
                public void propertyChange( PropertyChangeEvent evt ) {
                    button.setEnabled( isEnabled() );
                }

            } );
            return panel;
        }
        return editor;
    }

    /**
     * Validates the current value and displays the validation messages.
     */
    protected void valueChanged() {
        showValidation(false);
    }

    /**
     * Displays the messages for the validation.
     * @param afterEvent true to skip the client validators and show only the messages of the asynchronous validation
     */
    protected void showValidation(boolean afterEvent) {
        // Client validator messages come first and asynchronous ones after. afterEvent skips the
        // client validators.
        List<String> resultMessages = new ArrayList<String>();

        if(!afterEvent) {
            List<ClientValidator> clientValidators = property.getClientValidators();
            for (ClientValidator clientValidator : clientValidators)
            {
                ValidationResult result = clientValidator.check(property);
                if(result != null) {
                    resultMessages.add(MsgAdmin.getInstance().getMsg(result.getMessageKey(), Locale.getDefault(), result.getParams()));
                }
            }
        }

        resultMessages.addAll(ConfigurationEditHandler.validateAsync(property));
        messagePanel.removeAll();
        if(resultMessages.size() > 0) {
            double[] rowConfig = new double[resultMessages.size()];
            Arrays.fill(rowConfig, -2d);
            ((TableLayout)messagePanel.getLayout()).setRow(rowConfig);
            for (String text : resultMessages) {
                JLabel label = new JLabel("<html>"+text+"</html>"){
                    @Override
                    public Dimension getPreferredSize() {
                        Dimension preferredSize = super.getPreferredSize();
                        // Message width is capped at the root pane width minus 60 px so long texts
                        // wrap.
                        return new Dimension(Math.min(getRootPane().getWidth()-60, preferredSize.width), preferredSize.height);
                    }
                };
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setForeground(Color.red);
                // The panel was cleared above, so the component count is the next free row: 0, 1,
                // 2…
                messagePanel.add(label, "0,"+messagePanel.getComponentCount());
            }
            messagePanel.setVisible(true);
        } else {
            messagePanel.setVisible(false);
        }
        messagePanel.validate();
        messagePanel.repaint();
        // The messages changed, so the dialog state is updated.
        editorContext.updateState( false );
    }

    /**
     * Notifies the editor context about a configuration change.
     * <p>
     * When implementing the editor, you must call this method when the value changed.
     */
    protected void notifyChanged() {
        editorContext.notifyConfigurationChanged();
    }

    /**
     * Gets the property displayed by this renderer.
     *
     * @return the property
     */
    protected final ConfigProperty<X> getProperty() {
        return property;
    }

    /**
     * Gets the editor context used to wrap all the renders and editors.
     *
     * @return the editor context
     */
    protected final DialogContext getEditorContext() {
        return editorContext;
    }

    /**
     * Sets the value for the property.
     *
     * @param value the new value
     */
    public final void setValue( X value ) {
        // Stores the value and updates the dialog state. It does not validate or call
        // notifyChanged.
        property.setValue( value );
        editorContext.updateState( false );
    }
}
