/*
 * Builds a scrolling Swing form for one configuration category, driven by an XML category node.
 * Each property child node becomes a row: a label or full-width widget, an input control chosen by
 * its "type" attribute, and sometimes an action button, all laid out with GridBagLayout and
 * optionally grouped into expandable sections. Each input is filled from the host dialog's
 * Configuration, falling back to the node's default, and is registered with the host's validator
 * by key and by its plus, cluster and site flags. Key, action and property-change events from the
 * widgets come back to this panel, which marks the host and its controller as modified. In admin
 * mode, rows can also be added and deleted at runtime through per-row maps that link each row's
 * components to its XML node.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.swing.control.ControlPanel;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.widget.LicensePane;
import com.inet.report.config.gui.widget.PermissionPanel;
import com.inet.report.config.gui.widget.PermissionsPanel;
import com.inet.report.config.gui.widget.RepositoryPanel;
import com.inet.report.config.gui.widget.UrlPermissionPanel;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.MeasureUnit;
import com.inet.report.config.util.misc.UnitValueField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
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
import java.util.Set;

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

//unterklasse die die UI produziert
public class ConfigCategoryPanel extends ControlPanel implements KeyListener, ActionListener, PropertyChangeListener {
	/**
	 * Returned by getDescription and set only through setDescription; the local of the same name
	 * in buildFields is unrelated.
	 */
	private String description = "";
	private Icon icon;
	/**
	 * Category node whose property children define the rows; the add-field handler appends new
	 * property elements to it and the delete handler removes them.
	 */
	private Node node;
	private XmlConfigReader xmlHelper;
	private Configuration configuration;
	/**
	 * Components that received a value through applyValue, plus text fields added at runtime;
	 * getInputComponents hands out this live list itself.
	 */
	private ArrayList components = new ArrayList();
	private ConfigurationDialog host;
	/**
	 * Read while building and registering, so it must be set before initialize runs; calling
	 * setEditable later does not add or remove existing buttons.
	 */
	private boolean editable = false;
	/**
	 * Current grid row inside groupPanel: reset to 0 at each Group, incremented after every
	 * processed property, and reused by the add-field handler as the next row index.
	 */
	private int newRows;
	private JPanel panel;
	/**
	 * Index of the property being built, kept as a field so the add-field handler can bump it past
	 * 0 and always give runtime rows a 10-pixel top inset.
	 */
	private int ai;
	/**
	 * Maps a row number to the list of components placed in that row; filled only in editable mode
	 * and looked up by the delete button's action command.
	 */
	private HashMap componentsByRow = new HashMap();
	/**
	 * Maps a row number to the property node of that row; when several registrations share a row,
	 * the last one is kept.
	 */
	private HashMap nodesByRow = new HashMap();
	/**
	 * Category "label" attribute, used as the prefix of every Localizer key; when absent it stays
	 * null and the concatenated keys start with "null.".
	 */
	private String labelKey;
	/**
	 * Container that receives new rows; it starts as the top-level panel and is replaced by the
	 * content panel of each Group.
	 */
	private JPanel groupPanel;
	/**
	 * Widest measured label text in pixels; after the build loop it gets 30 pixels of padding and
	 * becomes the common width of the label column.
	 */
	private int maxLable;

	/**
	 * The host's configuration is fetched before initialize because applyValue reads it while the
	 * fields are built, and isAdmin decides whether delete and add buttons are created.
	 */
	public ConfigCategoryPanel(XmlConfigReader xmlHelper, Node node, ConfigurationDialog host, boolean isAdmin) {
		super( "" );
		this.xmlHelper = xmlHelper;
		this.node = node;
		this.host = host;
		configuration = host.getConfiguration();
		editable = isAdmin;
		initialize();
	}

	/**
	 * Binds the keys with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so they work while any child field
	 * has focus, then builds the scroll container and the fields.
	 */
	private void initialize() {
		//Tastenbelegungen: Escape, Enter und F1 lösen jeweils eine Aktion aus.
		//die KeyStroke ist ein Aufruf auf diese
		KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		InputMap im = getInputMap( javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		im.put( escape, "escape" );
		// Old value null and new value "FIRE" always differ, so every press of the key notifies
		// property listeners instead of being dropped as an unchanged value.
		getActionMap().put( "escape", new AbstractAction() {
			//Beip betätigen der Escape Taste und dann wird diese Funktion aufgerufen und führt ein firePropertyChange() aus.
			public void actionPerformed( ActionEvent evt ) {
				//fireProperyChange bedeutet das man einen Eintrag in einem Event produzieren kann
				firePropertyChange( "ROLLBACK", null, "FIRE" );
			}
		} );
		KeyStroke enter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
		im.put( enter, "enter" );
		getActionMap().put( "enter", new AbstractAction() {
			public void actionPerformed( ActionEvent evt ) {
				firePropertyChange( "COMMIT", null, "FIRE" );
			}
		} );

		KeyStroke popup = KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 );
		im.put( popup, "f1" );
		getActionMap().put( "f1", new AbstractAction() {
			public void actionPerformed( ActionEvent evt ) {
				host.getProgress().showHelp();//Hilfe-Taste
			}
		} );

		// The scroll pane loses its borders so the form sits flush, and the 5-pixel unit increment
		// sets the distance moved by one scroll-arrow step.
		JScrollPane sroll = new JScrollPane();
		sroll.setViewportBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		//Keine Rahmen vom Rand
		sroll.setBorder( null );
		//für die beiden Scroll Bars
		sroll.getVerticalScrollBar().setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
		sroll.getVerticalScrollBar().setUnitIncrement( 5 );//Wie viele Ttpe man damit scrollt
		sroll.getHorizontalScrollBar().setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

		panel = new JPanel();
		panel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
		panel.setOpaque( true );
		groupPanel = panel;

		// Putting the form in NORTH keeps it at its preferred height at the top; the empty CENTER
		// panel takes the extra vertical space so rows are not stretched.
		JPanel layoutPanel = new JPanel( new BorderLayout() );
		layoutPanel.setOpaque( true );
		//add is BorderLayout
		layoutPanel.add( new JPanel(), BorderLayout.CENTER );
		layoutPanel.add( panel, BorderLayout.NORTH );

		sroll.setViewportView( layoutPanel );

		setLayout( new BorderLayout() );
		add( sroll, BorderLayout.CENTER );
		//Hier werden die Felder aus dem Knoten erzeugt
		buildFields( node );
		// Deferred onto the event thread after pending events, so the restricted components are
		// disabled only once this panel has been fully constructed.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				setComponentsEnabled( host.getValidator().getRestrictedComponents(), false );
			}
		} );
	}

	public String getLabelKey() {
		return labelKey;
	}

	public void setEditable( boolean flag ) {
		this.editable = flag;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void cleanUp() {
	}

	public Icon getIcon() {
		return icon;
	}

	public String getDescription() {
		return description;
	}

	public void setIcon( Icon icon ) {
		this.icon = icon;
	}

	public void setDescription( String desc ) {
		this.description = desc;
	}

	/**
	 * The help topic is the component name set by the caller, not the category label.
	 */
	public String help() {
		return getName();
	}

	public ArrayList getInputComponents() {
		return components;
	}

	//node ist z.B. Allgemein
	private void buildFields( Node node ) {
		// For each property, reads its attributes, builds tooltip and help text, then runs two
		// type dispatch chains: the first places the left column (label, or a full-width widget
		// for group, panel and button types), the second places the input in column 1 and any
		// action button in column 2.
		panel.setLayout( new GridBagLayout() );
		//Graphics des Hauptfensters, um die Breite der Beschriftungen zu messen
		Graphics g = host.getMainFrame().getGraphics();
		//Ob man sich eine Gruppe befindet
		boolean showIndent = false;
		labelKey = null;
		if( xmlHelper.hasAttribute( node, "label" ) ) { //label ist z.B. Dateien
			labelKey = xmlHelper.getAttribute( node, "label" );
		}
		// Category help is registered only when a translated help text exists for the category
		// label.
		if( Localizer.hasKey( labelKey + ".help" ) ) {
			host.getProgress().addHelp( Localizer.translate( labelKey + ".title" ), "$$CATEGORYDESCRIPTION$$", Localizer.translate( labelKey + ".help" ) );
		}

		newRows = 0;
		String groupTitle = null;
		//Knoten Level kleiner, also noch einen Level tiefer
		Node[] node2 = xmlHelper.getPropertyNodes( node );
		// Uses the field ai as the counter so branch code and inset checks can test for the first
		// property.
		for( ai = 0; ai < node2.length; ai++ ) {
			//Den Key auslesen
			String key = null;
			if( xmlHelper.hasAttribute( node2[ai], "key" ) ) {
				key = xmlHelper.getAttribute( node2[ai], "key" );
			}
			//Es würden nicht alle Einträge "application" verarbeitet
			if( key != null && key.equals( "application" ) ) {
				continue;
			}
			String type = null;
			if( xmlHelper.hasAttribute( node2[ai], "type" ) ) {
				type = xmlHelper.getAttribute( node2[ai], "type" );
			}
			String defaultValue = null;
			if( xmlHelper.hasAttribute( node2[ai], "defaultvalue" ) ) {
				defaultValue = xmlHelper.getAttribute( node2[ai], "defaultvalue" );
			}
			String defaultLabel = null;
			if( xmlHelper.hasAttribute( node2[ai], "label" ) ) {
				defaultLabel = xmlHelper.getAttribute( node2[ai], "label" );
			}
			String helplabel = null;
			if( xmlHelper.hasAttribute( node2[ai], "helplabel" ) ) {
				helplabel = xmlHelper.getAttribute( node2[ai], "helplabel" );
			}
			String tooltiplabel = null;
			if( xmlHelper.hasAttribute( node2[ai], "tooltiplabel" ) ) {
				tooltiplabel = xmlHelper.getAttribute( node2[ai], "tooltiplabel" );
			}
			boolean isPlus = false;
			if( xmlHelper.hasAttribute( node2[ai], "isPlus" ) ) {
				isPlus = xmlHelper.getAttribute( node2[ai], "isPlus" ).equalsIgnoreCase( "true" );
			}
			boolean isCluster = false;
			if( xmlHelper.hasAttribute( node2[ai], "isCluster" ) ) {
				isCluster = xmlHelper.getAttribute( node2[ai], "isCluster" ).equalsIgnoreCase( "true" );
			}
			//Zusätzliche Flags: Plus und/oder Cluster
			boolean isSite = false;
			if( xmlHelper.hasAttribute( node2[ai], "isSite" ) ) {
				isSite = xmlHelper.getAttribute( node2[ai], "isSite" ).equalsIgnoreCase( "true" );
			}

			String bindkey = null;
			if( xmlHelper.hasAttribute( node2[ai], "bindkey" ) ) {
				bindkey = xmlHelper.getAttribute( node2[ai], "bindkey" );
			}
			boolean isMultiLine = false;
			if( xmlHelper.hasAttribute( node2[ai], "multiLines" ) ) {
				isMultiLine = xmlHelper.getAttribute( node2[ai], "multiLines" ).equalsIgnoreCase( "true" );
			}
			// Value child nodes turn a property into a combo box in the second chain and are also
			// used to translate the default value.
			Node[] values = xmlHelper.getValueNodes( node2[ai] );
			if( key != null ) {
				host.getKnownKeys().add( key );
			}
			// Tooltip aus tooltiplabel, sonst aus <labelKey>.tooltip.<label>
			String tooltip = null;
			if( tooltiplabel != null && Localizer.hasKey( tooltiplabel ) ) {
				tooltip = Localizer.translate( tooltiplabel );
			}
			// Fallback key example: category label "general" and property label "port" give
			// "general.tooltip.port"; the help text uses the same pattern with ".help.".
			if( tooltip == null && Localizer.hasKey( labelKey + ".tooltip." + defaultLabel ) ) {
				tooltip = Localizer.translate( labelKey + ".tooltip." + defaultLabel );
			}
			String description = null;
			if( helplabel != null && Localizer.hasKey( helplabel ) ) {
				description = Localizer.translate( helplabel );
			}
			if( description == null && Localizer.hasKey( labelKey + ".help." + defaultLabel ) ) {
				description = Localizer.translate( labelKey + ".help." + defaultLabel );
			}

			// The XML default is replaced by locale: a default country of US or Canada gives "1",
			// any other country, including an empty one, gives "9".
			if( key != null && key.equals( "default_PaperSize" ) ) {
				final String country = Locale.getDefault().getCountry();
				if( country == null
					|| !( country.equals( Locale.US.getCountry() ) || country.equals( Locale.CANADA.getCountry() ) ) ) {
					defaultValue = "9";
				} else {
					defaultValue = "1"; // US und Kanada
				}
			}

			// Appends the default to tooltip and help text, shown as the translated label of the
			// value node whose value matches; if several match the last wins, and Fontsize adds
			// the pixel unit.
			if( defaultValue != null && !defaultValue.equals( "" ) ) {
				String newDefaultValue = defaultValue;
				if( values.length > 0 ) {
					for( int i = 0; i < values.length; i++ ) {
						if( ( xmlHelper.hasAttribute( values[i], "value" ) )
							&& ( xmlHelper.getAttribute( values[i], "value" ).equals( defaultValue ) )
							&& ( xmlHelper.hasAttribute( values[i], "label" ) ) ) {
							// Example: defaultvalue "2" with a value node value="2" label="high"
							// yields translate(labelKey + "." + defaultLabel + ".high").
							newDefaultValue = Localizer.translate( labelKey + "." + defaultLabel + "." + xmlHelper.getAttribute(
								values[i], "label" ) );
						}
					}
				}
				if( type != null && type.equalsIgnoreCase( "Fontsize" ) ) {
					newDefaultValue += " " + Localizer.translate( "unit.pixel" );
				}
				// The tooltip is HTML; registerComponent wraps it in html tags.
				if( tooltip != null && !tooltip.equals( "" ) ) {
					tooltip += "<br><br><b>" + Localizer.translate( "category_select.defaultValue" ) + ": " + newDefaultValue
						+ "</b>";
				} else {
					tooltip = "<b>" + Localizer.translate( "category_select.defaultValue" ) + ": " + newDefaultValue + "</b>";
				}
				if( description != null && !description.equals( "" ) ) {
					description += "<p><b>" + Localizer.translate( "category_select.defaultValue" ) + ": " + newDefaultValue
						+ "</b></p>";
				} else {
					description = "<p><b>" + Localizer.translate( "category_select.defaultValue" ) + ": " + newDefaultValue
						+ "</b></p>";
				}
			}

			//Wenn dort Group stehen sollte.
			if( type != null ) {
				Component c;
				// A Group starts a new content panel with rows from 0, and every following
				// property goes into it until the next Group.
				if( type.equalsIgnoreCase( "Group" ) ) {
					//Wenn kein label stehen sollte.
					if( defaultLabel == null ) {
						// Without a label the title is an empty 20-pixel-high spacer and later
						// rows get no group prefix in their help entries.
						c = new JPanel();
						( (JComponent)c ).setPreferredSize( new Dimension( c.getWidth(), 20 ) );
						groupTitle = null;
					} else {
						String title = Localizer.translate( labelKey + ".group." + defaultLabel );
						c = new InetTitleLine( title );
						groupTitle = title;
					}
					groupPanel = new JPanel();
					groupPanel.setLayout( new GridBagLayout() );
					newRows = 0;
					ExpandableComponent ec = new ExpandableComponent( "ccconfig_" + labelKey + ".group." + defaultLabel, true );
					ec.addTitle( c );
					ec.addContent( groupPanel );
					showIndent = true;
					// The top-level row is the panel's current component count, so each group
					// stacks below the previous one; only the very first property gets no top
					// inset.
					panel.add( ec,
						new GridBagConstraints( 0, panel.getComponentCount(), 3, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );

					( (JComponent)c ).setName( key );
					registerComponent( node2[ai], (JComponent)c, isPlus, isCluster, isSite, tooltip );
				} else if( type.equalsIgnoreCase( "ClusterStatisticButton" ) ) {
					JButton tempButton = new JButton( Localizer.translate( labelKey + "." + defaultLabel ) );
					tempButton.setName( key );
					tempButton.addActionListener( new ConfigActionListener( 4, tempButton, type, bindkey, host, this ) );
					registerComponent( node2[ai], (JComponent)tempButton, isPlus, isCluster, isSite, tooltip );
					groupPanel.add( tempButton,
						new GridBagConstraints( 1, newRows, 3, 1, 0, 0, GridBagConstraints.NORTHEAST,
							GridBagConstraints.NONE, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );

				} else if( type.equalsIgnoreCase( "Permissions" ) ) {
					PermissionPanel permissionPanel = new PermissionPanel();
					permissionPanel.setName( key );
					applyValue( permissionPanel, key, defaultValue );
					registerComponent( node2[ai], (JComponent)permissionPanel, isPlus, isCluster, isSite, tooltip );
					host.getProgress().addHelp( Localizer.translate( labelKey + ".title" ),
						defaultLabel != null ? ( groupTitle == null ? "" : groupTitle + ": " ) + Localizer.translate( labelKey + "."
							+ defaultLabel ) : key != null ? key : "<no label defined>", description );
					groupPanel.add( permissionPanel,
						new GridBagConstraints( 0, newRows, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
				} else if( type.equalsIgnoreCase( "RepositoryPanel" ) ) {
					RepositoryPanel repositoryPanel = new RepositoryPanel();
					repositoryPanel.setName( key );
					applyValue( repositoryPanel, key, defaultValue );
					registerComponent( node2[ai], (JComponent)repositoryPanel, isPlus, isCluster, isSite, tooltip );
					host.getProgress().addHelp( Localizer.translate( labelKey + ".title" ),
						defaultLabel != null ? ( groupTitle == null ? "" : groupTitle + ": " ) + Localizer.translate( labelKey + "."
							+ defaultLabel ) : key != null ? key : "<no label defined>", description );
					groupPanel.add( repositoryPanel,
						new GridBagConstraints( 0, newRows, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
				} else if( type.equalsIgnoreCase( "SystemPermissions" ) ) {
					PermissionsPanel permissionsPanel = new PermissionsPanel( host.getValidator() );
					permissionsPanel.setName( key );
					applyValue( permissionsPanel, key, defaultValue );
					registerComponent( node2[ai], (JComponent)permissionsPanel, isPlus, isCluster, isSite, tooltip );
					host.getProgress().addHelp( Localizer.translate( labelKey + ".title" ),
						defaultLabel != null ? ( groupTitle == null ? "" : groupTitle + ": " ) + Localizer.translate( labelKey + "."
							+ defaultLabel ) : key != null ? key : "<no label defined>", description );
					groupPanel.add( permissionsPanel,
						new GridBagConstraints( 0, newRows, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
				} else if( type.equalsIgnoreCase( "Repository" ) ) {
					UrlPermissionPanel urlPermissionPanel = new UrlPermissionPanel();
					urlPermissionPanel.setName( key );
					applyValue( urlPermissionPanel, key, defaultValue );
					registerComponent( node2[ai], (JComponent)urlPermissionPanel, isPlus, isCluster, isSite, tooltip );
					host.getProgress().addHelp( Localizer.translate( labelKey + ".title" ),
						defaultLabel != null ? ( groupTitle == null ? "" : groupTitle + ": " ) + Localizer.translate( labelKey + "."
							+ defaultLabel ) : key != null ? key : "<no label defined>", description );
					groupPanel.add( urlPermissionPanel,
						new GridBagConstraints( 0, newRows, 3, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
				} else {
					JLabel lab = new JLabel( defaultLabel != null ? ( Localizer.hasKey( labelKey + "." + defaultLabel ) ? Localizer
						.translateLabel( labelKey + "." + defaultLabel )
						: defaultLabel + ":" )
						: key != null ? key : "<no label defined>" );
					lab.setName( key );
					// Measures with the frame's font, which is used as an approximation of the
					// label's own font.
					if( g != null ) {
						FontMetrics fm = g.getFontMetrics();
						int len = fm.stringWidth( lab.getText() );
						maxLable = ( len > maxLable ) ? len : maxLable;
					}
					registerComponent( node2[ai], (JComponent)lab, isPlus, isCluster, isSite, tooltip );
					groupPanel.add( lab,
						new GridBagConstraints( 0, newRows, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 10 ), 0, 0 ) );
					host.getProgress().addHelp( Localizer.translate( labelKey + ".title" ),
						defaultLabel != null ? ( groupTitle == null ? "" : groupTitle + ": " ) + Localizer.translate( labelKey + "."
							+ defaultLabel ) : key != null ? key : "<no label defined>", description );
					// The delete button's action command holds its row number, e.g. "3", which the
					// delete handler parses to find the row's components and node.
					if( editable ) {
						JButton button = new JButton( Main.getIcon( "delete_16.png" ) );
						button.setName( "delField" );
						button.setActionCommand( "" + newRows );
						button.addActionListener( this );
						registerComponent( node2[ai], (JComponent)button, isPlus, isCluster, isSite, tooltip );
						groupPanel.add( button,
							new GridBagConstraints( 2, newRows, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
								GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 10, 0, 0 ), 0, 0 ) );
					}
				}
				// Second chain: Boolean gives a checkbox; otherwise value nodes take precedence,
				// so any typed property with values becomes a combo box before multi-line or type
				// checks.
				if( type.equalsIgnoreCase( "Boolean" ) ) {
					JCheckBox cb = new JCheckBox();
					cb.setName( key );
					cb.addActionListener( this );
					registerComponent( node2[ai], (JComponent)cb, isPlus, isCluster, isSite, tooltip );
					applyValue( cb, key, defaultValue );
					groupPanel.add( cb,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
				} else if( values.length > 0 ) {
					JComboBox cb = new JComboBox();
					cb.setName( key );
					registerComponent( node2[ai], (JComponent)cb, isPlus, isCluster, isSite, tooltip );
					for( int i = 0; i < values.length; i++ ) {
						ComboItem cbi = null;
						if( xmlHelper.hasAttribute( values[i], "label" ) && xmlHelper.hasAttribute( values[i], "value" ) ) {
							cbi = new ComboItem( Localizer.translate( labelKey + "." + defaultLabel + "."
								+ xmlHelper.getAttribute( values[i], "label" ) ), xmlHelper.getAttribute( values[i], "value" ) );
							cb.addItem( cbi );
						} else if( xmlHelper.hasAttribute( values[i], "value" ) ) {
							cbi = new ComboItem( xmlHelper.getAttribute( values[i], "value" ), xmlHelper.getAttribute( values[i], "value" ) );
							cb.addItem( cbi );
						}
						// Options marked isPlus are handed to the validator, which can remove and
						// re-add them, see setComboItemsAvailable.
						if( cbi != null ) {
							// Auswahloption wird als Plus-Option markiert:
							if( xmlHelper.hasAttribute( values[i], "isPlus" ) ) {
								boolean isUnavailablePlusOption = xmlHelper.getAttribute( values[i], "isPlus" ).equalsIgnoreCase( "true" );
								if( isUnavailablePlusOption ) {
									host.getValidator().addPlusItem( cb, cbi );
								}
							}
						}
					}
					// IPAdresses with value nodes appends the machine addresses after the XML
					// items instead of selecting a configured value.
					if( type.equalsIgnoreCase( "IPAdresses" ) ) {
						fillIpAddresses( cb );
					} else {
						applyValue( cb, key, defaultValue );
					}
					groupPanel.add( cb,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
							new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
				} else if( isMultiLine ) {
					JTextArea ta = new JTextArea( 3, 10 );
					ta.setName( key );
					registerComponent( node2[ai], (JComponent)ta, isPlus, isCluster, isSite, tooltip );
					if( type.equalsIgnoreCase( "IPAdresses" ) ) {
						fillIpAddresses( ta );
					} else {
						applyValue( ta, key, defaultValue );
					}
					groupPanel.add( new JScrollPane( ta ),
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
					addActionButtons( newRows, ta, groupPanel, node2[ai] );
				} else if( type.equalsIgnoreCase( "Fontsize" ) ) {
					UnitValueField cwb = new UnitValueField();
					cwb.setName( key );
					cwb.setUnit( MeasureUnit.PIXEL );
					applyValue( cwb, key, defaultValue );
					registerComponent( node2[ai], (JComponent)cwb, isPlus, isCluster, isSite, tooltip );
					groupPanel.add( cwb,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
				} else if( type.equalsIgnoreCase( "Password" ) ) {
					JPasswordField pf = new JPasswordField();
					pf.setName( key );
					applyValue( pf, key, defaultValue );
					registerComponent( node2[ai], (JComponent)pf, isPlus, isCluster, isSite, tooltip );
					groupPanel.add( pf,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
				} else if( type.equalsIgnoreCase( "IPAdresses" ) ) { //Javas InetAdrress
					JComboBox cb = new JComboBox();
					cb.setName( key );
					registerComponent( node2[ai], (JComponent)cb, isPlus, isCluster, isSite, tooltip );
					fillIpAddresses( cb );
					groupPanel.add( cb,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
					JButton button = new JButton( Localizer.translate( "global.generateKey" ) );
					button.setName( key );
					button.addActionListener( new ConfigActionListener( 2, cb, type, bindkey, host, this ) );
					registerComponent( node2[ai], (JComponent)button, isPlus, isCluster, isSite, tooltip );
					host.getValidator().addKeyButton( button );
					groupPanel.add( button,
						new GridBagConstraints( 2, newRows, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 10, 0, 0 ), 0, 0 ) );
				} else if( type.equalsIgnoreCase( "KeystoreValidateButton" ) ) {
					JLabel result = new JLabel();
					result.setText( Localizer.translate( "Export.sign.validateKeystore.notValidated" ) );
					result.setName( key );//Valide Keystore ja Nein?
					registerComponent( node2[ai], (JComponent)result, isPlus, isCluster, isSite, tooltip );
					groupPanel.add( result,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
					addActionButtons( newRows, result, groupPanel, node2[ai] );
				} else if( type.equalsIgnoreCase( "AvailableProcessors" ) ) {//Maximale Anzahl der Prozessoren die zur Verfügung stehen
					JLabel result = new JLabel();
					result.setText( String.valueOf( Runtime.getRuntime().availableProcessors() ) );
					result.setName( key );
					registerComponent( node2[ai], (JComponent)result, isPlus, isCluster, isSite, tooltip );
					groupPanel.add( result,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
					addActionButtons( newRows, result, groupPanel, node2[ai] );
				} else if( type.equalsIgnoreCase( "LicenseText" ) ) {
					JLabel licenseTextLabel = new JLabel();
					licenseTextLabel.setName( key + "_validationResult" );
					applyValue( licenseTextLabel, key + "_validationResult", "" );
					registerComponent( node2[ai], (JComponent)licenseTextLabel, isPlus, isCluster, isSite, tooltip );
					groupPanel.add( licenseTextLabel,
						new GridBagConstraints( 1, newRows, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
					addActionButtons( newRows, licenseTextLabel, groupPanel, node2[ai] );
				} else if( type.equalsIgnoreCase( "Licensee" ) ) {//Licensee
					JLabel licenseeLabel = new JLabel();
					licenseeLabel.setName( key + "_licensee" );
					applyValue( licenseeLabel, key + "_licensee", "" );
					registerComponent( node2[ai], (JComponent)licenseeLabel, isPlus, isCluster, isSite, tooltip );
					groupPanel.add( licenseeLabel,
						new GridBagConstraints( 1, newRows, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
					addActionButtons( newRows, licenseeLabel, groupPanel, node2[ai] );
				} else if( type.equalsIgnoreCase( "LicenseKey" ) ) {
					// if we are here just set the licenseKey and not the licenseTextKey
					LicensePane lp = new LicensePane( true );
					applyValue( lp, key, defaultValue );
					lp.setName( key );
					registerComponent( node2[ai], (JComponent)lp, isPlus, isCluster, isSite, tooltip );
					groupPanel.add( lp,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
					addActionButtons( newRows, lp, groupPanel, node2[ai] );
				} else if( type.equalsIgnoreCase( "RepositoryPanel" ) || type.equalsIgnoreCase( "Repository" )
					|| type.equalsIgnoreCase( "Permissions" ) || type.equalsIgnoreCase( "SystemPermissions" )
					|| type.equalsIgnoreCase( "Group" ) || type.equalsIgnoreCase( "ClusterStatisticButton" ) ) {
					//Here should NOT be any action !
				} else {
					JTextField tf = new JTextField( 10 );
					tf.setName( key );
					registerComponent( node2[ai], (JComponent)tf, isPlus, isCluster, isSite, tooltip );
					applyValue( tf, key, defaultValue );
					groupPanel.add( tf,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
					addActionButtons( newRows, tf, groupPanel, node2[ai] );
				}
			}
			newRows++;
		}
		// The add-field button goes on the top-level panel at grid row 500, which GridBagLayout
		// orders below every row with a smaller index.
		if( editable ) { //Button "NEU" drücken, so entsteht eine JComponent, die Rechts erscheint
			panel.add( new JLabel(), new GridBagConstraints( 0, 500, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
			panel.add( new JLabel(), new GridBagConstraints( 1, 500, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
			JButton button = new JButton( Main.getIcon( "neu.gif" ) );
			button.setName( "addField" );
			button.addActionListener( this );
			panel.add( button,
				new GridBagConstraints( 2, 500, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					new Insets( 10, 10, 0, 0 ), 0, 0 ) );
		}
		// Aligns labels: each key's components are fetched from the validator, and every label in
		// column 0 gets the common width plus the indent.
		if( g != null ) {
			maxLable += 30;
			for( int index = 0; index < node2.length; index++ ) {
				JComponent comp = null;
				String key = null;
				if( xmlHelper.hasAttribute( node2[index], "key" ) ) {
					key = xmlHelper.getAttribute( node2[index], "key" );
				}
				if( key == null || key.equals( "application" ) ) {
					continue;
				}
				ArrayList list = host.getValidator().getComponents( key, true );
				for( int cc = 0; cc < list.size(); cc++ ) {
					comp = (JComponent)list.get( cc );
					if( comp instanceof JLabel ) {
						int indent = 0;//eingerückt
						JLabel lab = (JLabel)comp;
						// Every label here was added to a GridBagLayout container, so the cast of
						// the parent's layout holds for them.
						GridBagConstraints constr = ( (GridBagLayout)lab.getParent().getLayout() ).getConstraints( lab );
						if( constr.gridx == 0 ) { //panel Ebene
							Container cont = ( ( comp.getParent() != null ) ? comp.getParent().getParent() : null );
							// A label whose grandparent is not an expandable group is shifted by
							// 15 pixels when groups exist, lining it up with grouped labels.
							if( ( ( cont == null ) || ( !( cont instanceof ExpandableComponent ) ) ) && ( showIndent ) ) {
								indent = 15;
							}
							lab.setPreferredSize( new Dimension( maxLable + indent, lab.getPreferredSize().height ) );
						}
					}
				}
			}
			// Re-lays out the panel so the new preferred label widths take effect.
			validate();
		}
	}

	/**
	 * Adds the component to the row's list, creating it on first use, and records the node for
	 * that row.
	 */
	private void registerComponent( Node theNode, int aNewRows, JComponent component ) {
		ArrayList comps = new ArrayList();
		Integer pos = aNewRows;
		if( componentsByRow.containsKey( pos ) ) {
			comps = (ArrayList)componentsByRow.get( pos );
		}
		comps.add( component );
		componentsByRow.put( pos, comps );
		nodesByRow.put( pos, theNode );
	}

	/**
	 * Every component gets this panel as key listener for change tracking; named components go to
	 * the validator with their node, unnamed ones (no key) do not.
	 */
	private void registerComponent( Node theNode, JComponent component, boolean isPlus, boolean isCluster, boolean isSite,
		String tooltip ) {
		component.addKeyListener( this );
		// Row bookkeeping happens only in editable mode, so the delete handler finds nothing for
		// rows built otherwise.
		if( editable ) {
			registerComponent( theNode, newRows, component );
		}

		if( tooltip != null && !tooltip.equals( "" ) ) {
			component.setToolTipText( "<html>" + tooltip + "</html>" );
		}

		// Combo boxes, checkboxes and the editor inside unit fields report changes through the
		// action and key handlers below; panel widgets report through property changes.
		if( component instanceof JComboBox ) {
			( (JComboBox)component ).addActionListener( this );
		}
		if( component instanceof UnitValueField ) {
			( (UnitValueField)component ).getEditor().addKeyListener( this );
		}
		if( component instanceof JCheckBox ) {
			( (JCheckBox)component ).addActionListener( this );
		}
		if( component instanceof LicensePane ) {
			( (LicensePane)component ).addPropertyChangeListener( this );
		}
		if( component instanceof PermissionPanel ) {
			( (PermissionPanel)component ).addPropertyChangeListener( this );
		}
		if( component instanceof RepositoryPanel ) {
			( (RepositoryPanel)component ).addPropertyChangeListener( this );
		}
		if( component instanceof UrlPermissionPanel ) {
			( (UrlPermissionPanel)component ).addPropertyChangeListener( this );
		}
		if( component instanceof PermissionsPanel ) {
			( (PermissionsPanel)component ).addPropertyChangeListener( this );
		}
		if( component.getName() != null ) {
			host.getValidator().addComponent( component );
			host.getValidator().addNode( theNode );
		}

		// The flags put the component in the validator's plus, cluster or site groups.
		if( isPlus ) {
			host.getValidator().addPlusComponent( component );
		}

		if( isCluster ) {
			host.getValidator().addClusterComponent( component );
		}

		if( isSite ) {
			host.getValidator().addSiteComponent( component );
		}
	}

	/**
	 * Re-reads the node's attributes and adds at most one column-2 button per matching type;
	 * without a type or key nothing is added.
	 */
	private void addActionButtons( int aNewRows, JComponent component, Container container, Node theNode ) {
		String key = null;
		if( xmlHelper.hasAttribute( theNode, "key" ) ) {
			key = xmlHelper.getAttribute( theNode, "key" );
		}
		String type = null;
		if( xmlHelper.hasAttribute( theNode, "type" ) ) {
			type = xmlHelper.getAttribute( theNode, "type" );
		}
		String bindkey = null;
		if( xmlHelper.hasAttribute( theNode, "bindkey" ) ) {
			bindkey = xmlHelper.getAttribute( theNode, "bindkey" );
		}
		boolean isPlus = false;
		if( xmlHelper.hasAttribute( theNode, "isPlus" ) ) {
			isPlus = xmlHelper.getAttribute( theNode, "isPlus" ).equalsIgnoreCase( "true" );
		}
		boolean isCluster = false;
		if( xmlHelper.hasAttribute( theNode, "isCluster" ) ) {
			isCluster = xmlHelper.getAttribute( theNode, "isCluster" ).equalsIgnoreCase( "true" );
		}

		boolean isSite = false;
		if( xmlHelper.hasAttribute( theNode, "isSite" ) ) {
			isSite = xmlHelper.getAttribute( theNode, "isSite" ).equalsIgnoreCase( "true" );
		}

		boolean isMultiLine = false;
		if( xmlHelper.hasAttribute( theNode, "multiLines" ) ) {
			isMultiLine = xmlHelper.getAttribute( theNode, "multiLines" ).equalsIgnoreCase( "true" );
		}

		if( type == null || key == null ) {
			return;
		}
		//Directory File Suchen  Button
		if( type.equalsIgnoreCase( "Directory" ) || type.equalsIgnoreCase( "File" ) ) {
			JButton button;
			int actionType = 0;
			if( isMultiLine ) {
				button = new JButton( Localizer.translate( "global.add" ) );
				actionType = 3;
			} else {
				button = new JButton( Localizer.translate( "global.browse" ) );
			}
			button.setName( key );
			container.add( button, new GridBagConstraints( 2, aNewRows, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets( aNewRows == 0 ? 0 : 10, 10, 0, 0 ), 0, 0 ) );
			button.addActionListener( new ConfigActionListener( actionType, component, type, null, host, this ) );
			registerComponent( theNode, (JComponent)button, isPlus, isCluster, isSite, null );
		}

		// The validate listener is also run on host show and hide with a "silent" command, besides
		// real clicks.
		if( type.equalsIgnoreCase( "LicenseKey" ) ) {
			JButton button = new JButton( Localizer.translate( "global.validate" ) );
			button.setName( key );
			container.add( button, new GridBagConstraints( 2, aNewRows, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets( aNewRows == 0 ? 0 : 10, 10, 0, 0 ), 0, 0 ) );
			ConfigActionListener na = new ConfigActionListener( 1, component, type, null, host, this );
			button.addActionListener( na );
			// Taste aktivieren und deaktivieren
			ActionEvent ae = new ActionEvent( button, ActionEvent.ACTION_PERFORMED, "silent" );
			host.addShowListener( na, ae );
			host.addHideListener( na, ae );
			registerComponent( theNode, (JComponent)button, isPlus, isCluster, isSite, null );
		}

		if( type.equalsIgnoreCase( "KeystoreValidateButton" ) ) {
			JButton button = new JButton( Localizer.translate( "global.validate" ) );
			button.setName( key );
			button.addActionListener( new ConfigActionListener( 5, component, type, bindkey, host, this ) );
			container.add( button, new GridBagConstraints( 2, aNewRows, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets( aNewRows == 0 ? 0 : 10, 10, 0, 0 ), 0, 0 ) );
			registerComponent( theNode, (JComponent)button, isPlus, isCluster, isSite, null );
		}
	}

	/**
	 * Records the component, then sets its shown value from the configuration or the default; with
	 * no configuration the component stays empty.
	 */
	private void applyValue( JComponent component, String key, String defaultValue ) { //Im Panel wird hier der Wert bearbeitet
		components.add( component );
		if( configuration != null ) {
			String value = configuration.get( key );
			if( value == null ) {
				value = defaultValue;
			}
			//Erster nimmt immer den Focus
			if( !( component instanceof JButton ) && ( host.getFocusComponent() == null ) ) {
				host.setFocusComponent( component );
			}
			// Parses the value, else the default, else uses 0, then scales by the pixel factor and
			// rounds; e.g. "12" with factor f gives round(12 * f).
			if( component instanceof UnitValueField ) {//Wert wird mit dem Faktor der Einheit umgerechnet
				double v = 0;
				try {
					v = Double.parseDouble( value );
				} catch( NumberFormatException e1 ) {
					try {
						v = Double.parseDouble( defaultValue );
					} catch( NumberFormatException e2 ) {
					}
				}
				( (UnitValueField)component ).setValue( (int)Math.round( MeasureUnit.PIXEL.getFactor() * v ) );
			}
			if( component instanceof PermissionPanel ) {
				( (PermissionPanel)component ).setValue( value );
			}
			if( component instanceof PermissionsPanel ) {
				( (PermissionsPanel)component ).setValue( value );
			}
			if( component instanceof RepositoryPanel ) {
				( (RepositoryPanel)component ).setValue( value );
			}
			if( component instanceof UrlPermissionPanel ) {
				( (UrlPermissionPanel)component ).setValue( value );
			}
			if( component instanceof LicensePane ) {
				( (LicensePane)component ).addNewLicense( value, true );
			}
			// Stored passwords are decoded before they are shown.
			if( component instanceof JPasswordField ) {
				String pwd = BaseUtils.decodePassword( value );
				( (JPasswordField)component ).setText( pwd );
			}
			if( component instanceof JTextField && !( component instanceof JPasswordField ) ) {
				( (JTextField)component ).setText( value );
			}
			// Each comma or semicolon and any whitespace after it becomes the separator plus a
			// newline: "a, b;c" becomes "a,\nb;\nc".
			if( component instanceof JTextArea ) {
				( (JTextArea)component ).setText( value.replaceAll( "([,;])\\s*", "$1\n" ) );
			}
			if( component instanceof JCheckBox ) {
				( (JCheckBox)component ).setSelected( value.equalsIgnoreCase( "true" ) );
			}
			// Selects the last item whose value matches; with no match the combo keeps its current
			// selection.
			if( component instanceof JComboBox ) {
				JComboBox cb = (JComboBox)component;
				for( int i = 0; i < cb.getItemCount(); i++ ) {
					if( ( (ComboItem)cb.getItemAt( i ) ).getValue().equals( value ) ) {
						cb.setSelectedIndex( i );
					}
				}
			}
		}
	}

	/**
	 * Text fields get the addresses joined with "; " and text areas one per line, both using
	 * InetAddress.toString and then made read-only; combo items use the bare host address and the
	 * first one is selected.
	 */
	private void fillIpAddresses( JComponent component ) {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		InetAddress[] ias = cm.getAvailableIPAddresses();
		if( component instanceof JTextField ) {
			JTextField tf = (JTextField)component;
			String adr = null;
			for( int i = 0; i < ias.length; i++ ) {
				adr = ( adr != null ? adr + "; " : "" ) + ias[i];
			}
			tf.setText( adr );
			tf.setEditable( false );
		}
		if( component instanceof JTextArea ) {
			JTextArea tf = (JTextArea)component;
			String adr = null;
			for( int i = 0; i < ias.length; i++ ) {
				adr = ( adr != null ? adr + "\n" : "" ) + ias[i];
			}
			tf.setText( adr );
			tf.setEditable( false );
		}

		if( component instanceof JComboBox ) {
			JComboBox cb = (JComboBox)component;
			for( int i = 0; i < ias.length; i++ ) {
				String adr = ias[i].getHostAddress();
				ComboItem ci = new ComboItem( adr, adr );
				cb.addItem( ci );
				if( i == 0 ) {
					cb.setSelectedItem( ci );
				}
			}
		}
	}

	/**
	 * Iterates over a shallow copy so changes to the list while components are enabled or disabled
	 * do not disturb the loop; null entries are skipped.
	 */
	public static void setComponentsEnabled( ArrayList cloneComponents, boolean b ) {
		for( JComponent component : (ArrayList<JComponent>)cloneComponents.clone() ) {
			if( component != null ) {
				component.setEnabled( b );
			}
		}
	}

	/**
	 * The map runs from combo box to its plus items; each item is always removed and, when b is
	 * true, added again at the end of the list.
	 */
	public static void setComboItemsAvailable( HashMap comboItems, boolean b ) {
		for( JComboBox box : (Set<JComboBox>)comboItems.keySet() ) {
			for( ComboItem it : (ArrayList<ComboItem>)comboItems.get( box ) ) {
				box.removeItem( it );
				if( b ) {
					box.addItem( it );
				}
			}
		}
	}

	/**
	 * @inheritDoc
	 */
	public void actionPerformed( ActionEvent e ) {
		if( e.getSource() instanceof JComponent ) {
			host.getValidator().checkComponent( (JComponent)e.getSource() );
		}
		if( e.getSource() instanceof JButton ) {
			final JButton button = (JButton)e.getSource();
			if( button.getName().equals( "addField" ) ) { //normales Feld NEU
				// A dialog result of 1 proceeds; any other result only disposes the dialog.
				PropertyNameDialog dlg = new PropertyNameDialog(
					host.getDialog(), host );
				final int action = dlg.getResult();
				if( action == 1 ) {
					String key = dlg.getPropertyName();
					dlg.dispose();
					JLabel lab = new JLabel( Localizer.hasKey( labelKey + "." + key ) ? Localizer.translateLabel( labelKey + "."
						+ key ) : key + ":" );
					lab.setName( key );
					// The new property is added to the XML as type String, so a later rebuild
					// shows it as a plain text field.
					Element entry = xmlHelper.getDocument().createElement( "property" );
					entry.setAttribute( "key", key );
					entry.setAttribute( "label", key );
					entry.setAttribute( "type", "String" );
					node.appendChild( entry );
					host.getKnownKeys().add( key );
					//normales Feld manuel hinzufügen
					ai++;
					// Runtime rows go on the top-level panel at row newRows, with the label, text
					// field and delete button all sharing that row's bookkeeping.
					panel.add( lab,
						new GridBagConstraints( 0, newRows, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 10 ), 0, 0 ) );
					registerComponent( entry, lab, false, false, false, null );
					JTextField tf = new JTextField();
					tf.setName( key );
					registerComponent( entry, tf, false, false, false, null );
					// Added directly because the field is not passed through applyValue.
					components.add( tf );
					panel.add( tf,
						new GridBagConstraints( 1, newRows, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 0, 0, 0 ), 0, 0 ) );
					JButton b = new JButton( Main.getIcon( "delete_16.gif" ) );
					b.setName( "delField" );
					b.setActionCommand( "" + newRows );
					b.addActionListener( this );
					panel.add( b,
						new GridBagConstraints( 2, newRows, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, new Insets( ai == 0 ? 0 : 10, 10, 0, 0 ), 0, 0 ) );
					registerComponent( entry, b, false, false, false, null );
					// Advances the row so the next added field lands below this one.
					newRows++;
					panel.updateUI();
					host.getController().setModified( true );
					host.setChanged( true );
				} else {
					dlg.dispose();
				}
			}
			if( button.getName().equals( "delField" ) ) { //löscht ein Feld
				final int action = JOptionPane.showConfirmDialog(
					host.getMainFrame(),
					Localizer
						.translate( "property_naming.confirm.question" ),
					Localizer
						.translate( "property_naming.confirm.title" ),
					JOptionPane.YES_NO_OPTION );
				if( action == JOptionPane.YES_OPTION ) {
					// The action command carries the row number set when the delete button was
					// created.
					Integer pos = Integer.valueOf( e.getActionCommand() );
					if( componentsByRow.containsKey( pos ) ) {
						ArrayList list = (ArrayList)componentsByRow.get( pos );
						// Each component is removed from the panel, the input list, the validator
						// and the known keys by name.
						for( int i = 0; i < list.size(); i++ ) {
							JComponent remove = (JComponent)list.get( i );
							panel.remove( remove );
							components.remove( remove );
							host.getValidator().removeComponent( remove );
							host.getKnownKeys().remove( remove.getName() );
						}
						componentsByRow.remove( pos );
						if( nodesByRow.containsKey( pos ) ) {
							Node n = (Node)nodesByRow.get( pos );
							host.getValidator().removeNode( n );
							// A DOMException or other runtime error from removeChild is ignored,
							// so the visible row is removed even if the node is not a direct
							// child.
							try {
								node.removeChild( n );
							} catch( DOMException ex ) {
							} catch( RuntimeException e2 ) {
							}
							nodesByRow.remove( pos );
						}
					}
					panel.updateUI();
					host.getController().setModified( true );
					host.setChanged( true );
				}
			}
		} else {
			host.getController().setModified( true );
			host.getController().setSelectionChanged( true );
			host.setChanged( true );
		}
	}

	/**
	 * @inheritDoc
	 */
	public void keyPressed( KeyEvent e ) {

	}

	/**
	 * @inheritDoc
	 */
	public void keyReleased( KeyEvent e ) {
		// Typing a comma or semicolon in a text area inserts a newline after it, matching the
		// one-entry-per-line form that applyValue produces.
		if( ( e.getKeyChar() == ',' || e.getKeyChar() == ';' ) && e.getSource() instanceof JTextArea ) {
			JTextArea ta = (JTextArea)e.getSource();
			ta.insert( "\n", ta.getCaretPosition() );
		}
	}

	/**
	 * @inheritDoc
	 */
	public void keyTyped( KeyEvent e ) {
		// Any typed character marks the dialog modified, even one that does not change the text.
		host.getController().setModified( true );
		host.setChanged( true );
	}

	/**
	 * @inheritDoc
	 */
	public void propertyChange( PropertyChangeEvent pce ) {
		if( pce.getPropertyName().equals( "LicenseEvent" ) ) {
			host.getController().setModified( true );
			host.setChanged( true );
		} else if( pce.getPropertyName().equals( "LicenseChanged" ) ) {
			host.getController().setModified( true );
			host.setChanged( true );
			host.fireHideListeners();
		} else if( pce.getPropertyName().equals( "PermissionChangeEventGlobal" ) ) {
			host.getController().setModified( true );
			host.setChanged( true );
		} else if( pce.getPropertyName().equals( "PermissionChangeEventFolder" ) ) {
			host.setForceApply( true );
		} else if( pce.getPropertyName().equals( "PermissionSaveEvent" ) ) {
			host.setForceApply( false );
		} else if( pce.getPropertyName().equals( "RepositoryChangedEvent" ) ) {
			host.getController().setModified( true );
			host.setChanged( true );
		} else if( pce.getPropertyName().equals( "SystemPermissionChangeEvent" ) ) {
			host.getController().setModified( true );
			host.setChanged( true );
		}
	}
}
