/*
 * Builds a scrollable Swing form for one configuration category from its XML node. Each property
 * child becomes a row with a label, an editor and an optional action button, and Group properties
 * open collapsible sections that hold the rows after them. Values come from the context's
 * Configuration or from the XML defaults. Every named component is registered with the context's
 * component manager, and key, action and property-change events are turned into changed and
 * modified flags on the context. In editable mode the user can append plain string properties as
 * new DOM elements and delete rows; rows are tracked per property index so a whole row goes at
 * once.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.swing.control.ControlPanel;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.widget.LicensePane;
import com.inet.report.config.gui.widget.PermissionTreePanel;
import com.inet.report.config.gui.widget.PermissionsWidget;
import com.inet.report.config.gui.widget.RepositoryPanel;
import com.inet.report.config.gui.widget.RepositoryWidget;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.LengthField;
import com.inet.report.config.util.misc.Unit;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A panel for configuration items. A category contains many items. The control needs a XML resource file and a
 * configuration implementation.
 */
public class CategoryPanel
    extends ControlPanel
    implements ActionListener, KeyListener, PropertyChangeListener
{

    private static final long serialVersionUID = 1L;

    /**
     * Text returned by getDescription; it stays empty until setDescription is called.
     */
    private String description = "";

    private Icon icon;

    /**
     * Category XML node that buildFields reads its properties from. Properties added with the add
     * button are appended to it as new children, and deleted properties are removed from it.
     */
    private Node configNode;

    /**
     * Reads attributes, property nodes and choice nodes, and supplies the DOM document that new
     * property elements are created in.
     */
    private XmlConfigReader xmlUtil;

    /**
     * Taken from the context once, in the constructor. When it is null, applyValue still records
     * components but sets no values.
     */
    private Configuration configuration;

    /**
     * Holds each component passed to applyValue and each text field made for an added property.
     * Deletion removes entries, and getConfigComponents hands out this same list.
     */
    private ArrayList<JComponent> components = new ArrayList<>();

    private ConfigContext context;

    /**
     * Read while components are configured, so calling setEditable after construction only affects
     * components configured later, such as those made by the add button.
     */
    private boolean editable = false;

    /**
     * Next grid row in currentPanel. It is reset to 0 when a group starts, advanced once per
     * non-skipped property, and used by the add button for the new row.
     */
    private int row;

    /**
     * Top-level GridBagLayout panel. Groups, hints and the add row go here, and so do properties
     * that come before any group.
     */
    private JPanel contentPanel;

    /**
     * Counter shared between methods. It is the loop variable of buildFields and the key under
     * which configureComponent registers components, and after the loop it keeps growing with each
     * added property.
     */
    private int index;

    /**
     * Filled only in editable mode. It groups all components of one property, so a delete can
     * remove the whole row at once.
     */
    private HashMap<Integer, ArrayList<JComponent>> componentsByIndex = new HashMap<>();

    /**
     * XML node per property index; on delete it is removed from the component manager and from the
     * DOM.
     */
    private HashMap<Integer, Node> nodesByIndex = new HashMap<>();

    /**
     * Category label attribute, used as the prefix of every message key looked up for this
     * category, such as "<label>.title". It is null when the node has no label.
     */
    private String label;

    /**
     * Panel that receives property rows. It starts as contentPanel and is replaced by the content
     * panel of each new group.
     */
    private JPanel currentPanel;

    /**
     * Widest first-column label text in pixels, measured as labels are built. At the end of
     * buildFields it becomes the common width of all labels.
     */
    private int labelWidth;

    /**
     * Creates a configuration panel.
     * 
     * @param xmlUtil a XML utility. It parses the control information.
     * @param configNode a XML node which contains the control information.
     * @param context the manager context.
     * @param editable True if it should be possible to edit the category.
     */
    public CategoryPanel( final XmlConfigReader xmlUtil, final Node configNode, final ConfigContext context,
                          final boolean editable )
    {
        super( "" );
        this.xmlUtil = xmlUtil;
        this.configNode = configNode;
        this.context = context;
        // Cached here because applyValue reads every value from this configuration.
        this.configuration = context.getConfiguration();
        this.editable = editable;
        // Must run after all fields are assigned, since building the form reads xmlUtil,
        // configNode, context and editable.
        buildUi();
    }

    /**
     * Creates the key bindings, the scroll pane and the fields of this panel.
     */
    private void buildUi()
    {
        // ESC key is a rollback
        KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work while focus is in any field
        // inside this panel, not only on the panel itself.
        InputMap inputMap = getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        inputMap.put( escape, "escape" );
        getActionMap().put( "escape", new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                // The old value is null and the new one is "FIRE", so they always differ and the
                // event fires on every key press. What a rollback does is left to the property
                // listeners of this panel.
                CategoryPanel.this.firePropertyChange( "ROLLBACK", null, "FIRE" );
            }
        } );
        // ENTER key is an OK button
        KeyStroke enter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        inputMap.put( enter, "enter" );
        getActionMap().put( "enter", new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                // Same pattern as ESC: each ENTER press fires "COMMIT" to the property listeners
                // of this panel.
                CategoryPanel.this.firePropertyChange( "COMMIT", null, "FIRE" );
            }
        } );
        // F1 key is the help
        KeyStroke f1 = KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 );
        inputMap.put( f1, "f1" );
        getActionMap().put( "f1", new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                // Opens the context's help dialog; buildFields fills it with topics for this
                // category and its fields.
                context.getHelp().showDialog();
            }
        } );
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setViewportBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        jScrollPane.setBorder( null );
        jScrollPane.getVerticalScrollBar().setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        // Wheel and arrow scrolling moves 5 pixels per unit step.
        jScrollPane.getVerticalScrollBar().setUnitIncrement( 5 );
        jScrollPane.getHorizontalScrollBar().setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

        contentPanel = new JPanel();
        contentPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
        contentPanel.setOpaque( true );
        // Until the first Group property is met, rows are added straight to contentPanel.
        currentPanel = contentPanel;
        JPanel jPanelWrapper = new JPanel( new BorderLayout() );
        jPanelWrapper.setOpaque( true );
        // The empty CENTER panel takes all spare viewport height, while NORTH gets only its
        // preferred height, so the form stays at the top instead of stretching.
        jPanelWrapper.add( new JPanel(), BorderLayout.CENTER );
        jPanelWrapper.add( contentPanel, BorderLayout.NORTH );
        jScrollPane.setViewportView( jPanelWrapper );
        setLayout( new BorderLayout() );
        add( jScrollPane, BorderLayout.CENTER );
        // Runs after contentPanel and currentPanel exist, because buildFields adds rows to them
        // directly.
        buildFields( configNode );

        // Deferred with invokeLater, so it runs after the current event has been handled and the
        // constructor has returned, when the components built here are already registered with the
        // component manager.
        SwingUtilities.invokeLater( new Runnable()
        {

            @Override
            public void run()
            {
                CategoryPanel.setComponentsEnabled( context.getComponentManager().getLockedComponents(), false );
            }
        } );
    }

    public String getLabel()
    {
        // Returns the category label read by buildFields; it is null if the node had no label
        // attribute.
        return label;
    }

    /**
     * Enables or disables the adding and editing of new fields.
     * 
     * @param editable Enables or disables the adding and editing of new fields.
     */
    public void setEditable( boolean editable )
    {
        this.editable = editable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanUp()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getIcon()
    {
        return icon;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    public void setIcon( Icon icon )
    {
        this.icon = icon;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String help()
    {
        // The help key of this panel is its Swing component name.
        return getName();
    }

    public ArrayList<JComponent> getConfigComponents()
    {
        // Returns the live list, not a copy, so callers see later additions and deletions.
        return components;
    }

    /*
     * Private methods ****************************************************************************
     */

    /**
     * Build the swing panel from the passed XML node in this method.
     * 
     * @param propNode The XML node.
     */
    private void buildFields( Node propNode )
    {
        // Three columns are used throughout: 0 for labels, 1 for editors and 2 for action or
        // delete buttons.
        contentPanel.setLayout( new GridBagLayout() );
        // getGraphics returns null while the main panel is not displayable; label widths are then
        // neither measured nor equalized.
        Graphics graphics = context.getMainPanel().getGraphics();
        // Becomes true once a Group creates a collapsible section; the width pass at the end uses
        // it to indent labels that sit outside sections.
        boolean wrapped = false;
        label = null;
        if( xmlUtil.hasAttribute( propNode, "label" ) )
        {
            label = xmlUtil.getAttribute( propNode, "label" );
        }
        // A category help topic is added only when "<label>.help" exists as a message and the
        // category label isn't "deprecated", ignoring case.
        if( Messages.existsMsg( label + ".help" ) && !"deprecated".equalsIgnoreCase( label ) )
        {
            context.getHelp()
                   .addHelpTopic( Messages.getMsg( label + ".title" ), "$$CATEGORYDESCRIPTION$$",
                                  Messages.getMsg( label + ".help" ) );
        }
        row = 0;
        String nameGroup = null;
        // The index field itself is the loop variable, so configureComponent registers each
        // component under the property it belongs to.
        Node[] nodes = xmlUtil.getProperties( propNode );
        for( index = 0; index < nodes.length; index++ )
        {
            String key = null;
            if( xmlUtil.hasAttribute( nodes[index], "key" ) )
            {
                key = xmlUtil.getAttribute( nodes[index], "key" );
                if( key.equals( "application" ) )
                {
                    // An "application" property gets no component and no key registration, and
                    // because continue skips the final row++ it uses no grid row.
                    continue;
                }
            }

            String type = null;
            if( xmlUtil.hasAttribute( nodes[index], "type" ) )
            {
                type = xmlUtil.getAttribute( nodes[index], "type" );
            }

            String defaultValue = null;
            if( xmlUtil.hasAttribute( nodes[index], "defaultvalue" ) )
            {
                defaultValue = xmlUtil.getAttribute( nodes[index], "defaultvalue" );
            }

            String label = null;
            if( xmlUtil.hasAttribute( nodes[index], "label" ) )
            {
                label = xmlUtil.getAttribute( nodes[index], "label" );
            }

            String helpLabel = null;
            if( xmlUtil.hasAttribute( nodes[index], "helplabel" ) )
            {
                helpLabel = xmlUtil.getAttribute( nodes[index], "helplabel" );
            }

            String tooltipLabel = null;
            if( xmlUtil.hasAttribute( nodes[index], "tooltiplabel" ) )
            {
                tooltipLabel = xmlUtil.getAttribute( nodes[index], "tooltiplabel" );
            }

            boolean isPlus = false;
            if( xmlUtil.hasAttribute( nodes[index], "isPlus" ) )
            {
                // Each boolean attribute is true only when its value equals "true" ignoring case;
                // any other value, or no attribute, gives false.
                isPlus = xmlUtil.getAttribute( nodes[index], "isPlus" ).equalsIgnoreCase( "true" );
            }

            boolean isCluster = false;
            if( xmlUtil.hasAttribute( nodes[index], "isCluster" ) )
            {
                isCluster = xmlUtil.getAttribute( nodes[index], "isCluster" ).equalsIgnoreCase( "true" );
            }

            boolean isSite = false;
            if( xmlUtil.hasAttribute( nodes[index], "isSite" ) )
            {
                isSite = xmlUtil.getAttribute( nodes[index], "isSite" ).equalsIgnoreCase( "true" );
            }

            String bindKey = null;
            if( xmlUtil.hasAttribute( nodes[index], "bindkey" ) )
            {
                bindKey = xmlUtil.getAttribute( nodes[index], "bindkey" );
            }

            boolean multiLines = false;
            if( xmlUtil.hasAttribute( nodes[index], "multiLines" ) )
            {
                multiLines = xmlUtil.getAttribute( nodes[index], "multiLines" ).equalsIgnoreCase( "true" );
            }
            // Choice children of the property; a non-empty array turns every non-Boolean property
            // into a combo box below.
            Node[] subNodes = xmlUtil.getChoices( nodes[index] );

            if( key != null )
            {
                // The key is registered before the type is checked, so a property without a type
                // still counts as a known key.
                context.getPropertyKeys().add( key );
            }
            // tool tip handling
            String toolTipInfo = null;
            // An explicit tooltiplabel message wins; otherwise the key
            // "<category>.tooltip.<label>" is tried, for example "cat.tooltip.size" for category
            // "cat" and label "size". If neither message exists the tooltip stays null.
            if( tooltipLabel != null && Messages.existsMsg( tooltipLabel ) )
            {
                toolTipInfo = Messages.getMsg( tooltipLabel );
            }
            if( toolTipInfo == null && Messages.existsMsg( this.label + ".tooltip." + label ) )
            {
                toolTipInfo = Messages.getMsg( this.label + ".tooltip." + label );
            }
            // help handling
            String helpInfo = null;
            // Help text is looked up the same way: the helplabel message first, then
            // "<category>.help.<label>".
            if( helpLabel != null && Messages.existsMsg( helpLabel ) )
            {
                helpInfo = Messages.getMsg( helpLabel );
            }
            if( helpInfo == null && Messages.existsMsg( this.label + ".help." + label ) )
            {
                helpInfo = Messages.getMsg( this.label + ".help." + label );
            }

            // the default paper size depends on the country of the default locale
            if( key != null && key.equals( "default_PaperSize" ) )
            {
                // Overrides any defaultvalue from the XML: a default locale in the US or Canada
                // gives "1" and every other country gives "9".
                String countryCode = Locale.getDefault().getCountry();
                if( countryCode != null
                    && ( countryCode.equals( Locale.US.getCountry() ) || countryCode.equals( Locale.CANADA.getCountry() ) ) )
                {
                    defaultValue = "1";
                }
                else
                {
                    defaultValue = "9";
                }
            }

            // Display default value in ToolTip and HelpInfo
            if( defaultValue != null && !defaultValue.equals( "" ) )
            {
                String defaultString = defaultValue;
                // With choices, the shown default becomes the localized label
                // "<category>.<label>.<choice label>" of the choice whose value matches. The loop
                // doesn't stop at a match, so the last matching choice wins; a matching choice
                // without a label leaves the raw value.
                if( subNodes.length > 0 )
                {
                    for( int i = 0; i < subNodes.length; i++ )
                    {
                        if( xmlUtil.hasAttribute( subNodes[i], "value" )
                            && xmlUtil.getAttribute( subNodes[i], "value" ).equals( defaultValue )
                            && xmlUtil.hasAttribute( subNodes[i], "label" ) )
                        {
                            defaultString =
                                Messages.getMsg( this.label + "." + label + "."
                                                 + xmlUtil.getAttribute( subNodes[i], "label" ) );
                        }
                    }
                }
                if( type != null && type.equalsIgnoreCase( "Fontsize" ) )
                {
                    // A Fontsize default is followed by the pixel unit text, for example "12
                    // px"-style output built from the "unit.pixel" message.
                    defaultString += " " + Messages.getMsg( "unit.pixel" );
                }
                // The default is appended in bold after two line breaks to an existing tooltip, or
                // used alone; configureComponent later wraps the whole text in html tags.
                if( toolTipInfo != null && !toolTipInfo.equals( "" ) )
                {
                    toolTipInfo += "<br><br><b>" + Messages.getMsg( "category_select.defaultValue" ) + ": "
                        + defaultString + "</b>";
                }
                else
                {
                    toolTipInfo =
                        "<b>" + Messages.getMsg( "category_select.defaultValue" ) + ": " + defaultString + "</b>";
                }

                // In help text the default gets its own bold paragraph after any existing text.
                if( helpInfo != null && !helpInfo.equals( "" ) )
                {
                    helpInfo += "<p><b>" + Messages.getMsg( "category_select.defaultValue" ) + ": " + defaultString
                        + "</b></p>";
                }
                else
                {
                    helpInfo =
                        "<p><b>" + Messages.getMsg( "category_select.defaultValue" ) + ": " + defaultString
                            + "</b></p>";
                }

            }
            // A property without a type gets no component and no help topic; only its key
            // registration and row advance remain.
            if( type != null )
            {
                NameValuePair nvp = null;
                JComponent swingNode = null;
                // This first chain builds either the column-0 label or a widget that takes the
                // whole row.
                if( type.equalsIgnoreCase( "Group" ) )
                {
                    // An unlabeled group gets a blank 20-pixel-high panel as its title and clears
                    // nameGroup, so following help topics get no group prefix.
                    if( label == null )
                    {
                        swingNode = new JPanel();
                        swingNode.setPreferredSize( new Dimension( swingNode.getWidth(), 20 ) );
                        nameGroup = null;
                    }
                    else
                    {
                        // The group title comes from "<category>.group.<label>"; the same text
                        // prefixes the help topics of the properties that follow.
                        String name = Messages.getMsg( this.label + ".group." + label );
                        swingNode = new InetTitleLine( name );
                        nameGroup = name;
                    }
                    // The new panel becomes currentPanel and row restarts at 0, so every property
                    // up to the next group lands inside this section.
                    currentPanel = new JPanel();
                    currentPanel.setLayout( new GridBagLayout() );
                    row = 0;
                    ExpandableComponent expandable =
                        new ExpandableComponent( "ccconfig_" + this.label + ".group." + label, true );
                    expandable.addTitle( swingNode );
                    expandable.addContent( currentPanel );
                    wrapped = true;
                    // Placed in contentPanel at a gridy equal to its current component count,
                    // below everything added so far, spanning all three columns. Like every row,
                    // it gets a top gap of 10 pixels except for the first property.
                    contentPanel.add( expandable, new GridBagConstraints( 0, contentPanel.getComponentCount(), 3, 1,
                                                                          1, 0, GridBagConstraints.NORTHWEST,
                                                                          GridBagConstraints.HORIZONTAL, new Insets(
                                                                              index == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
                    swingNode.setName( key );
                    configureComponent( nodes[index], swingNode, isPlus, isCluster, isSite, toolTipInfo );
                }
                else if( type.equalsIgnoreCase( "PlusFeatureHint" ) )
                {
                    // Hint text comes from "<category>.hint.<label>". It goes into contentPanel
                    // across all three columns, not into currentPanel.
                    String hint = Messages.getMsg( this.label + ".hint." + label );
                    swingNode = new PlusFeatureHintLabel();
                    ( (PlusFeatureHintLabel)swingNode ).setText( hint );
                    contentPanel.add( swingNode, new GridBagConstraints( 0, row, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                                         GridBagConstraints.HORIZONTAL, new Insets(
                                                                             index == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
                    swingNode.setName( key );
                    configureComponent( nodes[index], swingNode, isPlus, isCluster, isSite, toolTipInfo );
                }
                else if( type.equalsIgnoreCase( "Permissions" ) )
                {
                    PermissionsWidget panel = new PermissionsWidget();
                    panel.setName( key );
                    // The value is applied before configureComponent, so the widget already holds
                    // its configured value when the listeners are attached.
                    applyValue( panel, key, defaultValue );
                    configureComponent( nodes[index], panel, isPlus, isCluster, isSite, toolTipInfo );
                    if( !"deprecated".equalsIgnoreCase( this.label ) )
                    {
                        // The topic name is "<group>: <label text>" inside a named group, the
                        // label text alone otherwise, and falls back to the key or "<no label
                        // defined>" when there is no label.
                        context.getHelp()
                               .addHelpTopic(
                                   Messages.getMsg( this.label + ".title" ),
                                   label != null ? ( ( nameGroup == null ? "" : nameGroup + ": " ) + Messages.getMsg( this.label
                                       + "." + label ) ) : ( key == null ? "<no label defined>" : key ), helpInfo );
                    }
                    // Whole-row widgets span three columns and fill both directions with a
                    // vertical weight of 1, so they take spare height.
                    currentPanel.add( panel, new GridBagConstraints( 0, row, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.BOTH, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                }
                else if( type.equalsIgnoreCase( "RepositoryPanel" ) )
                {
                    RepositoryPanel panel = new RepositoryPanel();
                    panel.setName( key );
                    applyValue( panel, key, defaultValue );
                    configureComponent( nodes[index], panel, isPlus, isCluster, isSite, toolTipInfo );
                    if( !"deprecated".equalsIgnoreCase( this.label ) )
                    {
                        context.getHelp()
                               .addHelpTopic(
                                   Messages.getMsg( this.label + ".title" ),
                                   label != null ? ( ( nameGroup == null ? "" : nameGroup + ": " ) + Messages.getMsg( this.label
                                       + "." + label ) ) : ( key == null ? "<no label defined>" : key ), helpInfo );
                    }
                    currentPanel.add( panel, new GridBagConstraints( 0, row, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.BOTH, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                }
                else if( type.equalsIgnoreCase( "SystemPermissions" ) )
                {
                    // Unlike the other widgets, the permission tree gets the component manager at
                    // construction.
                    PermissionTreePanel panel = new PermissionTreePanel( context.getComponentManager() );
                    panel.setName( key );
                    applyValue( panel, key, defaultValue );
                    configureComponent( nodes[index], panel, isPlus, isCluster, isSite, toolTipInfo );
                    if( !"deprecated".equalsIgnoreCase( this.label ) )
                    {
                        context.getHelp()
                               .addHelpTopic(
                                   Messages.getMsg( this.label + ".title" ),
                                   label != null ? ( ( nameGroup == null ? "" : nameGroup + ": " ) + Messages.getMsg( this.label
                                       + "." + label ) ) : ( key == null ? "<no label defined>" : key ), helpInfo );
                    }
                    currentPanel.add( panel, new GridBagConstraints( 0, row, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.BOTH, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                }
                else if( type.equalsIgnoreCase( "Repository" ) )
                {
                    RepositoryWidget panel = new RepositoryWidget();
                    panel.setName( key );
                    applyValue( panel, key, defaultValue );
                    configureComponent( nodes[index], panel, isPlus, isCluster, isSite, toolTipInfo );
                    if( !"deprecated".equalsIgnoreCase( this.label ) )
                    {
                        context.getHelp()
                               .addHelpTopic(
                                   Messages.getMsg( this.label + ".title" ),
                                   label != null ? ( ( nameGroup == null ? "" : nameGroup + ": " ) + Messages.getMsg( this.label
                                       + "." + label ) ) : ( key == null ? "<no label defined>" : key ), helpInfo );
                    }
                    // Vertical weight 0 here, so the repository widget takes no spare height,
                    // unlike the other whole-row widgets.
                    currentPanel.add( panel, new GridBagConstraints( 0, row, 3, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.BOTH, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                }
                else
                {
                    // Label text is the localized "<category>.<label>" with a colon when that
                    // message exists, otherwise the raw label plus ":", otherwise the key,
                    // otherwise "<no label defined>".
                    JLabel labelNode =
                        new JLabel(
                                    label != null ? ( Messages.existsMsg( this.label + "." + label )
                                                                                                   ? Messages.getMsgWithColon( this.label
                                                                                                       + "." + label )
                                                                                                   : label + ":" )
                                        : ( key == null ? "<no label defined>" : key ) );
                    labelNode.setName( key );
                    if( graphics != null )
                    {
                        // Keeps the widest label text measured so far for the equal-width pass at
                        // the end.
                        int newWidth = graphics.getFontMetrics().stringWidth( labelNode.getText() );
                        if( newWidth > labelWidth )
                        {
                            labelWidth = newWidth;
                        }
                    }
                    configureComponent( nodes[index], labelNode, isPlus, isCluster, isSite, toolTipInfo );
                    // The right inset of 10 separates the label from the editor in column 1.
                    currentPanel.add( labelNode, new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                                         GridBagConstraints.HORIZONTAL, new Insets(
                                                                             index == 0 ? 0 : 10, 0, 0, 10 ), 0, 0 ) );
                    if( !"deprecated".equalsIgnoreCase( this.label ) )
                    {
                        context.getHelp()
                               .addHelpTopic(
                                   Messages.getMsg( this.label + ".title" ),
                                   label != null ? ( ( nameGroup == null ? "" : nameGroup + ": " ) + Messages.getMsg( this.label
                                       + "." + label ) ) : ( key == null ? "<no label defined>" : key ), helpInfo );
                    }
                    // In editable mode each labeled row gets a delete button in column 2. Its
                    // action command is the current index, which is also the key that
                    // configureComponent registers the row's components under.
                    if( editable )
                    {
                        JButton but = new JButton( Main.getIcon( "delete_16.png" ) );
                        but.setName( "delField" );
                        but.setActionCommand( "" + index );
                        but.addActionListener( this );
                        configureComponent( nodes[index], but, isPlus, isCluster, isSite, toolTipInfo );
                        currentPanel.add( but, new GridBagConstraints( 2, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                                       GridBagConstraints.HORIZONTAL, new Insets(
                                                                           index == 0 ? 0 : 10, 10, 0, 0 ), 0, 0 ) );
                    }
                }
                // This second chain picks the column-1 editor. Boolean is checked first, then
                // choices, then multiLines, and only then the type names, so a property with
                // choices becomes a combo box whatever its type.
                if( type.equalsIgnoreCase( "Boolean" ) )
                {
                    JCheckBox check = new JCheckBox();
                    check.setName( key );
                    check.addActionListener( this );
                    configureComponent( nodes[index], check, isPlus, isCluster, isSite, toolTipInfo );
                    // The checkbox is ticked only when the value equals "true" ignoring case.
                    applyValue( check, key, defaultValue );
                    currentPanel.add( check, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.NONE, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                }
                else if( subNodes.length > 0 )
                {
                    JComboBox<NameValuePair> combo = new JComboBox<NameValuePair>();
                    combo.setName( key );
                    configureComponent( nodes[index], combo, isPlus, isCluster, isSite, toolTipInfo );
                    for( int i = 0; i < subNodes.length; i++ )
                    {
                        nvp = null;
                        // A choice with label and value shows the localized
                        // "<category>.<label>.<choice label>" and stores the value. A choice with
                        // only a value shows the value itself, and a choice with neither is
                        // skipped.
                        if( xmlUtil.hasAttribute( subNodes[i], "label" )
                            && xmlUtil.hasAttribute( subNodes[i], "value" ) )
                        {
                            nvp =
                                new NameValuePair(
                                                   Messages.getMsg( this.label + "." + label + "."
                                                                    + xmlUtil.getAttribute( subNodes[i],
                                                                                            "label" ) ),
                                                   xmlUtil.getAttribute( subNodes[i], "value" ) );
                            combo.addItem( nvp );
                        }
                        else if( xmlUtil.hasAttribute( subNodes[i], "value" ) )
                        {
                            nvp =
                                new NameValuePair( xmlUtil.getAttribute( subNodes[i], "value" ),
                                                   xmlUtil.getAttribute( subNodes[i], "value" ) );
                            combo.addItem( nvp );
                        }
                        // Plus choices are registered one by one with the component manager,
                        // together with their combo box.
                        if( nvp != null && xmlUtil.hasAttribute( subNodes[i], "isPlus" )
                            && xmlUtil.getAttribute( subNodes[i], "isPlus" ).equalsIgnoreCase( "true" ) )
                        {
                            context.getComponentManager().addPlusItem( combo, nvp );
                        }
                    }
                    // An IPAdresses property with choices keeps its choices, gets the machine's
                    // addresses appended, and has no configured value applied.
                    if( type.equalsIgnoreCase( "IPAdresses" ) )
                    {
                        fillIpAddresses( combo );
                    }
                    else
                    {
                        applyValue( combo, key, defaultValue );
                    }
                    currentPanel.add( combo, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets(
                                                                         index == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
                }
                else if( multiLines )
                {
                    // Three rows by ten columns inside a scroll pane; applyValue splits the stored
                    // value into one entry per line.
                    JTextArea textArea = new JTextArea( 3, 10 );
                    textArea.setName( key );
                    configureComponent( nodes[index], textArea, isPlus, isCluster, isSite, toolTipInfo );
                    if( type.equalsIgnoreCase( "IPAdresses" ) )
                    {
                        // A multi-line IPAdresses field shows the addresses one per line and is
                        // made read-only.
                        fillIpAddresses( textArea );
                    }
                    else
                    {
                        applyValue( textArea, key, defaultValue );
                    }
                    currentPanel.add( new JScrollPane( textArea ), //
                                      new GridBagConstraints( 1, row, 1, 1, 1, 0, //
                                                              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, //
                                                              new Insets( index == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
                    // For example a multi-line Directory or File property gets an add button here;
                    // types with no matching case get nothing.
                    addActionButton( row, textArea, currentPanel, nodes[index] );
                }
                else if( type.equalsIgnoreCase( "Fontsize" ) )
                {
                    // Font sizes are edited in pixels; applyValue converts the stored number with
                    // the pixel unit factor.
                    LengthField field = new LengthField();
                    field.setName( key );
                    field.setUnit( Unit.PIXEL );
                    applyValue( field, key, defaultValue );
                    configureComponent( nodes[index], field, isPlus, isCluster, isSite, toolTipInfo );
                    currentPanel.add( field, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                }
                else if( type.equalsIgnoreCase( "Password" ) )
                {
                    JPasswordField passwordField = new JPasswordField();
                    passwordField.setName( key );
                    // applyValue decrypts the stored value for password fields, except for the key
                    // "cache.db.password".
                    applyValue( passwordField, key, defaultValue );
                    configureComponent( nodes[index], passwordField, isPlus, isCluster, isSite, toolTipInfo );
                    currentPanel.add( passwordField, new GridBagConstraints( 1, row, 1, 1, 1, 0,
                                                                             GridBagConstraints.NORTHWEST,
                                                                             GridBagConstraints.HORIZONTAL, new Insets(
                                                                                 index == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
                }
                else if( type.equalsIgnoreCase( "IPAdresses" ) )
                {
                    JComboBox<NameValuePair> ipAddresses = new JComboBox<NameValuePair>();
                    ipAddresses.setName( key );
                    configureComponent( nodes[index], ipAddresses, isPlus, isCluster, isSite, toolTipInfo );
                    // The combo box lists every available address, and the first one is selected.
                    fillIpAddresses( ipAddresses );
                    currentPanel.add( ipAddresses, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                           GridBagConstraints.HORIZONTAL, new Insets(
                                                                               index == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
                    JButton genKey = new JButton( Messages.getMsg( "global.generateKey" ) );
                    genKey.setName( key );
                    // The generate button gets mode 2 of ConfigButtonAction together with the
                    // combo box and the bindkey.
                    genKey.addActionListener( new ConfigButtonAction( 2, ipAddresses, type, bindKey, context, this ) );
                    configureComponent( nodes[index], genKey, isPlus, isCluster, isSite, toolTipInfo );
                    // Besides the normal registration, the button is listed as a key button with
                    // the component manager.
                    context.getComponentManager().addKeyButton( genKey );
                    currentPanel.add( genKey, new GridBagConstraints( 2, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                                      GridBagConstraints.HORIZONTAL, new Insets(
                                                                          index == 0 ? 0 : 10, 10, 0, 0 ), 0, 0 ) );
                }
                else if( type.equalsIgnoreCase( "KeystoreValidateButton" ) )
                {
                    JLabel keyStoreValidationMsg = new JLabel();
                    // Shows the not-validated text until the validate button added below runs its
                    // action.
                    keyStoreValidationMsg.setText( Messages.getMsg( "Export.sign.validateKeystore.notValidated" ) );
                    keyStoreValidationMsg.setName( key );
                    configureComponent( nodes[index], keyStoreValidationMsg, isPlus, isCluster, isSite, toolTipInfo );
                    currentPanel.add( keyStoreValidationMsg, new GridBagConstraints( 1, row, 1, 1, 1, 0,
                                                                                     GridBagConstraints.NORTHWEST,
                                                                                     GridBagConstraints.HORIZONTAL,
                                                                                     new Insets( index == 0 ? 0 : 10, 0,
                                                                                                 0, 0 ), 0, 0 ) );
                    addActionButton( row, keyStoreValidationMsg, currentPanel, nodes[index] );
                }
                else if( type.equalsIgnoreCase( "DbCacheValidateButton" ) )
                {
                    JLabel dbValidationMsg = new JLabel();
                    dbValidationMsg.setText( Messages.getMsg( "Cache.cache.db.validate.notValidated" ) );
                    dbValidationMsg.setName( key );
                    configureComponent( nodes[index], dbValidationMsg, isPlus, isCluster, isSite, toolTipInfo );
                    currentPanel.add( dbValidationMsg, new GridBagConstraints( 1, row, 1, 1, 1, 0,
                                                                               GridBagConstraints.NORTHWEST,
                                                                               GridBagConstraints.HORIZONTAL,
                                                                               new Insets( index == 0 ? 0 : 10, 0, 0, 0 ),
                                                                               0, 0 ) );
                    addActionButton( row, dbValidationMsg, currentPanel, nodes[index] );
                }
                else if( type.equalsIgnoreCase( "AvailableProcessors" ) )
                {
                    JLabel avail = new JLabel();
                    // Read once while the form is built; the label shows the number and is not an
                    // editable setting.
                    int availableProcessors = Runtime.getRuntime().availableProcessors();
                    avail.setText( String.valueOf( availableProcessors ) );
                    avail.setName( key );
                    configureComponent( nodes[index], avail, isPlus, isCluster, isSite, toolTipInfo );
                    currentPanel.add( avail, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                    addActionButton( row, avail, currentPanel, nodes[index] );
                }
                else if( type.equalsIgnoreCase( "LicenseText" ) )
                {
                    JLabel field = new JLabel();
                    // The label is named and read with the suffix "_validationResult", with an
                    // empty default, so its configuration key differs from the property key. It
                    // spans two columns.
                    field.setName( key + "_validationResult" );
                    applyValue( field, key + "_validationResult", "" );
                    configureComponent( nodes[index], field, isPlus, isCluster, isSite, toolTipInfo );
                    currentPanel.add( field, new GridBagConstraints( 1, row, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                    addActionButton( row, field, currentPanel, nodes[index] );
                }
                else if( type.equalsIgnoreCase( "Licensee" ) )
                {
                    JLabel field = new JLabel();
                    // Same as LicenseText, with the suffix "_licensee".
                    field.setName( key + "_licensee" );
                    applyValue( field, key + "_licensee", "" );
                    configureComponent( nodes[index], field, isPlus, isCluster, isSite, toolTipInfo );
                    currentPanel.add( field, new GridBagConstraints( 1, row, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                    addActionButton( row, field, currentPanel, nodes[index] );
                }
                else if( type.equalsIgnoreCase( "LicenseKey" ) )
                {
                    LicensePane panel = new LicensePane( true );
                    // The configured license is added to the pane before its name is set.
                    // addActionButton then adds a validate button and runs validation at once.
                    applyValue( panel, key, defaultValue );
                    panel.setName( key );
                    configureComponent( nodes[index], panel, isPlus, isCluster, isSite, toolTipInfo );
                    currentPanel.add( panel, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                    addActionButton( row, panel, currentPanel, nodes[index] );
                }
                else if( !type.equalsIgnoreCase( "RepositoryPanel" ) && !type.equalsIgnoreCase( "Repository" )
                    && !type.equalsIgnoreCase( "Permissions" ) && !type.equalsIgnoreCase( "SystemPermissions" )
                    && !type.equalsIgnoreCase( "Group" ) && !type.equalsIgnoreCase( "PlusFeatureHint" ) )
                {
                    JTextField field = new JTextField( 10 );
                    field.setName( key );
                    configureComponent( nodes[index], field, isPlus, isCluster, isSite, toolTipInfo );
                    applyValue( field, key, defaultValue );
                    currentPanel.add( field, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                                         ? 0
                                                                         : 10, 0, 0, 0 ), 0, 0 ) );
                    addActionButton( row, field, currentPanel, nodes[index] );
                }
            }
            // Advances for every property that wasn't skipped, even one without a type, leaving an
            // empty grid row that GridBagLayout ignores.
            row++;
        }
        if( editable )
        {
            // The add row uses gridy 500 in contentPanel, which keeps it below any row with a
            // smaller gridy; the two empty labels hold columns 0 and 1 open.
            contentPanel.add( new JLabel(), new GridBagConstraints( 0, 500, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                                    GridBagConstraints.HORIZONTAL,
                                                                    new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            contentPanel.add( new JLabel(), new GridBagConstraints( 1, 500, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                    GridBagConstraints.HORIZONTAL,
                                                                    new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            JButton but = new JButton( Main.getIcon( "neu.gif" ) );
            but.setName( "addField" );
            but.addActionListener( this );
            contentPanel.add( but, new GridBagConstraints( 2, 500, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                           GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ),
                                                           0, 0 ) );
        }

        // give all labels of the first column the same width
        if( graphics != null )
        {
            // Adds 30 pixels of padding to the widest label; for example a widest text of 120
            // pixels gives 150.
            labelWidth += 30;
            for( Node node : nodes )
            {
                if( xmlUtil.hasAttribute( node, "key" ) )
                {
                    String key = xmlUtil.getAttribute( node, "key" );
                    if( key.equals( "application" ) )
                    {
                        continue;
                    }
                    // Fetches every component registered under this key; only JLabels in column 0
                    // are resized, so editors, buttons and column-1 labels are left alone.
                    ArrayList<JComponent> compList = context.getComponentManager().getComponentsByKey( key, true );
                    for( JComponent licence : compList )
                    {
                        if( licence instanceof JLabel )
                        {
                            JLabel labelOld = (JLabel)licence;
                            // Assumes the label's parent uses GridBagLayout, which holds for the
                            // rows built by this class.
                            GridBagLayout layout = (GridBagLayout)labelOld.getParent().getLayout();
                            GridBagConstraints constraints = layout.getConstraints( labelOld );
                            if( constraints.gridx == 0 )
                            {
                                int insetGroup = 0;
                                // Labels whose grandparent isn't an ExpandableComponent get 15
                                // more pixels once any group exists. With the example above that
                                // is 150 for labels whose grandparent is an ExpandableComponent
                                // and 165 for the others.
                                Container tmp = licence.getParent() != null ? licence.getParent().getParent() : null;
                                if( tmp == null || !( tmp instanceof ExpandableComponent ) )
                                {
                                    if( wrapped )
                                    {
                                        insetGroup = 15;
                                    }
                                }
                                // Only the width is forced; the preferred height is kept.
                                labelOld.setPreferredSize( new Dimension( labelWidth + insetGroup, labelOld
                                    .getPreferredSize().height ) );
                            }
                        }
                    }
                }
            }
            // Lays the panel out again so the new preferred widths take effect.
            validate();
        }
    }

    /**
     * Registered a GUI component for the further processing.
     * <p>
     * 
     * @param node The related config node.
     * @param index The property index.
     * @param component The added component.
     */
    private void registerComponent( Node node, int index, JComponent component )
    {
        // Reuses the existing list for the index when there is one, so all components of one
        // property end up in a single list.
        ArrayList<JComponent> component2 = new ArrayList<JComponent>();
        Integer index2 = Integer.valueOf( index );
        if( componentsByIndex.containsKey( index2 ) )
        {
            component2 = componentsByIndex.get( index2 );
        }
        component2.add( component );
        componentsByIndex.put( index2, component2 );
        // The node is overwritten on each call, but every call for one index passes the same
        // property node.
        nodesByIndex.put( index2, node );
    }

    /**
     * Configure the swing component.
     * <p>
     * 
     * @param node The configuration node
     * @param comp The swing component.
     * @param isPlus True if the configuration is a plus configuration.
     * @param isCluster True if the configuration must be used with an serialized configuration instance.
     * @param isSite True if the configuration must be used as a site configuration.
     * @param toolTipInfo The tooltip information.
     */
    private void configureComponent( Node node, JComponent comp, boolean isPlus, boolean isCluster, boolean isSite,
                                     String toolTipInfo )
    {
        // Typing in any configured component reaches keyTyped, which marks the configuration as
        // changed.
        comp.addKeyListener( this );
        if( editable )
        {
            // Registration uses the property index, not the field row, so all components of one
            // property share a map key. The delete button carries the same index as its action
            // command, which lets delField remove the whole row together.
            registerComponent( node, index, comp );
        }
        if( toolTipInfo != null && !toolTipInfo.equals( "" ) )
        {
            // The tooltip is wrapped in html tags so the bold markup and line breaks from
            // buildFields are rendered.
            comp.setToolTipText( "<html>" + toolTipInfo + "</html>" );
        }
        // Combo boxes and checkboxes report selection changes to actionPerformed, which marks the
        // value as changed.
        if( comp instanceof JComboBox )
        {
            ( (JComboBox<?>)comp ).addActionListener( this );
        }
        // The listener goes on the inner number field, because that is where typing happens.
        if( comp instanceof LengthField )
        {
            ( (LengthField)comp ).getNumberField().addKeyListener( this );
        }
        if( comp instanceof JCheckBox )
        {
            ( (JCheckBox)comp ).addActionListener( this );
        }

        // These widgets report their own events, such as license and permission changes, which
        // propertyChange turns into context flags.
        if( comp instanceof LicensePane )
        {
            ( (LicensePane)comp ).addPropertyChangeListener( this );
        }
        if( comp instanceof PermissionsWidget )
        {
            ( (PermissionsWidget)comp ).addPropertyChangeListener( this );
        }
        if( comp instanceof RepositoryPanel )
        {
            ( (RepositoryPanel)comp ).addPropertyChangeListener( this );
        }
        if( comp instanceof RepositoryWidget )
        {
            ( (RepositoryWidget)comp ).addPropertyChangeListener( this );
        }
        if( comp instanceof PermissionTreePanel )
        {
            ( (PermissionTreePanel)comp ).addPropertyChangeListener( this );
        }
        // Only named components are registered with the component manager, together with their
        // node. A group title built without a key, for example, stays unregistered.
        if( comp.getName() != null )
        {
            context.getComponentManager().addComponent( comp );
            context.getComponentManager().addNode( node );
        }
        // The plus, cluster and site flags only add the component to the matching list of the
        // component manager.
        if( isPlus )
        {
            context.getComponentManager().addPlusComponent( comp );
        }
        if( isCluster )
        {
            context.getComponentManager().addClusterComponent( comp );
        }
        if( isSite )
        {
            context.getComponentManager().addSiteComponent( comp );
        }
    }

    /**
     * Additional to the main swing component the advance config node is configured. This is a mainly used for buttons.
     * <p>
     * It creates a button by the XML configuration. This button enables complex actions for a property.
     * 
     * @param index The row index.
     * @param comp The main swing component.
     * @param parent The swing parent container.
     * @param propNode The related configuration node.
     */
    private void addActionButton( int index, JComponent comp, Container parent, Node propNode )
    {
        // The attributes are read again from the node, because callers pass only the node and the
        // row.
        String key = null;
        if( xmlUtil.hasAttribute( propNode, "key" ) )
        {
            key = xmlUtil.getAttribute( propNode, "key" );
        }
        String type = null;
        if( xmlUtil.hasAttribute( propNode, "type" ) )
        {
            type = xmlUtil.getAttribute( propNode, "type" );
        }
        String bindKey = null;
        if( xmlUtil.hasAttribute( propNode, "bindkey" ) )
        {
            bindKey = xmlUtil.getAttribute( propNode, "bindkey" );
        }
        boolean isPlus = false;
        if( xmlUtil.hasAttribute( propNode, "isPlus" ) )
        {
            isPlus = xmlUtil.getAttribute( propNode, "isPlus" ).equalsIgnoreCase( "true" );
        }
        boolean isCluster = false;
        if( xmlUtil.hasAttribute( propNode, "isCluster" ) )
        {
            isCluster = xmlUtil.getAttribute( propNode, "isCluster" ).equalsIgnoreCase( "true" );
        }
        boolean isSite = false;
        if( xmlUtil.hasAttribute( propNode, "isSite" ) )
        {
            isSite = xmlUtil.getAttribute( propNode, "isSite" ).equalsIgnoreCase( "true" );
        }
        boolean multiLines = false;
        if( xmlUtil.hasAttribute( propNode, "multiLines" ) )
        {
            multiLines = xmlUtil.getAttribute( propNode, "multiLines" ).equalsIgnoreCase( "true" );
        }

        // Without both a type and a key no button is made.
        if( type == null || key == null )
        {
            return;
        }
        if( type.equalsIgnoreCase( "Directory" ) || type.equalsIgnoreCase( "File" ) )
        {
            JButton but = null;
            int cbtype = 0;
            // A multi-line path field gets an "add" button with mode 3, a single-line one a
            // "browse" button with mode 0; no bindkey is passed.
            if( multiLines )
            {
                String name = Messages.getMsg( "global.add" );
                but = new JButton( name );
                cbtype = 3;
            }
            else
            {
                String name = Messages.getMsg( "global.browse" );
                but = new JButton( name );
            }
            but.setName( key );
            // Buttons go into column 2 of the given row, with the same top gap as the other
            // columns.
            parent.add( but, new GridBagConstraints( 2, index, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                         ? 0
                                                         : 10, 10, 0, 0 ), 0, 0 ) );
            but.addActionListener( new ConfigButtonAction( cbtype, comp, type, null, context, this ) );
            configureComponent( propNode, but, isPlus, isCluster, isSite, null );
        }
        if( type.equalsIgnoreCase( "LicenseKey" ) )
        {
            String name = Messages.getMsg( "global.validate" );
            JButton but = new JButton( name );
            but.setName( key );
            parent.add( but, new GridBagConstraints( 2, index, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                         ? 0
                                                         : 10, 10, 0, 0 ), 0, 0 ) );
            ConfigButtonAction configButtonAction = new ConfigButtonAction( 1, comp, type, null, context, this );
            but.addActionListener( configButtonAction );
            // The event carries the action command "silent" and is registered with the context
            // before it is executed right away, so the license is validated once while the form is
            // built.
            ActionEvent event = new ActionEvent( but, ActionEvent.ACTION_PERFORMED, "silent" );
            context.registerButtonAction( configButtonAction, event );
            context.executeButtonAction( configButtonAction, event );
            configureComponent( propNode, but, isPlus, isCluster, isSite, null );
        }
        if( type.equalsIgnoreCase( "KeystoreValidateButton" ) )
        {
            String name = Messages.getMsg( "global.validate" );
            JButton but = new JButton( name );
            but.setName( key );
            // Keystore validation uses mode 5 and, unlike the browse buttons, passes the bindkey.
            but.addActionListener( new ConfigButtonAction( 5, comp, type, bindKey, context, this ) );
            parent.add( but, new GridBagConstraints( 2, index, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                         ? 0
                                                         : 10, 10, 0, 0 ), 0, 0 ) );
            configureComponent( propNode, but, isPlus, isCluster, isSite, null );
        }
        if( type.equalsIgnoreCase( "DbCacheValidateButton" ) )
        {
            String name = Messages.getMsg( "global.validate" );
            JButton but = new JButton( name );
            but.setName( key );
            // Database cache validation uses mode 6 and also passes the bindkey.
            but.addActionListener( new ConfigButtonAction( 6, comp, type, bindKey, context, this ) );
            parent.add( but, new GridBagConstraints( 2, index, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                     GridBagConstraints.HORIZONTAL, new Insets( index == 0
                                                         ? 0
                                                         : 10, 10, 0, 0 ), 0, 0 ) );
            configureComponent( propNode, but, isPlus, isCluster, isSite, null );
        }
    }

    /**
     * Applies the current configuration, or the default configuration, to a Swing component.
     * <p>
     * 
     * @param comp The component.
     * @param key The property name to get the configuration.
     * @param defaultWert The default value.
     */
    private void applyValue( JComponent comp, String key, String defaultWert )
    {
        // The component is recorded even when there is no configuration to read from.
        components.add( comp );
        if( configuration != null )
        {
            // The configured value wins; the default is used only when the key has no value.
            String wert = configuration.get( key );
            if( wert == null )
            {
                wert = defaultWert;
            }
            // The first non-button component that gets a value is stored once in the context;
            // later calls leave it unchanged.
            if( !( comp instanceof JButton ) && context.getFirstComponent() == null )
            {
                context.setFirstComponent( comp );
            }

            if( comp instanceof LengthField )
            {
                double size = 0.0;
                try
                {
                    // A value that isn't a number falls back to the default. If the default is no
                    // number either, size stays 0.0 and the field gets 0 twips.
                    size = Double.parseDouble( wert );
                }
                catch( NumberFormatException ex )
                {
                    try
                    {
                        size = Double.parseDouble( defaultWert );
                    }
                    catch( NumberFormatException ex2 )
                    {
                        // nothing
                    }
                }
                ( (LengthField)comp ).setTwips( (int)Math.round( Unit.PIXEL.getFactor() * size ) );
            }
            else if( comp instanceof PermissionsWidget )
            {
                ( (PermissionsWidget)comp ).setValue( wert );
            }
            else if( comp instanceof PermissionTreePanel )
            {
                ( (PermissionTreePanel)comp ).setValue( wert );
            }
            else if( comp instanceof RepositoryPanel )
            {
                ( (RepositoryPanel)comp ).setValue( wert );
            }
            else if( comp instanceof RepositoryWidget )
            {
                ( (RepositoryWidget)comp ).setValue( wert );
            }
            else if( comp instanceof LicensePane )
            {
                ( (LicensePane)comp ).addNewLicense( wert, true );
            }
            else if( comp instanceof JPasswordField )
            {
                // Stored passwords are decrypted before display, except for "cache.db.password",
                // which is shown as stored.
                String wertDecrypted = wert;
                if( !"cache.db.password".equals( key ) )
                {
                    wertDecrypted = BaseUtils.decrypt( wert );
                }
                ( (JPasswordField)comp ).setText( wertDecrypted );
            }
            else if( comp instanceof JTextField )
            {
                ( (JTextField)comp ).setText( wert );
            }
            else if( comp instanceof JTextArea )
            {
                ( (JTextArea)comp ).setText( wert == null ? null : wert.replaceAll( "([,;])\\s*", "$1\n" ) );
            }
            else if( comp instanceof JCheckBox )
            {
                ( (JCheckBox)comp ).setSelected( wert.equalsIgnoreCase( "true" ) );
            }
            else if( comp instanceof JComboBox )
            {
                // Selects the item whose value equals the stored one. The loop doesn't stop, so
                // the last match wins, and with no match the current selection stays.
                JComboBox<?> cb = (JComboBox<?>)comp;
                for( int s = 0; s < cb.getItemCount(); s++ )
                {
                    if( ( (NameValuePair)cb.getItemAt( s ) ).getValue().equals( wert ) )
                    {
                        cb.setSelectedIndex( s );
                    }
                }
            }
        }
    }

    /**
     * Applies the ip addresses to the component.
     * 
     * @param comp The component.
     */
    private void fillIpAddresses( JComponent comp )
    {
        // The address list comes from the ConfigurationManager singleton and is read on every
        // call.
        InetAddress[] ips = ConfigurationManager.getInstance().getAvailableIPAddresses();
        if( comp instanceof JTextField )
        {
            JTextField tf = (JTextField)comp;
            String text = null;
            for( int s = 0; s < ips.length; s++ )
            {
                // Joins the string forms of the addresses with "; ". For two addresses the text is
                // "<first>; <second>"; with none the text is null.
                text = ( text != null ? text + "; " : "" ) + ips[s];
            }
            tf.setText( text );
            // The field only shows the addresses and can't be edited.
            tf.setEditable( false );
        }
        if( comp instanceof JTextArea )
        {
            JTextArea ta = (JTextArea)comp;
            String text = null;
            for( int s = 0; s < ips.length; s++ )
            {
                // Same as the text field case, but with one address per line.
                text = ( text != null ? text + "\n" : "" ) + ips[s];
            }
            ta.setText( text );
            ta.setEditable( false );
        }
        if( comp instanceof JComboBox )
        {
            JComboBox<NameValuePair> cb = (JComboBox<NameValuePair>)comp;
            for( int s = 0; s < ips.length; s++ )
            {
                String ip = ips[s].getHostAddress();
                // Each entry uses the host address as both its shown name and its value. The first
                // address is selected, and an empty list adds nothing.
                NameValuePair item = new NameValuePair( ip, ip );
                cb.addItem( item );
                if( s == 0 )
                {
                    cb.setSelectedItem( item );
                }
            }
        }
    }

    /**
     * Activate or deactivate all components.
     * 
     * @param components Activate or deactivate all components.
     * @param enabled True, if the components should be enabled.
     */
    public static void setComponentsEnabled( ArrayList<JComponent> components, boolean enabled )
    {
        // Iterates over a shallow copy, so changes to the passed list made during setEnabled
        // callbacks don't break the loop; null entries are skipped.
        ArrayList<JComponent> tmp = (ArrayList<JComponent>)components.clone();
        for( JComponent component : tmp )
        {
            if( component != null )
            {
                component.setEnabled( enabled );
            }
        }
    }

    /**
     * This method fills all comboboxes with the values of the <code>comboItems</code>-parameter.<br>
     * If this value is <code>true</code> than the items are added after a removal, if <code>false</code> all items only
     * will be removed.<br>
     * So each combobox is cleared at first and can set to the correct values with the second call of this methode.
     * 
     * @param comboItems Components map.
     * @param enabled True or false
     */
    public static void setComboItemsVisible( HashMap<JComboBox, ArrayList<NameValuePair>> comboItems, boolean enabled )
    {
        for( JComboBox combo : comboItems.keySet() )
        {
            ArrayList<NameValuePair> items = comboItems.get( combo );
            for( NameValuePair nvp : items )
            {
                // Each listed item is removed and, when enabled, added again at the end. A combo
                // [A, B, C] with list [B] becomes [A, C, B] for true and [A, C] for false.
                combo.removeItem( nvp );
                if( enabled )
                {
                    combo.addItem( nvp );
                }
            }
        }
    }

    /*
     * Interface implementations ******************************************************************
     */

    /**
     * Behaviours:
     * <p>
     * Add a new property name.<br>
     * Remove a property name.<br>
     * 
     * @param ae the ActionEvent
     */
    @Override
    public void actionPerformed( ActionEvent ae )
    {
        if( ae.getSource() instanceof JComponent )
        {
            // Every component event is reported to the component manager first, before the button
            // handling below.
            context.getComponentManager().componentActionPerformed( (JComponent)ae.getSource() );
        }
        if( ae.getSource() instanceof JButton )
        {
            JButton but = (JButton)ae.getSource();
            // Buttons are told apart by name; any other button, such as browse or validate, gets
            // only the manager call above.
            if( but.getName().equals( "addField" ) )
            {
                PropertyNameDialog dlg = new PropertyNameDialog( context.getDialogOwner(), context );
                // Only a dialog result of 1 adds the property; any other result just disposes the
                // dialog.
                if( dlg.showDialog() == 1 )
                {
                    String name = dlg.getPropertyName();
                    dlg.dispose();
                    JLabel label =
                        new JLabel(
                                    ( Messages.existsMsg( this.label + "." + name )
                                                                                   ? Messages.getMsgWithColon( this.label
                                                                                       + "." + name ) : name + ":" ) );
                    label.setName( name );
                    // The new property is stored as a "property" element with key and label set to
                    // the entered name and type "String", appended to the category node.
                    Element propNode = xmlUtil.getDocument().createElement( "property" );
                    propNode.setAttribute( "key", name );
                    propNode.setAttribute( "label", name );
                    propNode.setAttribute( "type", "String" );
                    configNode.appendChild( propNode );
                    context.getPropertyKeys().add( name );
                    // Raising index first makes the label, text field and delete button all
                    // register under a new index, which is also the delete button's action
                    // command.
                    index++;
                    // The new row goes into contentPanel at the current row, with the same label,
                    // editor and button columns as rows built from XML.
                    contentPanel.add( label, new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                                     GridBagConstraints.HORIZONTAL, new Insets(
                                                                         index == 0 ? 0 : 10, 0, 0, 10 ), 0, 0 ) );
                    configureComponent( propNode, label, false, false, false, null );
                    JTextField ttf = new JTextField();
                    ttf.setName( name );
                    configureComponent( propNode, ttf, false, false, false, null );
                    // The text field is added to the components list directly, since applyValue
                    // isn't called for an added property.
                    components.add( ttf );
                    contentPanel.add( ttf, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                   GridBagConstraints.HORIZONTAL, new Insets(
                                                                       index == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
                    JButton delb = new JButton( Main.getIcon( "delete_16.gif" ) );
                    delb.setName( "delField" );
                    delb.setActionCommand( "" + index );
                    delb.addActionListener( this );
                    contentPanel.add( delb, new GridBagConstraints( 2, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                                    GridBagConstraints.HORIZONTAL, new Insets(
                                                                        index == 0 ? 0 : 10, 10, 0, 0 ), 0, 0 ) );
                    configureComponent( propNode, delb, false, false, false, null );
                    // Moves row on, so a second added property gets its own row.
                    row++;
                    // updateUI re-creates the UI delegates of the panel so the new row is shown.
                    contentPanel.updateUI();
                    // An added property counts as a change to the configuration as a whole; the
                    // value-changed flag isn't set.
                    context.getChangeTracker().setChanged( true );
                    context.setModified( true );
                }
                else
                {
                    dlg.dispose();
                }
            }
            if( but.getName().equals( "delField" ) )
            {
                if( JOptionPane.showConfirmDialog( this, Messages.getMsg( "property_naming.confirm.question" ),
                                                   Messages.getMsg( "property_naming.confirm.title" ),
                                                   JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                {
                    // The action command holds the property index that was current when the button
                    // was built, and componentsByIndex is keyed by that index. Indexes only ever
                    // grow, so each index is used by exactly one set of components.
                    Integer index = Integer.valueOf( ae.getActionCommand() );
                    if( componentsByIndex.containsKey( index ) )
                    {
                        // Each component of the row is removed from the panel, from the components
                        // list, from the component manager, and its name from the property keys.
                        ArrayList<JComponent> components2 = componentsByIndex.get( index );
                        for( int i = 0; i < components2.size(); i++ )
                        {
                            JComponent component = components2.get( i );
                            contentPanel.remove( component );
                            components.remove( component );
                            context.getComponentManager().removeComponent( component );
                            context.getPropertyKeys().remove( component.getName() );
                        }
                        componentsByIndex.remove( index );
                        if( nodesByIndex.containsKey( index ) )
                        {
                            Node node = nodesByIndex.get( index );
                            context.getComponentManager().removeNode( node );
                            try
                            {
                                // A DOMException or other runtime exception, for example when the
                                // node isn't a direct child of configNode, is ignored; the row is
                                // gone from the form either way.
                                configNode.removeChild( node );
                            }
                            catch( DOMException dom )
                            {
                                // not relevant
                            }
                            catch( RuntimeException run )
                            {
                                // not relevant
                            }
                            nodesByIndex.remove( index );
                        }
                    }
                    contentPanel.updateUI();
                    context.getChangeTracker().setChanged( true );
                    context.setModified( true );
                }
            }
        }
        else
        {
            // Non-button sources, such as checkboxes and combo boxes, change a value, so the
            // value-changed flag is set as well.
            context.getChangeTracker().setChanged( true );
            context.getChangeTracker().setValueChanged( true );
            context.setModified( true );
        }
    }

    @Override
    public void keyPressed( KeyEvent e )
    {
    }

    @Override
    public void keyReleased( KeyEvent e )
    {
        // Typing a comma or semicolon in a text area inserts a line break at the caret, matching
        // the one-entry-per-line layout that applyValue produces.
        if( e.getKeyChar() == ',' || e.getKeyChar() == ';' )
        {
            if( e.getSource() instanceof JTextArea )
            {
                JTextArea area = (JTextArea)e.getSource();
                area.insert( "\n", area.getCaretPosition() );
            }
        }
    }

    @Override
    public void keyTyped( KeyEvent e )
    {
        // Every typed key in a configured component marks the configuration as changed, even if
        // the text ends up the same.
        context.getChangeTracker().setChanged( true );
        context.setModified( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // Property names are compared exactly; unknown event names are ignored.
        if( evt.getPropertyName().equals( "LicenseEvent" ) )
        {
            context.getChangeTracker().setChanged( true );
            context.setModified( true );
        }
        else if( evt.getPropertyName().equals( "LicenseChanged" ) )
        {
            context.getChangeTracker().setChanged( true );
            context.setModified( true );
            // Besides the change flags, a changed license is passed on to the context.
            context.licenseChanged();
        }
        else if( evt.getPropertyName().equals( "PermissionChangeEventGlobal" ) )
        {
            context.getChangeTracker().setChanged( true );
            context.setModified( true );
        }
        else if( evt.getPropertyName().equals( "PermissionChangeEventFolder" ) )
        {
            // A folder permission change only sets the permissions-changed flag and doesn't mark
            // the configuration as modified.
            context.setPermissionsChanged( true );
        }
        else if( evt.getPropertyName().equals( "PermissionSaveEvent" ) )
        {
            // A permission save clears the permissions-changed flag again.
            context.setPermissionsChanged( false );
        }
        else if( evt.getPropertyName().equals( "RepositoryChangedEvent" ) )
        {
            // Repository and system permission changes mark the configuration as changed and
            // modified, like a license event.
            context.getChangeTracker().setChanged( true );
            context.setModified( true );
        }
        else if( evt.getPropertyName().equals( "SystemPermissionChangeEvent" ) )
        {
            context.getChangeTracker().setChanged( true );
            context.setModified( true );
        }
    }
}
