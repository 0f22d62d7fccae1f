/*
 * Builds an Echo2 settings form for one configuration category, described by an XML node, and a
 * matching HTML help page. build() walks each property child of rootNode and works out its key,
 * flags, tooltip, help text and default value, then picks widgets by the "type" attribute and
 * places them in a three-column grid. Every widget is filled by loadValue from the Configuration,
 * falling back to that key's default. It is then passed to registerField, which attaches the
 * shared ChangeHandler and records the widget, its node and its plus/cluster/site flags in the
 * manager's settings model. defaultValues and tooltips must hold a key's entries before the add
 * helper for that key runs, because loadValue reads them. FieldModel and Option back the
 * dropdowns, and the static refreshSelectFields and setAllEnabled act on lists the settings model
 * collects.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.LabelGrid;
import com.inet.remote.gui.echo2.LicenseListPanel;
import com.inet.remote.gui.echo2.NumberUnitField;
import com.inet.remote.gui.echo2.PermissionEditor;
import com.inet.remote.gui.echo2.PermissionEditorPane;
import com.inet.remote.gui.echo2.RepositoryEditor;
import com.inet.remote.gui.echo2.UrlListPanel;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.util.JdbcSettings;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.Unit;

import echopointng.LabelEx;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.PasswordField;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;

import org.w3c.dom.Node;

/**
 * Displays the settings of a category.
 */
public class ConfigPane extends ContentPane
{
    private static final long serialVersionUID = 1L;

    /**
     * Title of the pane as set through setName; build never reads or writes it.
     */
    private String name;

    private String description;

    private ResourceImageReference icon;

    /**
     * Reader used to query attributes, property children and choice children of the XML nodes.
     */
    final XmlConfigReader configReader;

    /**
     * Category node: its "label" attribute gives labelKey and its property children become the
     * rows of the grid.
     */
    final Node rootNode;

    /**
     * Layout for single-column cells such as labels, buttons and narrow fields; it is created in
     * build, so every add helper must run after build has set it up.
     */
    private GridLayoutData defaultLayout;

    /**
     * Layout spanning two columns, so that a field covers both the field column and the button
     * column.
     */
    private GridLayoutData wideLayout;

    /**
     * Layout spanning all three columns, used for group headers, hints and the large list and
     * permission editors.
     */
    private GridLayoutData fullLayout;

    final MessageBundle messages;

    String labelKey; //prefix of the message keys for the title, group headers and field labels

    /**
     * When true, generic text fields become narrow and get a delete button, and an add button is
     * appended after the last row.
     */
    private final boolean editable;

    final ArrayList<String> allKeys; //shared list of property keys

    final ArrayList<String> keys; //keys of this config pane

    /**
     * Source of the stored values; loadValue reads each widget's value with configuration.get(id,
     * default).
     */
    private final Configuration configuration;

    /**
     * Maps property key to default value; build puts an entry for every property, including a null
     * key or null value, before that property's widget is created.
     */
    private HashMap<String, String> defaultValues = new HashMap<String, String>();

    /**
     * Owner that supplies the settings model, the license validator and validateAndShowMessage,
     * which runs after every change.
     */
    final CategorySelectPane manager;

    /**
     * One listener instance shared by all editable fields of this pane; registerField attaches it.
     */
    private ChangeHandler changeHandler = new ChangeHandler();

    /**
     * Values may contain HTML such as <br> and <b>; loadValue flattens them to plain text before
     * setting a widget tooltip.
     */
    private HashMap<String, String> tooltips = new HashMap<String, String>(); //tooltips for the key fields

    /**
     * Stays null until build runs, so getHelpHtml must not be called before build.
     */
    private StringBuffer helpHtml = null; //html displayed in the help pane

    /**
     * Only stores the collaborators; no widgets exist until build is called, and keys starts as a
     * fresh list for each pane, while allKeys is passed in and shared.
     */
    public ConfigPane( XmlConfigReader configReader, Node rootNode, Configuration configuration, ArrayList<String> allKeys,
                       CategorySelectPane manager, MessageBundle messages, boolean editable )
    {
        this.configReader = configReader;
        this.rootNode = rootNode;
        this.configuration = configuration;
        this.allKeys = allKeys;
        this.manager = manager;
        this.messages = messages;
        this.editable = editable;
        keys = new ArrayList<String>();

        // Five-pixel padding around the grid, with the "tabpane" style applied to the whole pane.
        setInsets( new Insets( 5 ) );
        setStyleName( "tabpane" );
    }

    /**
     * Creates the pane
     */
    public void build()
    {
        // Starts the help document with inline CSS for body, headings, lists and pre blocks; the
        // loop below appends one h2 or h3 section per property, and the body and html tags are
        // closed after the loop.
        helpHtml = new StringBuffer( "<html><head><style>" );
        helpHtml.append( "body{font-family:Tahoma,Arial,Helvetica,SansSerif,Sans-Serif;font-size:10px;color:#404040;background-color:#ffffff;}" );
        helpHtml.append( "p{margin:5px 40px;margin-bottom:10px;}" );
        helpHtml.append( "ul{margin-left:40px;padding-left:15px;}" );
        helpHtml.append( "pre{border-width:1px;border-color:#999999;border-style:solid;background:#EEEEEE;font-family:courier new,courier,monospace;margin:5px 40px;overflow:auto;padding:7px;}" );
        helpHtml.append( "h1{font-size:16px;margin-left:10px;}" );
        helpHtml.append( "h2{font-size:15px;margin-left:10px;margin-top:20px;margin-bottom:5px;padding:0px;}" );
        helpHtml.append( "h3{font-size:13px;margin-left:40px;margin-top:20px;margin-bottom:5px;padding:0px;}" );
        helpHtml.append( "hr{color:#7B9ACE;background-color: #7B9ACE;height:3px;display:none;}" );
        helpHtml.append( "div.hr{color:#7B9ACE;background-color:#7B9ACE;height:3px;margin-bottom:20px;}" );
        helpHtml.append( "li{padding:2px;}" );
        helpHtml.append( "</style></head><body>" );

        //     Grid-Object
        Grid grid = new Grid( 3 );
        // Column 0 holds labels, column 1 holds fields and column 2 holds buttons; the widths add
        // up to 100 percent of a grid that is 99 percent of the pane.
        grid.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid.setInsets( new Insets( 5 ) );
        grid.setColumnWidth( 0, new Extent( 25, Extent.PERCENT ) );
        grid.setColumnWidth( 1, new Extent( 73, Extent.PERCENT ) );
        grid.setColumnWidth( 2, new Extent( 2, Extent.PERCENT ) );
        // The grid is attached before any rows are added, and every helper below appends to it in
        // order, so the order of the XML properties fixes the order of the rows.
        add( grid );

        // A typical row is a label (span 1) followed by either a wide field (span 2) or a narrow
        // field and a button (1 + 1), which fills the three columns.
        defaultLayout = new GridLayoutData();
        defaultLayout.setColumnSpan( 1 );
        defaultLayout.setAlignment( Alignment.ALIGN_TOP );

        wideLayout = new GridLayoutData();
        wideLayout.setColumnSpan( 2 );
        wideLayout.setAlignment( Alignment.ALIGN_TOP );

        fullLayout = new GridLayoutData();
        fullLayout.setColumnSpan( 3 );
        fullLayout.setAlignment( Alignment.ALIGN_TOP );

        // read properties
        labelKey = null;
        // labelKey stays null if the category has no label attribute; string concatenation then
        // builds message keys such as "null.title".
        if( configReader.hasAttribute( rootNode, "label" ) )
        {
            labelKey = configReader.getAttribute( rootNode, "label" );
        }

        // The category title becomes the h1 of the help page, followed by a styled divider; the
        // intro paragraph is only added when a "<labelKey>.help" message exists.
        helpHtml.append( "<h1>" + messages.getMsg( labelKey + ".title" ) + "</h1><div class=\"hr\"><hr></div>" );
        if( messages.existsMsg( labelKey + ".help" ) )
        {
            helpHtml.append( "<p>" );
            helpHtml.append( messages.getMsg( labelKey + ".help" ) );
            helpHtml.append( "</p>" );
        }

        // Each property node produces at most one row of widgets; its attributes are read one by
        // one, and a missing attribute leaves null or false.
        Node[] properties = configReader.getProperties( rootNode );
        for( Node node : properties )
        {

            String key = null;
            // The key is optional; a property with key "application" is skipped entirely, gets no
            // widget and is not added to either key list.
            if( configReader.hasAttribute( node, "key" ) )
            {
                key = configReader.getAttribute( node, "key" );
                //hide the field with key "application"
                if( key.equals( "application" ) )
                {
                    continue;
                }
            }
            String type = null;
            if( configReader.hasAttribute( node, "type" ) )
            {
                type = configReader.getAttribute( node, "type" );
            }
            String defaultValue = null;
            if( configReader.hasAttribute( node, "defaultvalue" ) )
            {
                defaultValue = configReader.getAttribute( node, "defaultvalue" );
            }
            String label = null;
            if( configReader.hasAttribute( node, "label" ) )
            {
                label = configReader.getAttribute( node, "label" );
            }
            String tooltiplabel = null;
            if( configReader.hasAttribute( node, "tooltiplabel" ) )
            {
                tooltiplabel = configReader.getAttribute( node, "tooltiplabel" );
            }
            String helpLabel = null;
            if( configReader.hasAttribute( node, "helplabel" ) )
            {
                helpLabel = configReader.getAttribute( node, "helplabel" );
            }
            // The isPlus, isCluster and isSite flags, like multiLines, are true only when the
            // attribute equals "true", ignoring case; any other text counts as false.
            boolean isPlus = false;
            if( configReader.hasAttribute( node, "isPlus" ) )
            {
                isPlus = configReader.getAttribute( node, "isPlus" ).equalsIgnoreCase( "true" );
            }
            boolean isCluster = false;
            if( configReader.hasAttribute( node, "isCluster" ) )
            {
                isCluster = configReader.getAttribute( node, "isCluster" ).equalsIgnoreCase( "true" );
            }
            boolean isSite = false;
            if( configReader.hasAttribute( node, "isSite" ) )
            {
                isSite = configReader.getAttribute( node, "isSite" ).equalsIgnoreCase( "true" );
            }
            // bindKey names, separated by "|", the other fields that a validate or generate button
            // reads; it is passed through to createButton.
            String bindKey = null;
            if( configReader.hasAttribute( node, "bindkey" ) )
            {
                bindKey = configReader.getAttribute( node, "bindkey" );
            }
            boolean multiLines = false;
            if( configReader.hasAttribute( node, "multiLines" ) )
            {
                multiLines = configReader.getAttribute( node, "multiLines" ).equalsIgnoreCase( "true" );
            }
            // Choice children, when present, turn the property into a dropdown and also supply
            // display labels for the default value.
            Node[] choice = configReader.getChoices( node );

            // Keys are recorded in this pane's list and in the list shared with the other panes; a
            // property without a key is not recorded in either.
            if( key != null )
            {
                allKeys.add( key );
                keys.add( key );
            }
            // check, if tooltiplabel exists
            String tooltip = null;
            // An explicit tooltiplabel message wins; otherwise "<labelKey>.tooltip.<label>" is
            // tried, e.g. labelKey "Cache" and label "size" give "Cache.tooltip.size".
            if( tooltiplabel != null && messages.existsMsg( tooltiplabel ) )
            {
                tooltip = messages.getMsg( tooltiplabel );
            }
            if( tooltip == null && messages.existsMsg( labelKey + ".tooltip." + label ) )
            {
                tooltip = messages.getMsg( labelKey + ".tooltip." + label );
            }

            // check, if helplabel exists
            String help = null;
            // Help text is resolved in the same order: an explicit helplabel message first, then
            // "<labelKey>.help.<label>".
            if( helpLabel != null && messages.existsMsg( helpLabel ) )
            {
                help = messages.getMsg( helpLabel );
            }
            if( help == null && messages.existsMsg( labelKey + ".help." + label ) )
            {
                help = messages.getMsg( labelKey + ".help." + label );
            }

            // get the default values
            if( key != null && key.equals( "default_PaperSize" ) )
            {
                // set the paper size based on locale
                String country = Locale.getDefault().getCountry();
                // The paper size default ignores the XML default value and is chosen from the JVM
                // default locale: country US or CA gives "1", any other country, including an
                // empty one, gives "9".
                if( country != null
                    && ( country.equals( Locale.US.getCountry() ) || country.equals( Locale.CANADA.getCountry() ) ) )
                {
                    defaultValue = "1"; // letter
                }
                else
                {
                    defaultValue = "9"; // a4
                }
            }

            // get the label of the defaultvalue
            if( defaultValue != null && !defaultValue.equals( "" ) )
            {
                // The shown default starts as the raw value and is replaced by the translated
                // label of a matching choice; e.g. a choice with value "2" and label "high" under
                // label "quality" shows the message "<labelKey>.quality.high".
                String defaultLabel = defaultValue;

                if( choice.length > 0 )
                {
                    // The loop does not stop at the first match, so if several choices share the
                    // default value, the last one with a label decides.
                    for( int i = 0; i < choice.length; i++ )
                    {
                        if( configReader.hasAttribute( choice[i], "value" ) )
                        {
                            if( configReader.getAttribute( choice[i], "value" ).equals( defaultValue ) )
                            {
                                if( configReader.hasAttribute( choice[i], "label" ) )
                                {
                                    defaultLabel = messages.getMsg( labelKey + "." + label + "."
                                        + configReader.getAttribute( choice[i], "label" ) );
                                }
                            }
                        }
                    }
                }
                // Font sizes add the pixel unit text to the shown default, e.g. "12" becomes "12
                // px" if "unit.pixel" reads "px".
                if( type != null )
                {
                    if( type.equalsIgnoreCase( "Fontsize" ) )
                    {
                        defaultLabel += " " + messages.getMsg( "unit.pixel" );
                    }
                }

                // default value to the tooltip
                if( tooltip != null && !tooltip.equals( "" ) )
                {
                    // The default is appended in bold after two line breaks; with no tooltip, the
                    // tooltip consists of the default line alone, so every property with a
                    // non-empty default gets a tooltip.
                    tooltip += "<br><br><b>" + messages.getMsg( "category_select.defaultValue" ) + ": " + defaultLabel
                        + "</b>";
                }
                else
                {
                    tooltip = "<b>" + messages.getMsg( "category_select.defaultValue" ) + ": " + defaultLabel + "</b>";
                }
                // default value to the help text
                if( defaultLabel != null )
                {
                    // Help text gets the default as a bold paragraph in the same way, appended or
                    // standing alone.
                    if( help != null && !help.equals( "" ) )
                    {
                        help += "<p><b>" + messages.getMsg( "category_select.defaultValue" ) + ": " + defaultLabel
                            + "</b></p>";
                    }
                    else
                    {
                        help = "<p><b>" + messages.getMsg( "category_select.defaultValue" ) + ": " + defaultLabel
                            + "</b></p>";
                    }
                }

            }
            // Stored for every property, even with a null key or null default; HashMap accepts
            // null, and loadValue treats a missing or null default as the empty string.
            defaultValues.put( key, defaultValue );
            tooltips.put( key, tooltip );

            // A property without a type gets no widget and no help section, although its key is
            // already recorded and its default and tooltip are stored.
            if( type != null )
            {
                // Group rows place one full-width header and start a new h2 section in the help
                // page; an unlabeled group gets an empty header and an empty paragraph.
                if( type.equalsIgnoreCase( "Group" ) )
                {
                    // group headline
                    if( label == null )
                    {
                        addGroupHeader( grid, "", key );
                        helpHtml.append( "<p></p>" );
                    }
                    else
                    {
                        String labelText = messages.getMsg( labelKey + ".group." + label );
                        addGroupHeader( grid, labelText, key );
                        helpHtml.append( "<h2>" + labelText + "</h2>" );
                    }
                }
                else if( type.equalsIgnoreCase( "PlusFeatureHint" ) )
                {
                    // hint label for plus features
                    Component labelPlus = addStaticText( grid, key, messages.getMsg( labelKey + ".hint." + label ) );
                    // Plus hints are registered like fields, so an isPlus hint is collected by the
                    // settings model together with the plus features it describes.
                    registerField( labelPlus, node, isPlus, isSite, isCluster );
                }
                else if( type.equalsIgnoreCase( "Permissions" ) )
                {
                    // permission editor
                    Component editor = addPermissionsEditor( grid, key );
                    // Full-width editors have no separate label cell; their label text goes only
                    // into the help page as an h3.
                    registerField( editor, node, isPlus, isSite, isCluster );

                    // update html
                    String labelText = label != null ? messages.existsMsg( labelKey + "." + label ) ? messages.getLabelText( labelKey + "." + label )
                                    : label + ":" : key != null ? key : "<no label defined>";
                    // Label text resolves as the "<labelKey>.<label>" message when it exists, else
                    // the raw label plus a colon, else the key, else a placeholder.
                    helpHtml.append( "<h3>" + labelText + "</h3>" + ( help != null ? help : "" ) );
                }
                else if( type.equalsIgnoreCase( "SystemPermissions" ) )
                {
                    // system permission editor
                    Component editor = addSystemPermissionsEditor( grid, key );
                    // The system permission editor also receives the settings model, unlike the
                    // plain permission editor.
                    registerField( editor, node, isPlus, isSite, isCluster );

                    // update html
                    String labelText = label != null ? messages.existsMsg( labelKey + "." + label ) ? messages.getLabelText( labelKey + "." + label )
                                    : label + ":" : key != null ? key : "<no label defined>";
                    helpHtml.append( "<h3>" + labelText + "</h3>" + ( help != null ? help : "" ) );
                }
                else if( type.equalsIgnoreCase( "RepositoryPanel" ) )
                {
                    // repository editor
                    Component editor = addRepositoryPanel( grid, key );
                    registerField( editor, node, isPlus, isSite, isCluster );

                    // update html
                    String labelText = label != null ? messages.existsMsg( labelKey + "." + label ) ? messages.getLabelText( labelKey + "." + label )
                                    : label + ":" : key != null ? key : "<no label defined>";
                    helpHtml.append( "<h3>" + labelText + "</h3>" + ( help != null ? help : "" ) );
                }
                else if( type.equalsIgnoreCase( "Repository" ) )
                {
                    // repository url list
                    Component editor = addTextEditor( grid, key );
                    // Type "Repository" uses the URL list editor from addTextEditor, while
                    // "RepositoryPanel" above uses the repository editor.
                    registerField( editor, node, isPlus, isSite, isCluster );

                    // update html
                    String labelText = label != null ? messages.existsMsg( labelKey + "." + label ) ? messages.getLabelText( labelKey + "." + label )
                                    : label + ":" : key != null ? key : "<no label defined>";
                    helpHtml.append( "<h3>" + labelText + "</h3>" + ( help != null ? help : "" ) );
                }
                else
                {
                    // label of the field
                    String labelText = "";
                    // E.g. label "port" without a "<labelKey>.port" message shows "port:"; with
                    // the message, getLabelText supplies the text.
                    if( label != null )
                    {
                        labelText += messages.existsMsg( labelKey + "." + label ) ? messages.getLabelText( labelKey + "." + label )
                                        : label + ":";
                    }
                    else
                    {
                        labelText = key != null ? key : "<no label defined>";
                    }
                    // The label occupies column 0; it shares the property key as its id, so
                    // looking up that key in the settings model also finds the label.
                    Label labelField = addLabel( grid, labelText, key, -1 );
                    registerField( labelField, node, isPlus, isSite, isCluster );

                    // update html
                    helpHtml.append( "<h3>" + labelText + "</h3>" + ( help != null ? help : "" ) );

                    //boolean value
                    if( type.equalsIgnoreCase( "Boolean" ) )
                    {
                        // A boolean becomes a checkbox spanning the field and button columns.
                        Component checkBox = addCheckBox( grid, key );
                        registerField( checkBox, node, isPlus, isSite, isCluster );
                    }
                    else
                    {

                        // Choices are checked before the type, so any property with choices
                        // becomes a dropdown whatever its type says, apart from Boolean.
                        if( choice == null )
                        {
                            choice = new Node[0];
                        }
                        if( choice.length > 0 )
                        {
                            // dropdown menu
                            SelectField selection = addSelectField( grid, choice, label, key, true );
                            registerField( selection, node, isPlus, isSite, isCluster );
                        }
                        else if( multiLines )
                        {
                            // text area
                            if( type.equalsIgnoreCase( "Directory" ) || type.equalsIgnoreCase( "File" ) )
                            {
                                // A multi-line directory or file field is a one-column text area
                                // followed by an "add" button in the third column.
                                Component textField = addTextArea( grid, key, false );
                                registerField( textField, node, isPlus, isSite, isCluster );
                                Component button = createButton( grid, key, type, multiLines, bindKey );
                                registerField( button, node, isPlus, isSite, isCluster );
                            }
                            else
                            {
                                // Other multi-line properties get a text area across both
                                // remaining columns.
                                Component textField = addTextArea( grid, key, true );
                                registerField( textField, node, isPlus, isSite, isCluster );
                            }
                        }
                        else
                        {
                            if( type.equalsIgnoreCase( "Fontsize" ) )
                            {
                                Component fontSizeField = addFontSizeField( grid, key );
                                registerField( fontSizeField, node, isPlus, isSite, isCluster );
                            }
                            else if( type.equalsIgnoreCase( "Password" ) )
                            {
                                Component textField = addPasswordField( grid, key );
                                registerField( textField, node, isPlus, isSite, isCluster );
                            }
                            else if( type.equalsIgnoreCase( "IPAdresses" ) )
                            {
                                // A null choice list makes addSelectField list the machine's IP
                                // addresses; the dropdown stays narrow to leave room for the
                                // generate button.
                                SelectField selection = addSelectField( grid, null, label, key, false );
                                registerField( selection, node, isPlus, isSite, isCluster );
                                Component button = createButton( grid, key, type, multiLines, bindKey );
                                registerField( button, node, isPlus, isSite, isCluster );
                            }
                            else if( type.equalsIgnoreCase( "KeystoreValidateButton" ) )
                            {
                                // The result label starts with the "not validated" text and shares
                                // the key with the button; the button's handler finds it through
                                // that id.
                                Component resultLabel = addLabel( grid,
                                                                  messages.getMsg( "Export.sign.validateKeystore.notValidated" ),
                                                                  key, -1 );
                                registerField( resultLabel, node, isPlus, isSite, isCluster );
                                Component button = createButton( grid, key, type, multiLines, bindKey );
                                registerField( button, node, isPlus, isSite, isCluster );
                            }
                            else if( type.equalsIgnoreCase( "DbCacheValidateButton" ) )
                            {
                                Component resultLabel = addLabel( grid,
                                                                  messages.getMsg( "Cache.cache.db.validate.notValidated" ),
                                                                  key, -1 );
                                registerField( resultLabel, node, isPlus, isSite, isCluster );
                                Component button = createButton( grid, key, type, multiLines, bindKey );
                                registerField( button, node, isPlus, isSite, isCluster );
                            }
                            else if( type.equalsIgnoreCase( "AvailableProcessors" ) )
                            {
                                // Shows the processor count reported by the JVM as read-only text;
                                // the spacer fills the button column.
                                Component availableProcessors = addLabel( grid, String.valueOf( Runtime.getRuntime().availableProcessors() ),
                                                                          key, -1 );
                                registerField( availableProcessors, node, isPlus, isSite, isCluster );
                                addSpacer( grid, false );
                            }
                            else if( type.equalsIgnoreCase( "LicenseText" ) )
                            {
                                // The id gets a "_validationResult" suffix, so this label carries
                                // no stored value or tooltip of its own.
                                Component validationResult = addLabel( grid, "", key + "_validationResult", -1 );
                                registerField( validationResult, node, isPlus, isSite, isCluster );
                                addSpacer( grid, false );
                            }
                            else if( type.equalsIgnoreCase( "Licensee" ) )
                            {
                                // Licensee rows use the id "<key>_licensee" and a two-column
                                // spacer after the label.
                                Component licensee = addLabel( grid, "", key + "_licensee", -1 );
                                registerField( licensee, node, isPlus, isSite, isCluster );
                                addSpacer( grid, true );
                            }
                            else if( type.equalsIgnoreCase( "LicenseKey" ) )
                            {
                                // License keys use a LicenseListPanel in the field column, plus a
                                // validate button that installs a LicenseValidator on the manager.
                                Component textField = addManagedTextField( grid, key, false, -1 );
                                registerField( textField, node, isPlus, isSite, isCluster );
                                Component button = createButton( grid, key, type, multiLines, bindKey );
                                registerField( button, node, isPlus, isSite, isCluster );
                            }
                            else if( type.equalsIgnoreCase( "RepositoryPanel" )
                                || type.equalsIgnoreCase( "Repository" ) || type.equalsIgnoreCase( "Permissions" )
                                || type.equalsIgnoreCase( "SystemPermissions" ) || type.equalsIgnoreCase( "Group" ) )
                            {
                                // these types are handled above
                            }
                            else if( type.equalsIgnoreCase( "Directory" ) || type.equalsIgnoreCase( "File" ) )
                            {
                                // Single-line directory or file fields get a narrow text field and
                                // a "browse" button.
                                Component textField = addTextField( grid, key, false, -1 );
                                registerField( textField, node, isPlus, isSite, isCluster );
                                Component button = createButton( grid, key, type, multiLines, bindKey );
                                registerField( button, node, isPlus, isSite, isCluster );
                            }
                            else
                            {
                                // Generic text fields span two columns when the pane is not
                                // editable; when editable they are narrow, so the delete button
                                // fits in the third column.
                                Component textField = addTextField( grid,
                                                                    key,
                                                                    !editable,
                                                                    -1 );
                                registerField( textField, node, isPlus, isSite, isCluster );

                                if( editable )
                                {
                                    // The delete button carries the property key as its id, and
                                    // its listener is given this pane, the property node and the
                                    // grid.
                                    Button buttonDelete = new Button( CategorySelectPane.createIconReference( "delete_16.png" ) );
                                    buttonDelete.setId( key );
                                    buttonDelete.addActionListener( new XClosure( this, node, grid ) );
                                    grid.add( buttonDelete );
                                    registerField( buttonDelete, node, isPlus, isSite, isCluster );
                                }
                            }
                        }
                    }
                }
            }
        }
        // The wide spacer takes two cells before the add button, which places the button in the
        // third column when the spacer starts a new row.
        if( editable )
        {
            addSpacer( grid, true );
            Button buttonAdd = new Button( CategorySelectPane.createIconReference( "neu.gif" ) );
            buttonAdd.setId( "addField" );
            // The add button's listener receives the pane, the button and the grid.
            buttonAdd.addActionListener( new PropertyNameDialog( this, buttonAdd, grid ) );
            grid.add( buttonAdd );
        }

        helpHtml.append( "</body></html>" );

        //disable the components at the start
        setAllEnabled( manager.getSettingsModel().getRequiredComponents(), false );
    }

    /**
     * Returns the property keys of this pane.
     * 
     * @return keys
     */
    public ArrayList<String> getKeys()
    {
        // Returns the live list, not a copy, so changes made by callers affect this pane.
        return keys;
    }

    public String getLabelKey()
    {
        // Null before build and for categories without a label attribute.
        return labelKey;
    }

    public String getHelpHtml()
    {
        return helpHtml.toString();
    }

    /**
     * Configures a button by property type; every button then gets the same centering, one-column
     * layout and the property key as its id, so lookups by key find the button alongside its
     * field.
     */
    private Button createButton( Grid grid, final String id, final String type, boolean multiLines,
                                 final String bindKeys )
    {

        Button button = new Button();
        // Each LicenseKey button replaces the manager's validator, and the action calls whatever
        // validator the manager holds when clicked, which is the most recently created one.
        if( type.equalsIgnoreCase( "LicenseKey" ) )
        {
            button.setText( messages.getMsg( "global.validate" ) );
            button.addActionListener( new ActionListener()
            {

                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    manager.getValidator().validate();
                }
            } );
            manager.setValidator( new LicenseValidator( id, button, manager.getSettingsModel() ) );
        }
        else if( type.equalsIgnoreCase( "IPAdresses" ) )
        {
            button.setText( messages.getMsg( "global.generateKey" ) );
            button.addActionListener( new ActionListener()
            {

                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    // Each click builds a fresh requester from the current settings model, passing
                    // the field key and the bindKey list.
                    new TrialKeyRequester( messages, manager.getSettingsModel(), manager, id, bindKeys ).openTrialRequestDialog();
                }
            } );
            // The generate button is added to the settings model's toggled components.
            manager.getSettingsModel().addToggledComponent( button );
        }
        else if( type.equalsIgnoreCase( "KeystoreValidateButton" ) )
        {
            button.setText( messages.getMsg( "global.validate" ) );
            button.addActionListener( new ActionListener()
            {

                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )//path, alias, password, keyPassword, extensions
                {
                    // bindKeys is split on "|" in the order path, alias, password, key password,
                    // extensions, e.g. "p|a|pw|kpw|ext" gives five ids; any other count leaves
                    // every value null and no check runs.
                    String[] ids = bindKeys.split( "\\|" );
                    String path = null;
                    String alias = null;
                    String password = null;
                    String keyPassword = null;
                    String extensions = null;
                    Component resultLabel = null;
                    // The result label is found among the components with this key; if several are
                    // Labels, the last one is used, and without one the click does nothing.
                    ArrayList<Component> components = manager.getSettingsModel().findComponents( id, true );
                    if( components.size() > 0 )
                    {
                        for( int i = 0; i < components.size(); i++ )
                        {
                            if( components.get( i ) instanceof Label )
                            {
                                resultLabel = ( Label )components.get( i );
                            }
                        }
                    }
                    //no result label found
                    if( resultLabel == null )
                    {
                        return;
                    }
                    if( ids.length == 5 )
                    {
                        // find components and get their values
                        ArrayList<Component> pathC = manager.getSettingsModel().findComponents( ids[0], false );
                        // For each bound id, the last component with a non-null value supplies it,
                        // so a key shared by a label and a field resolves to whichever comes
                        // later.
                        if( pathC.size() > 0 )
                        {
                            for( int i = 0; i < pathC.size(); i++ )
                            {
                                // get the string representation of the component's value
                                String value = manager.getSettingsModel().getComponentValue( pathC.get( i ) );
                                if( value != null )
                                {
                                    path = value;
                                }
                            }
                        }
                        ArrayList<Component> aliasC = manager.getSettingsModel().findComponents( ids[1], false );
                        if( aliasC.size() > 0 )
                        {
                            for( int i = 0; i < aliasC.size(); i++ )
                            {
                                // get the string representation of the component's value
                                String value = manager.getSettingsModel().getComponentValue( aliasC.get( i ) );
                                if( value != null )
                                {
                                    alias = value;
                                }
                            }
                        }
                        ArrayList<Component> passwordC = manager.getSettingsModel().findComponents( ids[2], false );
                        if( passwordC.size() > 0 )
                        {
                            for( int i = 0; i < passwordC.size(); i++ )
                            {
                                // get the string representation of the component's value
                                String value = manager.getSettingsModel().getComponentValue( passwordC.get( i ) );
                                if( value != null )
                                {
                                    password = value;
                                }
                            }
                        }
                        ArrayList<Component> keyPasswordC = manager.getSettingsModel().findComponents( ids[3], false );
                        if( keyPasswordC.size() > 0 )
                        {
                            for( int i = 0; i < keyPasswordC.size(); i++ )
                            {
                                // get the string representation of the component's value
                                String value = manager.getSettingsModel().getComponentValue( keyPasswordC.get( i ) );
                                if( value != null )
                                {
                                    keyPassword = value;
                                }
                            }
                        }
                        ArrayList<Component> extensionC = manager.getSettingsModel().findComponents( ids[4], false );
                        if( extensionC.size() > 0 )
                        {
                            for( int i = 0; i < extensionC.size(); i++ )
                            {
                                // get the string representation of the component's value
                                String value = manager.getSettingsModel().getComponentValue( extensionC.get( i ) );
                                if( value != null )
                                {
                                    extensions = value;
                                }
                            }
                        }
                    }

                    // validate the return values
                    if( path != null && alias != null && password != null
                        && resultLabel instanceof Label )
                    {
                        // The button is disabled during the keystore check and afterwards takes
                        // the enabled state of the result label; the check returns null for
                        // success or a message that is appended to the "invalid" text.
                        Component component = ( Component )e.getSource();
                        component.setEnabled( false );
                        Label label = ( Label )resultLabel;
                        String isValid = BaseUtils.checkKeyStore( path, alias, password, keyPassword, extensions );
                        String validText;
                        if( isValid == null )
                        {
                            validText = messages.getMsg( "Export.sign.validateKeystore.isValid" );
                        }
                        else
                        {
                            validText = messages.getMsg( "Export.sign.validateKeystore.invalid" ) + " " + isValid;
                        }
                        label.setText( validText );
                        component.setEnabled( ( ( Component )resultLabel ).isEnabled() );
                    }
                }
            } );
        }
        else if( type.equalsIgnoreCase( "DbCacheValidateButton" ) )
        {
            button.setText( messages.getMsg( "global.validate" ) );
            button.addActionListener( new ActionListener()
            {

                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )//url, user, password, option
                {
                    // Here bindKeys holds four ids in the order url, user, password, option; only
                    // the url must be found for the connection test to run.
                    String[] ids = bindKeys.split( "\\|" );
                    String url = null;
                    String user = null;
                    String password = null;
                    String option = null;
                    Component resultLabel = null;

                    ArrayList<Component> components = manager.getSettingsModel().findComponents( id, true );
                    if( components.size() > 0 )
                    {
                        for( int i = 0; i < components.size(); i++ )
                        {
                            if( components.get( i ) instanceof Label )
                            {
                                resultLabel = components.get( i );
                            }
                        }
                    }
                    //no result label found
                    if( resultLabel == null )
                    {
                        return;
                    }
                    if( ids.length == 4 )
                    {

                        // find components and get their values
                        ArrayList<Component> urlC = manager.getSettingsModel().findComponents( ids[0], false );
                        if( urlC.size() > 0 )
                        {
                            for( int i = 0; i < urlC.size(); i++ )
                            {
                                // get the string representation of the component's value
                                String value = manager.getSettingsModel().getComponentValue( urlC.get( i ) );
                                if( value != null )
                                {
                                    url = value;
                                }
                            }
                        }
                        ArrayList<Component> userC = manager.getSettingsModel().findComponents( ids[1], false );
                        if( userC.size() > 0 )
                        {
                            for( int i = 0; i < userC.size(); i++ )
                            {
                                // get the string representation of the component's value
                                String value = manager.getSettingsModel().getComponentValue( userC.get( i ) );
                                if( value != null )
                                {
                                    user = value;
                                }
                            }
                        }
                        ArrayList<Component> passwordC = manager.getSettingsModel().findComponents( ids[2], false );
                        if( passwordC.size() > 0 )
                        {
                            for( int i = 0; i < passwordC.size(); i++ )
                            {
                                // get the string representation of the component's value
                                String value = manager.getSettingsModel().getComponentValue( passwordC.get( i ) );
                                if( value != null )
                                {
                                    password = value;
                                }
                            }
                        }
                        ArrayList<Component> optionC = manager.getSettingsModel().findComponents( ids[3], false );
                        if( optionC.size() > 0 )
                        {
                            for( int i = 0; i < optionC.size(); i++ )
                            {
                                // get the string representation of the component's value
                                String value = manager.getSettingsModel().getComponentValue( optionC.get( i ) );
                                if( value != null )
                                {
                                    option = value;
                                }
                            }
                        }
                    }
                    // validate the return values
                    if( url != null && resultLabel instanceof Label )
                    {
                        Component component = ( Component )e.getSource();
                        component.setEnabled( false );
                        Label label = ( Label )resultLabel;
                        // A test connection is built from the four values and an empty last
                        // argument; a null result from testConnection means success.
                        JdbcSettings jdbc = new JdbcSettings( url, user, password, option, "" );
                        String isValid = jdbc.testConnection();
                        String validText;
                        if( isValid == null )
                        {
                            validText = messages.getMsg( "Cache.cache.db.validate.isValid" );
                        }
                        else
                        {
                            validText = messages.getMsg( "Cache.cache.db.validate.invalid" ) + " " + isValid;
                        }
                        label.setText( validText );
                        component.setEnabled( ( ( Component )resultLabel ).isEnabled() );
                    }
                }
            } );
        }

        else if( type.equalsIgnoreCase( "Directory" ) || type.equalsIgnoreCase( "File" ) )
        {
            // 1 for directories, 0 for files
            final int dirOrFileFlag = type.equalsIgnoreCase( "Directory" ) ? 1 : 0;
            // Multi-line fields get an "add" button and single-line fields a "browse" button; both
            // listeners receive the pane, the flag and the field key.
            if( multiLines )
            {
                button.setText( messages.getMsg( "global.add" ) );
                button.addActionListener( new XClosure7( this, dirOrFileFlag, id ) );
            }

            else
            {
                button.setText( messages.getMsg( "global.browse" ) );
                button.addActionListener( new XClosure8( this, dirOrFileFlag, id ) );
            }
        }
        button.setAlignment( Alignment.ALIGN_CENTER );
        button.setTextAlignment( Alignment.ALIGN_CENTER );
        button.setTextPosition( Alignment.ALIGN_CENTER );
        button.setInsets( new Insets( 5, 0, 5, 0 ) );
        button.setLineWrap( false );
        button.setLayoutData( defaultLayout );
        button.setId( id );
        grid.add( button );

        return button;
    }

    /**
     * Used for the "Repository" type: a URL list editor across all three columns, filled from the
     * configuration.
     */
    private Component addTextEditor( Grid grid, String id )
    {
        UrlListPanel urlEditor = new UrlListPanel( messages );
        urlEditor.setLayoutData( fullLayout );
        urlEditor.setId( id );
        loadValue( urlEditor, id );
        grid.add( urlEditor );
        return urlEditor;
    }

    /**
     * The hint text is set before loadValue runs, and the hint spans the full row.
     */
    private Component addStaticText( Grid grid, String id, String str )
    {
        HintLabel staticText = new HintLabel();
        staticText.setText( str );
        staticText.setLayoutData( fullLayout );
        staticText.setId( id );
        loadValue( staticText, id );
        grid.add( staticText );
        return staticText;
    }

    /**
     * Permission editor across all three columns, its value loaded from the configuration under
     * the given id.
     */
    private Component addPermissionsEditor( Grid grid, String id )
    {
        PermissionEditor urlEditor = new PermissionEditor( messages );
        urlEditor.setLayoutData( fullLayout );
        urlEditor.setId( id );
        loadValue( urlEditor, id );
        grid.add( urlEditor );
        return urlEditor;
    }

    private Component addSystemPermissionsEditor( Grid grid, String id )
    {
        PermissionEditorPane urlEditor = new PermissionEditorPane( messages, manager.getSettingsModel() );
        urlEditor.setLayoutData( fullLayout );
        urlEditor.setId( id );
        loadValue( urlEditor, id );
        grid.add( urlEditor );
        return urlEditor;
    }

    private Component addRepositoryPanel( Grid grid, String id )
    {
        RepositoryEditor repositoryEditor = new RepositoryEditor( messages );
        repositoryEditor.setLayoutData( fullLayout );
        repositoryEditor.setId( id );
        loadValue( repositoryEditor, id );
        grid.add( repositoryEditor );
        return repositoryEditor;
    }

    /**
     * The font size field spans two columns; loadValue converts the stored number through the
     * pixel unit factor.
     */
    private NumberUnitField addFontSizeField( Grid grid, String id )
    {
        NumberUnitField numberUnitField = new NumberUnitField( messages );
        numberUnitField.setLayoutData( wideLayout );
        numberUnitField.setId( id );
        loadValue( numberUnitField, id );
        grid.add( numberUnitField );
        return numberUnitField;
    }

    /**
     * Text fields and dropdowns report changes through action events; checkboxes also report them
     * through change events, and both paths go to the shared ChangeHandler.
     */
    private void registerField( Component component, Node node, boolean isPlus, boolean isSite, boolean isCluster )
    {

        if( component instanceof nextapp.echo2.app.text.TextComponent )
        {
            ( ( nextapp.echo2.app.text.TextComponent )component ).addActionListener( changeHandler );
        }
        else if( component instanceof SelectField )
        {
            ( ( SelectField )component ).addActionListener( changeHandler );
        }
        else if( component instanceof CheckBox )
        {
            ( ( CheckBox )component ).addActionListener( changeHandler );
            ( ( CheckBox )component ).addChangeListener( changeHandler );
        }
        // Only components with an id are added to the settings model, each together with its
        // config node; components built from a property without a key are skipped here but still
        // receive the flag handling below.
        if( component.getId() != null )
        {
            manager.getSettingsModel().addComponent( component );
            manager.getSettingsModel().addConfigNode( node );
        }

        // components flagged with isPlus
        if( isPlus )
        {
            // isPlus components go to the required list that build disables at start, isCluster
            // components to the lockable list and isSite components to the read-only list; one
            // component can be in all three.
            manager.getSettingsModel().addRequiredComponent( component );
        }
        // components flagged with isCluster
        if( isCluster )
        {
            manager.getSettingsModel().addLockableComponent( component );
        }
        // components flagged with isSite
        if( isSite )
        {
            manager.getSettingsModel().addReadOnlyComponent( component );
        }

    }

    /**
     * An empty label fills one cell, or two when wide, to keep the next widget in the intended
     * column.
     */
    private void addSpacer( Grid configPaneGrid, boolean wide )
    {
        Label spacer = new Label();
        if( wide )
        {
            spacer.setLayoutData( wideLayout );
        }
        configPaneGrid.add( spacer );
    }

    /**
     * Adds a dropdown menu to set an option via dropdown menu
     * 
     * @param grid The grid to which the dropdown menu is added
     * @param list The content nodes of the dropdown menus, null to list the available IP addresses
     * @param label The label part of the message keys of the options
     * @param key The key to which the component value will be set
     * @param wide true to span two columns
     * @return Returns the dropdown menu
     */
    private SelectField addSelectField( Grid grid, Node[] list, String label, String key, boolean wide )
    {

        // The FieldModel keeps a reference to content rather than a copy, so the options added
        // below, after setModel, appear in the dropdown.
        SelectField selectField = new SelectField();
        ArrayList<Option> content = new ArrayList<Option>();
        FieldModel fieldModel = new FieldModel( content );
        selectField.setModel( fieldModel );
        // For IP addresses both the display text and the stored value are the host address string.
        if( list == null )
        {
            // add IP adresses
            InetAddress[] adresses = ConfigurationManager.getInstance().getAvailableIPAddresses();
            Option option = null;
            for( int i = 0; i < adresses.length; i++ )
            {
                String adress = adresses[i].getHostAddress();
                option = new Option( adress, adress );
                content.add( option );

            }
        }
        else
        {
            for( int i = 0; i < list.length; i++ )
            {
                Option option = null;
                // An option with label and value shows the translated "<labelKey>.<label>.<choice
                // label>" message; one with only a value shows the value; a choice with neither is
                // skipped.
                if( configReader.hasAttribute( list[i], "label" ) && configReader.hasAttribute( list[i], "value" ) )
                {
                    option = new Option( messages.getMsg( labelKey + "." + label + "."
                                    + configReader.getAttribute( list[i], "label" ) ), configReader.getAttribute( list[i],
                                                                                                                  "value" ) );
                    content.add( option );
                }
                else if( configReader.hasAttribute( list[i], "value" ) )
                {
                    option = new Option( configReader.getAttribute( list[i], "value" ),
                                         configReader.getAttribute( list[i], "value" ) );
                    content.add( option );
                }
                // Plus options are handed to the settings model with their dropdown, so
                // refreshSelectFields can later remove or restore them.
                if( option != null && configReader.hasAttribute( list[i], "isPlus" ) )
                {
                    if( configReader.getAttribute( list[i], "isPlus" ).equalsIgnoreCase( "true" ) )
                    {
                        manager.getSettingsModel().addSelectOption( selectField, option );
                    }
                }
            }

        }
        selectField.setLayoutData( wide ? wideLayout : defaultLayout );
        selectField.setId( key );
        grid.add( selectField );
        // The first option is selected first, and loadValue then moves the selection only if some
        // option's value equals the stored value.
        if( content.size() > 0 )
        {
            selectField.setSelectedIndex( 0 );
        }
        loadValue( selectField, key );
        return selectField;
    }

    /**
     * Password fields span two columns; loadValue decrypts the stored text before showing it.
     */
    private PasswordField addPasswordField( Grid grid, String id )
    {

        PasswordField passwordTextField = new PasswordField();
        passwordTextField.setWidth( new Extent( 100, Extent.PERCENT ) );
        passwordTextField.setLayoutData( wideLayout );
        passwordTextField.setId( id );
        loadValue( passwordTextField, id );
        grid.add( passwordTextField );
        return passwordTextField;
    }

    /**
     * A text area spans one column when a button follows it, two columns otherwise.
     */
    private TextArea addTextArea( Grid grid, String id, boolean wide )
    {

        TextArea textAreaField = new TextArea();
        textAreaField.setWidth( new Extent( 100, Extent.PERCENT ) );
        textAreaField.setLayoutData( wide ? wideLayout : defaultLayout );
        textAreaField.setId( id );
        loadValue( textAreaField, id );
        grid.add( textAreaField );
        return textAreaField;
    }

    /**
     * An insertID of -1 appends to the grid; unlike most helpers, this one adds the field to the
     * grid before loading its value.
     */
    private TextField addTextField( Grid grid, String id, boolean wide, int insertID )
    {

        TextField textField = new TextField();
        textField.setWidth( new Extent( 100, Extent.PERCENT ) );
        textField.setLayoutData( wide ? wideLayout : defaultLayout );
        textField.setId( id );
        grid.add( textField, insertID );
        loadValue( textField, id );
        return textField;
    }

    /**
     * Same placement as addTextField, but with a LicenseListPanel that also receives the manager.
     */
    private LicenseListPanel addManagedTextField( Grid grid, String id, boolean wide, int insertID )
    {

        LicenseListPanel textField = new LicenseListPanel( manager, messages );
        textField.setWidth( new Extent( 100, Extent.PERCENT ) );
        textField.setLayoutData( wide ? wideLayout : defaultLayout );
        textField.setId( id );
        grid.add( textField, insertID );
        loadValue( textField, id );
        return textField;
    }

    private CheckBox addCheckBox( Grid grid, String id )
    {

        CheckBox checkBox = new CheckBox();
        checkBox.setLayoutData( wideLayout );
        checkBox.setId( id );
        loadValue( checkBox, id );
        grid.add( checkBox );
        return checkBox;
    }

    /**
     * Labels get no value or tooltip from loadValue; the LabelEx turns newlines in the text into
     * line breaks.
     */
    private Label addLabel( Grid grid, String text, String id, int insertID )
    {

        LabelEx label = new LabelEx( text );
        label.setIntepretNewlines( true );
        label.setId( id );
        label.setLayoutData( defaultLayout );
        grid.add( label, insertID );
        return label;
    }

    /**
     * Group headers use the "configmanager.edit.group" style and span the whole row.
     */
    private LabelGrid addGroupHeader( Grid grid, String text, String id )
    {
        LabelGrid label = new LabelGrid( text );
        label.setId( id );
        label.setLayoutData( fullLayout );
        label.setStyleName( "configmanager.edit.group" );
        grid.add( label );
        return label;
    }

    /**
     * Chooses how to show the stored value by component class; the stored value falls back to the
     * key's default and then to the empty string.
     */
    private void loadValue( Component component, String id )
    {
        String defaultValue = defaultValues.get( id );
        if( defaultValue == null )
        {
            defaultValue = "";
        }
        String tooltip = tooltips.get( id );
        if( tooltip != null )
        {
            // Turns the tooltip HTML into plain text: each <br> becomes a space, then tags with
            // one character, such as <b> and </b>, are removed, e.g. "Size<br><br><b>Default: 10
            // px</b>" becomes "Size  Default: 10 px".
            tooltip = tooltip.replaceAll( "<br>", " " ).replaceAll( "<(/)?[^>](/)?>", "" );
        }

        // PasswordField is checked before TextField because in Echo2 it is a subclass of TextField
        // and would otherwise take the plain branch.
        if( component instanceof PasswordField )
        {
            // Non-empty stored passwords are decrypted, except for "cache.db.password", which is
            // shown as stored.
            String value = configuration.get( id, defaultValue );
            if( !"cache.db.password".equals( id ) && value.length() > 0 )
            {
                value = BaseUtils.decrypt( value );
            }
            ( ( PasswordField )component ).setText( value );
            if( tooltip != null )
            {
                ( ( PasswordField )component ).setToolTipText( tooltip );
            }
        }
        else if( component instanceof NumberUnitField )
        {
            // A value that does not parse as a number falls back to 0; the number is multiplied by
            // the pixel unit factor and rounded to an int.
            double numberValue = 0;
            try
            {
                numberValue = Double.parseDouble( configuration.get( id, defaultValue ) );
            }
            catch( NumberFormatException e )
            {
                // keep 0
            }
            ( ( NumberUnitField )component ).updateText( ( int )Math.round( Unit.PIXEL.getFactor() * numberValue ) );
            if( tooltip != null )
            {
                ( ( NumberUnitField )component ).setToolTipText( tooltip );
            }
        }
        else if( component instanceof TextField )
        {
            ( ( TextField )component ).setText( configuration.get( id, defaultValue ) );
            if( tooltip != null )
            {
                ( ( TextField )component ).setToolTipText( tooltip );
            }
        }
        else if( component instanceof TextArea )
        {
            ( ( TextArea )component ).setText( configuration.get( id, defaultValue ).replaceAll( "([,;])\\s*", "$1\n" ) );
            if( tooltip != null )
            {
                ( ( TextArea )component ).setToolTipText( tooltip );
            }
        }
        else if( component instanceof UrlListPanel )
        {
            ( ( UrlListPanel )component ).setValue( configuration.get( id, defaultValue ) );

        }
        else if( component instanceof PermissionEditor )
        {
            ( ( PermissionEditor )component ).setValue( configuration.get( id, defaultValue ) );

        }
        else if( component instanceof PermissionEditorPane )
        {
            ( ( PermissionEditorPane )component ).setValue( configuration.get( id, defaultValue ) );

        }
        else if( component instanceof RepositoryEditor )
        {
            ( ( RepositoryEditor )component ).setValue( configuration.get( id, defaultValue ) );

        }
        else if( component instanceof CheckBox )
        {
            ( ( CheckBox )component ).setSelected( Boolean.parseBoolean( configuration.get( id, defaultValue ) ) );
            if( tooltip != null )
            {
                ( ( CheckBox )component ).setToolTipText( tooltip );
            }
        }
        else if( component instanceof LicenseListPanel )
        {
            ( ( LicenseListPanel )component ).setValue( configuration.get( id, defaultValue ) );

        }
        else if( component instanceof SelectField )
        {
            // Selects the first option whose value equals the stored value; with no match, the
            // selection made earlier, index 0 from addSelectField, stays.
            SelectField list = ( SelectField )component;
            for( int i = 0; i < list.getModel().size(); i++ )
            {
                Object element = ( ( FieldModel )list.getModel() ).getEntry( i );
                if( ( ( Option )element ).getValue().equals( configuration.get( id, defaultValue ) ) )
                {
                    list.setSelectedIndex( i );
                    break;
                }
            }

            if( tooltip != null )
            {
                ( ( SelectField )component ).setToolTipText( tooltip );
            }
        }

    }

    public void setName( String name )
    {

        this.name = name;
    }

    public String getName()
    {

        return name;
    }

    public void setDescription( String newDescription )
    {

        description = newDescription;
    }

    public String getDescription()
    {

        return description;
    }

    public void setIcon( ResourceImageReference newIcon )
    {

        icon = newIcon;
    }

    public ResourceImageReference getIcon()
    {
        return icon;
    }

    /**
     * Sets the enabled state of every component in the list; build uses it to start plus features
     * disabled.
     */
    public static void setAllEnabled( ArrayList<Component> components, boolean enable )
    {
        for( Component comp : components )
        {
            //Enable or disable all of the Components.
            comp.setEnabled( enable );
        }
    }

    /**
     * For each dropdown, removes each listed option and re-adds it at the end of the list when
     * availability is true, so restored options move behind the others.
     */
    public static void refreshSelectFields( HashMap<SelectField, ArrayList<Option>> entries, boolean availability )
    {
        Iterator<SelectField> iterator = entries.keySet().iterator();
        while( iterator.hasNext() )
        {
            SelectField select = iterator.next();
            ArrayList<Option> options = entries.get( select );
            Iterator<Option> optionIterator = options.iterator();
            while( optionIterator.hasNext() )
            {
                Option entry = optionIterator.next();
                ( ( FieldModel )select.getModel() ).removeOption( entry );
                if( availability )
                {
                    ( ( FieldModel )select.getModel() ).addOption( entry );
                }
            }
            // Keeps the selection in range; e.g. with three options and index 2 selected, removing
            // one option leaves size 2, so the selection is reset to 0.
            if( select.getSelectedIndex() > select.getModel().size() - 1 )
            {
                select.setSelectedIndex( 0 );
            }
        }
    }

    /**
     * Package-level static forwarder to the private addLabel, for callers outside this class.
     */
    static Label access$3700( ConfigPane pane, Grid grid, String text, String id, int insertID )
    {
        return pane.addLabel( grid, text, id, insertID );
    }

    /**
     * Package-level static forwarder to the private registerField, so components created outside
     * this class are registered the same way.
     */
    static void access$3800( ConfigPane pane, Component component, Node node, boolean isPlus, boolean isSite,
                             boolean isCluster )
    {
        pane.registerField( component, node, isPlus, isSite, isCluster );
    }

    /**
     * Package-level static forwarder to the private addTextField, including its insertID position.
     */
    static TextField access$3900( ConfigPane pane, Grid grid, String id, boolean wide, int insertID )
    {
        return pane.addTextField( grid, id, wide, insertID );
    }

    /**
     * List model over the Option list it is given; the display texts go to the dropdown, and
     * getEntry returns the Option itself so values can be compared.
     */
    protected class FieldModel extends DefaultListModel
    {
        private static final long serialVersionUID = 1L;

        private final ArrayList<Option> entries;

        public FieldModel( ArrayList<Option> options )
        {
            entries = options;
        }

        public Object getEntry( int row )
        {
            return entries.get( row );
        }

        @Override
        public Object get( int row )
        {
            return entries.get( row ).getDisplay();
        }

        @Override
        public int size()
        {
            return entries.size();
        }

        /**
         * Removal goes through ArrayList.remove, and Option does not override equals, so only the
         * very Option instance that was added is removed.
         */
        public void removeOption( Option option )
        {
            entries.remove( option );
            // The change event covers indices 0 to size - 1, which is 0 to -1 once the list is
            // empty.
            fireContentsChanged( 0, entries.size() - 1 );
        }

        public void addOption( Option option )
        {
            entries.add( option );
            fireContentsChanged( 0, entries.size() - 1 );
        }
    }

    /**
     * Pairs the text shown in a dropdown with the value stored in the configuration.
     */
    protected class Option
    {
        private final String value;

        private final String display;

        public Option( String display, String value )
        {
            this.display = display;
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

        public String getDisplay()
        {
            return display;
        }
    }

    /**
     * Each change adds its source component to the settings model's pending components and then
     * asks the manager to validate and show a message.
     */
    private class ChangeHandler implements ActionListener, ChangeListener
    {

        private static final long serialVersionUID = 1L;

        public void actionPerformed( ActionEvent event )
        {
            if( event.getSource() instanceof Component )
            {
                manager.getSettingsModel().addPendingComponent( ( Component )event.getSource() );
            }
            manager.validateAndShowMessage();
        }

        public void stateChanged( ChangeEvent event )
        {
            if( event.getSource() instanceof Component )
            {
                manager.getSettingsModel().addPendingComponent( ( Component )event.getSource() );
            }
            manager.validateAndShowMessage();
        }
    }
}
