/*
 * Shows a modal AWT dialog for editing logging properties that live in a caller-supplied list,
 * where the indexes map gives each property key's position in that list. The constructor reads
 * each key's current value from the list, or from the defaults map when the key has no position,
 * and fills the checkboxes, text fields and level choice with it. For a key whose value turns out
 * to be the "<default>" marker, it appends an empty slot and records the key in the journal. OK
 * writes the edited values back to the same positions, turning the chosen level name into a number
 * string. The shared working fields key, value, index, tfValue, chValue and choiceValue are reused
 * by both the constructor loops and actionPerformed.
 */
package com.inet.report.config;

import com.inet.report.list.ObjectList;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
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
import java.util.HashMap;
import java.util.Iterator;

/**
 * Serves as its own window, button, key and item listener, so every event handler of the dialog is
 * a method of this class.
 */
public final class LoggingSettingsDialog extends WindowAdapter implements ActionListener, KeyListener, ItemListener {

/**
 * The dialog.
 */
private Dialog dialog;
/**
 * Maps property key to its default string; the constructor and the OK handler store the
 * "<default>" marker here for keys they add.
 */
private HashMap defaults;
/**
 * Maps property key to a Number giving its position in store; every read and write of a property
 * value goes through this map.
 */
private HashMap indexes;

/**
 * Store for the properties
 */
private ObjectList store;
/**
 * Receives each key for which a new slot was appended to store.
 */
private ObjectList journal;

/**
 * Property keys mapped to their text fields and checkboxes, and to their choices.
 */
private HashMap components;
/**
 * Kept apart from components because choice values are read as item names and must be converted to
 * numbers before storing.
 */
private HashMap choices;

/**
 * Working variables reused while iterating over the properties.
 */
private String key;
private TextField tfValue;
private Checkbox chValue;
private Choice choiceValue;
private int index;
/**
 * Starts empty and keeps its last value between loop passes; each pass sets it before use.
 */
private String value = "";
/**
 * Marker for "use the default": it is the first level item and the value written into defaults for
 * added keys.
 */
private String defaultValue = "<default>";
private Choice logLevel = new Choice();

/**
 * Buttons
 */
private Button buttonOk;
private Button buttonCancel;

/**
 * Labels for the different fields.
 */
private String logDriverString = new String("Logging of driver:");
private String logEngineString = new String("Logging of engine:");
private String logLevelString = new String("Log level:");
private Label logDriver = new Label(logDriverString);
private Label logEngine = new Label(logEngineString);
private Label logLevelLabel = new Label(logLevelString);
private Label logFileLabel = new Label("File for logging:");
private Label logDataLabel = new Label("Log database data:");
private Label coreFileLabel = new Label("Database data path:");

/**
 * TextFields and Checkboxes
 */
TextField logFile = new TextField(40);
TextField coreFile = new TextField(40);
Checkbox logDriverCheckbox = new Checkbox("  Enabled", true);
Checkbox logEngineCheckbox = new Checkbox("  Enabled", true);
Checkbox logDataCheckbox = new Checkbox("  Enabled", true);

/**
 * Items for the Choices.
 */
private String[] level = {
    defaultValue, "ERROR", "STATUS", "WARN", "INFO", "DEBUG", "PARANOID"
};

/**
 * Constructor.
 * @param parent the parent frame.
 * @param defaults HashMap with the default properties.
 * @param indexes HashMap indexes to the store.
 * @param store the store to use.
 * @param journal list that receives the keys of newly added properties.
 * @param fixedFont true: use the "fixed" font, false: Use Arial.
 */

  public LoggingSettingsDialog(Frame parent,
                               HashMap defaults,
                               HashMap indexes,
                               ObjectList store,
                               ObjectList journal,
                               boolean fixedFont
                              ) {
    // The dialog is modal (third argument true).
    dialog = new Dialog(parent, "  Logging", true);
    if (fixedFont) dialog.setFont(new Font("fixed", Font.PLAIN, 12));
    else dialog.setFont(new Font("Arial", Font.PLAIN, 12));
    // Only references are kept, so every change this dialog makes to defaults, indexes, store and
    // journal is visible to the caller.
    this.defaults = defaults;
    this.indexes  = indexes;
    this.store    = store;
    this.journal  = journal;
    // Lets windowClosing dispose the dialog when the title bar close button is used.
    dialog.addWindowListener(this);

    /** Create and insert the components into the HashMap*/
    components = new HashMap();
    // These keys are also the lookup keys for indexes and defaults, so they must match the
    // property names used by the caller.
    components.put("log.driver", logDriverCheckbox);
    components.put("log.engine", logEngineCheckbox);
    components.put("log.file", logFile);
    components.put("logData", logDataCheckbox);
    components.put("coreFile", coreFile);
    // Lets itemStateChanged enable or disable the level choice whenever engine logging is toggled.
    logEngineCheckbox.addItemListener(this);

    /** Create the choice for the log level and insert it into the HashMap*/
    choices = new HashMap();
    choices.put("log.level", logLevel);

    /** Insert the items into the choices list.*/
    for (int i=0; i<level.length; i++)
       logLevel.insert(level[i], i);

    // Level changes only trigger the focus move in itemStateChanged; the chosen level is read when
    // OK is pressed.
    logLevel.addItemListener(this);

    // HashMap iteration order is unspecified, but each key is handled independently, so the order
    // does not matter.
    Iterator keys = components.keySet().iterator();

    while (keys.hasNext()) {
        key = (String)keys.next();
        // The == tests work because the map keys are the same interned string literals used here;
        // the two text field keys pick tfValue and all other keys pick chValue.
        if (key == "log.file")
            tfValue = (TextField)components.get(key);
        else
            if (key == "coreFile")
                tfValue = (TextField)components.get(key);
            else
                chValue = (Checkbox)components.get(key);
        if (indexes.containsKey(key))
            index = ((Number)indexes.get(key)).intValue();
        else {
            // The "###" sentinel marks a key with no store position, so the defaults map is
            // consulted below.
            index = -1;
            value = "###";
        }
        // With a known position the current value comes straight from store, which overwrites any
        // value left from an earlier pass.
        if (index != -1) value = (String)store.get(index);
        // The sentinel falls back to the defaults entry, or to the "<default>" marker if defaults
        // has none.
        if (value == "###") {
            value = defaultValue;
            if (defaults.containsKey(key))
                value = (String) defaults.get(key);
        }
        // A key resolving to the marker gets a fresh slot: if "log.file" has no index and no
        // default, value becomes "<default>", indexes maps it to store.size() (say 7), store gets
        // "" at 7, and journal gets the key.
        if (value.equals(defaultValue)) {
            defaults.put(key, defaultValue);
            indexes.put(key, new Integer(store.size()));
            store.add("");
            journal.add(key);
        }
        // Text fields show the value as it is; checkboxes are checked only when Boolean.valueOf
        // reads "true" in any case, so "<default>" and "" give unchecked.
        if (key == "log.file" || key == "coreFile")
            tfValue.setText(value);
        else
            chValue.setState((Boolean.valueOf(value)).booleanValue());
    }

    // Same lookup as above, but a missing log.level slot is not appended here; the OK handler adds
    // it when needed.
    Iterator selections = choices.keySet().iterator();

    while (selections.hasNext()) {
        key = (String)selections.next();
        choiceValue = (Choice)choices.get(key);
        if (indexes.containsKey(key))
            index = ((Number)indexes.get(key)).intValue();
        else {
            index = -1;
            value = "###";
        }
        if (index != -1) value = (String)store.get(index);
        if (value == "###") {
            value = defaultValue;
            if (defaults.containsKey(key))
                value = (String) defaults.get(key);
        }
        // A stored number n selects item n+1 because item 0 is the marker: "2" gives p = 3, which
        // is "WARN".
        if (key.equalsIgnoreCase("log.level")) {
            if (value.equals(defaultValue)) {
                choiceValue.select(defaultValue);
            } else {
                int p = 0;
                try {
                    // An empty stored value keeps p at 0 and selects the marker.
                    if (value.length() > 0)
                        p = new Integer(value).intValue()+1;
                } catch (Exception ex) {
                    // A value that is not a number sets p to -1, which the range check below
                    // resets.
                    p = -1;
                }
                // Out-of-range or unparsable levels select the marker and clear the stored entry
                // to "", for example "9" gives p = 10, which is beyond the 7 items.
                if (p < 0 || p >= choiceValue.getItemCount()) {
                    p = 0;
                    store.set("", index);
                }
                choiceValue.select(p);
            }
        }
    }
    // The level choice starts enabled only if engine logging is checked.
    setLevelEnabled(logEngineCheckbox.getState());

    // Runs after all values are loaded, because buildLayout ends by showing the dialog.
    this.buildLayout();
  }

  /**
   * Builds the layout of the dialog and shows it.
   */

    private void buildLayout() {

    // Help text shown read-only at the bottom of the dialog, built in a StringBuffer from several
    // parts.
    String logDriverText = ("Logging of driver\n" +
                            "Logging of engine:\n" +
                            "--------------------------\n" +
                            "With these properties you can enable/disable the logging of the used JDBC driver " +
                            "and/or of the report engine ReportWorks.\n\n");
    StringBuffer logDriverTextBuffer = new StringBuffer(logDriverText);
    logDriverTextBuffer.append("Log level:\n" +
                               "-------------\n" +
                               "Specifies the log level. Available values are:\n" +
                               "0 ERROR  : Log nothing except error messages such as \"report file could " +
                               "not be read; rendering aborted\".\n" +
                               "    Use log.engine=false to completely switch off logging.\n");
    logDriverTextBuffer.append("1 STATUS   : Include a status line for each rendered report.\n");
    logDriverTextBuffer.append("2 WARN     : Include warning messages such as \"font not found, using a " +
                               "replacement font\".\n");
    logDriverTextBuffer.append("3 INFO     : Include information messages such as the JDBC driver that " +
                               "ReportWorks uses.  This log level was default in version 3.x and below.\n");
     logDriverTextBuffer.append("4 DEBUG    : Useful if you want to send bug reports to the ReportWorks support at: "+
                               "support@reportworks.example.\n");
     logDriverTextBuffer.append("5 PARANOID : \n");
     logDriverTextBuffer.append("\nThe default is log.level=1.  Logging is only enabled if log.engine is true.\n\n");
     logDriverTextBuffer.append("File for logging:\n" +
                                "----------------------\n" +
                                "If you use ReportWorks as servlet or in an Application Server then you " +
                                "need to specify a log file to get the logging output, e.g.: C:/ReportWorks_Log.txt.\n" +
                                "The changes will take effect after the restart of the ReportWorks " +
                                            "application or servlet.\n\n");
     logDriverTextBuffer.append("Log database data:\n" +
                                "---------------------------\n" +
                                "Enable/disbale the creation of the CCcore files for the ReportWorks support. " +
                                "The CCcore files contains the data for the report so that the report can be executed " +
                                "without database (necessary for support).\n\n");
     logDriverTextBuffer.append("Database data path:\n" +
                               "----------------------------\n" +
                               "Specifies the path in that the CCcore files will be saved. " +
                               "The path should be end with \"/CCcore\" which is the first part of the file name. ");
     logDriverTextBuffer.append("Samples:\n" +
                               "- /var/tmp/CCcore (CCcore files will be saved in /var/tmp)\n" +
                               "- C:/ReportWorks/CCcore (CCcore files will be saved in C:/ReportWorks)\n\n");
     logDriverTextBuffer.append("Please note:\n"+
                               "-----------------\n"+
                               "Enable the logging of ReportWorks and/or the used JDBC driver only " +
                               "if you need it to find a problem because the logging need a lot of performance " +
                               "and ReportWorks will be faster with disabled logging.");

     // Four visible rows, 40 columns, vertical scrollbar only, so the long lines wrap.
     TextArea logDriverTextArea = new TextArea(logDriverTextBuffer.toString(), 4, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);

     // The fixed 500 by 500 size with resizing off keeps the GridBag layout from stretching.
     dialog.setBounds(0, 0, 500, 500);
     dialog.setResizable(false);

     // Set color for the dialog
     dialog.setBackground(Color.lightGray);
     // Rows 1 to 6 put a label in column 0 and its control in column 1; the help text sits in row
     // 8 and the buttons in row 10.
     dialog.setLayout(new GridBagLayout());

     // Align the labels
     logDriver.setAlignment(Label.LEFT);
     logEngine.setAlignment(Label.LEFT);
     logLevelLabel.setAlignment(Label.LEFT);
     logFileLabel.setAlignment(Label.LEFT);
     logDataLabel.setAlignment(Label.LEFT);
     coreFileLabel.setAlignment(Label.LEFT);

     GridBagConstraints constraints = new  GridBagConstraints();

     constraints.gridx = 0;
     constraints.gridy = 1;
     constraints.fill = GridBagConstraints.HORIZONTAL;
     constraints.insets = new Insets(5, 0, 0, 0);
     dialog.add(logDriver, constraints);

     GridBagConstraints constraints1 = new  GridBagConstraints();

     constraints1.gridx = 1;
     constraints1.gridy = 1;
     constraints1.fill = GridBagConstraints.HORIZONTAL;
     constraints1.insets = new Insets(5, 0, 0, 0);
     dialog.add(logDriverCheckbox, constraints1);

     GridBagConstraints constraints2 = new  GridBagConstraints();

     constraints2.gridx = 0;
     constraints2.gridy = 2;
     constraints2.fill = GridBagConstraints.HORIZONTAL;
     constraints2.insets = new Insets(5, 0, 0, 0);
     dialog.add(logEngine, constraints2);

     GridBagConstraints constraints3 = new  GridBagConstraints();

     constraints3.gridx = 1;
     constraints3.gridy = 2;
     constraints3.fill = GridBagConstraints.HORIZONTAL;
     constraints3.insets = new Insets(5, 0, 0, 0);
     dialog.add(logEngineCheckbox, constraints3);

     GridBagConstraints constraints4 = new  GridBagConstraints();

     constraints4.gridx = 0;
     constraints4.gridy = 3;
     constraints4.fill = GridBagConstraints.HORIZONTAL;
     constraints4.insets = new Insets(5, 0, 0, 0);
     dialog.add(logLevelLabel, constraints4);

     GridBagConstraints constraints5 = new  GridBagConstraints();

     constraints5.gridx = 1;
     constraints5.gridy = 3;
     constraints5.fill = GridBagConstraints.HORIZONTAL;
     constraints5.insets = new Insets(5, 0, 0, 0);
     dialog.add(logLevel, constraints5);

     GridBagConstraints constraints6 = new  GridBagConstraints();

     constraints6.gridx = 0;
     constraints6.gridy = 4;
     constraints6.fill = GridBagConstraints.HORIZONTAL;
     // The larger top inset of 15 sets the file and data rows apart from the three rows above.
     constraints6.insets = new Insets(15, 0, 0, 0);
     dialog.add(logFileLabel, constraints6);

     GridBagConstraints constraints7 = new  GridBagConstraints();

     constraints7.gridx = 1;
     constraints7.gridy = 4;
     // No fill here, so the text field keeps its 40-column preferred width.
     constraints7.insets = new Insets(15, 0, 0, 0);
     dialog.add(logFile, constraints7);

     GridBagConstraints constraints8 = new  GridBagConstraints();

     constraints8.gridx = 0;
     constraints8.gridy = 5;
     constraints8.fill = GridBagConstraints.HORIZONTAL;
     constraints8.insets = new Insets(15, 0, 0, 0);
     dialog.add(logDataLabel, constraints8);

     GridBagConstraints constraints9 = new  GridBagConstraints();

     constraints9.gridx = 1;
     constraints9.gridy = 5;
     constraints9.fill = GridBagConstraints.HORIZONTAL;
     constraints9.insets = new Insets(15, 0, 0, 0);
     dialog.add(logDataCheckbox, constraints9);

     GridBagConstraints constraints10 = new  GridBagConstraints();

     constraints10.gridx = 0;
     constraints10.gridy = 6;
     constraints10.fill = GridBagConstraints.HORIZONTAL;
     constraints10.insets = new Insets(5, 0, 0, 0);
     dialog.add(coreFileLabel, constraints10);

     GridBagConstraints constraints11 = new  GridBagConstraints();

     constraints11.gridx = 1;
     constraints11.gridy = 6;
     constraints11.insets = new Insets(5, 0, 0, 0);
     dialog.add(coreFile, constraints11);

     GridBagConstraints constraints12 = new  GridBagConstraints();

     constraints12.gridx = 0;
     constraints12.gridy = 8;
     // The vertical weight of 1 gives all spare height to the help text, which spans both columns.
     constraints12.weighty = 1.0;
     constraints12.gridwidth = 2;
     constraints12.fill = GridBagConstraints.BOTH;
     constraints12.insets = new Insets(15, 0, 0, 0);

     // The text area is only made read-only on 1.1 JVMs;
     // key presses are consumed in any case.
     try {
         // Any failure while reading java.version is swallowed and leaves the area editable;
         // keyPressed still blocks typing.
         if (System.getProperty("java.version").startsWith("1.1")) {
             logDriverTextArea.setEditable (false);
         }
     } catch (Throwable ex) {
     }

     // A light yellow background marks the area as help text rather than an input field.
     logDriverTextArea.setBackground (new Color (255, 255, 224));
     logDriverTextArea.setForeground (Color.black);
     // The default cursor replaces the text cursor, since the area is not for input.
     logDriverTextArea.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

     // Key presses are consumed so the help text cannot be changed
     logDriverTextArea.addKeyListener(this);
     dialog.add(logDriverTextArea, constraints12);

     // Panel for the buttons
     Panel panel = new Panel();

     // A nested panel with its own GridBag keeps the two buttons together in one cell of the
     // dialog grid.
     panel.setLayout (new GridBagLayout ());
     GridBagConstraints gbcBConstraint = new GridBagConstraints();

     gbcBConstraint.gridx = 0;
     gbcBConstraint.weightx = 1.0;
     gbcBConstraint.insets = new Insets (0, 40, 0, 0);
     gbcBConstraint.fill = GridBagConstraints.HORIZONTAL;
     buttonOk = new Button ("   OK   ");
     buttonOk.addActionListener(this);
     panel.add (buttonOk, gbcBConstraint);

     gbcBConstraint = new GridBagConstraints ();
     // Column 1 of the panel is empty and takes no width, so the gap between the buttons comes
     // from the left inset of 15.
     gbcBConstraint.gridx = 2;
     gbcBConstraint.weightx = 1.0;
     gbcBConstraint.insets = new Insets (0, 15, 0, 0);
     gbcBConstraint.fill = GridBagConstraints.HORIZONTAL;
     buttonCancel = new Button ("Cancel");
     buttonCancel.addActionListener(this);
     panel.add (buttonCancel, gbcBConstraint);

     GridBagConstraints gbcButtonContainerConstraint = new GridBagConstraints ();
     gbcButtonContainerConstraint.gridx = 1;
     // Row 10 in column 1 places the buttons under the controls, below the help text in row 8.
     gbcButtonContainerConstraint.gridy = 10;
     gbcButtonContainerConstraint.insets = new Insets (15, 50, 15, 0);
     gbcButtonContainerConstraint.fill = GridBagConstraints.HORIZONTAL;
     dialog.add (panel, gbcButtonContainerConstraint);

     dialog.setLocation (50, 50);

     // The dialog is modal, so show() returns only after the dialog is closed.
     dialog.show();
    }

    /**
     * This is the implementation of ActionListener. A Button was pressed.
     * The key properties will be set.
     *
     * @param e the ActionEvent.
     */
    public final void actionPerformed(ActionEvent e) {
        // Any exception is printed and the dialog stays open, because dispose is skipped.
        try {
            Object src = e.getSource();
            if (src == buttonOk) {
                // Text fields are stored verbatim; checkboxes are stored as "true" or "false".
                Iterator keys = components.keySet().iterator();
                while (keys.hasNext()) {
                    key = (String)keys.next();
                    if (key == "log.file" || key == "coreFile") {
                        tfValue = (TextField)components.get(key);
                        value = tfValue.getText();
                    } else {
                        chValue = (Checkbox)components.get(key);
                        if (chValue.getState())
                            value = "true";
                        else
                            value = "false";
                    }
                    // Nothing is written for keys without a position, or for a text field that
                    // still reads "<default>"; a slot appended by the constructor then keeps its
                    // "".
                    if (!value.equals(defaultValue) && indexes.containsKey(key)) {
                        index = ((Number)indexes.get(key)).intValue();
                        store.set(value, index);
                    }
                }
                // Level names are turned back into numbers before storing.
                Iterator selections = choices.keySet().iterator();
                while (selections.hasNext()) {
                    key = (String)selections.next();
                    choiceValue = (Choice)choices.get(key);
                    value = choiceValue.getSelectedItem();
                    if (key.equalsIgnoreCase("log.level")) {
                        // A log.level without a position gets a new slot holding the marker, and
                        // its key goes to the journal, before the value is converted.
                        if (!indexes.containsKey(key)) {
                            defaults.put(key, defaultValue);
                            indexes.put(key, new Integer(store.size()));
                            journal.add(key);
                            store.add(defaultValue);
                        }
                        // The item's position gives the stored number: "<default>" at 0 becomes
                        // "", and "INFO" at 4 becomes "3".
                        for (int i=0; i<level.length; i++) {
                            if (value.equals(level[i])) {
                                if (i==0)
                                    value = "";
                                else
                                    value = Integer.toString(i-1);
                                // Item names are unique, so the first match is the only one.
                                break;
                            }
                        }
                    }
                    // After conversion the level value is never the marker, so the slot is always
                    // written.
                    if (!value.equals(defaultValue) && indexes.containsKey(key)) {
                        index = ((Number)indexes.get(key)).intValue();
                        store.set(value, index);
                    }
                }
                // The dialog closes only after every value has been written.
                dialog.dispose();
            }
            // Cancel discards the edits, but slots and journal entries appended by the constructor
            // stay in place.
            if (src == buttonCancel) {
                dialog.dispose();
            }
        } catch (Exception ex) {
            com.inet.report.BaseUtils.printStackTrace(ex);
        }
    }

    /**
     * Disables or enables the log level choice.
     *
     * @param enabled true: enable. false: disable.
     */
    private void setLevelEnabled(boolean enabled) {
        // Passes the engine checkbox state on, so the level choice is usable only while engine
        // logging is enabled.
        if (enabled)
           logLevel.setEnabled(true);
        else
           logLevel.setEnabled(false);
    }

    /**
     * Called if a Checkbox changed.
     *
     * @param ie the ItemEvent.
     */
    public final void itemStateChanged(ItemEvent ie) {
        // Only the engine checkbox changes the enabled state; level choice events fall through to
        // the focus move.
        Object src = ie.getSource();
        if (src == logEngineCheckbox)
            setLevelEnabled(logEngineCheckbox.getState());
        // buttonOk is null until buildLayout creates it, hence the check.
        if (buttonOk != null) buttonOk.requestFocus();
    }

    /**
     * Window event
     */
    public final void windowClosing(WindowEvent e) {
        ((Window) e.getSource()).dispose();
    }

    /**
     * Needed for the implementation of the KeyListener.
     *
     * @param ke the KeyEvent.
     */
    public final void keyReleased(KeyEvent ke) {}

    /**
     * Needed for the implementation of the KeyListener.
     *
     * @param ke the KeyEvent.
     */
    public final void keyTyped(KeyEvent ke) {}

    /**
     * Consumes every key press so the help text cannot be changed.
     *
     * @param ke the KeyEvent.
     */
    public final void keyPressed(KeyEvent ke) {
        // Consuming every key press keeps the help text from being edited, even where setEditable
        // was not called.
        ke.consume();
    }
}
