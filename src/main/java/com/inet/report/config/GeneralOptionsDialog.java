/*
 * Builds and shows a modal AWT dialog for editing general server options held in collections the
 * caller passes in. valueIndexes maps each option key to a position in valueList, defaultValues
 * holds a default per key, and changeListener collects keys that got a newly appended entry. The
 * constructor fills every text field, text area and choice from those collections, appending
 * entries for keys not yet present, then lays out the controls and shows the dialog. On OK,
 * actionPerformed copies the edited values back into valueList at their indexes, while Cancel or
 * closing the window disposes without writing. The same object handles the buttons, choices, IP
 * list, text areas and keys, and the Request path can fetch a trial key over HTTP into the license
 * key field.
 */
package com.inet.report.config;

import com.inet.report.Engine;
import com.inet.report.BaseUtils;
import com.inet.report.list.ObjectList;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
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
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * General options panel implementation.
 * @see com.inet.report.config.Main
 */
public final class GeneralOptionsDialog extends WindowAdapter implements
		ActionListener, ItemListener, KeyListener, TextListener,
		WindowListener {

	/**
	 * The modal options window; the constructor creates and shows it, and the OK, Cancel and
	 * window-closing paths dispose it.
	 */
	private Dialog optionsDialog;

	/**
	 * Default value per option key; keys registered as new by this dialog get the marker as their
	 * default.
	 */
	private HashMap defaultValues;

	/**
	 * Option key to Integer position in valueList; reads and writes for a key go only through that
	 * position, and lookups are case-sensitive.
	 */
	private HashMap valueIndexes;

	/**
	 * Positional option values shared with the caller; a new key is appended at the end, so the
	 * index stored for it equals the list size just before the add.
	 */
	private ObjectList valueList;

	/**
	 * Gets each key for which this dialog appended a new valueList entry.
	 */
	private ObjectList changeListener;

	/**
	 * Key to single-line field; the keys double as valueIndexes keys, so they must match the
	 * stored keys exactly.
	 */
	private HashMap textFieldsByKey;

	private HashMap textAreasByKey;

	private HashMap choicesByKey;

	/**
	 * Scratch state reused by every loop in the constructor and by the OK path; each iteration
	 * sets the key, control, index and value before using them.
	 */
	private String currentKey;

	private TextField currentTextField;

	private TextArea currentTextArea;

	private Choice currentChoice;

	private TextArea helpArea;

	private int currentIndex;

	private String currentValue = "";

	/**
	 * Placeholder shown for an option that has no value of its own; the OK path never writes it
	 * back for text fields and text areas, and turns it into a built-in value for choices.
	 */
	private String defaultMarker = "<default>";

	private Label licenseKeyLabel = new Label("License Key:");

	private Label ipAddressesLabel = new Label("     (Available IP Addresses):");

	private Label tcpPortLabel = new Label("TCP/IP Port:");

	private Label maxConcurrentRequestsLabel = new Label(
			"Max Concurrent Requests:");

	private Label maxActiveRequestsLabel = new Label("Max Active Requests:");

	private Label maxConnectionsLabel = new Label("Max Connections:");

	private Label connectionPoolTimeoutLabel = new Label(
			"Connection Pool Timeout:");

	private Label loginTimeoutLabel = new Label("Login Timeout:");

	private Label queryTimeoutLabel = new Label("Query Timeout:");

	private Label promptBehaviorLabel = new Label("Prompt Behavior:");

	private Label formulaExpanderLabel = new Label(
			"Formula Expander Class(es):");

	private Label propertyCheckerLabel = new Label("Property Checker:");

	private Label requestHandlerLabel = new Label("Request Handler:");

	private Label libDirectoryLabel = new Label("Lib Directory:");

	private Label onErrorExecuteLabel = new Label(
			"On Error Execute SQL Without SF:");

	/**
	 * Created in loadLocalIpAddresses; itemStateChanged clears every selection at once, so the
	 * list is for reading only.
	 */
	private List ipAddressList;

	/**
	 * Declared above the fields that use it because field initializers run in textual order;
	 * moving it below them would size those fields with 0 columns.
	 */
	private int fieldColumns = 33;

	private TextField licenseKeyField = new TextField(fieldColumns);

	private TextField tcpPortField = new TextField(fieldColumns);

	private TextField maxConcurrentRequestsField = new TextField(fieldColumns);

	private TextField maxActiveRequestsField = new TextField(fieldColumns);

	private TextField maxConnectionsField = new TextField(fieldColumns);

	private TextField connectionPoolTimeoutField = new TextField(fieldColumns);

	private TextField loginTimeoutField = new TextField(fieldColumns);

	private TextField queryTimeoutField = new TextField(fieldColumns);

	private TextField formulaExpanderField = new TextField(fieldColumns);

	private TextField propertyCheckerField = new TextField(fieldColumns);

	/**
	 * Shown with one comma-separated entry per line; the constructor splits the stored value into
	 * lines and the OK path joins the lines back with commas.
	 */
	private TextArea requestHandlerArea = new TextArea("", 1, 29, TextArea.SCROLLBARS_VERTICAL_ONLY);

	private TextArea libDirectoryArea = new TextArea("", 1, 29, TextArea.SCROLLBARS_VERTICAL_ONLY);

	/**
	 * Filled in the constructor with the marker first, then the two literal values.
	 */
	private Choice onErrorExecuteChoice = new Choice();

	private Choice promptBehaviorChoice = new Choice();

	/**
	 * requestButton exists only when no license key is known; yesButton and noButton are recreated
	 * each time the confirmation opens.
	 */
	private Button okButton, cancelButton, requestButton, yesButton, noButton, addLibraryButton;

    /**
     * The caller, also used as the parent frame for every dialog opened here.
     */
    Main mainApp;

	Frame parentFrame;

	/**
	 * Confirmation dialog built by showRequestConfirmation; it stays null until the Request button
	 * is first used.
	 */
	Dialog requestDialog;

	Label requestLabel = new Label("License Key Request?");

	/**
	 * Builds the help text and control maps, loads values into the controls, lays out the dialog
	 * and shows it. Because the dialog is modal, the constructor returns only after the dialog is
	 * disposed. The key maps must be filled before the load loops run, and the load loops must run
	 * before the license-key block, which relies on the key being registered.
	 */
	public GeneralOptionsDialog(Main mainApp, HashMap defaultValues,
			HashMap valueIndexes, ObjectList valueList,
			ObjectList changeListener, boolean fixedFont) {
		// Help text for the yellow area on the right; it is static and is never read back.
		StringBuffer sb = new StringBuffer("");
		sb.append("License Key:\n------------------\n");
		sb
				.append("In order to use Acme Crystal-Clear you will need a valid license key. ");
		sb
				.append("If you have no license key then you can use the \"Request\" button to request a trial license key for the first IP address (see field \"Available IP Addresses\") of the machine running the configuration tool. ");
		sb
				.append("A trial license key for another IP address can be requested on the Acme software's website: http://www.vendor.example/products/crystalclear/licenseKeys/LicenseKeyRequest.asp.\n");
		sb
				.append("If you have purchased Acme Crystal-Clear then enter the license key that you have received from our sales team. ");
		sb
				.append("More information about license key: http://www.vendor.example/products/crystalclear/Manual/Doc/Installation/licenseKey.htm. \n\n");
		sb.append("Available IP Addresses:\n---------------------------------\n");
		sb
				.append("Contains the IP addresses returned from the JVM as available addresses on this machine. These IP addresses can be used for licensing. ");
		sb
				.append("The license key can be created for one of these IP addresses.\n\n");
		sb.append("TCP/IP Port:\n-----------------\n");
		sb
				.append("Port number on that Acme Crystal-Clear server application is listening for report requests.\n(Default port number: 9000)\n\n");
		sb
				.append("Max Concurrent Requests:\n-------------------------------------\n");
		sb
				.append("Is the number of concurrent requests accepted before new requests are denied. \n\n");
		sb
				.append("Max Active Requests:\n-----------------------------\n");
		sb
				.append("The Number of concurrent requests accepted before new requests are queued.\n");
		sb.append("Recommended: 5 for a single processor machine\n\n");
		sb
				.append("Max Connections:\n-------------------------\n");
		sb
				.append("Sets the maximum number of connections for one JDBC url.\n");
		sb
				.append("If the maximum number of connections is exceeded and the login timeout has expired,");
		sb.append(" a SQLException will be thrown.\n");
		sb.append("A zero value means unlimited number of connections.\n\n");
		sb
				.append("Connection Pool Timeout:\n------------------------------------\n");
		sb
				.append("The ConnectionPoolTimeout determines how long a connection will be held in the pool before being closed (in minutes). ");
		sb
				.append("Accessing an open connection is much faster than creating a new one, so we suggest a time of at least 10 minutes. ");
		sb
				.append("If you are really low on connections you may reduce this to 1 minute, but performance may degrade. ");
		sb
				.append("A value of 0 will disable the timeout completely, the connections will remain open forever.\n\n");
		sb
				.append("Login Timeout:\n---------------------\n");
		sb.append("Login timeout for the JDBC drivers in seconds.\n\n");
		sb
				.append("Query Timeout:\n---------------------\n");
		sb
				.append("Query timeout in seconds for a statement. The value 0 means: do not set a timeout. The default value is 5 minutes.\n\n");
		sb.append("Prompt Behavior:\n------------------------\n");
		sb.append("Defines the prompt behavior, under which cases the prompt dialog is to be shown, depending on whether or not default values are to be viewed as set values.\n");
		sb.append("Following values are possible:\n");
		sb.append("\u00b7  VALUES_MUST_BE_EXPLICITLY_SET (default): A prompt dialog is shown every time if and only if at least one prompt value has not been explicitly set via URL parameter, via the API of Acme Crystal-Clear, or via the prompt dialog itself. Note that this differs from Acme Crystal-Clear behavior former version 7.0 in that default values are not taken as set values.\n");
		sb.append("\u00b7  TAKE_VALUE_FROM_DEFAULT_VALUES: A prompt dialog is shown every time if and only if at least one prompt value has not been set via URL parameter, via the API of Acme Crystal-Clear or via the prompt dialog itself, AND if the prompt has no default value. If the prompt has a default value, this value is taken as being \"set\", and no prompt dialog is shown.\n\n");
		sb
				.append("On Error Execute SQL Without SF:\n----------------------------------------------\n");
		sb.append("Specifies if the SQL query should be executed without Where clause after an exception has occurred while it has been ");
		sb.append("executed with Where clause or if the report execution should be stopped. If the SQL query will be executed without Where clause ");
		sb.append("then perhaps a lot of records will be fetched from the database and an OutOfMemoryError can occur.\n");
		sb.append("The default value is true.\n\n");
		sb.append("Formula Expander Class:\n-----------------------------------\n");
		sb
				.append("To use your own \"User Defined Formulas\" in your reports, you need to implement them inside your own class(es). ");
		sb
				.append("Then you need to add these class(es) to the classpath of Acme Crystal-Clear and ");
		sb
				.append("specify the class(es) in the property \"Formula Expander Class\". ");
		sb.append("Example (assumes that your formulas are inside the class myTest) ");
		sb.append("formulaExpanderClass=myTest\n");
		sb.append("Example (assumes that your formulas are inside the classes myTest and myDateFormulas) ");
		sb.append("formulaExpanderClass=myTest;myDateFormulas\n\n");
		sb
				.append("Property Checker:\n------------------------\n");
		sb
				.append("Specifies a class implementing the com.inet.report.PropertiesChecker interface which will be used ");
		sb
				.append("for rendering the reports when you have a standalone server or a Windows service. This will not work for Acme ");
		sb
				.append("Crystal-Clear running in an application server. \n");
		sb
				.append("Please also get sure that the jar-file containing this class is in the classpath of Acme Crystal-Clear.\n\n");
		sb
				.append("Request Handler:\n------------------------\n");
		sb
				.append("Define here additional services listening in Acme Report server.\n");
		sb
				.append("These services must be implementations of com.inet.report.RequestHandler.\n");
		sb
				.append("The list is comma seperated.\n");
		sb
				.append("Per default the com.inet.report.cache.CacheRequestHandler is set.\n");
		sb
				.append("This RequestHandler can be called with \"?init=cacheviewer\". It creates a html page showing the reports currently stored in Cache.\n");
		sb
				.append("It allow to view and to delete stored reports.\n");
		sb
				.append("Example:\n");
		sb
				.append("requesthandler=com.inet.report.cache.CacheRequestHandler,com.company.MyReportServerLogger\n\n");
		sb
				.append("Lib Directory:\n------------------\n");
		sb
				.append("Here you can specify a comma separated list of directies or files that will be added to classpath of Acme Crystal-Clear.\n");
		sb
				.append("Each specified file of a directory will be added to classpath.\n");
		sb
				.append("Use this property to add JDBC drivers, JavaBeans, your own ReportServlet or Database implementations.\n");
		sb
				.append("Files will be added to an own ClassLoader implementation that can be reached in Java with RDC.getClassLoader().\n");
		sb
				.append("Examples:\n");
		sb
				.append("libDirectory=C:/CrystalClear/libs,C:/jdbcdriverCSv/Fositex.jar,C:/jdbcdriverMSSQL/Merlia.jar,C:/jdbcdriverORACLE/Oranxo.jar\n");
		sb
				.append("libDirectory=C:\\\\CrystalClear\\\\libs,C:\\\\jdbcdriverCSv\\\\Fositex.jar,C:\\\\jdbcdriverMSSQL\\\\Merlia.jar,C:\\\\jdbcdriverORACLE\\\\Oranxo.jar\n\n");
		// Four visible rows and fifty columns, with only a vertical scrollbar so the long lines
		// wrap.
		helpArea = new TextArea(sb.toString(), 4, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
        this.mainApp = mainApp;
        // mainApp is stored as the parent frame too, so Main must be a Frame.
        this.parentFrame = mainApp;
		this.defaultValues = defaultValues;
		this.valueIndexes = valueIndexes;
		this.valueList = valueList;
		this.changeListener = changeListener;
		optionsDialog = new Dialog(parentFrame,
				"  General Options", true);
		optionsDialog.addWindowListener(this);
		// Each control is reached through its option key. The load and save loops iterate these
		// maps, and HashMap gives no fixed order, so no step may depend on the order of keys.
		textFieldsByKey = new HashMap();
		textFieldsByKey.put(Main.LICENSEKEY, licenseKeyField);
		textFieldsByKey.put("listener.port", tcpPortField);
		textFieldsByKey.put("MaxConcurrentRequests", maxConcurrentRequestsField);
		textFieldsByKey.put("MaxActiveRequests", maxActiveRequestsField);
		textFieldsByKey.put("MaxConnections", maxConnectionsField);
		textFieldsByKey.put("ConnectionPoolTimeout",connectionPoolTimeoutField);
		textFieldsByKey.put("LoginTimeout", loginTimeoutField);
		textFieldsByKey.put("QueryTimeout", queryTimeoutField);
		textFieldsByKey.put("formulaExpanderClass", formulaExpanderField);
		textFieldsByKey.put("PropertyChecker", propertyCheckerField);
		textAreasByKey = new HashMap();
		textAreasByKey.put("requesthandler", requestHandlerArea);
		textAreasByKey.put("libDirectory", libDirectoryArea);
		choicesByKey = new HashMap();
		choicesByKey.put("OnError_ExecuteSQL_WithoutSF", onErrorExecuteChoice);
		choicesByKey.put("PromptBehavior", promptBehaviorChoice);

		// Must run before layout, because it creates ipAddressList, which is added to the dialog
		// further down.
		loadLocalIpAddresses();

		// For each text field: take the stored value through valueIndexes; for a key without an
		// index, fall back to the "###" sentinel and then to the default or the marker.
		synchronized (textFieldsByKey) {
			for (Iterator it = textFieldsByKey.keySet().iterator(); it.hasNext();) {
				currentKey = (String) it.next();
				currentTextField = (TextField) textFieldsByKey.get(currentKey);
                // A key that is present keeps its own index and value; a missing key sets both the
                // index -1 and the sentinel, so no value from the previous key is reused.
                if(valueIndexes.containsKey(currentKey)){
                    currentIndex = ((Number) valueIndexes.get(currentKey))
                                .intValue();
                }else{
                    currentIndex = -1;
                    currentValue = "###";
                }
                if (currentIndex != -1) {
                    currentValue = (String) valueList.get(
                            currentIndex);
                }
                // Example: "QueryTimeout" missing from both maps gives -1 and "###", becomes the
                // marker, and the field shows the marker text.
                if (currentValue == "###") {
                    currentValue = defaultMarker;
                    if (defaultValues.containsKey(currentKey)) {
                        currentValue = (String) defaultValues.get(currentKey);
                    }                    
                }
                currentTextField.setText(currentValue);
                // A key still on the marker is registered as a new entry. Its index is the
                // position of the valueList entry appended next.
                if (currentValue.equals(defaultMarker)) {
                    defaultValues.put(currentKey, defaultMarker);
                    valueIndexes.put(currentKey, new Integer(valueList.size()));
                    // Starting values for the appended entry: "10" for ConnectionPoolTimeout,
                    // "300" for QueryTimeout and an empty string for every other key,
                    // formulaExpanderClass included. Example: with 7 entries, QueryTimeout gets
                    // index 7 and "300" lands at position 7.
                    if (!currentKey.equalsIgnoreCase("formulaExpanderClass")){
                        if (currentKey.equalsIgnoreCase("ConnectionPoolTimeout")) {
                            valueList.add("10");
                        } else if (currentKey.equalsIgnoreCase("QueryTimeout")) {
                            valueList.add("300");
                        } else
                            valueList.add("");
                    } else
                        valueList.add("");
                    // Only keys that got an appended entry are reported here; keys loaded from
                    // valueList are not.
                    changeListener.add(currentKey);
                }
            }//end of for loop
		}
		// Same lookup as the text-field loop, but the two areas turn the stored comma list into
		// one entry per line for display.
		synchronized (textAreasByKey) {
			for (Iterator it = textAreasByKey.keySet().iterator(); it.hasNext();) {
				currentKey = (String) it.next();
				currentTextArea = (TextArea) textAreasByKey.get(currentKey);
                if(valueIndexes.containsKey(currentKey)){
                    currentIndex = ((Number) valueIndexes.get(currentKey))
                                .intValue();
                }else{
                    currentIndex = -1;
                    currentValue = "###";
                }
                if (currentIndex != -1) {
                    currentValue = (String) valueList.get(
                            currentIndex);
                }
                if (currentValue == "###") {
                    currentValue = defaultMarker;
                    if (defaultValues.containsKey(currentKey)) {
                        currentValue = (String) defaultValues.get(currentKey);
                    }                    
                }
                // Example: "a, b,,c" splits on commas into "a", "b", "" and "c"; the empty token
                // is dropped and the area shows "a,\nb,\nc".
                if(currentKey.equalsIgnoreCase("libDirectory") || currentKey.equalsIgnoreCase("requesthandler")){
                    // The marker is shown as an empty area, yet the check below still sees the
                    // marker and registers the key with an empty stored value.
                    if(currentValue==defaultMarker){
                        currentTextArea.setText("");                        
                    }else if(currentValue.trim().length()==0){
                        currentTextArea.setText("");
                    }else{
                        String newText = "";
                        StringTokenizer st = new StringTokenizer(currentValue,",",false);
                        while(st.hasMoreTokens()){
                            String token = st.nextToken().trim();
                            if(token.length()>0){
                                if(newText.length()>0){
                                    newText = newText+",\n";
                                }
                                newText = newText + token;
                            }
                        }
                        currentTextArea.setText(newText);
                    }
                }else{
                    currentTextArea.setText(currentValue);
                }                
                // A key still on the marker is appended with an empty value, which matches what
                // the area shows, so saving an untouched area writes "".
                if (currentValue.equals(defaultMarker)) {
                    defaultValues.put(currentKey, defaultMarker);
                    valueIndexes.put(currentKey, new Integer(valueList.size()));
                    valueList.add("");
                    changeListener.add(currentKey);
                }
            }//end of for loop
		}

		// The marker is the first item in both choices, so it is also the default selection before
		// the loop below picks one.
		onErrorExecuteChoice.add(defaultMarker);
		onErrorExecuteChoice.add("true");
		onErrorExecuteChoice.add("false");
		onErrorExecuteChoice.addItemListener(this);

		promptBehaviorChoice.add(defaultMarker);
		promptBehaviorChoice.add("VALUES_MUST_BE_EXPLICITLY_SET");
		promptBehaviorChoice.add("TAKE_VALUE_FROM_DEFAULT_VALUES");
		promptBehaviorChoice.addItemListener(this);

		String newValue;
		// Maps each stored choice value to a selection. Choice keys without an index are not
		// registered here; the OK path registers them on save.
		synchronized (choicesByKey) {
			for (Iterator it = choicesByKey.keySet().iterator(); it.hasNext();) {
				currentKey = (String) it.next();
				currentChoice = (Choice) choicesByKey.get(currentKey);
				if(valueIndexes.containsKey(currentKey)){
				    currentIndex = ((Number) valueIndexes.get(currentKey)).intValue();
				}else{
				    currentIndex = -1;
				    currentValue = "###";
				}

				if (currentIndex != -1) {
					currentValue = (String) valueList.get(currentIndex);
				}
                if (currentValue == "###") {
					currentValue = defaultMarker;
					if (defaultValues.containsKey(currentKey)) {
						currentValue = (String) defaultValues.get(currentKey);
					}
				}

				// An empty stored value selects the marker for OnError_ExecuteSQL_WithoutSF;
				// PromptBehavior matches "promptBehavior" when case is ignored, so an empty
				// PromptBehavior value goes on to its own branch.
				if (currentValue.length() == 0 && !currentKey.equalsIgnoreCase("promptBehavior")) { 	
					currentChoice.select(defaultMarker);
					continue;

				} else if (currentKey.equalsIgnoreCase("OnError_ExecuteSQL_WithoutSF")) {
					if (currentValue.equals(defaultMarker)) {
						currentChoice.select(defaultMarker);
						continue;

					} else if (currentValue.equalsIgnoreCase("true")) {
						currentChoice.select("true");
						continue;

					} else {
						currentChoice.select("false");

						if (!currentValue.equalsIgnoreCase("false")) {
							newValue = "false";
							// ObjectList.set takes the value first and the index second, as every
							// call in this class does.
							valueList.set(newValue, currentIndex);
						}
						continue;
					}
				} else if (currentKey.equalsIgnoreCase("PromptBehavior")) {
					if (currentValue.equals(defaultMarker)) {
						currentChoice.select("VALUES_MUST_BE_EXPLICITLY_SET");
						continue;

					} else if(currentValue.equalsIgnoreCase("VALUES_MUST_BE_EXPLICITLY_SET")){
					    currentChoice.select("VALUES_MUST_BE_EXPLICITLY_SET");
					    continue;
				    }else {
						currentChoice.select("TAKE_VALUE_FROM_DEFAULT_VALUES");

						if (!currentValue.equalsIgnoreCase("TAKE_VALUE_FROM_DEFAULT_VALUES")) {
							newValue = "VALUES_MUST_BE_EXPLICITLY_SET";
							currentChoice.select(newValue);
							valueList.set(newValue, currentIndex);
						}
					}
				}
			}//end of for loop
		}

		// *************** dialog layout ******************************//
		optionsDialog.setBounds(0, 0, 800, 620);
		// The size set here is replaced by pack() at the end, which sizes the dialog from its
		// contents; only resizing by the user is blocked.
		optionsDialog.setResizable(false);
		optionsDialog.setBackground(Color.lightGray);
		optionsDialog.setLayout(new GridBagLayout());
		// fixedFont picks a small "fixed" font; otherwise Arial 12 is used. Child controls inherit
		// the dialog font unless they set their own.
		if (fixedFont)
			optionsDialog.setFont(new Font("fixed", Font.PLAIN, 10));
		else
			optionsDialog.setFont(new Font("Arial", Font.PLAIN, 12));

        licenseKeyLabel.setAlignment(Label.LEFT);
        ipAddressesLabel.setAlignment(Label.LEFT);
        tcpPortLabel.setAlignment(Label.LEFT);
        maxConcurrentRequestsLabel.setAlignment(Label.LEFT);
        maxActiveRequestsLabel.setAlignment(Label.LEFT);
        maxConnectionsLabel.setAlignment(Label.LEFT);
        connectionPoolTimeoutLabel.setAlignment(Label.LEFT);
        loginTimeoutLabel.setAlignment(Label.LEFT);
        queryTimeoutLabel.setAlignment(Label.LEFT);
        promptBehaviorLabel.setAlignment(Label.LEFT);
        formulaExpanderLabel.setAlignment(Label.LEFT);
        propertyCheckerLabel.setAlignment(Label.LEFT);
        requestHandlerLabel.setAlignment(Label.LEFT);
        libDirectoryLabel.setAlignment(Label.LEFT);
        onErrorExecuteLabel.setAlignment(Label.LEFT);
		
		
		/////////////// license key panel ////////////////////////		
		currentIndex = ((Number) valueIndexes.get(Main.LICENSEKEY)).intValue();
		String newKey = ((String) valueList.get(currentIndex)).trim();
		
		// a license key that is empty in the defaults and was not loaded is shown as empty
		if(defaultValues.containsKey(Main.LICENSEKEY)){			
			String licensekey = ((String) defaultValues.get(Main.LICENSEKEY)).trim();
			// Only when the default is blank and the stored text is the "###" sentinel is the
			// value treated as empty.
			if((licensekey.length()==0) && (newKey.equals("###"))){
				newKey = "";
			}
		}
		// No key is known when the value is empty, the marker, or "<Enter value>", the text
		// requestTrialLicenseKey returns when a request fails.
		boolean keyExists = ( newKey.length()==0 || newKey.equals(defaultMarker) || newKey.equals("<Enter value>")) ? false : true;
		// The Request button appears only when neither the stored value nor the default holds a
		// real key. Example: a newly registered key stores "" with the marker as its default, so
		// the button is shown. Otherwise requestButton stays null and the action branch for it
		// never matches.
		if (!keyExists && (!defaultValues.containsKey(Main.LICENSEKEY) 
		               || defaultValues.get(Main.LICENSEKEY).equals(defaultMarker) 
		               || defaultValues.get(Main.LICENSEKEY).equals("<Enter value>")
		               || ((String) defaultValues.get(Main.LICENSEKEY)).trim().length()==0)) {
			Panel licenseKeyPanel = new Panel();
			licenseKeyPanel.setLayout(new GridBagLayout());
			GridBagConstraints igc = new GridBagConstraints();
			igc.gridx = 0;
			igc.insets = new Insets(0, 0, 0, 0);
			igc.fill = GridBagConstraints.HORIZONTAL;
			licenseKeyPanel.add(licenseKeyLabel, igc);
			igc = new GridBagConstraints();
			igc.gridx = 1;
			igc.weightx = 1.0;
			igc.insets = new Insets(0, 5, 0, 3);
			igc.fill = GridBagConstraints.HORIZONTAL;
			requestButton = new Button("Request");
			requestButton.addActionListener(this);
			licenseKeyPanel.add(requestButton, igc);
			//add row with license key label and Request button to main panel
			igc = new GridBagConstraints();
			igc.gridx = 0;
			igc.gridy = 1;
			igc.insets = new Insets(15, 10, 0, 0);
			igc.anchor = GridBagConstraints.NORTH; 
			igc.fill = GridBagConstraints.HORIZONTAL;
			optionsDialog.add(licenseKeyPanel, igc);
		}else{
			GridBagConstraints igc = new GridBagConstraints();
			igc.gridx = 0;
			igc.gridy = 1;
			igc.insets = new Insets(15, 10, 0, 0);
			igc.anchor = GridBagConstraints.NORTH; 
			igc.fill = GridBagConstraints.HORIZONTAL;
            //add license key label
			optionsDialog.add(licenseKeyLabel, igc);
		}	
		// Grid plan: column 0 holds labels, column 1 holds controls, and column 2 holds the help
		// area across rows 1 to 14. Row 8 is skipped and takes no space.
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 1;
		gc.insets = new Insets(15, 0, 0, 0);
		gc.anchor = GridBagConstraints.NORTH; 
        //add license key field	
		optionsDialog.add(licenseKeyField, gc);
		
        //////////// available ips ///////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 2;
		gc.insets = new Insets(5, 10, 0, 0);
		gc.fill = GridBagConstraints.HORIZONTAL;
		// The IP list fills its cell in both directions, so it takes the height the row gets.
		optionsDialog.add(ipAddressesLabel, gc);		
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 2;
		gc.gridheight = 1;
		gc.insets = new Insets(5, 0, 0, 0);
		gc.anchor = GridBagConstraints.NORTH;
		gc.fill = GridBagConstraints.BOTH;
		optionsDialog.add(ipAddressList, gc);
		
        ////// tcp port ////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 3;
		gc.insets = new Insets(5, 10, 0, 0);
		gc.fill = GridBagConstraints.HORIZONTAL;
		optionsDialog.add(tcpPortLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 3;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(tcpPortField, gc);
		
		//////// max concurrent requests /////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 4;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(maxConcurrentRequestsLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 4;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(maxConcurrentRequestsField, gc);
		
		////// max active request //////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 5;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(maxActiveRequestsLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 5;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(maxActiveRequestsField, gc);
		
        /////// max connections ////////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 6;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(maxConnectionsLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 6;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(maxConnectionsField, gc);
		
        ////// conn pool timeout ///////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 7;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(connectionPoolTimeoutLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 7;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(connectionPoolTimeoutField, gc);
		
        //// login timeout ////////////////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 9;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(loginTimeoutLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 9;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(loginTimeoutField, gc);

		//// query timeout ///////////////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 10;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(queryTimeoutLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 10;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(queryTimeoutField, gc);
		
		//// prompt behavior /////////////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 11;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(promptBehaviorLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 11;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 0, 0, 0);
		// The two choices stretch across their cell, while the text fields keep their column
		// width.
		optionsDialog.add(promptBehaviorChoice, gc);
		
		///// sql without sf /////////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 12;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(onErrorExecuteLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 12;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(onErrorExecuteChoice, gc);
		
		////// formulaexpander/////// /////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 13;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(formulaExpanderLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 13;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(formulaExpanderField, gc);

		////////////////// property checker /////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 14;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(propertyCheckerLabel, gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 14;
		gc.insets = new Insets(5, 0, 0, 0);
		optionsDialog.add(propertyCheckerField, gc);
		
		////////////////// request handler  /////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 15;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(requestHandlerLabel, gc);
		// Lets textValueChanged reformat the request handler list while the user types.
		requestHandlerArea.addTextListener(this);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 15;
		gc.gridheight = 1;
		gc.gridwidth = 2;
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		// The area spans two columns, running under the help area; the right inset of 78 ends it
		// before the dialog edge.
		gc.insets = new Insets(5, 0, 0, 78);
		optionsDialog.add(requestHandlerArea,gc);

		////////////////// lib directory  /////////////////////////////
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 16;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 10, 0, 0);
		optionsDialog.add(libDirectoryLabel, gc);
		// The lib directory area and its Add button share one panel so the button stays on the
		// same row as the area.
		Panel libDirePanel = new Panel();
		libDirePanel.setLayout(new GridBagLayout());
		libDirectoryArea.addTextListener(this);
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridheight = 1;
		gc.weightx=1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(0, 0, 0, 0);
		libDirePanel.add(libDirectoryArea,gc);
		addLibraryButton = new Button("   Add   ");
		addLibraryButton.addActionListener(this);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 0;
		gc.gridheight = 1;
		gc.insets = new Insets(0, 15, 0, 0);
		libDirePanel.add(addLibraryButton,gc);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 16;
		gc.gridheight = 1;
		gc.gridwidth = 2;
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 0, 0, 10);
		optionsDialog.add(libDirePanel,gc);

		////////////////// general info text field ///////////////////////////////
		gc = new GridBagConstraints();
		// Height 14 makes the help area span rows 1 to 14 next to the controls.
		gc.gridx = 2;
		gc.gridy = 1;
		gc.gridheight = 14;
		gc.insets = new Insets(15, 10, 0, 10);
		gc.fill = GridBagConstraints.BOTH;
		// On 1.1 runtimes the help area is made read-only. A missing property or a
		// SecurityException is swallowed, and in that case the area keeps its default editable
		// state.
		try {
			if (System.getProperty("java.version").startsWith("1.1"))
				helpArea.setEditable(false);
		} catch (Throwable t) {
		}
		helpArea.setForeground(Color.black);
		helpArea.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// keyPressed consumes key presses coming from the help area, because its source is not the
		// Yes button.
		helpArea.addKeyListener(this);
		helpArea.setBackground(new Color(255, 255, 224));
		optionsDialog.add(helpArea, gc);
		
        ////////////////////// buttons /////////////////////////////////
		Panel buttonPanel = new Panel();
		buttonPanel.setLayout(new GridBagLayout());
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.weightx = 1.0;
		gc.insets = new Insets(0, 35, 0, 0);
		gc.anchor = GridBagConstraints.EAST;
		okButton = new Button("    OK    ");
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		buttonPanel.add(okButton, gc);
		gc = new GridBagConstraints();
		gc.gridx = 4;
		gc.insets = new Insets(0, 15, 0, 0);
		gc.anchor = GridBagConstraints.EAST;
		cancelButton = new Button("Cancel ");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton, gc);
		gc = new GridBagConstraints(); 
		gc.gridx = 2;
		// Row 21 puts the buttons below every option row, in the help area's column.
		gc.gridy = 21;
		gc.insets = new Insets(20, 0, 15, 10);
		gc.fill = GridBagConstraints.HORIZONTAL;
		optionsDialog.add(buttonPanel, gc);
		optionsDialog.setLocation(50, 50);
		// pack() sizes the dialog from its contents. show() on this modal dialog then blocks until
		// a button or the close box disposes it.
		optionsDialog.pack();
		optionsDialog.show();

	}

	/**
	 * Resolves the local host name and lists every address returned for it. Each address is
	 * written as its first four bytes in dotted form, with & 0xff turning signed bytes into
	 * 0..255, e.g. byte -64 becomes 192. Any failure is logged, and the list keeps whatever
	 * addresses were gathered before it, possibly none.
	 */
	private void loadLocalIpAddresses() {
		ObjectList nicIps = new ObjectList();
		InetAddress[] localIps;
		try{
			String hostName = InetAddress.getLocalHost().getHostName();
			localIps = InetAddress.getAllByName(hostName);
			 for (int i = 0; i < localIps.length; i++) {
				byte[] address = localIps[i].getAddress();
				StringBuffer add = new StringBuffer();
				add.append(address[0] & 0xff).append('.');
				add.append(address[1] & 0xff).append('.');
				add.append(address[2] & 0xff).append('.');
				add.append(address[3] & 0xff);
				nicIps.add(add.toString());
			 }
		}catch(Throwable t){
			BaseUtils.printStackTrace(t);
		}

		// One visible row and single selection; it is created even when no address was found,
		// because the layout adds it unconditionally.
		ipAddressList = new List(1, false);
		ipAddressList.addItemListener(this);
		for (int index = 0; index < nicIps.size(); index++) {
			ipAddressList.add((String) nicIps.get(index));
		}
	}

	/**
	 * Beeps, then opens a small modal Yes/No dialog at the options dialog's position. show()
	 * blocks until Yes, No or the close box disposes it. Each call builds new Yes and No buttons
	 * and replaces requestDialog.
	 */
	private void showRequestConfirmation() {
		parentFrame.getToolkit().beep();
		Rectangle rect = optionsDialog.getBounds();
		requestDialog = new Dialog(parentFrame, "", true);
		requestDialog.setBounds(rect.x, rect.y, 180, 120);
		requestDialog.setResizable(false);
		requestDialog.setBackground(Color.lightGray);
		requestDialog.setLayout(new GridBagLayout());

		//////////////// label panel //////////////////////////////////
		GridBagConstraints reqPanelgc = new GridBagConstraints();
		reqPanelgc.gridx = 0;
		reqPanelgc.gridy = 1;
		reqPanelgc.insets = new Insets(10, 0, 0, 0);
		requestLabel.setAlignment(Label.CENTER);
		requestDialog.add(requestLabel, reqPanelgc);

		//////////////// buttons panel ///////////////////////////////
		Panel requestButtonPanel = new Panel();
		reqPanelgc = new GridBagConstraints();
		reqPanelgc.gridx = 0;
		reqPanelgc.gridy = 6;
		reqPanelgc.insets = new Insets(0, 50, 0, 40);
		yesButton = new Button("   Yes  ");
		yesButton.addActionListener(this);
		yesButton.addKeyListener(this);
		requestButtonPanel.add(yesButton, reqPanelgc);
		reqPanelgc = new GridBagConstraints();
		reqPanelgc.gridx = 1;
		reqPanelgc.gridy = 6;
		reqPanelgc.insets = new Insets(0, 0, 0, 50);
		noButton = new Button("   No   ");
		noButton.addActionListener(this);
		noButton.addKeyListener(this);
		requestButtonPanel.add(noButton, reqPanelgc);
		reqPanelgc = new GridBagConstraints();
		reqPanelgc.gridx = 0;
		reqPanelgc.gridy = 2;
		reqPanelgc.insets = new Insets(15, 10, 5, 10);
		requestDialog.add(requestButtonPanel, reqPanelgc);
		requestDialog.addWindowListener(this);
		requestDialog.show();
	}

	/**
	 * Asks the remote service for a trial key for the local host address, sending that address,
	 * the engine major version and the host name as query parameters. It returns "<Enter value>"
	 * when anything fails, and that text is then recognised as meaning no key.
	 */
	private String requestTrialLicenseKey() {
		String ret = "<Enter value>";
		StringBuffer address = new StringBuffer(
				"http://www.vendor.example/external_services/LicenseKeyRemoteRequest_Trial.asp?ip=");
		try {
			InetAddress addr = InetAddress.getLocalHost();
			String ipAddress = addr.getHostAddress();
			// A loopback address only produces a warning; the request is still sent with it.
			if(ipAddress.equals("127.0.0.1")) {
				mainApp.showMessage(null,  new Label("You can not get a license for " + ipAddress + " (localhost)."), new Label("Please set up a real IP address and host name."), false);
			}
			address.append(ipAddress);
		    address.append("&version=");
		    address.append(Engine.getMajorVersion());
		    address.append("&host=");
		    address.append(addr.getHostName());

		    //http request
			URL url = new URL(address.toString());
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream in = connection.getInputStream();
			// A single read of at most 512 bytes becomes the key text, decoded with the platform
			// default charset; anything after that read is ignored.
			byte[] inBuf = new byte[512];
			int len = in.read(inBuf);
			in.close();
			ret = new String(inBuf, 0, len);
		} catch (Exception e) { //IO, URL and Unknownhost
			// Every failure is logged and reported to the user, and ret keeps its placeholder.
			BaseUtils.printStackTrace(e);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			sw.flush();
			mainApp.showMessage(null, new Label("Connection refused!"), new Label(e.getMessage()), false);
		}
		return ret;
	}

	/**
	 * Trims the area, adds a separator so the chosen file starts on a new line, then lets the user
	 * pick a file and appends its path. The separator stays even if the dialog is cancelled, which
	 * is harmless because the OK path drops empty entries.
	 */
	private void addLibraryFile(){
		String currentText = libDirectoryArea.getText().trim();
		libDirectoryArea.setText(currentText);
		if (currentText.length()!=0){
			if(!currentText.endsWith(",")){
				libDirectoryArea.append(",\n");
			}else{
				libDirectoryArea.append("\n");
			}
		}
		int caretPos = libDirectoryArea.getCaretPosition();
        FileDialog fileDialog = new FileDialog(parentFrame, "Choose Library Directory", FileDialog.LOAD);
        // "*.jar" is set as the initial file name, which some platforms treat as a filter.
        fileDialog.setFile("*.jar");
        fileDialog.show();
        if (fileDialog.getFile() != null) {
            // Example: directory "C:\libs\" plus file "x.jar" becomes "C:\libs\x.jar" and then
            // "C:/libs/x.jar".
            String current = fileDialog.getDirectory() + fileDialog.getFile();
            current = current.replace('\\', '/');  // assure that always a forward slash is used
            libDirectoryArea.append(current);
            libDirectoryArea.requestFocus();
            libDirectoryArea.setCaretPosition(libDirectoryArea.getText().length());
        } else {
            libDirectoryArea.requestFocus();
            // On cancel the caret goes back to where it was after the separator was added.
            libDirectoryArea.setCaretPosition(caretPos);
        }
	}

	/* ActionListener Implementation */

	public final void actionPerformed(ActionEvent e) {
		// Each source is tested in its own if, so an event runs only the branch for its own
		// control. Any exception is logged and swallowed, and the dialog is then left open.
		try {
			Object actor = e.getSource();
			if (actor == addLibraryButton){
				addLibraryFile();
			}
			// OK saves text fields, then choices, then text areas, and disposes the dialog only
			// after all three loops finish.
			if (actor == okButton) {
				synchronized (textFieldsByKey) {
					for (Iterator it = textFieldsByKey.keySet().iterator(); it
							.hasNext();) {
						currentKey = (String) it.next();
						currentTextField = (TextField) textFieldsByKey
								.get(currentKey);
						currentValue = currentTextField.getText();
						if (currentKey.equalsIgnoreCase("FontPath")   ){
							// a font directory always uses forward slashes
							currentValue = currentValue.replace('\\', '/');  
						}

						// The marker is not written, so untouched entries that still show the
						// marker keep their stored value.
						if (defaultMarker.equals(currentValue)) {
							continue;
						}

						// Field text is stored as typed, without trimming; keys without an index
						// are skipped.
						if(valueIndexes.containsKey(currentKey)){							
							currentIndex = ((Number) valueIndexes.get(currentKey))
									.intValue();
							valueList.set(currentValue, currentIndex);
						}
					}
				}
				synchronized (choicesByKey) {
					for (Iterator it = choicesByKey.keySet().iterator(); it.hasNext();) {
						currentKey = (String) it.next();
						currentChoice = (Choice) choicesByKey.get(currentKey);
						currentValue = currentChoice.getSelectedItem();					
						// A choice key never stored before is registered here with the marker,
						// then overwritten below by the selected value.
						if(!valueIndexes.containsKey(currentKey)){
							defaultValues.put(currentKey, defaultMarker);
							valueIndexes.put(currentKey, new Integer(valueList.size()));
							changeListener.add(currentKey);
							valueList.add(defaultMarker);
						}
						// The marker is turned into the built-in value before it is written,
						// so for example the marker for OnError_ExecuteSQL_WithoutSF is saved as
						// "true".
						if (currentValue.equals(defaultMarker)) {
							currentValue = "";
							if (currentKey.equalsIgnoreCase("OnError_ExecuteSQL_WithoutSF")) {
								currentValue = "true";
							} else if (currentKey.equalsIgnoreCase("PromptBehavior")) {
								currentValue = "VALUES_MUST_BE_EXPLICITLY_SET";
							}
						}
						// Always true at this point, because the key was registered just above if
						// it was missing.
						if ( valueIndexes.containsKey(currentKey)){
							currentIndex = ((Number) valueIndexes.get(currentKey)).intValue();
							valueList.set(currentValue, currentIndex);
						}
					}
				}
				// Text areas are joined back into one comma list. Lines and commas both split
				// entries, blanks are trimmed and empty entries are dropped. Example:
				// "C:\a,\n\nb.jar" becomes "C:/a,b.jar".
				synchronized (textAreasByKey) {
					for (Iterator it = textAreasByKey.keySet().iterator(); it
							.hasNext();) {
						currentKey = (String) it.next();
						if(!valueIndexes.containsKey(currentKey)){
							continue;
						}
						currentTextArea = (TextArea) textAreasByKey.get(currentKey);
						if (currentKey.equalsIgnoreCase("libDirectory")) {
							currentValue = "";
							String origDirectory = libDirectoryArea.getText();
							String newDirectory = origDirectory.replace('\\', '/'); // assure that always a forward slash is used
							StringTokenizer st = new StringTokenizer(newDirectory,",\n\r",false);
							while (st.hasMoreTokens()) {
								String token = st.nextToken().trim();
								if (token.length()>0) {
									if (currentValue.length() > 0) {
										currentValue = currentValue+",";
									}
									currentValue = currentValue+token;
								}
							}
						}
						// Request handler entries are joined the same way but keep their slashes
						// unchanged.
						if (currentKey.equalsIgnoreCase("requesthandler")) {
							currentValue = "";
							String origRequest = requestHandlerArea.getText();
							String newRequest = origRequest;
							StringTokenizer st = new StringTokenizer(newRequest,",\n\r",false);
							while (st.hasMoreTokens()) {
								String token = st.nextToken().trim();
								if (token.length()>0) {
									if (currentValue.length() > 0) {
										currentValue = currentValue+",";
									}
									currentValue = currentValue+token;
								}
							}
						}						
						// A joined area value equals the marker only when the user typed the
						// marker text, and that value is not written.
						if (defaultMarker.equals(currentValue)) {
							continue;
						}						
						currentIndex = ((Number) valueIndexes.get(currentKey)).intValue();
						valueList.set(currentValue, currentIndex);
					}
				}
				optionsDialog.dispose();
			}

			// Cancel discards edits, but the registrations made by the constructor and the choice
			// values it normalised stay in the shared collections.
			if (actor == cancelButton) {
				optionsDialog.dispose();
			}

			if (actor == requestButton) {
				showRequestConfirmation();
			}
			// noButton is null until a confirmation has been shown; event sources are never null,
			// so this test cannot match before then.
			if (actor == noButton) {
				requestDialog.dispose();
			}

			// The confirmation is closed before the request starts, and Request is disabled so
			// only one trial key can be requested. The network call runs on the event thread, and
			// the key it puts in the field is stored only if OK is pressed later.
			if (actor == yesButton) {
				requestDialog.dispose();
				requestButton.setEnabled(false);
				licenseKeyField.setText(requestTrialLicenseKey());
			}
		} catch (Exception exc) {
			BaseUtils.printStackTrace(exc);
		}
	}

	/* ItemListener Implementation */

	public final void itemStateChanged(ItemEvent e) {
        // A click in the IP list is undone at once, so no address stays selected. Any item event
        // then sends focus to OK, which is null until late in the constructor.
        int sel;
		if (e.getSource() == ipAddressList) {
			sel = ipAddressList.getSelectedIndex();
            if (sel != -1) {
				ipAddressList.deselect(sel);
			}
		}
		if (okButton != null) {
			okButton.requestFocus();
		}
	}

	/* window listener implementation */

	public final void windowClosing(WindowEvent e) {
		((Window) e.getSource()).dispose();
	}

	/* TextListener Implementation */

	public final void textValueChanged(TextEvent e) {
		// Keeps the two list areas in one-entry-per-line form while the user types. When the caret
		// is at position 0 or the text is empty, nothing changes.
		if (e.getSource() == libDirectoryArea || e.getSource() == requestHandlerArea) {
			TextArea source = (TextArea) e.getSource();
			String currentText = source.getText();
			int length = currentText.length();

			int caretPos = source.getCaretPosition();
			if (caretPos<=0)
				return;

			String trimText = currentText.substring(0,caretPos);
			int trimLen = trimText.length();

			// Caret inside the text: a comma just before the caret is removed, and the text before
			// the caret is trimmed unless it ends in a space. Example: "a,\nb" with the caret
			// after "a," becomes "a\nb", and the caret moves to the end.
			if (caretPos < length) {
				if (trimText.endsWith(",")) {
					trimText = currentText.substring(0,caretPos-1);
				}				
				if (!trimText.endsWith(" ")) {
					trimText = trimText.trim();
				}
				if (trimLen > trimText.length()) {					
					String rightText = currentText.substring(caretPos);					
					source.setText(trimText+rightText);					
					source.setCaretPosition((trimText+rightText).length());
				}
				return;
			} else {
				// 	at end of string
				if (currentText.endsWith(",\n")) {
					source.requestFocus();
                    source.setCaretPosition(caretPos);
					return;
				}
				// Whitespace alone, or a lone comma, clears the area.
				if (currentText.trim().length() == 0 || currentText.equals(",")) {
					source.setText("");
					return;
				}
				if (!currentText.endsWith(" ")) {
					currentText = currentText.trim();
				}
				// Trailing whitespace or a trailing comma is replaced by one ",\n" separator.
				// Example: pressing Enter after "x.jar" gives "x.jar\n", which is trimmed to
				// "x.jar" and becomes "x.jar,\n"; typing "," gives "x.jar," and then "x.jar,\n".
				if ((length > currentText.length() || currentText.endsWith(",")) && currentText.length() > 0) {
					source.setText(currentText);
					if (currentText.endsWith(",")) {
						source.append("\n");
					} else {
						source.append(",\n");
					}
				}
			}
		}
	}

	/* KeyListener Interface */

	public final void keyReleased(KeyEvent e) {
	}

	/**
	 * Typed and released keys are ignored; only keyPressed acts.
	 */
	public final void keyTyped(KeyEvent e) {
	}

	/**
	 * Any key pressed on OK or Yes runs that button's action, not only Enter. Every key press not
	 * coming from the Yes button is consumed, including those from OK, No and the help area.
	 */
	public final void keyPressed(KeyEvent e) {
		if (e.getSource() == okButton) {
			actionPerformed(new ActionEvent(okButton,
					ActionEvent.ACTION_PERFORMED, ""));
		}
		if (e.getSource() == yesButton) {
			actionPerformed(new ActionEvent(yesButton,
					ActionEvent.ACTION_PERFORMED, ""));
		} else {
			e.consume();
		}
	}
}
