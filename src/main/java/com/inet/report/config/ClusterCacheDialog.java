/*
 * Builds and runs a modal AWT dialog that edits the cache, cluster and scheduler entries of a
 * shared settings store. The constructor looks up each key's slot through valueIndexes, reads it
 * from settingsStore (or from savedValues when the key has no slot), corrects bad values and loads
 * them into the controls mapped in fieldsByKey and choicesByKey. Corrections are written back or
 * appended with saveSetting. buildLayout arranges three bordered panels with help text, applies
 * the mode and shows the dialog, so the constructor returns only once the dialog is disposed. On
 * OK, actionPerformed turns each control back into its stored string and writes only values that
 * differ from savedValues. A second modal dialog lists per-node statistics rows from a multicast
 * scan.
 */
package com.inet.report.config;

import com.inet.report.License;
import com.inet.report.list.ObjectList;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  Cache/Cluster/Scheduler Dialog
 */
public final class ClusterCacheDialog extends WindowAdapter implements ActionListener, KeyListener, ItemListener {
    /**The dialog*/
    private Dialog dialog;
    /**Mode that controls which settings are available*/
    private int mode;
    /**Keys+Values (unchanged)*/
    private HashMap savedValues;
    /**Valueindex for the keys*/
    private HashMap valueIndexes;
    /**List with crystal.settings*/
    private ObjectList settingsStore;
    /**List with keys*/
    private ObjectList keyRegistry;
    /**Cluster/Cache/Scheduler fields*/
    private HashMap fieldsByKey;
    /**Cluster/Cache/Scheduler choices*/
    private HashMap choicesByKey;
    /**
     * Scratch state shared by the constructor loops and the OK branch of actionPerformed.
     * currentKey is the settings key being processed, and the fields below hold its control, its
     * string value and its settingsStore index. The index is -1 when valueIndexes has no entry.
     * Nothing here keeps a meaning between calls; every key overwrites all of them.
     */
    private String currentKey;
    private TextField textField;
    private Checkbox checkbox;
    private Choice choice;
    private String value = "";
    /**
     * Slot of currentKey in settingsStore and keyRegistry, or -1 when the key has none yet and
     * must be appended with saveSetting.
     */
    private int index;
    /**DefaultValue*/
    private String defaultItem = "<default>";
    /**
     * Choices registered in choicesByKey. The constructor fills the first two from cacheTypeItems
     * and subDirItems, so an item's position equals the number stored for its key. reloadChoice
     * gets defaultItem, true and false.
     */
    private Choice cacheTypeChoice = new Choice(), subDirChoice = new Choice(), reloadChoice = new Choice();
    /**Button*/
    private Button okButton, cancelButton;

    private String clusterTitle = new String("CLUSTER                           "), udpPortText = new String("UDP Port :");
    private Label clusterTitleLabel = new Label(clusterTitle), udpPortLabel = new Label(udpPortText),
            loadBalancingLabel = new Label("Load Balancing:"), loadReductionLabel = new Label("Load Reduction:"), statisticsLabel = new Label(
                    "Statistics:");
    /**
     * Both start checked, but the constructor always overwrites their state with the stored or
     * defaulted setting before the dialog is shown.
     */
    private Checkbox clusterEnabledBox = new Checkbox("  Enabled", true), loadBalancingBox = new Checkbox("  Enabled", true);
    /**
     * Bound to cluster.port and cluster.load_reduction; 30 is the column count that sets each
     * field's preferred width.
     */
    private TextField udpPortField = new TextField(30), loadReductionField = new TextField(30);
    /**
     * Opens the cluster statistics dialog through actionPerformed; disableClusterFields greys it
     * out in modes 0 and 1.
     */
    private Button showStatisticsButton = new Button("Show");

    private String cacheTitleText = new String("CACHE"), cacheTypeText = new String("Cache Type:"), databaseCacheText = new String(
            "Database Cache"), hardDiskCacheText = new String("Hard Disk Cache");
    /**
     * databaseCacheLabel and hardDiskCacheLabel act as section headings inside the cache panel,
     * and the enable and disable helpers grey them out together with their fields.
     */
    private Label cacheTitleLabel = new Label(cacheTitleText), cacheTypeLabel = new Label(cacheTypeText), databaseCacheLabel = new Label(
            databaseCacheText), databaseUrlLabel = new Label("Database URL:"), userNameLabel = new Label("User Name:"),
            passwordLabel = new Label("Password:"), driverClassLabel = new Label("Driver Class:"), hardDiskCacheLabel = new Label(
                    hardDiskCacheText), rootDirLabel = new Label("Root Directory:"), subDirLabel = new Label("Sub Directory:"),
            engineTimeoutLabel = new Label("Engine Cache Timeout:"), reloadLabel = new Label("Reload On New Request:");
    /**
     * Bound in fieldsByKey to the cache.db keys, cache.hd.root_directory and EngineCacheTimeout.
     * On OK their text is written back as typed, except that <default> becomes empty.
     */
    private TextField databaseUrlField = new TextField(30), userNameField = new TextField(30), passwordField = new TextField(30),
            driverClassField = new TextField(30), rootDirField = new TextField(30), engineTimeoutField = new TextField(30);

    private Label schedulerTitleLabel = new Label("SCHEDULER:");
    /**
     * Its state decides through updateIpFilterState whether the IP address filter can be edited.
     */
    private Checkbox schedulerEnabledBox = new Checkbox("  Enabled (Web Configuration Tool)", true);
    private Label ipFilterLabel = new Label("IP Address Filter:");
    private TextField ipFilterField = new TextField(30);
    private Label cachefilterLabel = new Label("Cachefilter Enabled:");
    /**
     * Boolean choice for scheduler_cachefilter.enabled; updateForMode enables it only for cache
     * types 1 and 2.
     */
    private Choice cachefilterChoice = new Choice();

    /**
     * An item's position is the string stored for its key: cache.type holds "0" to "3" and
     * cache.hd.sub_directory holds "0" to "2". updateForMode switches on the same cache-type
     * positions, so reordering entries changes both the stored numbers and which fields are
     * enabled.
     */
    private String[] cacheTypeItems = new String[] { "Memory Cache", "Database Cache", "Hard Disk Cache",
            "External Database Cache" }, subDirItems = new String[] { "SubDir per Report", "SubDir per Report & all parameters",
            "SubDir per Report & each parameter" };
    /**
     * Shared loop counter and parse result for the constructor and actionPerformed.
     * loadClusterNodes declares its own local n instead.
     */
    private int n;

    /**
     * Rows from the last multicast scan, one per node. Column 0 is the label put into nodeChoice,
     * and columns 1 to 9 feed the detail fields in showNodeDetails. Column 2 is a start time in
     * milliseconds. The field is null before the first scan and after a failed one.
     */
    private String[][] clusterRows;
    /**
     * Created once per ClusterCacheDialog and added again to the new statistics dialog that each
     * showStatistics call builds.
     */
    private Label clusterNodesLabel = new Label("Cluster Nodes:"), nodeIpLabel = new Label("Node IP Address:"),
            nodeStartLabel = new Label("Node Start Time:"), brokenConnectionsLabel = new Label("Broken Node Connections:"),
            activeReportsLabel = new Label("Active Rendering Reports:"), maxActiveLabel = new Label("Maximum Active Reports:"),
            allRequestsLabel = new Label("All Client Requests:"), localExecutionLabel = new Label("Locally Executed Requests:"),
            localPageLabel = new Label("Local Page Requests:"), clusterErrorsLabel = new Label("Cluster Errors:");
    /**
     * Read-only display of one node's row; showNodeDetails fills them, and an empty scan result
     * clears them.
     */
    private TextField nodeIpField = new TextField(30), nodeStartField = new TextField(30),
            brokenConnectionsField = new TextField(30), activeReportsField = new TextField(30),
            maxActiveField = new TextField(30), allRequestsField = new TextField(30), localExecutionField = new TextField(30),
            localPageField = new TextField(30), clusterErrorsField = new TextField(30);
    /**
     * Created anew by each showStatistics call before loadClusterNodes fills it. It stays null
     * until the statistics dialog is first opened, so the source comparison in itemStateChanged
     * just fails until then.
     */
    private Choice nodeChoice;
    /**
     * Created in showStatistics. Until then the comparisons with them in actionPerformed are
     * against null and never match.
     */
    private Button closeButton, refreshButton;
    /**Dialog*/
    private Dialog statisticsDialog;
    /**
     * Panels drawn with the etched frame of BorderPanel; buildLayout creates each one and adds it
     * to the dialog.
     */
    private BorderPanel clusterPanel, cachePanel, schedulerPanel;

    /**
     * @param parent parent frame
     * @param modeValue the mode that controls which settings are available
     * @param savedValues contains all crystal.settings (unchanged)
     * @param valueIndexes maps the names of the cluster/cache crystal.settings to their index within settingsStore
     * @param settingsStore is a list of all crystal.settings values
     * @param keyRegistry is a list of all crystal.setting keys
     * @param fixedFont should a fixed font be used
     */
    public ClusterCacheDialog( Frame parent, int modeValue, HashMap savedValues, HashMap valueIndexes,
            ObjectList settingsStore, ObjectList keyRegistry, boolean fixedFont ) {
        // The dialog is modal, so show() at the end of buildLayout blocks. This constructor
        // therefore returns only after OK, Cancel or a window close disposes the dialog.
        dialog = new Dialog( parent, "  Cache / Cluster / Scheduler  Properties", true );
        if( fixedFont ) {
            dialog.setFont( new Font( "fixed", Font.PLAIN, 12 ) );
        } else {
            dialog.setFont( new Font( "Arial", Font.PLAIN, 12 ) );
        }
        // The maps and lists are kept by reference and changed in place. The caller sees corrected
        // values, appended keys and OK edits through its own objects, including corrections made
        // here even if the user later cancels.
        this.savedValues = savedValues;
        this.valueIndexes = valueIndexes;
        this.settingsStore = settingsStore;
        this.keyRegistry = keyRegistry;
        mode = modeValue;

        // This object is also the window listener of the statistics dialog; windowClosing disposes
        // whichever window raised the event.
        dialog.addWindowListener( this );

        // Maps each key to the control that shows it. Three keys map to Checkboxes and the rest to
        // TextFields. The loops pick the cast by comparing key names, so a new checkbox key must
        // also be added to those name tests.
        fieldsByKey = new HashMap();
        fieldsByKey.put( "cluster.enabled", clusterEnabledBox );
        fieldsByKey.put( "cluster.load_balancing_enabled", loadBalancingBox );
        fieldsByKey.put( "cluster.port", udpPortField );
        fieldsByKey.put( "cluster.load_reduction", loadReductionField );
        fieldsByKey.put( "cache.db.url", databaseUrlField );
        fieldsByKey.put( "cache.db.username", userNameField );
        fieldsByKey.put( "cache.db.password", passwordField );
        fieldsByKey.put( "cache.db.driverclass", driverClassField );
        fieldsByKey.put( "cache.hd.root_directory", rootDirField );
        fieldsByKey.put( "EngineCacheTimeout", engineTimeoutField );
        fieldsByKey.put( "scheduler_config.enabled", schedulerEnabledBox );
        fieldsByKey.put( "scheduler_config.addressfilter", ipFilterField );
        // Only these checkboxes get item listeners, because they switch other controls on and off;
        // text fields are read only when OK is pressed.
        clusterEnabledBox.addItemListener( this );
        loadBalancingBox.addItemListener( this );
        schedulerEnabledBox.addItemListener( this );

        choicesByKey = new HashMap();
        choicesByKey.put( "cache.type", cacheTypeChoice );
        choicesByKey.put( "cache.hd.sub_directory", subDirChoice );
        choicesByKey.put( "ReloadOnNewRequest", reloadChoice );
        choicesByKey.put( "scheduler_cachefilter.enabled", cachefilterChoice );
        // Inserting at position n keeps each choice index equal to the array index, which is the
        // number the settings hold.
        for( n = 0; n < cacheTypeItems.length; n++ )
            cacheTypeChoice.insert( cacheTypeItems[n], n );
        cacheTypeChoice.addItemListener( this );
        for( n = 0; n < subDirItems.length; n++ )
            subDirChoice.insert( subDirItems[n], n );
        subDirChoice.addItemListener( this );
        // <default> sits at index 0 so that a missing value can be shown without claiming true or
        // false. On OK it is stored as false.
        reloadChoice.add( defaultItem );
        reloadChoice.add( "true" );
        reloadChoice.add( "false" );
        reloadChoice.addItemListener( this );
        cachefilterChoice.add( defaultItem );
        cachefilterChoice.add( "true" );
        cachefilterChoice.add( "false" );
        cachefilterChoice.addItemListener( this );

        // Loads every field-backed key. The value comes from settingsStore at the key's index. A
        // key without an index gets the marker "###", which the step below replaces with the
        // savedValues entry or an empty string.
        Iterator clusterIterator = fieldsByKey.keySet().iterator();
        while( clusterIterator.hasNext() ) {
            currentKey = (String)clusterIterator.next();
            // The three checkbox keys are cast to Checkbox and every other key to TextField; only
            // one of the two scratch references is refreshed per key.
            if( currentKey.equalsIgnoreCase( "cluster.enabled" ) || currentKey.equalsIgnoreCase( "cluster.load_balancing_enabled" )
                    || currentKey.equalsIgnoreCase( "scheduler_config.enabled" ) ) {
                checkbox = (Checkbox)fieldsByKey.get( currentKey );
            } else
                textField = (TextField)fieldsByKey.get( currentKey );

            // A key without an index has no slot in settingsStore yet. Index -1 records this, so
            // the later steps append the key with saveSetting instead of writing into the list.
            if( valueIndexes.containsKey( currentKey ) ) {
                index = ((Number)valueIndexes.get( currentKey )).intValue();
            } else {
                index = -1;
                value = "###";
            }
            if( index != -1 )
                value = (String)settingsStore.get( index );

            // The marker means the store gave no value. The unchanged savedValues entry is used
            // instead, or an empty string when that map lacks the key too.
            if( value == "###" ) {
                value = "";
                if( savedValues.containsKey( currentKey ) )
                    value = (String)savedValues.get( currentKey );
            }

            // Load reduction must be a non-negative integer: "-2" or "abc" become "0", and "5"
            // stays. Only a key without an index is appended here. A bad value at an existing
            // index is shown as 0, but its slot is first changed on OK.
            if( currentKey.equalsIgnoreCase( "cluster.load_reduction" ) ) {
                try {
                    n = new Integer( value ).intValue();
                    if( n < 0 )
                        value = "0";
                } catch( Exception e1 ) {
                    value = "0";
                }
                if( index == -1 )
                    saveSetting( currentKey, value );
            }

            if( currentKey.equalsIgnoreCase( "cluster.enabled" ) || currentKey.equalsIgnoreCase( "cluster.load_balancing_enabled" )
                    || currentKey.equalsIgnoreCase( "scheduler_config.enabled" ) ) {
                // For a missing key, cluster.enabled defaults to false and the other two default
                // to true. The default is appended so that OK later finds an index and a
                // savedValues entry for it.
                if( index == -1 ) {
                    if( currentKey.equalsIgnoreCase( "cluster.enabled" ) ) {
                        value = "false";
                    } else
                        value = "true";
                    saveSetting( currentKey, value );
                } else {
                    // Stored text is trimmed and lower-cased, so " TRUE" becomes "true". An empty
                    // value becomes true for load balancing and the scheduler. For cluster.enabled
                    // an empty value, like any other text such as "yes", falls to false below.
                    // Each correction is written back at the key's index.
                    value = value.toLowerCase().trim();
                    if( value.length() == 0 && currentKey.equalsIgnoreCase( "cluster.load_balancing_enabled" ) ) {
                        value = "true";
                        settingsStore.set( value, index );
                    }
                    if( value.length() == 0 && currentKey.equalsIgnoreCase( "scheduler_config.enabled" ) ) {
                        value = "true";
                        settingsStore.set( value, index );
                    }
                    if( !value.equals( "true" ) && !value.equals( "false" ) ) {
                        value = "false";
                        settingsStore.set( value, index );
                    }
                }

                // At this point value is exactly "true" or "false", so Boolean.valueOf gives the
                // matching state.
                checkbox.setState( Boolean.valueOf( value ).booleanValue() );
                // Applying the state right away enables or greys out the dependent cluster
                // controls as each checkbox is loaded.
                if( currentKey.equalsIgnoreCase( "cluster.enabled" ) )
                    updateClusterState( checkbox.getState() );
                if( currentKey.equalsIgnoreCase( "cluster.load_balancing_enabled" ) )
                    setLoadReductionEnabled( checkbox.getState() );

                // Checkbox keys must skip the text-field step below, where textField would still
                // point at the previous key's field.
                continue;
            }

            // In modes 2 and 3 an empty or <default> port becomes 27893. Mode 2 also replaces any
            // other stored value, so "30000" is turned into 27893. The change is appended or
            // written at the index right away.
            if( currentKey.equalsIgnoreCase( "cluster.port" ) ) {
                if( mode == 2 || mode == 3 ) {
                    if( value.equals( defaultItem ) || value.trim().length() == 0 || (mode == 2 && !value.equals( "27893" )) ) {
                        value = "27893";
                        if( index == -1 )
                            saveSetting( currentKey, value );
                        else
                            settingsStore.set( value, index );
                    }
                }
            }
            // Every other text key, and the port in modes 0 and 1, is shown as loaded.
            textField.setText( value );
        }

        // Same lookup as the field loop, except that a value the store cannot supply falls back to
        // <default> rather than to an empty string.
        Iterator choiceIterator = choicesByKey.keySet().iterator();
        while( choiceIterator.hasNext() ) {
            currentKey = (String)choiceIterator.next();
            choice = (Choice)choicesByKey.get( currentKey );

            if( valueIndexes.containsKey( currentKey ) ) {
                index = ((Number)valueIndexes.get( currentKey )).intValue();
            } else {
                index = -1;
                value = "###";
            }
            if( index != -1 )
                value = (String)settingsStore.get( index );

            if( value == "###" ) {
                value = defaultItem;
                if( savedValues.containsKey( currentKey ) )
                    value = (String)savedValues.get( currentKey );
            }

            // An empty value selects the <default> label, which only the two boolean choices
            // contain.
            if( value.length() == 0 ) {
                choice.select( defaultItem );
                continue;
            }

            // true is matched without regard to case. Any value other than <default>, true or
            // false, such as "1", shows false and writes false back at the key's index.
            if( currentKey.equalsIgnoreCase( "ReloadOnNewRequest" ) || currentKey.equalsIgnoreCase( "scheduler_cachefilter.enabled" ) ) {
                if( value.equals( defaultItem ) ) {
                    choice.select( defaultItem );
                } else if( value.equalsIgnoreCase( "true" ) ) {
                    choice.select( "true" );
                } else {
                    choice.select( "false" );
                    if( !value.equalsIgnoreCase( "false" ) )
                        settingsStore.set( "false", index );
                }
                continue;
            }

            // <default> selects the first item. Otherwise the value is the item position, so "2"
            // on cache.type selects Hard Disk Cache. "x" or "9" falls back to 0, and "0" is
            // written back.
            if( currentKey.equalsIgnoreCase( "cache.type" ) || currentKey.equalsIgnoreCase( "cache.hd.sub_directory" ) ) {
                if( value.equals( defaultItem ) ) {
                    choice.select( 0 );
                    continue;
                }

                try {
                    n = new Integer( value ).intValue();
                } catch( Exception e1 ) {
                    n = 0;
                    settingsStore.set( "0", index );
                }
                if( n < 0 || n >= choice.countItems() ) {
                    n = 0;
                    settingsStore.set( "0", index );
                }
                choice.select( n );
            }
        }

        // Runs only after every control holds its loaded value, because the layout step reads the
        // scheduler checkbox and the cache-type selection to decide which controls are enabled.
        buildLayout();
    }

    /**
     * Builds the layout of the dialog and shows it.
     */
    private void buildLayout() {
        // The scheduler checkbox already holds its loaded state, so the IP filter is brought into
        // line with it before the panel is built.
        updateIpFilterState();

        // Help text for the cluster panel. Lines are broken by hand to suit a TextArea of 40
        // columns.
        StringBuffer clusterText = new StringBuffer();
        clusterText.append( "CLUSTER:\n---------------\n" );
        clusterText.append( "The cluster is available in i-net Crystal-Clear Plus,\nonly.\n\n" );

        clusterText.append( "UDP Port:\n-------------\n" );
        clusterText.append( "Specifies the port for communication of the cluster\nnodes.\n" );
        clusterText.append( "The default value is 27893.\n\n" );

        clusterText.append( "Load Balancing:\n----------------------\n" );
        clusterText.append( "Specifies if the cluster node will distribute the\n" );
        clusterText.append( "execution of reports to other cluster nodes or\n" );
        clusterText.append( "if it will execute all reports.\n" );
        clusterText.append( "If load_balancing_enabled is false, the cache will\n" );
        clusterText.append( "send a request to the other cluster nodes,\n" );
        clusterText.append( "if another cluster node has already rendered the\n" );
        clusterText.append( "report and has the rendered report in its cache.\n" );
        clusterText.append( "If not, the report will be rendered on the local\n" );
        clusterText.append( "machine.\n" );
        clusterText.append( "The default value is true.\n\n" );

        clusterText.append( "Load Reduction:\n----------------------\n" );
        clusterText.append( "This property reduces the number of reports this\n" );
        clusterText.append( "cluster node has to render compared to the\n" );
        clusterText.append( "number of reports other cluster nodes have to\n" );
        clusterText.append( "render.\n" );
        clusterText.append( "It is useful to set a value higher than 0 e.g. if this\n" );
        clusterText.append( "cluster node is a front-end computer and if it needs\n" );
        clusterText.append( "more performance for other tasks than other\n" );
        clusterText.append( "cluster nodes.\n" );
        clusterText.append( "The default value is 0.\n\n" );

        clusterText.append( "Statistic:\n-----------\n" );
        clusterText.append( "Open a dialog with some cluster statistics.\n\n" );
        // Both scrollbars let the hand-broken text be read in whatever space the grid gives the
        // area.
        TextArea clusterArea = new TextArea( clusterText.toString(), 1, 40, TextArea.SCROLLBARS_BOTH );

        // Help text for the cache panel, broken by hand to the same width as the cluster text.
        StringBuffer cacheText = new StringBuffer();
        cacheText.append( "CACHE:\n-----------\n" );
        cacheText.append( "With these properties you can configure the\ninternal cache of i-net Crystal-Clear.\n\n" );

        cacheText.append( "Cache Type:\n-----------------\n" );
        cacheText.append( "Specifies which storage medium will be used to\n" );
        cacheText.append( "save the rendered reports.\n" );
        cacheText.append( "If Memory Cache is used, the data will not\n" );
        cacheText.append( "be stored permanently.\n" );
        cacheText.append( "With the Database Cache the data will be stored in\n" );
        cacheText.append( "a database and with the Hard Disk Cache the data\n" );
        cacheText.append( "will be stored on the hard disk.\n" );
        cacheText.append( "For the External Database Cache you must implement\n" );
        cacheText.append( "some database logic yourself.\n" );
        cacheText.append( "See the programing manual for more details.\n" );
        cacheText.append( "Database Cache and Hard Disk Cache are\n" );
        cacheText.append( "only available in i-net Crystal-Clear Plus.\n\n" );

        cacheText.append( "Database URL:\n---------------------\n" );
        cacheText.append( "Specifies the JDBC url,\n" );
        cacheText.append( "e.g. jdbc:inetdae7:srv:port\n\n" );

        cacheText.append( "User Name:\n-----------------\n" );
        cacheText.append( "Specifies the database user for the given database.\n\n" );

        cacheText.append( "Password:\n---------------\n" );
        cacheText.append( "Specifies the password for the database user.\n\n" );

        cacheText.append( "Driver Class:\n------------------\n" );
        cacheText.append( "Specifies the fully qualified classname of the\n" );
        cacheText.append( "JDBC driver class used for the cache,\n" );
        cacheText.append( "e.g. com.inet.tds.TdsDriver\n\n" );

        cacheText.append( "Root Directory:\n--------------------\n" );
        cacheText.append( "Specifies the directory for saving the cached files to\n" );
        cacheText.append( "disk. The directory will be created if it does not exist.\n" );
        cacheText.append( "If it empty then it is the directory cc_cache in the temp file directoy.\n\n" );

        cacheText.append( "Sub Directory:\n-------------------\n" );
        cacheText.append( "Number of subdirectories created for each report\n" );
        cacheText.append( "saved in the hard disk cache.\n" );
        cacheText.append( "If you change the value of this property\n" );
        cacheText.append( "then all data in the hard disk cache will be deleted.\n" );
        cacheText.append( "default = one subdirectory per report name\n\n" );

        cacheText.append( "Engine Cache Timeout:\n--------------------------------\n" );
        cacheText.append( "This property specifies how long a report stays in\n" );
        cacheText.append( "the database or hard disk cache.\n" );
        cacheText.append( "The default value is 15 minutes, zero means\n" );
        cacheText.append( "unlimited.\n\n" );

        cacheText.append( "Reload On New Request:\n-----------------------------------\n" );
        cacheText.append( "Specifies if i-net Crystal-Clear has to re-examine\n" );
        cacheText.append( "the contents of the .rpt file (and probably throw\n" );
        cacheText.append( "away its cached data) each time the client sends a\n" );
        cacheText.append( "new report request (new viewer, new report, ...).\n" );
        cacheText.append( "I-net Crystal-Clear does not throw away its cached data\n" );
        cacheText.append( "if the user scrolls through the report pages.\n" );
        cacheText.append( "Default is false.\n\n" );
        TextArea cacheArea = new TextArea( cacheText.toString(), 1, 40, TextArea.SCROLLBARS_BOTH );

        // Help text for the scheduler panel. Unlike the other two, most of its lines are long and
        // the area gets only a vertical scrollbar.
        StringBuffer schedulerText = new StringBuffer();
        schedulerText.append( "i-net SchedulerXML:\n----------------------------\n" );
        schedulerText.append( "The i-net SchedulerXML is available in i-net Crystal-Clear Plus," );
        schedulerText.append( "only.\n\n" );

        schedulerText.append( "Web Configuration Tool enabled:\n" );
        schedulerText.append( "---------------------------------------------\n" );
        schedulerText.append( "Specifies if the i-net SchedulerXML web interface can be used to configure the scheduled tasks.\n" );
        schedulerText.append( "If set to false, all requests to the i-net SchedulerXML web interface will answered with an error message.\n" );
        schedulerText.append( "The default value is disabled (false).\n\n" );

        schedulerText.append( "IP address filter:\n" );
        schedulerText.append( "-----------------------\n" );
        schedulerText.append( "Specifies the IP address(es) of the hosts that are authorized to access the i-net SchedulerXML web interface. " );
        schedulerText.append( "If the value is empty then there is no restriction, that means the i-net SchedulerXML web interface can be used " );
        schedulerText.append( "from all machines that can access the host. The IP addresses can be specified as:\n" );
        schedulerText.append( "    - comma separated list of IP addresses that are authorized,\n" );
        schedulerText.append( "    - IP addresses that are not authorized and \n" );
        schedulerText.append( "    - ranges of IP addresses.\n" );
        schedulerText.append( "If an IP address was set twice, authorized and not authorized, then the IP address is not authorized." );
        schedulerText.append( "\nThe blocking of IP addresses has highest priority. The IP address can be specified in IPv4 and IPv6 syntax,\n" );
        schedulerText.append( "both in full form( x.x.x.x  , x:x:x:x:x:x:x:x).\n" );
        schedulerText.append( "Examples:\n" );
        schedulerText.append( " - 127.0.0.1\n" );
        schedulerText.append( "      ( only localhost is authorized to access )\n" );
        schedulerText.append( " - 127.0.0.1,210.0.0.0-210.256.256.256\n" );
        schedulerText.append( "      ( localhost and all clients starting with IP 210. are authorized to access )\n" );
        schedulerText.append( " - 127.0.0.1,210.0.0.0-210.256.256.256, -210.111.111.111\n" );
        schedulerText.append( "      ( localhost and all clients starting with IP 210. are authorized to access (excluding 210.111.111.111) ).\n\n" );

        schedulerText.append( "Cachefilter enabled:\n" );
        schedulerText.append( "----------------------------\n" );
        schedulerText.append( "If this property is true, only reports can be requested from the report server that\n" );
        schedulerText.append( "have been saved in the cache from the i-net SchedulerXML. That means the report must \n" );
        schedulerText.append( "be a part of a scheduled task and this task must have the action \"CacheAction\" at least.\n" );
        schedulerText.append( "This will prevent an report server that is used as scheduler server, only, from other report requests.\n" );
        schedulerText.append( "Use this flag in combination with Hard Disk Cache or Database Cache, only." );

        TextArea schedulerArea = new TextArea( schedulerText.toString(), 4, 1, TextArea.SCROLLBARS_VERTICAL_ONLY );

        // This size is not final: pack() near the end resizes the dialog to the preferred size of
        // its contents.
        dialog.setBounds( 0, 0, 800, 600 );
        dialog.setResizable( false );
        dialog.setBackground( Color.lightGray );
        dialog.setLayout( new GridBagLayout() );

        // All labels are left aligned, and the three section titles are drawn in blue.
        clusterTitleLabel.setAlignment( Label.LEFT );
        clusterTitleLabel.setForeground( Color.blue );
        udpPortLabel.setAlignment( Label.LEFT );
        loadBalancingLabel.setAlignment( Label.LEFT );
        loadReductionLabel.setAlignment( Label.LEFT );
        statisticsLabel.setAlignment( Label.LEFT );
        cacheTitleLabel.setAlignment( Label.LEFT );
        cacheTitleLabel.setForeground( Color.blue );
        databaseCacheLabel.setAlignment( Label.LEFT );
        databaseUrlLabel.setAlignment( Label.LEFT );
        userNameLabel.setAlignment( Label.LEFT );
        passwordLabel.setAlignment( Label.LEFT );
        driverClassLabel.setAlignment( Label.LEFT );
        hardDiskCacheLabel.setAlignment( Label.LEFT );
        rootDirLabel.setAlignment( Label.LEFT );
        subDirLabel.setAlignment( Label.LEFT );
        engineTimeoutLabel.setAlignment( Label.LEFT );
        reloadLabel.setAlignment( Label.LEFT );
        schedulerTitleLabel.setAlignment( Label.LEFT );
        schedulerTitleLabel.setForeground( Color.blue );
        ipFilterLabel.setAlignment( Label.LEFT );
        cachefilterLabel.setAlignment( Label.LEFT );

        // Cache panel grid: labels in column 0, controls in column 1, help area in column 2. Row
        // numbers skip 7, 11 and 12; rows without components get no height, so only the order of
        // the rows matters and spacing comes from the insets.
        cachePanel = new BorderPanel();
        cachePanel.setLayout( new GridBagLayout() );
        GridBagConstraints g1 = new GridBagConstraints();
        g1.gridx = 0;
        g1.gridy = 0;
        g1.fill = GridBagConstraints.HORIZONTAL;
        g1.insets = new Insets( 5, 10, 2, 0 );
        cachePanel.add( cacheTitleLabel, g1 );
        GridBagConstraints g2 = new GridBagConstraints();
        g2.gridx = 0;
        g2.gridy = 1;
        g2.fill = GridBagConstraints.HORIZONTAL;
        g2.insets = new Insets( 2, 10, 0, 0 );
        cachePanel.add( cacheTypeLabel, g2 );
        GridBagConstraints g3 = new GridBagConstraints();
        g3.gridx = 1;
        g3.gridy = 1;
        g3.weightx = 1.0;
        g3.fill = GridBagConstraints.HORIZONTAL;
        g3.insets = new Insets( 2, 0, 0, 10 );
        cachePanel.add( cacheTypeChoice, g3 );
        GridBagConstraints g4 = new GridBagConstraints();
        g4.gridx = 0;
        g4.gridy = 2;
        g4.fill = GridBagConstraints.HORIZONTAL;
        g4.insets = new Insets( 5, 10, 0, 0 );
        cachePanel.add( databaseCacheLabel, g4 );
        GridBagConstraints g5 = new GridBagConstraints();
        g5.gridx = 0;
        g5.gridy = 3;
        g5.fill = GridBagConstraints.HORIZONTAL;
        g5.insets = new Insets( 0, 10, 0, 0 );
        cachePanel.add( databaseUrlLabel, g5 );
        GridBagConstraints g6 = new GridBagConstraints();
        g6.gridx = 1;
        g6.gridy = 3;
        g6.weightx = 1.0;
        g6.fill = GridBagConstraints.HORIZONTAL;
        g6.insets = new Insets( 0, 0, 0, 10 );
        cachePanel.add( databaseUrlField, g6 );
        GridBagConstraints g7 = new GridBagConstraints();
        g7.gridx = 0;
        g7.gridy = 4;
        g7.fill = GridBagConstraints.HORIZONTAL;
        g7.insets = new Insets( 0, 10, 0, 0 );
        cachePanel.add( userNameLabel, g7 );
        GridBagConstraints g8 = new GridBagConstraints();
        g8.gridx = 1;
        g8.gridy = 4;
        g8.weightx = 1.0;
        g8.fill = GridBagConstraints.HORIZONTAL;
        g8.insets = new Insets( 0, 0, 0, 10 );
        cachePanel.add( userNameField, g8 );
        GridBagConstraints g9 = new GridBagConstraints();
        g9.gridx = 0;
        g9.gridy = 5;
        g9.fill = GridBagConstraints.HORIZONTAL;
        g9.insets = new Insets( 0, 10, 0, 0 );
        cachePanel.add( passwordLabel, g9 );
        GridBagConstraints g10 = new GridBagConstraints();
        g10.gridx = 1;
        g10.gridy = 5;
        g10.weightx = 1.0;
        g10.fill = GridBagConstraints.HORIZONTAL;
        g10.insets = new Insets( 0, 0, 0, 10 );
        cachePanel.add( passwordField, g10 );
        GridBagConstraints g11 = new GridBagConstraints();
        g11.gridx = 0;
        g11.gridy = 6;
        g11.fill = GridBagConstraints.HORIZONTAL;
        g11.insets = new Insets( 0, 10, 0, 0 );
        cachePanel.add( driverClassLabel, g11 );
        GridBagConstraints g12 = new GridBagConstraints();
        g12.gridx = 1;
        g12.gridy = 6;
        g12.weightx = 1.0;
        g12.fill = GridBagConstraints.HORIZONTAL;
        g12.insets = new Insets( 0, 0, 0, 10 );
        cachePanel.add( driverClassField, g12 );
        GridBagConstraints g13 = new GridBagConstraints();
        g13.gridx = 0;
        g13.gridy = 8;
        g13.fill = GridBagConstraints.HORIZONTAL;
        g13.insets = new Insets( 5, 10, 0, 0 );
        cachePanel.add( hardDiskCacheLabel, g13 );
        GridBagConstraints g14 = new GridBagConstraints();
        g14.gridx = 0;
        g14.gridy = 9;
        g14.fill = GridBagConstraints.HORIZONTAL;
        g14.insets = new Insets( 0, 10, 0, 0 );
        cachePanel.add( rootDirLabel, g14 );
        GridBagConstraints g15 = new GridBagConstraints();
        g15.gridx = 1;
        g15.gridy = 9;
        g15.weightx = 1.0;
        g15.fill = GridBagConstraints.HORIZONTAL;
        g15.insets = new Insets( 0, 0, 0, 10 );
        cachePanel.add( rootDirField, g15 );
        GridBagConstraints g16 = new GridBagConstraints();
        g16.gridx = 0;
        g16.gridy = 10;
        g16.fill = GridBagConstraints.HORIZONTAL;
        g16.insets = new Insets( 0, 10, 0, 0 );
        cachePanel.add( subDirLabel, g16 );
        GridBagConstraints g17 = new GridBagConstraints();
        g17.gridx = 1;
        g17.gridy = 10;
        g17.weightx = 1.0;
        g17.fill = GridBagConstraints.HORIZONTAL;
        g17.insets = new Insets( 0, 0, 0, 10 );
        cachePanel.add( subDirChoice, g17 );
        GridBagConstraints g18 = new GridBagConstraints();
        g18.gridx = 0;
        g18.gridy = 13;
        g18.fill = GridBagConstraints.HORIZONTAL;
        g18.insets = new Insets( 12, 10, 0, 0 );
        cachePanel.add( engineTimeoutLabel, g18 );
        GridBagConstraints g19 = new GridBagConstraints();
        g19.gridx = 1;
        g19.gridy = 13;
        g19.weightx = 1.0;
        g19.fill = GridBagConstraints.HORIZONTAL;
        g19.insets = new Insets( 12, 0, 0, 10 );
        cachePanel.add( engineTimeoutField, g19 );
        GridBagConstraints g20 = new GridBagConstraints();
        g20.gridx = 0;
        g20.gridy = 14;
        g20.fill = GridBagConstraints.HORIZONTAL;
        g20.insets = new Insets( 5, 10, 10, 0 );
        cachePanel.add( reloadLabel, g20 );
        GridBagConstraints g21 = new GridBagConstraints();
        g21.gridx = 1;
        g21.gridy = 14;
        g21.fill = GridBagConstraints.HORIZONTAL;
        g21.insets = new Insets( 5, 0, 10, 10 );
        cachePanel.add( reloadChoice, g21 );
        GridBagConstraints g22 = new GridBagConstraints();
        g22.gridx = 2;
        g22.gridy = 1;
        g22.weightx = 1.0;
        // The help area spans rows 1 to 16 next to the controls and fills its cell in both
        // directions.
        g22.gridheight = 16;
        g22.fill = GridBagConstraints.BOTH;
        g22.insets = new Insets( 5, 0, 10, 10 );
        // setEditable(false) is applied only when java.version starts with 1.1. The catch also
        // covers a SecurityException when the property may not be read.
        try {
            if( System.getProperty( "java.version" ).startsWith( "1.1" ) )
                cacheArea.setEditable( false );
        } catch( Throwable e ) {
        }
        // A pale yellow background and black text mark the area as help. Cursor type 0 is
        // Cursor.DEFAULT_CURSOR, so the pointer stays an arrow over the text.
        cacheArea.setBackground( new Color( 0xffffe0 ) );
        cacheArea.setForeground( Color.black );
        cacheArea.setCursor( new Cursor( 0 ) );
        // keyPressed consumes every key pressed in the area, so typing does not change the help
        // text.
        cacheArea.addKeyListener( this );
        cachePanel.add( cacheArea, g22 );

        // Dialog rows 0, 20, 25 and 30 order the cache, cluster, scheduler and button panels from
        // top to bottom; the unused rows between them take no space.
        GridBagConstraints gg01 = new GridBagConstraints();
        gg01.gridx = 0;
        gg01.gridy = 0;
        gg01.weightx = 1.0;
        // Only the cache panel has a vertical weight, so it takes any extra height of the dialog.
        gg01.weighty = 0.9;
        gg01.gridwidth = 2;
        gg01.fill = GridBagConstraints.BOTH;
        gg01.insets = new Insets( 7, 10, 0, 10 );
        dialog.add( cachePanel, gg01 );

        // Cluster panel: the title and enabled checkbox share row 0, followed by the port,
        // load-balancing, load-reduction and statistics rows. The help area spans all five rows in
        // column 2.
        clusterPanel = new BorderPanel();
        clusterPanel.setLayout( new GridBagLayout() );
        GridBagConstraints w1 = new GridBagConstraints();
        w1.gridx = 0;
        w1.gridy = 0;
        w1.fill = GridBagConstraints.HORIZONTAL;
        w1.insets = new Insets( 5, 10, 5, 0 );
        clusterPanel.add( clusterTitleLabel, w1 );
        GridBagConstraints w2 = new GridBagConstraints();
        w2.gridx = 1;
        w2.gridy = 0;
        w2.fill = GridBagConstraints.HORIZONTAL;
        w2.insets = new Insets( 5, 5, 5, 10 );
        clusterPanel.add( clusterEnabledBox, w2 );
        GridBagConstraints w3 = new GridBagConstraints();
        w3.gridx = 0;
        w3.gridy = 1;
        w3.fill = GridBagConstraints.HORIZONTAL;
        w3.insets = new Insets( 2, 10, 0, 0 );
        clusterPanel.add( udpPortLabel, w3 );
        GridBagConstraints w4 = new GridBagConstraints();
        w4.gridx = 1;
        w4.gridy = 1;
        w4.weightx = 1.0;
        w4.fill = GridBagConstraints.HORIZONTAL;
        w4.insets = new Insets( 2, 5, 0, 10 );
        clusterPanel.add( udpPortField, w4 );
        GridBagConstraints w5 = new GridBagConstraints();
        w5.gridx = 0;
        w5.gridy = 2;
        w5.fill = GridBagConstraints.HORIZONTAL;
        w5.insets = new Insets( 2, 10, 0, 0 );
        clusterPanel.add( loadBalancingLabel, w5 );
        GridBagConstraints w6 = new GridBagConstraints();
        w6.gridx = 1;
        w6.gridy = 2;
        w6.fill = GridBagConstraints.HORIZONTAL;
        w6.insets = new Insets( 2, 5, 0, 10 );
        clusterPanel.add( loadBalancingBox, w6 );
        GridBagConstraints w7 = new GridBagConstraints();
        w7.gridx = 0;
        w7.gridy = 3;
        w7.fill = GridBagConstraints.HORIZONTAL;
        w7.insets = new Insets( 2, 10, 0, 0 );
        clusterPanel.add( loadReductionLabel, w7 );
        GridBagConstraints w8 = new GridBagConstraints();
        w8.gridx = 1;
        w8.gridy = 3;
        w8.weightx = 1.0;
        w8.fill = GridBagConstraints.HORIZONTAL;
        w8.insets = new Insets( 2, 5, 0, 10 );
        clusterPanel.add( loadReductionField, w8 );
        GridBagConstraints w9 = new GridBagConstraints();
        w9.gridx = 0;
        w9.gridy = 4;
        w9.fill = GridBagConstraints.HORIZONTAL;
        w9.insets = new Insets( 7, 10, 10, 0 );
        clusterPanel.add( statisticsLabel, w9 );
        GridBagConstraints w10 = new GridBagConstraints();
        w10.gridx = 1;
        w10.gridy = 4;
        w10.fill = GridBagConstraints.HORIZONTAL;
        w10.insets = new Insets( 7, 5, 10, 10 );
        // The button object exists from field initialisation; only its listener is attached here,
        // so actionPerformed can recognise it.
        showStatisticsButton.addActionListener( this );
        clusterPanel.add( showStatisticsButton, w10 );
        try {
            if( System.getProperty( "java.version" ).startsWith( "1.1" ) )
                clusterArea.setEditable( false );
        } catch( Throwable e ) {
        }
        clusterArea.setBackground( new Color( 0xffffe0 ) );
        clusterArea.setForeground( Color.black );
        clusterArea.setCursor( new Cursor( 0 ) );
        clusterArea.addKeyListener( this );
        GridBagConstraints w11 = new GridBagConstraints();
        w11.gridx = 2;
        w11.gridy = 0;
        w11.weightx = 1.0;
        w11.weighty = 1.0;
        w11.gridheight = 5;
        w11.fill = GridBagConstraints.BOTH;
        w11.insets = new Insets( 10, 0, 10, 10 );
        clusterPanel.add( clusterArea, w11 );

        GridBagConstraints cp1 = new GridBagConstraints();
        cp1.gridx = 0;
        cp1.gridy = 20;
        cp1.weightx = 1.0;
        cp1.gridwidth = 2;
        cp1.gridheight = 5;
        cp1.fill = GridBagConstraints.BOTH;
        cp1.insets = new Insets( 3, 10, 0, 10 );
        dialog.add( clusterPanel, cp1 );

        // Scheduler rows start at 1. The help text sits in row 4 below the controls, across all
        // three columns, rather than beside them.
        schedulerPanel = new BorderPanel();
        schedulerPanel.setLayout( new GridBagLayout() );
        GridBagConstraints sw1 = new GridBagConstraints();
        sw1.gridx = 0;
        sw1.gridy = 1;
        sw1.fill = GridBagConstraints.HORIZONTAL;
        sw1.insets = new Insets( 10, 10, 0, 0 );
        schedulerPanel.add( schedulerTitleLabel, sw1 );
        GridBagConstraints sw2 = new GridBagConstraints();
        sw2.gridx = 1;
        sw2.gridy = 1;
        sw2.fill = GridBagConstraints.HORIZONTAL;
        sw2.insets = new Insets( 10, 5, 0, 10 );
        schedulerPanel.add( schedulerEnabledBox, sw2 );
        GridBagConstraints sw3 = new GridBagConstraints();
        sw3.gridx = 0;
        sw3.gridy = 2;
        sw3.gridwidth = 1;
        sw3.fill = GridBagConstraints.HORIZONTAL;
        sw3.insets = new Insets( 2, 10, 0, 0 );
        schedulerPanel.add( ipFilterLabel, sw3 );
        GridBagConstraints sw4 = new GridBagConstraints();
        sw4.gridx = 1;
        sw4.gridy = 2;
        sw4.gridwidth = 2;
        sw4.fill = GridBagConstraints.HORIZONTAL;
        sw4.insets = new Insets( 2, 5, 0, 10 );
        schedulerPanel.add( ipFilterField, sw4 );
        GridBagConstraints sw5 = new GridBagConstraints();
        sw5.gridx = 0;
        sw5.gridy = 3;
        sw5.gridwidth = 1;
        // Weights 0.08 and 0.92 split extra width between the label and the choice, so the choice
        // absorbs almost all of it.
        sw5.weightx = 0.08;
        sw5.fill = GridBagConstraints.HORIZONTAL;
        sw5.insets = new Insets( 2, 10, 0, 0 );
        schedulerPanel.add( cachefilterLabel, sw5 );
        GridBagConstraints sw6 = new GridBagConstraints();
        sw6.gridx = 1;
        sw6.gridy = 3;
        sw6.gridwidth = 2;
        sw6.weightx = 0.92;
        sw6.fill = GridBagConstraints.HORIZONTAL;
        sw6.insets = new Insets( 2, 5, 0, 10 );
        schedulerPanel.add( cachefilterChoice, sw6 );
        try {
            if( System.getProperty( "java.version" ).startsWith( "1.1" ) )
                clusterArea.setEditable( false );
        } catch( Throwable e ) {
        }
        schedulerArea.setBackground( new Color( 0xffffe0 ) );
        schedulerArea.setForeground( Color.black );
        schedulerArea.setCursor( new Cursor( 0 ) );
        schedulerArea.addKeyListener( this );
        GridBagConstraints sw7 = new GridBagConstraints();
        sw7.gridx = 0;
        sw7.gridy = 4;
        sw7.weightx = 1.0;
        sw7.gridwidth = 3;
        sw7.gridheight = 1;
        sw7.fill = GridBagConstraints.BOTH;
        sw7.insets = new Insets( 3, 10, 10, 10 );
        schedulerPanel.add( schedulerArea, sw7 );

        GridBagConstraints sp1 = new GridBagConstraints();
        sp1.gridx = 0;
        sp1.gridy = 25;
        sp1.weightx = 1.0;
        sp1.gridwidth = 2;
        sp1.gridheight = 5;
        sp1.fill = GridBagConstraints.BOTH;
        sp1.insets = new Insets( 3, 10, 0, 10 );
        dialog.add( schedulerPanel, sp1 );

        // OK goes in column 0 and Cancel in column 2. Column 1 stays empty and the 15-pixel left
        // inset separates the buttons.
        Panel buttonPanel = new Panel();
        buttonPanel.setLayout( new GridBagLayout() );

        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 0;
        c2.insets = new Insets( 0, 0, 0, 0 );
        okButton = new Button( "    OK    " );
        okButton.addActionListener( this );
        buttonPanel.add( okButton, c2 );
        GridBagConstraints c3 = new GridBagConstraints();
        c3.gridx = 2;
        c3.insets = new Insets( 0, 15, 0, 0 );
        cancelButton = new Button( " Cancel " );
        cancelButton.addActionListener( this );
        buttonPanel.add( cancelButton, c3 );

        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonConstraints.gridx = 1;
        buttonConstraints.gridy = 30;
        buttonConstraints.insets = new Insets( 10, 0, 7, 10 );
        // 13 is the value of GridBagConstraints.EAST, so the button panel sits at the right edge
        // of its row.
        buttonConstraints.anchor = 13;
        dialog.add( buttonPanel, buttonConstraints );

        // Places the dialog near the top-left corner of the screen.
        dialog.setLocation( 15, 15 );
        dialog.doLayout();

        // Mode 0 locks the cache type to its first item and removes the cluster section. Mode 1
        // removes only the cluster section. Mode 2 keeps the cluster but locks the UDP port. Mode
        // 3 has no case and leaves everything editable.
        switch( mode ) {
        case 0: {
            // The forced selection reaches the settings too: on OK, "Memory Cache" maps to "0" and
            // is written whenever the saved value differs.
            cacheTypeChoice.select( 0 );
            cacheTypeLabel.setEnabled( false );
            cacheTypeChoice.setEnabled( false );
            // Matching the dialog background makes the locked choice look inactive;
            // enableHardDiskFields uses white for the active look.
            cacheTypeChoice.setBackground( dialog.getBackground() );
            disableClusterFields();
            clusterEnabledBox.setEnabled( false );
            // Hiding the enabled checkboxes removes any way to switch the cluster back on in these
            // modes.
            clusterEnabledBox.setVisible( false );
            loadBalancingBox.setVisible( false );
            break;
        }
        case 1: {
            disableClusterFields();
            clusterEnabledBox.setEnabled( false );
            clusterEnabledBox.setVisible( false );
            loadBalancingBox.setVisible( false );
            break;
        }
        case 2: {
            udpPortField.setEnabled( false );
            udpPortField.setEditable( false );
            break;
        }
        }
        // Runs after the mode switch, so in mode 0 the forced first cache type disables the
        // database, hard disk, timeout and cachefilter controls.
        updateForMode( cacheTypeChoice.getSelectedIndex() );
        dialog.pack();
        // Blocks until the modal dialog is disposed.
        dialog.show();
    }

    /**
     * Saves the new key/value in the settings.
     * 
     * @param key the key
     * @param value the value
     */
    private void saveSetting( String key, String value ) {
        // Records the value as unchanged, so the OK comparison skips it. Key and value are
        // appended in the same order to keyRegistry and settingsStore, keeping both lists aligned
        // at the new index.
        savedValues.put( key, value );
        // The new index is the position the append below lands at.
        valueIndexes.put( key, new Integer( settingsStore.size() ) );
        keyRegistry.add( key );
        settingsStore.add( value );
    }

    /**
     * One handler serves the buttons of both dialogs. OK writes edited values back and disposes
     * the main dialog, while Cancel and Close only dispose. Any exception goes to
     * BaseUtils.printStackTrace and leaves the current dialog open.
     */
    public final void actionPerformed( ActionEvent e ) {
        try {
            Object source = e.getSource();
            // showStatistics returns only after its modal dialog has been closed.
            if( source == showStatisticsButton )
                showStatistics();
            if( source == closeButton )
                statisticsDialog.dispose();
            // Refresh scans again and refills the node choice of the open statistics dialog.
            if( source == refreshButton )
                loadClusterNodes();

            if( source == okButton ) {
                Iterator clusterIterator = fieldsByKey.keySet().iterator();
                while( clusterIterator.hasNext() ) {
                    currentKey = (String)clusterIterator.next();
                    // The port is written back only in mode 3. In mode 2 the constructor has
                    // already stored the fixed port, and in modes 0 and 1 the port is left as
                    // loaded.
                    if( currentKey == "cluster.port" && (mode != 3) )
                        continue;

                    // A checkbox is stored as "true" or "false".
                    if( currentKey.equalsIgnoreCase( "cluster.enabled" ) || currentKey.equalsIgnoreCase( "cluster.load_balancing_enabled" )
                            || currentKey.equalsIgnoreCase( "scheduler_config.enabled" ) ) {
                        checkbox = (Checkbox)fieldsByKey.get( currentKey );
                        value = String.valueOf( checkbox.getState() );
                    } else {
                        textField = (TextField)fieldsByKey.get( currentKey );
                        value = textField.getText();
                        // A <default> typed into a field is saved as an empty string.
                        if( value.equals( defaultItem ) )
                            value = "";

                        // Same rule as when loading: "-1" or "abc" are stored as "0".
                        if( currentKey.equalsIgnoreCase( "cluster.load_reduction" ) ) {
                            try {
                                n = new Integer( value ).intValue();
                                if( n < 0 )
                                    value = "0";
                            } catch( Exception n1 ) {
                                value = "0";
                            }
                        }

                        // A key with no index is appended with its current value and needs no
                        // comparison.
                        if( !valueIndexes.containsKey( currentKey ) ) {
                            saveSetting( currentKey, value );
                            continue;
                        }
                    }

                    // Values equal to their savedValues entry are skipped, so only controls whose
                    // value differs from that entry cause a write into settingsStore.
                    if( ((String)savedValues.get( currentKey )).equals( value ) )
                        continue;

                    // The edited value replaces the entry in the key's slot, leaving keyRegistry
                    // untouched.
                    if( valueIndexes.containsKey( currentKey ) ) {
                        index = ((Number)valueIndexes.get( currentKey )).intValue();
                        settingsStore.set( value, index );
                    }
                }

                // Choices are converted back to their stored form before the same
                // append-or-compare steps.
                Iterator choiceIterator = choicesByKey.keySet().iterator();
                while( choiceIterator.hasNext() ) {
                    currentKey = (String)choiceIterator.next();
                    choice = (Choice)choicesByKey.get( currentKey );
                    value = choice.getSelectedItem();

                    // Item labels are turned back into their position, so "Database Cache" is
                    // stored as "1"; the label lists are the same arrays that filled the choices.
                    if( currentKey.equalsIgnoreCase( "cache.type" ) ) {
                        for( n = 0; n < cacheTypeItems.length; n++ ) {
                            if( value.equals( cacheTypeItems[n] ) ) {
                                value = Integer.toString( n );
                                break;
                            }
                        }
                        if( !valueIndexes.containsKey( currentKey ) ) {
                            saveSetting( currentKey, value );
                            continue;
                        }
                    } else if( currentKey.equalsIgnoreCase( "cache.hd.sub_directory" ) ) {
                        for( n = 0; n < subDirItems.length; n++ ) {
                            if( value.equals( subDirItems[n] ) ) {
                                value = Integer.toString( n );
                                break;
                            }
                        }
                        if( !valueIndexes.containsKey( currentKey ) ) {
                            saveSetting( currentKey, value );
                            continue;
                        }
                    } else if( currentKey.equalsIgnoreCase( "ReloadOnNewRequest" )
                            || currentKey.equalsIgnoreCase( "scheduler_cachefilter.enabled" ) ) {
                        // <default> on a boolean choice is stored as false.
                        if( value.equals( defaultItem ) )
                            value = "false";
                        if( !valueIndexes.containsKey( currentKey ) ) {
                            saveSetting( currentKey, value );
                            continue;
                        }
                    }

                    if( ((String)savedValues.get( currentKey )).equals( value ) )
                        continue;

                    if( valueIndexes.containsKey( currentKey ) ) {
                        index = ((Number)valueIndexes.get( currentKey )).intValue();
                        settingsStore.set( value, index );
                    }
                }
                // Disposing ends the modal show() in buildLayout, so the constructor returns to
                // its caller.
                dialog.dispose();
            }
            if( source == cancelButton )
                dialog.dispose();
        } catch( Exception ex ) {
            com.inet.report.BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * Configures the cache section for the given cache type. Whether nothing, only the hard disk
     * section or the database section should be enabled.
     * 
     * @param mode the index of the selected cache type
     */
    private void updateForMode( int mode ) {
        // The parameter shadows the dialog's mode field and is the cache-type index. Index 1
        // enables the database fields and 2 the hard disk fields, and only these two enable the
        // timeout and cachefilter controls. Indexes 0 and 3 disable all of them, and other values
        // change nothing.
        switch( mode ) {
        case 0:
            disableHardDiskFields();
            disableDatabaseFields();
            engineTimeoutLabel.setEnabled( false );
            engineTimeoutField.setEnabled( false );
            engineTimeoutField.setEditable( false );
            cachefilterLabel.setEnabled( false );
            cachefilterChoice.setEnabled( false );
            break;
        case 1:
            disableHardDiskFields();
            enableDatabaseFields();
            engineTimeoutLabel.setEnabled( true );
            engineTimeoutField.setEnabled( true );
            engineTimeoutField.setEditable( true );
            cachefilterLabel.setEnabled( true );
            cachefilterChoice.setEnabled( true );
            break;
        case 2:
            disableDatabaseFields();
            enableHardDiskFields();
            engineTimeoutLabel.setEnabled( true );
            engineTimeoutField.setEnabled( true );
            engineTimeoutField.setEditable( true );
            cachefilterLabel.setEnabled( true );
            cachefilterChoice.setEnabled( true );
            break;
        case 3:
            disableHardDiskFields();
            disableDatabaseFields();
            engineTimeoutLabel.setEnabled( false );
            engineTimeoutField.setEnabled( false );
            engineTimeoutField.setEditable( false );
            cachefilterLabel.setEnabled( false );
            cachefilterChoice.setEnabled( false );
            break;
        }
    }

    /**
     * Enables the IP address filter only if the scheduler web configuration is enabled.
     */
    private void updateIpFilterState() {
        // Disabling also makes the field read-only, but its text is still saved on OK like any
        // other field.
        if( schedulerEnabledBox.getState() ) {
            ipFilterLabel.setEnabled( true );
            ipFilterField.setEnabled( true );
            ipFilterField.setEditable( true );
        } else {
            ipFilterLabel.setEnabled( false );
            ipFilterField.setEnabled( false );
            ipFilterField.setEditable( false );
        }
    }

    /**
     * Updates the dependent fields when a checkbox or choice changes.
     */
    public final void itemStateChanged( ItemEvent mE ) {
        // A new cache type reapplies the cache section, and the cluster checkbox reapplies the
        // cluster section.
        Object source = mE.getSource();
        if( source == cacheTypeChoice )
            updateForMode( cacheTypeChoice.getSelectedIndex() );
        if( source == clusterEnabledBox )
            updateClusterState( clusterEnabledBox.getState() );
        // Turning load balancing on moves focus into the load-reduction field and stops there.
        // Turning it off falls through the checks below and ends by focusing OK.
        if( source == loadBalancingBox ) {
            setLoadReductionEnabled( loadBalancingBox.getState() );
            if( loadBalancingBox.getState() ) {
                loadReductionField.requestFocus();
                return;
            }
        }
        if( source == schedulerEnabledBox ) {
            updateIpFilterState();
            return;
        }
        // Shows the row of the node picked in the statistics dialog.
        if( source == nodeChoice ) {
            showNodeDetails( nodeChoice.getSelectedIndex() );
            return;
        }

        // okButton is assigned only in buildLayout, and the guard covers events that arrive before
        // it exists. The remaining sources (the cache choices, the cluster checkbox, load
        // balancing turned off) end with focus on OK.
        if( okButton != null )
            okButton.requestFocus();
    }

    /**
     * Enables or disables the load reduction field.
     * 
     * @param enabled true to enable the field, otherwise false
     */
    private void setLoadReductionEnabled( boolean enabled ) {
        // Disabling also makes the field read-only; its text is still read and stored on OK.
        loadReductionField.setEnabled( enabled );
        loadReductionField.setEditable( enabled );
    }

    /**
     * Enables or disables the cluster fields that depend on the cluster checkbox.
     * 
     * @param enabled whether the cache cluster is enabled
     */
    private void updateClusterState( boolean enabled ) {
        // Enabling restores the UDP port only in mode 3, and lets the load-balancing checkbox
        // decide whether load reduction can be edited. Disabling greys out the port, load
        // balancing and load reduction, but leaves the title label and the statistics button as
        // they are.
        if( enabled ) {
            if( mode == 3 )
                enableUdpPort();

            loadBalancingLabel.setEnabled( true );
            loadBalancingBox.setEnabled( true );
            loadReductionLabel.setEnabled( true );
            setLoadReductionEnabled( loadBalancingBox.getState() );
        } else {
            udpPortField.setEnabled( false );
            udpPortField.setEditable( false );

            loadBalancingLabel.setEnabled( false );
            loadBalancingBox.setEnabled( false );
            loadReductionLabel.setEnabled( false );
            loadReductionField.setEnabled( false );
            loadReductionField.setEditable( false );
        }
    }

    /**
     * Enables all database related cache fields.
     */
    private void enableDatabaseFields() {
        // Used by updateForMode for cache type 1; the fields become both enabled and editable.
        databaseCacheLabel.setEnabled( true );
        databaseUrlLabel.setEnabled( true );
        databaseUrlField.setEnabled( true );
        databaseUrlField.setEditable( true );
        userNameLabel.setEnabled( true );
        userNameField.setEnabled( true );
        userNameField.setEditable( true );
        passwordLabel.setEnabled( true );
        passwordField.setEnabled( true );
        passwordField.setEditable( true );
        driverClassLabel.setEnabled( true );
        driverClassField.setEnabled( true );
        driverClassField.setEditable( true );
    }

    /**
     * Disables all database related cache fields.
     */
    private void disableDatabaseFields() {
        // Disabled fields keep their text, and OK still saves it.
        databaseCacheLabel.setEnabled( false );
        databaseUrlLabel.setEnabled( false );
        databaseUrlField.setEnabled( false );
        databaseUrlField.setEditable( false );
        userNameLabel.setEnabled( false );
        userNameField.setEnabled( false );
        userNameField.setEditable( false );
        passwordLabel.setEnabled( false );
        passwordField.setEnabled( false );
        passwordField.setEditable( false );
        driverClassLabel.setEnabled( false );
        driverClassField.setEnabled( false );
        driverClassField.setEditable( false );
    }

    /**
     * Enables all hard disk related cache fields.
     */
    private void enableHardDiskFields() {
        hardDiskCacheLabel.setEnabled( true );
        rootDirLabel.setEnabled( true );
        rootDirField.setEnabled( true );
        rootDirField.setEditable( true );
        subDirLabel.setEnabled( true );
        subDirChoice.setEnabled( true );
        // White marks the choice as active; disableHardDiskFields resets it to the dialog
        // background.
        subDirChoice.setBackground( Color.white );
    }

    /**
     * Disables all of the hard disk related cache fields.
     */
    private void disableHardDiskFields() {
        hardDiskCacheLabel.setEnabled( false );
        rootDirLabel.setEnabled( false );
        rootDirField.setEnabled( false );
        rootDirField.setEditable( false );
        subDirLabel.setEnabled( false );
        subDirChoice.setEnabled( false );
        subDirChoice.setBackground( dialog.getBackground() );
    }

    /**
     * Disables all of the cluster related fields.
     */
    private void disableClusterFields() {
        // Only modes 0 and 1 call this, from buildLayout after the constructor has applied the
        // stored cluster state, so it overrides whatever updateClusterState set earlier.
        clusterTitleLabel.setEnabled( false );
        udpPortLabel.setEnabled( false );
        udpPortField.setEnabled( false );
        udpPortField.setEditable( false );
        loadBalancingLabel.setEnabled( false );
        loadBalancingBox.setEnabled( false );
        loadReductionLabel.setEnabled( false );
        loadReductionField.setEnabled( false );
        loadReductionField.setEditable( false );
        statisticsLabel.setEnabled( false );
        showStatisticsButton.setEnabled( false );
    }

    /**
     * Enables the UDP port field.
     */
    private void enableUdpPort() {
        // Called only by updateClusterState, and only in mode 3.
        udpPortField.setEnabled( true );
        udpPortField.setEditable( true );
    }

    /**
     * Registered on both dialogs. Closing the main window discards edits in the same way as
     * Cancel, and closing the statistics window is the same as Close.
     */
    public final void windowClosing( WindowEvent we ) {
        Object okObject = we.getSource();
        ((Window)okObject).dispose();
    }

    public final void keyReleased( KeyEvent k ) {
    }

    public final void keyTyped( KeyEvent k ) {
    }

    /**
     * Only the help text areas have this listener. Consuming each pressed key keeps their text
     * from being edited.
     */
    public final void keyPressed( KeyEvent key ) {
        key.consume();
    }

    /**
     * Queries the cluster nodes for their statistics and fills the node choice.
     */
    private void loadClusterNodes() {
        // This local n shadows the field. The port is taken from the UDP port field as currently
        // typed, and 27893 is used when that text is not an integer, such as "" or "abc".
        int n;
        try {
            n = new Integer( udpPortField.getText() ).intValue();
        } catch( Exception e ) {
            n = 27893;
        }

        int l = 0;

        String licensekey;
        // Without an index for the license key setting, the RuntimeException reaches the catch in
        // actionPerformed. Then neither a refresh nor a first opening of the statistics dialog
        // completes.
        if( !valueIndexes.containsKey( Main.LICENSEKEY ) ) {
            throw new RuntimeException( "licensekey not found" );
        }
        l = ((Number)valueIndexes.get( Main.LICENSEKEY )).intValue();
        // The key comes from its settingsStore slot. The marker "###" in that slot falls back to
        // the savedValues entry.
        licensekey = (String)settingsStore.get( l );
        if( licensekey == "###" )
            licensekey = (String)savedValues.get( Main.LICENSEKEY );
        licensekey = licensekey.trim();
        String server = null;
        // A blank key leaves server null. Otherwise License is loaded with the key and asked for
        // the server address that is passed to the discovery.
        if( licensekey.length() != 0 ) {
            License.loadKeys( licensekey );
            server = License.getServerIp();
        }

        // The list and the rows are cleared before scanning, so a failed scan leaves no nodes from
        // an earlier run.
        nodeChoice.removeAll();
        clusterRows = null;
        try {
            // The wait cursor is shown during the scan. Both the failure path and the normal path
            // restore the default cursor.
            dialog.setCursor( new Cursor( Frame.WAIT_CURSOR ) );
            MulticastDiscovery md = new MulticastDiscovery( n, server );
            clusterRows = md.scan();
        } catch( Exception e ) {
            dialog.setCursor( new Cursor( Frame.DEFAULT_CURSOR ) );
            nodeChoice.insert( "  ERROR !!!", 0 );
            clusterErrorsField.setText( e.getMessage() );
        }
        // Rows are inserted in scan order, so a choice index equals a row index in
        // showNodeDetails.
        if( clusterRows != null )
            for( n = 0; n < clusterRows.length; n++ ) {
                nodeChoice.insert( clusterRows[n][0], n );
            }
        // The first node is selected and its details are shown at once.
        if( clusterRows != null && clusterRows.length > 0 ) {
            nodeChoice.select( 0 );
            showNodeDetails( nodeChoice.getSelectedIndex() );
        }
        dialog.setCursor( new Cursor( Frame.DEFAULT_CURSOR ) );
        // An empty scan result shows a placeholder entry and clears every detail field.
        if( clusterRows != null && clusterRows.length == 0 ) {
            nodeChoice.insert( "      No Data !", 0 );
            nodeIpField.setText( "" );
            nodeStartField.setText( "" );
            brokenConnectionsField.setText( "" );
            activeReportsField.setText( "" );
            maxActiveField.setText( "" );
            allRequestsField.setText( "" );
            localExecutionField.setText( "" );
            localPageField.setText( "" );
            clusterErrorsField.setText( "" );
        }
    }

    /**
     * Shows the statistics of the cluster node at the given index.
     */
    private void showNodeDetails( int index ) {
        // index is both the position in nodeChoice and the row of clusterRows; column 1 holds the
        // node address.
        nodeIpField.setText( clusterRows[index][1] );
        try {
            // Column 2 is parsed as milliseconds and shown in the default date-time format. A
            // non-numeric value leaves the field blank.
            Date nodeStart = new Date( Long.parseLong( clusterRows[index][2] ) );
            String dateTime = DateFormat.getDateTimeInstance().format( nodeStart );
            nodeStartField.setText( dateTime );
        } catch( Exception t ) {
            nodeStartField.setText( "" );
        }
        // The remaining columns are shown as received, with no parsing.
        brokenConnectionsField.setText( clusterRows[index][3] );
        activeReportsField.setText( clusterRows[index][4] );
        maxActiveField.setText( clusterRows[index][5] );
        allRequestsField.setText( clusterRows[index][6] );
        localExecutionField.setText( clusterRows[index][7] );
        localPageField.setText( clusterRows[index][8] );
        clusterErrorsField.setText( clusterRows[index][9] );

    }

    /**
     * Opens the cluster statistics dialog.
     */
    private void showStatistics() {
        // Help text for the statistics dialog, broken by hand to 40 columns like the main help
        // areas.
        StringBuffer clusterText = new StringBuffer();
        clusterText.append( "Cluster Statistics:\n" );
        clusterText.append( "------------------------\n" );

        clusterText.append( "\n\n" );
        clusterText.append( "Cluster Nodes:\n" );
        clusterText.append( "---------------------\n" );
        clusterText.append( "Choose the node of the i-net Crystal-Clear Cluster\n" );
        clusterText.append( "for which the statistics should be displayed.\n\n" );

        clusterText.append( "Node IP Address:\n" );
        clusterText.append( "------------------------\n" );
        clusterText.append( "IP address of the cluster node.\n\n" );

        clusterText.append( "Node Start Time:\n" );
        clusterText.append( "-----------------------\n" );
        clusterText.append( "Time the cluster node has been started.\n\n" );

        clusterText.append( "Broken Node Connections:\n" );
        clusterText.append( "-------------------------------------\n" );
        clusterText.append( "Number of broken connections from the cluster\nnode.\n\n" );

        clusterText.append( "Active Rendering Reports:\n" );
        clusterText.append( "------------------------------------\n" );
        clusterText.append( "Number of reports that are currently being\n" );
        clusterText.append( "rendered on the cluster node.\n\n" );

        clusterText.append( "Maximum Active Reports:\n" );
        clusterText.append( "----------------------------------\n" );
        clusterText.append( "Maximum of similiar rendered reports.\n\n" );

        clusterText.append( "All Client Requests:\n" );
        clusterText.append( "---------------------------\n" );
        clusterText.append( "Number of report requests on this cluster node.\n\n" );

        clusterText.append( "Locally Executed Requests:\n" );
        clusterText.append( "--------------------------------------\n" );
        clusterText.append( "Number of report requests that have been\n" );
        clusterText.append( "executed locally on this cluster node.\n\n" );

        clusterText.append( "Local Page Requests:\n" );
        clusterText.append( "-------------------------------\n" );
        clusterText.append( "Number of pages requested from this cluster node\n" );
        clusterText.append( ".\n\n" );

        clusterText.append( "Cluster Errors:\n" );
        clusterText.append( "--------------------\n" );
        clusterText.append( "Number of communication errors that have been\n" );
        clusterText.append( "occurred between this node and the other nodes of\n" );
        clusterText.append( "the cluster.\n\n" );
        TextArea clusterArea = new TextArea( clusterText.toString(), 1, 40, TextArea.SCROLLBARS_BOTH );

        // A fresh node choice is created for each opening and filled before the dialog exists, so
        // the scan runs before the window appears.
        nodeChoice = new Choice();
        nodeChoice.addItemListener( this );
        loadClusterNodes();

        // A modal child of the main dialog, offset 15 and 50 pixels from it; pack() later replaces
        // the 650 by 350 size.
        statisticsDialog = new Dialog( dialog, " Cluster Statistics", true );
        statisticsDialog.setFont( dialog.getFont() );
        statisticsDialog.setBounds( dialog.getX() + 15, dialog.getY() + 50, 650, 350 );
        statisticsDialog.setResizable( false );
        statisticsDialog.setBackground( Color.lightGray );
        statisticsDialog.setLayout( new GridBagLayout() );
        statisticsDialog.addWindowListener( this );

        clusterNodesLabel.setAlignment( Label.LEFT );
        nodeIpLabel.setAlignment( Label.LEFT );
        nodeStartLabel.setAlignment( Label.LEFT );
        brokenConnectionsLabel.setAlignment( Label.LEFT );
        activeReportsLabel.setAlignment( Label.LEFT );
        maxActiveLabel.setAlignment( Label.LEFT );
        allRequestsLabel.setAlignment( Label.LEFT );
        localExecutionLabel.setAlignment( Label.LEFT );
        localPageLabel.setAlignment( Label.LEFT );
        clusterErrorsLabel.setAlignment( Label.LEFT );

        // Labels go in column 0 and values in column 1. The node choice is in row 0, with one row
        // for each of the nine detail fields below it.
        Panel clusterPanel = new Panel();
        clusterPanel.setLayout( new GridBagLayout() );
        GridBagConstraints p1 = new GridBagConstraints();
        p1.gridx = 0;
        p1.gridy = 0;
        p1.fill = GridBagConstraints.HORIZONTAL;
        p1.insets = new Insets( 0, 0, 10, 2 );
        clusterPanel.add( clusterNodesLabel, p1 );
        GridBagConstraints p2 = new GridBagConstraints();
        p2.gridx = 1;
        p2.gridy = 0;
        p2.weightx = 1.0;
        p2.fill = GridBagConstraints.HORIZONTAL;
        p2.insets = new Insets( 0, 0, 10, 0 );
        clusterPanel.add( nodeChoice, p2 );
        GridBagConstraints p3 = new GridBagConstraints();
        p3.gridx = 0;
        p3.gridy = 1;
        p3.fill = GridBagConstraints.HORIZONTAL;
        p3.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( nodeIpLabel, p3 );
        GridBagConstraints p4 = new GridBagConstraints();
        p4.gridx = 1;
        p4.gridy = 1;
        p4.weightx = 1.0;
        p4.fill = GridBagConstraints.HORIZONTAL;
        p4.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( nodeIpField, p4 );
        GridBagConstraints p5 = new GridBagConstraints();
        p5.gridx = 0;
        p5.gridy = 2;
        p5.fill = GridBagConstraints.HORIZONTAL;
        p5.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( nodeStartLabel, p5 );
        GridBagConstraints p6 = new GridBagConstraints();
        p6.gridx = 1;
        p6.gridy = 2;
        p6.weightx = 1.0;
        p6.fill = GridBagConstraints.HORIZONTAL;
        p6.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( nodeStartField, p6 );
        GridBagConstraints p7 = new GridBagConstraints();
        p7.gridx = 0;
        p7.gridy = 3;
        p7.fill = GridBagConstraints.HORIZONTAL;
        p7.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( brokenConnectionsLabel, p7 );
        GridBagConstraints p8 = new GridBagConstraints();
        p8.gridx = 1;
        p8.gridy = 3;
        p8.weightx = 1.0;
        p8.fill = GridBagConstraints.HORIZONTAL;
        p8.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( brokenConnectionsField, p8 );
        GridBagConstraints p9 = new GridBagConstraints();
        p9.gridx = 0;
        p9.gridy = 4;
        p9.fill = GridBagConstraints.HORIZONTAL;
        p9.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( activeReportsLabel, p9 );
        GridBagConstraints p10 = new GridBagConstraints();
        p10.gridx = 1;
        p10.gridy = 4;
        p10.weightx = 1.0;
        p10.fill = GridBagConstraints.HORIZONTAL;
        p10.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( activeReportsField, p10 );
        GridBagConstraints p11 = new GridBagConstraints();
        p11.gridx = 0;
        p11.gridy = 5;
        p11.fill = GridBagConstraints.HORIZONTAL;
        p11.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( maxActiveLabel, p11 );
        GridBagConstraints p12 = new GridBagConstraints();
        p12.gridx = 1;
        p12.gridy = 5;
        p12.weightx = 1.0;
        p12.fill = GridBagConstraints.HORIZONTAL;
        p12.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( maxActiveField, p12 );
        GridBagConstraints p13 = new GridBagConstraints();
        p13.gridx = 0;
        p13.gridy = 6;
        p13.fill = GridBagConstraints.HORIZONTAL;
        p13.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( allRequestsLabel, p13 );
        GridBagConstraints p14 = new GridBagConstraints();
        p14.gridx = 1;
        p14.gridy = 6;
        p14.weightx = 1.0;
        p14.fill = GridBagConstraints.HORIZONTAL;
        p14.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( allRequestsField, p14 );
        GridBagConstraints p15 = new GridBagConstraints();
        p15.gridx = 0;
        p15.gridy = 7;
        p15.fill = GridBagConstraints.HORIZONTAL;
        p15.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( localExecutionLabel, p15 );
        GridBagConstraints p16 = new GridBagConstraints();
        p16.gridx = 1;
        p16.gridy = 7;
        p16.weightx = 1.0;
        p16.fill = GridBagConstraints.HORIZONTAL;
        p16.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( localExecutionField, p16 );
        GridBagConstraints p17 = new GridBagConstraints();
        p17.gridx = 0;
        p17.gridy = 8;
        p17.fill = GridBagConstraints.HORIZONTAL;
        p17.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( localPageLabel, p17 );
        GridBagConstraints p18 = new GridBagConstraints();
        p18.gridx = 1;
        p18.gridy = 8;
        p18.weightx = 1.0;
        p18.fill = GridBagConstraints.HORIZONTAL;
        p18.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( localPageField, p18 );
        GridBagConstraints p19 = new GridBagConstraints();
        p19.gridx = 0;
        p19.gridy = 9;
        p19.fill = GridBagConstraints.HORIZONTAL;
        p19.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( clusterErrorsLabel, p19 );
        GridBagConstraints p20 = new GridBagConstraints();
        p20.gridx = 1;
        p20.gridy = 9;
        p20.weightx = 1.0;
        p20.fill = GridBagConstraints.HORIZONTAL;
        p20.insets = new Insets( 0, 0, 0, 0 );
        clusterPanel.add( clusterErrorsField, p20 );
        GridBagConstraints s1 = new GridBagConstraints();
        s1.gridx = 0;
        s1.gridy = 0;
        s1.weightx = 1.0;
        s1.fill = GridBagConstraints.BOTH;
        s1.insets = new Insets( 10, 10, 0, 0 );
        statisticsDialog.add( clusterPanel, s1 );

        clusterArea.setBackground( new Color( 0xffffe0 ) );
        clusterArea.setForeground( Color.black );
        clusterArea.setCursor( new Cursor( 0 ) );
        clusterArea.addKeyListener( this );
        GridBagConstraints s2 = new GridBagConstraints();
        s2.gridx = 1;
        s2.gridy = 0;
        // With no horizontal weight on the help area, all extra width goes to the data panel.
        s2.weightx = 0.0;
        s2.gridheight = 10;
        s2.fill = GridBagConstraints.BOTH;
        s2.insets = new Insets( 10, 5, 0, 10 );
        statisticsDialog.add( clusterArea, s2 );

        // Refresh rescans and Close disposes; actionPerformed tells them apart by source.
        Panel buttonPanel = new Panel();
        buttonPanel.setLayout( new GridBagLayout() );
        GridBagConstraints d1 = new GridBagConstraints();
        d1.gridx = 0;
        d1.gridy = 0;
        d1.insets = new Insets( 0, 10, 0, 15 );
        refreshButton = new Button( " Refresh " );
        refreshButton.addActionListener( this );
        buttonPanel.add( refreshButton, d1 );
        GridBagConstraints d2 = new GridBagConstraints();
        d2.gridx = 1;
        d2.gridy = 0;
        d2.insets = new Insets( 0, 0, 0, 0 );
        closeButton = new Button( "   Close   " );
        closeButton.addActionListener( this );
        buttonPanel.add( closeButton, d2 );

        GridBagConstraints d3 = new GridBagConstraints();
        d3.gridx = 1;
        d3.gridy = 11;
        d3.weightx = 1.0;
        d3.gridheight = 1;
        d3.anchor = GridBagConstraints.EAST;
        d3.insets = new Insets( 15, 5, 15, 10 );
        statisticsDialog.add( buttonPanel, d3 );

        // show() blocks until Close or a window close disposes the dialog.
        statisticsDialog.pack();
        statisticsDialog.show();
        closeButton.requestFocus();
    }

    /**
     * A panel that paints a bevel border.
     */
    final class BorderPanel extends Panel {
        /**
         * Draws only the frame; the panel's child components paint themselves.
         */
        public final void paint( Graphics g ) {
            Rectangle bounds = getBounds();
            drawBevel( this, g, bounds.width, bounds.height );
        }

        /**
         * This method draws the border of a BorderPanel.
         * 
         * @param comp the component that is painted
         * @param g the Graphics to draw the picture to
         * @param x the width
         * @param y the height
         */
        private static void drawBevel( Component comp, Graphics g, int x, int y ) {
            // x and y become the last pixel column and row. For a 100 by 50 panel, x = 99 and y =
            // 49. The dark rectangle covers 0..98 by 0..48, and light lines run down column 1 and
            // along row 1 inside it. The light bottom row 49 and right column 99 lie outside it,
            // which gives an etched frame.
            x--;
            y--;
            g.setColor( comp.getBackground().darker() );
            g.drawRect( 0, 0, x - 1, y - 1 );
            g.setColor( comp.getBackground().brighter() );
            g.drawLine( 1, y - 2, 1, 1 );
            g.drawLine( 1, 1, x - 2, 1 );
            g.drawLine( 0, y, x, y );
            g.drawLine( x, y, x, 0 );
        }
    }
}
