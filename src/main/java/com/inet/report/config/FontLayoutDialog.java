/*
 * Shows a modal settings dialog for font, PDF and page layout options and writes the edited values
 * back into maps and lists that the caller passes in. The caller's store list holds values by
 * position, and an index map points each setting name at its position. A defaults map supplies
 * values for settings that have no position, and each slot this class appends to the store is
 * paired with the name appended to the key list at the same time. The constructor reads every
 * setting into two text fields and eight choices, appending blank slots where a text field shows
 * the placeholder, then lays out the form beside a help text area and shows the dialog, which
 * blocks until it is disposed. On OK, actionPerformed turns the shown labels back into stored form
 * and writes them into their slots; Cancel and the window close button dispose the dialog without
 * writing.
 */
package com.inet.report.config;

import com.inet.report.BaseUtils;
import com.inet.report.list.ObjectList;

import java.awt.Button;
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
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A dialog window for the font and layout settings
 */
public final class FontLayoutDialog extends WindowAdapter implements ActionListener, ItemListener, KeyListener,
    WindowListener
{
    /**
     * the hash map for the default values
     */
    private HashMap defaults;

    /**
     * the hash map for the indexes of the resource store
     */
    private HashMap savedIndexes;

    /**
     * editable settings
     */
    private ObjectList resourceStore;

    /**
     * refering key set
     */
    private ObjectList keyRegistry;

    /**
     * the dialog window
     */
    private Dialog dialog;

    /**
     * the editable values and their textfield references
     */
    private HashMap textFields;

    /**
     * the choice fields
     */
    private HashMap choiceFields;

    /**
     * holding help variables
     */
    private String currentKey;

    /**
     * holding help variables because of iterative text fields update method
     */
    private TextField currentTextField;

    /**
     * the current value
     */
    private String currentValue = "";

    /**
     * default value
     */
    private String defaultValue = "<default>";

    /**
     * the text - dialog label
     */
    private Label languageResourceLabel = new Label("Language Resource:");

    /**
     * the text - dialog label
     */
    private Label fontPathLabel = new Label("Font Path:");

    /**
     * the text - dialog label
     */
    private Label asianEncodingLabel = new Label("Asian PDF encoding:");

    /**
     * the text - dialog label
     */
    private Label compressPdfLabel = new Label("Compress PDF files:");

    /**
     * the text - dialog label
     */
    private Label defaultOrientationLabel = new Label("Default Paper Orientation:");

    /**
     * the text - dialog label
     */
    private Label defaultPaperSizeLabel = new Label("Default Paper Size:");

    /**
     * the text - dialog label
     */
    private Label useNativeFontsLabel = new Label("Use Native Fonts:");

    /**
     * the text - dialog label
     */
    private Label fontAutoScalingLabel = new Label("Font Auto Scaling:");

    /**
     * the text - dialog label
     */
    private Label useClientLocaleLabel = new Label("Use Client Locale:");

    /**
     * the text - dialog label
     */
    private Label hasGroupTreeLabel = new Label("Has Group Tree:");

    /**
     * the editable LanguageResource setting
     */
    private TextField languageResourceField = new TextField(29);

    /**
     * the editable fontPath setting
     */
    private TextField fontPathField = new TextField(29);

    /**
     * the choice field instance
     */
    private Choice asianEncodingChoice = new Choice();

    /**
     * the choice field instance
     */
    private Choice compressPdfChoice = new Choice();

    /**
     * the choice field instance
     */
    private Choice hasGroupTreeChoice = new Choice();

    /**
     * the choice field instances
     */
    private Choice orientationChoice = new Choice();

    /**
     * the choice field instance
     */
    private Choice paperSizeChoice = new Choice();

    /**
     * the choice field instance
     */
    private Choice useNativeFontsChoice = new Choice();

    /**
     * the choice field instance
     */
    private Choice fontAutoScalingChoice = new Choice();

    /**
     * the choice field instance
     */
    private Choice useClientLocaleChoice = new Choice();

    /**
     * the choice field instance
     */
    private Choice currentChoice;

    /**
     * the saved index of the resource storage
     */
    private int currentIndex;

    /**
     * the area with help information
     */
    private TextArea infoArea;

    /**
     * dialog buttons
     */
    private Button okButton, cancelButton, extraButton;

    /**
     * encoding labels
     */
    private String[] encodingLabels = {defaultValue, "japanese", "simplified chinese", "traditional chinese"};

    /**
     * the code pages matching the encoding labels
     */
    private String[] encodingCodes = {"", "932", "936", "950"};

    /**
     * The orientation choice options.
     */
    private String[] orientationOptions = {
        defaultValue,
        "Portrait",
        "Landscape"
    };

    /**
     * The paper size choice options.
     */
    private String[] paperSizeOptions = {
        defaultValue,
        "Letter 8 1/2 x 11 in",
        "Letter Small 8 1/2 x 11 in",
        "Tabloid 11 x 17 in",
        "Ledger 17 x 11 in",
        "Legal 8 1/2 x 14 in",
        "Statement 5 1/2 x 8 1/2 in",
        "Executive 7 1/4 x 10 1/2 in",
        "A3 297 x 420 mm",
        "A4 210 x 297 mm",
        "A4 Small 210 x 297 mm",
        "A5 148 x 210 mm",
        "B4 (JIS) 257 x 364 mm",
        "B5 (JIS) 182 x 257 mm"
    };

    /**
     * the parent frame for the dialog.
     */
    Frame owner;

    /**
     * Constructor
     *
     * @param owner      the parent frame
     * @param defaults   the HashMap of the defaults
     * @param indexes    the HashMap of the indexes for the resource store
     * @param resStore   the editable settings store instance
     * @param keyReg     the referencing keys storage
     * @param fixedFont  option for fixed size font use
     */
    public FontLayoutDialog(Main owner, HashMap defaults, HashMap indexes, ObjectList resStore, ObjectList keyReg,
        boolean fixedFont)
    {
        // The help text for every setting is built into one buffer and shown in a single scrolling
        // area beside the form; none of its wording is read back by the code.
        StringBuffer text; //info text
        /*
         * first setup the help text
         */
        text = new StringBuffer("");
        text.append("Language Resource:\n-----------------------------\n");
        text.append("Specifies the base file (*.class or *.properties) of the ResourceBundle used for translation "
            + "of language\n");
        text.append("independent labels, parameter field names and parameter field descriptions.\n");
        text.append("If this property is set then the engine attempt to replace all labels, parameter field names and "
            + "parameter field descriptions of the report with the values in your ResourceBundle.");
        text.append("The used language depends on the locale that is used on the client on that the Java viewer "
            + "is running or that was specified either in the report URL or with the method Engine.setLocale.\n");
        text.append("If you have the following ResourceBundle files:\n\n");
        text.append("MyPackage.Language.class     (for the default language)\n");
        text.append("MyPackage.Language_de.class  (for the German language)\n");
        text.append("MyPackage.Language_fr.class  (for the French language)\n\n");
        text.append("then the property LanguageResource needs to be specified as:\n");
        text.append("LanguageResource=MyPackage.Language.\n\n");

        // Each help section is a heading, an underline and a description, followed by a blank
        // line, in the order the sections are appended here rather than the order of the form
        // rows.
        text.append("Font Path:\n------------------------------------\n");
        text.append("Specifies a comma separated list of directies that contains the .ttf or .ttc files \n");
        text.append("used for font embedding in PDF export, PS export and Java Viewer.\n");
        text.append("This value points to the TTF directories containing all TTF fonts "
            + "that can be embedded by i-net Crystal-Clear into the created documents. "
            + "It is recommended to use a font directory which contains all True Type Fonts "
            + "that you would like to embed into your reports, "
            + "e.g.: C:/CrystalClear/fonts,./fonts or $HOME/fonts.\n");
        text.append("The default value is empty which means: no TTF fonts available for font embedding.\n\n");

        text.append("Asian PDF encoding (PDF export):\n-----------------------------------------------\n");
        text.append("Specifies the PDF font encoding (code page) for Asian languages that will "
            + "be used from the PDF export if the used font could not be embedded into the PDF file.\n");
        text.append("The default value is simplified Chinese.\n\n");

        text.append("Compress PDF files (PDF export):\n-----------------------------------------------\n");
        text.append("Specifies if the PDF export creates compressed PDF files with a smaller file size.\n");
        text.append("The default value is true.\n\n");

        text.append("Use Native Fonts:\n-------------------------\n");
        text.append("If the value is true, i-net Crystal-Clear and Java viewer using native fonts (TTF fonts). "
            + "As prerequisite the TTF fonts need to be installed on server and client. "
            + "If the value is false, i-net Crystal-Clear and Java viewer use abstract fonts that are provided by the JavaVM. "
            + "This is more useful in a setup where different operating systems are in use.\n\n");

        text.append("Font Auto Scaling:\n-------------------------\n");
        text.append("Specifies if the Java viewer will automatically scale the abstract font so that its width fits into a given field. ");
        text.append("The reason is that the width of abstract fonts provided by the JavaVM is larger. ");
        text.append("If you do not want that the viewer scales the font, set the value to false. \nThe default value is true.\n\n");

        text.append("Use Client Locale:\n-------------------------\n");
        text.append("Most browsers transfer the language of the client to the server. If this option is enabled then i-net Crystal-Clear will use this language for:\n");
        text.append("- Formating of number, date, time and boolean value\n");
        text.append("- The labels of 'Page N of M', 'Page N' and CrossTab 'Total'\n");
        text.append("- The formula functions WeekdayName(), MonthName() and ToWords()\nThe default value is true.\n\n");

        text.append("Default Paper Orientation:\n------------------------------------\n");
        text.append("These property will be used when the paper size and/or the paper orientation was not saved in the rpt file. ");
        text.append("This can occur e.g. if the checkbox 'Default Properties' (versions previous to Crystal Reports 9) or the checkbox ");
        text.append("'No Printer' has been selected in the \"Print Setup\" dialog box of the Crystal Reports Designer.\n");
        text.append("The following values are possible:\n");
        text.append("   portrait\n");
        text.append("   landscape\n\n");

        text.append("Default Paper Size:\n--------------------------\n");
        text.append("These property will be used when in the \"Print Setup\" dialogue of the Crystal Reports");
        text.append("\u00AE Designer the option 'Default Properties' or 'No Printer' is selected. ");
        text.append("The following values are possible:\n");
        text.append("   Letter 8 1/2 x 11 in\n");
        text.append("   Letter Small 8 1/2 x 11 in\n");
        text.append("   Tabloid 11 x 17 in\n");
        text.append("   Ledger 17 x 11 in\n");
        text.append("   Legal 8 1/2 x 14 in\n   ");
        text.append("Statement 5 1/2 x 8 1/2 in\n");
        text.append("   Executive 7 1/4 x 10 1/2 in\n");
        text.append("   A3 297 x 420 mm\n");
        text.append("   A4 210 x 297 mm \n   ");
        text.append("A4 Small 210 x 297 mm\n");
        text.append("   A5 148 x 210 mm\n");
        text.append("   B4 (JIS) 257 x 364 mm\n");
        text.append("   B5 (JIS) 182 x 257 mm\n\n");

        text.append("Has Group Tree (enable Drill Down):\n--------------------------------------------------\n");
        text.append("Specifies if the Drill Down feature is enabled. If true then the engine creates the data for the group tree. ");
        text.append("The Java viewer applet parameter \"HasGroupTree\" needs to be true so that the Java viewer displays the group tree.\n");
        text.append("The default value is true.\n\n");
        // The 4 rows and 50 columns are only the preferred size; the grid cell set up later
        // stretches the area to the height of all the settings rows.
        infoArea = new TextArea(text.toString(), 4, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);

        // Only references are stored, so every change made below and in actionPerformed lands
        // directly in the caller's maps and lists, which is how the results reach the caller.
        this.owner = owner;
        this.defaults = defaults;
        this.savedIndexes = indexes;
        this.resourceStore = resStore;
        this.keyRegistry = keyReg;

        /*
         * now begin with the components
         */
        this.dialog = new Dialog(owner, "  Fonts / Layout", true);
        // This size and position are provisional: pack() at the end replaces the size with the
        // layout's preferred size, and setLocation(50, 50) replaces the position.
        this.dialog.setBounds(0, 0, 800, 640);
        this.dialog.setResizable(false);
        this.dialog.setBackground(Color.lightGray);

        // all in the dialog is organized using the gridbag layout
        this.dialog.setLayout(new GridBagLayout());
        // The font set on the dialog is inherited by every child component that has no font of its
        // own, so fixedFont switches the whole form between a 10 point "fixed" font and 12 point
        // Arial.
        if (fixedFont)
        {
            dialog.setFont(new Font("fixed", Font.PLAIN, 10));
        }
        else
        {
            dialog.setFont(new Font("Arial", Font.PLAIN, 12));
        }
        // Registering this object as window listener makes windowClosing dispose the dialog when
        // its close button is used, which leaves the store untouched, as Cancel does.
        this.dialog.addWindowListener(this);

        // The keys are the setting names used in the index map, the defaults map and the key list;
        // the loops below read and write the text field each key maps to.
        this.textFields = new HashMap();
        this.textFields.put("FontPath", this.fontPathField);
        this.textFields.put("LanguageResource", this.languageResourceField);

        // The eight choice keys use mixed letter case; map lookups match them exactly, while the
        // selection loop below tells the kinds apart by comparing them ignoring case.
        this.choiceFields = new HashMap();
        this.choiceFields.put("PdfAsianFontEncoding", this.asianEncodingChoice);
        this.choiceFields.put("CompressedPDF", this.compressPdfChoice);
        this.choiceFields.put("hasGroupTree", this.hasGroupTreeChoice);
        this.choiceFields.put("default_Orientation", this.orientationChoice);
        this.choiceFields.put("default_PaperSize", this.paperSizeChoice);
        this.choiceFields.put("FontAutoScaling", this.fontAutoScalingChoice);
        this.choiceFields.put("useClientLocale", this.useClientLocaleChoice);
        this.choiceFields.put("UseNativeFonts", this.useNativeFontsChoice);

        // fill the text fields
        synchronized (this.textFields)
        {
            // HashMap iteration order is unspecified, so keys are visited, and any new slots
            // appended, in hash order rather than in the order of the put calls.
            Iterator iter = this.textFields.keySet().iterator();
            while (iter.hasNext())
            {
                // currentKey, currentTextField, currentChoice, currentValue and currentIndex are
                // instance fields reused as scratch by every loop in this class; a value stays
                // from the previous iteration unless a branch assigns it again.
                this.currentKey = (String)iter.next();
                this.currentTextField = (TextField)this.textFields.get(this.currentKey);
                /*
                 * if this was a key without value the saved index will not be found in the resource store
                 */
                if (indexes.containsKey(currentKey) == false)
                {
                    // A key without an index is marked with index -1 and the marker string "###",
                    // which the test below replaces with a default.
                    this.currentIndex = -1;
                    this.currentValue = "###";
                }
                else
                {
                    // The index map holds Number values; the entry at that position in the store
                    // is read next.
                    this.currentIndex = ((Number)indexes.get(this.currentKey)).intValue();
                }
                // read the stored value by its saved index
                if (this.currentIndex != -1)
                {
                    // The stored entry is taken as the shown value as is, so an empty entry shows
                    // as an empty text field.
                    this.currentValue = (String)resourceStore.get(this.currentIndex);
                }
                // set it if default or empty value
                if (this.currentValue == "###")
                {
                    // Reached only for keys without an index: the field shows the placeholder
                    // unless the defaults map has a value for the key. The == test matches because
                    // the marker set above is the same interned literal.
                    this.currentValue = this.defaultValue;
                    if (this.defaults.containsKey(this.currentKey))
                    {
                        this.currentValue = (String)this.defaults.get(this.currentKey);
                    }
                }
                this.currentTextField.setText(this.currentValue);
                // A field showing the placeholder gets a new blank slot. Example: with FontPath in
                // neither map and a store of 5 entries, the field shows "<default>", the index map
                // records 5 for FontPath, a blank entry is added to the store and "FontPath" to
                // the key list.
                if (this.currentValue.equals(this.defaultValue))
                {
                    // The defaults entry is set to the placeholder so that the comparison in
                    // actionPerformed finds a value for this key.
                    this.defaults.put(this.currentKey, this.defaultValue);
                    // The new index is the slot the following add appends to.
                    this.savedIndexes.put(this.currentKey, new Integer(this.resourceStore.size()));
                    this.resourceStore.add(""); // blanc value
                    // The key list grows together with the store, keeping the name of each
                    // appended slot paired with it.
                    this.keyRegistry.add(this.currentKey);
                }
            }
        }
        /* 
         * now start the CompressedPDF choice selection
         */
        this.compressPdfChoice.add(defaultValue);
        // Each true/false choice lists the placeholder first, followed by "true" and "false"; the
        // selection loop below picks these items by their labels.
        this.compressPdfChoice.add("true");
        this.compressPdfChoice.add("false");
        this.compressPdfChoice.addItemListener(this);
        /* 
         * now start the UseNativeFonts choice selection
         */
        this.useNativeFontsChoice.add(defaultValue);
        // Same three items as the compression choice; the selection loop handles all five
        // true/false choices alike.
        this.useNativeFontsChoice.add("true");
        this.useNativeFontsChoice.add("false");
        this.useNativeFontsChoice.addItemListener(this);
        /* 
         * now start the FontAutoScaling choice selection
         */
        this.fontAutoScalingChoice.add(defaultValue);
        this.fontAutoScalingChoice.add("true");
        this.fontAutoScalingChoice.add("false");
        this.fontAutoScalingChoice.addItemListener(this);
        /* 
         * now start the useClientLocale choice selection
         */
        this.useClientLocaleChoice.add(defaultValue);
        this.useClientLocaleChoice.add("true");
        this.useClientLocaleChoice.add("false");
        this.useClientLocaleChoice.addItemListener(this);

        /* 
         * now start the HasGroupTree choice selection
         */
        this.hasGroupTreeChoice.add(defaultValue);
        this.hasGroupTreeChoice.add("true");
        this.hasGroupTreeChoice.add("false");
        this.hasGroupTreeChoice.addItemListener(this);

        /* 
         * add some labels and choice selections
         */
        // build encoding choice field
        for (int i = 0; i < encodingLabels.length; i++)
        {
            // Inserting each label at its own position keeps choice position i paired with
            // encodingCodes[i]; the selection loop selects by that position, and actionPerformed
            // turns a label back into its code through it.
            this.asianEncodingChoice.insert(encodingLabels[i], i);
        }
        this.asianEncodingChoice.addItemListener(this);

        // Default Orientation
        for (int i = 0; i < orientationOptions.length; i++)
        {
            // Orientation items sit at positions 0 to 2 with the placeholder at 0, so a stored
            // number selects the item at that position directly.
            this.orientationChoice.insert(orientationOptions[i], i);
        }
        this.orientationChoice.addItemListener(this);

        // Default Paper Size
        for (int i = 0; i < paperSizeOptions.length; i++)
        {
            // The paper list has 14 items, the placeholder at position 0 and the sizes at 1 to 13;
            // a stored number is the position of the size in this list.
            this.paperSizeChoice.insert(paperSizeOptions[i], i);
        }
        this.paperSizeChoice.addItemListener(this);

        /*
         * fill the choice fields
         */
        synchronized (this.choiceFields)
        {
            // The lookup matches the text field loop, but no slot is appended here; a choice whose
            // key has no index gets its slot in actionPerformed when OK is pressed.
            Iterator iter = this.choiceFields.keySet().iterator();
            while (iter.hasNext())
            {
                this.currentKey = (String)iter.next();
                this.currentChoice = (Choice)this.choiceFields.get(this.currentKey);
                /*
                 * if this was a key without value the saved index will not be found in the resource store
                 */
                if (indexes.containsKey(currentKey) == false)
                {
                    this.currentIndex = -1;
                    this.currentValue = "###";
                }
                else
                {
                    this.currentIndex = ((Number)indexes.get(this.currentKey)).intValue();
                }
                if (this.currentIndex != -1)
                {
                    this.currentValue = (String)resourceStore.get(this.currentIndex);
                }
                // set it if default
                if (this.currentValue == "###")
                {
                    this.currentValue = this.defaultValue;
                    if (this.defaults.containsKey(this.currentKey))
                    {
                        this.currentValue = (String)this.defaults.get(this.currentKey);
                    }
                }

                // An empty stored value selects the placeholder for every kind of choice, so the
                // empty code at position 0 of encodingCodes is never searched for below.
                if (this.currentValue.length() == 0)
                {
                    this.currentChoice.select(this.defaultValue);
                }
                else
                {
                    // The five true/false settings are recognised by name ignoring case; the
                    // encoding setting and the two list positions are handled in the branches
                    // after this one.
                    if (this.currentKey.equalsIgnoreCase("hasGroupTree") ||
                        this.currentKey.equalsIgnoreCase("CompressedPDF") ||
                        this.currentKey.equalsIgnoreCase("UseNativeFonts") ||
                        this.currentKey.equalsIgnoreCase("FontAutoScaling") ||
                        this.currentKey.equalsIgnoreCase("useClientLocale"))
                    {
                        if (this.currentValue.equals(this.defaultValue))
                        {
                            this.currentChoice.select(this.defaultValue);
                        }
                        else
                        {
                            // "true" in any letter case selects the "true" item; every other value
                            // selects "false".
                            if (this.currentValue.equalsIgnoreCase("true"))
                            {
                                // select() compares labels exactly, so the item "true" is
                                // selected for any letter case.
                                this.currentChoice.select("true");
                            }
                            else
                            {
                                // after match error the default is false
                                this.currentChoice.select("false");
                                // A value that already reads "false" in any case stays as stored.
                                // Other text, e.g. "yes" or "1", is overwritten with "false" at
                                // once, before OK or Cancel, so Cancel does not bring it back.
                                if (this.currentValue.equalsIgnoreCase("false") == false)
                                {
                                    this.resourceStore.set("false", this.currentIndex);
                                }
                            }
                        }
                    }
                    else if (this.currentKey.equalsIgnoreCase("PdfAsianFontEncoding"))
                    {
                        // font encodings
                        if (this.currentValue.equals(this.defaultValue))
                        {
                            this.currentChoice.select(this.defaultValue);
                        }
                        else
                        {
                            // evaluate the asian encoding identifier
                            for (int i = 0; i < this.encodingCodes.length; i++)
                            {
                                // Codes are compared exactly; a value that matches none of them
                                // selects nothing here, so the choice keeps whichever item it
                                // already showed.
                                if (this.currentValue.equals(this.encodingCodes[i]))
                                {
                                    this.asianEncodingChoice.select(i);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Default Orientation and Paper Size
                        int lastSelected = 0;
                        // Orientation and paper size are stored as the decimal position of the
                        // chosen item; the placeholder text itself selects position 0.
                        if (this.currentValue.equals(this.defaultValue))
                        {
                            this.currentChoice.select(this.defaultValue);
                        }
                        else
                        {
                            try
                            {
                                // Text that is not a whole number, e.g. "A4", falls back to
                                // position 0 through the catch and stays in the store unchanged.
                                lastSelected = (new Integer(this.currentValue)).intValue();
                            }
                            catch (Exception e)
                            {
                                lastSelected = 0;
                            }

                            // A number outside the items, e.g. "20" against the 14 paper items, or
                            // "-1", also selects position 0 and additionally blanks the stored
                            // entry at once.
                            if (lastSelected < 0 || lastSelected >= this.currentChoice.getItemCount())
                            {
                                lastSelected = 0;
                                this.resourceStore.set("", this.currentIndex); // neutral configured parameter
                            }
                            // Example: for paper size "9" selects "A4 210 x 297 mm"; for
                            // orientation "2" selects "Landscape".
                            this.currentChoice.select(lastSelected);
                        }
                    }
                }
            }
        }
        /*
         * label and option field alignments
         */
        this.languageResourceLabel.setAlignment(Label.LEFT);
        this.fontPathLabel.setAlignment(Label.LEFT);
        this.compressPdfLabel.setAlignment(Label.LEFT);
        this.hasGroupTreeLabel.setAlignment(Label.LEFT);
        this.asianEncodingLabel.setAlignment(Label.LEFT);
        this.defaultOrientationLabel.setAlignment(Label.LEFT);
        this.defaultPaperSizeLabel.setAlignment(Label.LEFT);
        this.useNativeFontsLabel.setAlignment(Label.LEFT);
        this.fontAutoScalingLabel.setAlignment(Label.LEFT);
        this.useClientLocaleLabel.setAlignment(Label.LEFT);

        /*
         * now the settings alignments
         */
        GridBagConstraints c;
        //first column x index 0
        c = new GridBagConstraints();
        // Labels go in column 0 and fields in column 1. The rows skip 2, and an empty row takes no
        // space in a GridBagLayout, so rows 1 and 3 sit directly below each other.
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The first row has a top inset of 15 to clear the dialog's edge; later rows use 5, and 10
        // on rows 6, 9 and 11, which sets those rows apart as the start of a new group.
        c.insets = new Insets(15, 10, 0, 0);
        this.dialog.add(this.languageResourceLabel, c);
        c = new GridBagConstraints();
        //first column x index 1
        c.gridx = 1;
        c.gridy = 1;
        c.insets = new Insets(15, 0, 0, 0);
        // The text field has no fill, so it keeps the width of its 29 columns instead of
        // stretching to the width of the column.
        this.dialog.add(this.languageResourceField, c);
        /*
         * fontPath
         */
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 0, 0);
        this.dialog.add(this.fontPathLabel, c);
        c = new GridBagConstraints();
        //first column x index 1
        c.gridx = 1;
        c.gridy = 3;
        c.insets = new Insets(5, 0, 0, 0);
        this.dialog.add(this.fontPathField, c);
        /*
         * font encoding choice
         */
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 0, 0);
        this.dialog.add(this.asianEncodingLabel, c);
        c = new GridBagConstraints();
        //first column x index 1
        c.gridx = 1;
        c.gridy = 4;
        // Choices fill their cell horizontally, so all choices in column 1 share one width.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, 0);
        this.dialog.add(this.asianEncodingChoice, c);
        /* 
         * PdfCompression choice alignment
         */
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 0, 0);
        this.dialog.add(this.compressPdfLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, 0);
        this.dialog.add(this.compressPdfChoice, c);
        /* 
         * UseNativeFonts choice alignment
         */
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 10, 0, 0);
        this.dialog.add(this.useNativeFontsLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 6;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 0, 0, 0);
        this.dialog.add(this.useNativeFontsChoice, c);
        /* 
         * FontAutoScaling choice alignment
         */
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 7;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 0, 0);
        this.dialog.add(this.fontAutoScalingLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 7;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, 0);
        this.dialog.add(this.fontAutoScalingChoice, c);
        /* 
         * useClientLocale choice alignment
         */
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 8;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 0, 0);
        this.dialog.add(this.useClientLocaleLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 8;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, 0);
        this.dialog.add(this.useClientLocaleChoice, c);
        /* 
         * default orientation choice alignment
         */
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 9;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 10, 0, 0);
        this.dialog.add(this.defaultOrientationLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 9;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 0, 0, 0);
        this.dialog.add(this.orientationChoice, c);
        /* 
         * default paper size choice alignment
         */
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 10;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 0, 0);
        this.dialog.add(this.defaultPaperSizeLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 10;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, 0);
        this.dialog.add(this.paperSizeChoice, c);
        /* 
         * HasGroupTree option alignment
         */
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 11;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 10, 0, 0);
        this.dialog.add(this.hasGroupTreeLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 11;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 0, 0, 0);
        this.dialog.add(this.hasGroupTreeChoice, c);

        /*
         * info text area
         */
        //second column x index 2
        c = new GridBagConstraints();
        // The help area starts at row 1 of column 2 and spans 11 rows, covering rows 1 to 11 of
        // the form, and it fills its cell in both directions.
        c.gridx = 2;
        c.gridy = 1;
        c.gridheight = 11; // spans the rows of the settings fields
        c.insets = new Insets(15, 10, 0, 10); // top, left, bottom, right
        c.fill = GridBagConstraints.BOTH;
        // the text area is only made read-only on java 1.1
        try
        {
            // The area is made read-only only when the version string starts with "1.1"; on other
            // versions it stays editable, and any error while reading the property is ignored.
            if (System.getProperty("java.version").startsWith("1.1"))
            {
                this.infoArea.setEditable(false);
            }
        }
        catch (Throwable e)
        {
            // ignore, the text area stays editable
        }
        this.infoArea.setForeground(Color.black);
        this.infoArea.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Key presses in the help area go to keyPressed, which consumes them because their source
        // is neither the OK button nor extraButton.
        this.infoArea.addKeyListener(this);
        this.infoArea.setBackground(new Color(255, 255, 224));
        this.dialog.add(this.infoArea, c);

        // create a panel with grid bag layout for OK and Cancel buttons
        Panel gridPanel = new Panel();
        // The buttons sit in their own panel so their spacing does not depend on the columns of
        // the form.
        gridPanel.setLayout(new GridBagLayout());

        c = new GridBagConstraints();
        c.gridx = 0;
        // OK takes all extra width of the panel and anchors east, which pushes both buttons to the
        // right; Cancel at column 4 follows 15 pixels after it, since the empty columns between
        // take no space.
        c.weightx = 1.0;
        c.insets = new Insets(0, 35, 0, 0); // top, left, bottom, right
        c.anchor = GridBagConstraints.EAST;
        this.okButton = new Button("   OK   ");
        // Besides the action listener, the OK button gets this object as key listener, so
        // keyPressed runs the save for any key pressed while the button has focus, not only Enter.
        this.okButton.addActionListener(this);
        // the OK button also reacts on key presses
        this.okButton.addKeyListener(this);
        gridPanel.add(this.okButton, c);

        c = new GridBagConstraints();
        c.gridx = 4;
        c.insets = new Insets(0, 15, 0, 0); // top, left, bottom, right
        c.anchor = GridBagConstraints.EAST;
        this.cancelButton = new Button("Cancel");
        this.cancelButton.addActionListener(this);
        gridPanel.add(this.cancelButton, c);

        //place the panel in the bottom of the dialog frame
        c = new GridBagConstraints();
        // The button panel sits in column 2 below the help area; row 21 only has to be greater
        // than the last row of the help area, since the empty rows between take no space.
        c.gridx = 2;
        c.gridy = 21;
        c.insets = new Insets(15, 0, 15, 10); // top, left, bottom, right
        c.fill = GridBagConstraints.HORIZONTAL;
        this.dialog.add(gridPanel, c);

        // position the dialog window
        this.dialog.setLocation(50, 50);
        // finish the dialog window
        this.dialog.pack();
        // show the dialog
        this.dialog.show();
    }

    /**
     * Handles all button events.
     * 
     * @param e   the ActionEvent
     */
    public final void actionPerformed(ActionEvent e)
    {
        // Any exception during the save is printed through BaseUtils and then dropped; the dialog
        // is disposed only after both loops finish, so a failure leaves it open and keeps the
        // writes made before it.
        try
        {
            // get the source
            Object source = e.getSource();

            // OK writes the text fields first and the choices second; both loops write into the
            // caller's store at the positions given by the index map.
            if (source == this.okButton)
            {
                // update the changed settings
                synchronized (this.textFields)
                {
                    Iterator iter = this.textFields.keySet().iterator();
                    while (iter.hasNext())
                    {
                        this.currentKey = (String)iter.next();
                        this.currentTextField = (TextField)this.textFields.get(this.currentKey);
                        // The text is taken as typed, so an emptied field is written as an empty
                        // entry.
                        this.currentValue = this.currentTextField.getText();
                        if (this.currentKey.equalsIgnoreCase("FontPath"))
                        {
                            // Backslashes in the font path become forward slashes, e.g. "C:\fonts"
                            // is stored as "C:/fonts".
                            this.currentValue = this.currentValue.replace('\\', '/');
                        }
                        // A field whose text differs from its defaults entry and that has no index
                        // yet gets a blank slot and a key list entry, which the test after this
                        // one fills. The lookup relies on a defaults entry for the key, which the
                        // constructor adds when a field shows the placeholder.
                        if ((((String)defaults.get(this.currentKey)).equals(this.currentValue) == false)
                            && this.savedIndexes.containsKey(this.currentKey) == false)
                        {
                            this.savedIndexes.put(this.currentKey, new Integer(this.resourceStore.size()));
                            this.keyRegistry.add(this.currentKey);
                            this.resourceStore.add(""); // blanc value
                        }
                        /*
                         * if it is a saved storage entry and not the placeholder - update it
                         */
                        if (this.currentValue.equals(this.defaultValue) == false
                            && this.savedIndexes.containsKey(this.currentKey))
                        {
                            // Text equal to the placeholder is not written, so its slot keeps what
                            // it held, e.g. the blank entry the constructor added.
                            this.currentIndex = ((Number)this.savedIndexes.get(this.currentKey)).intValue();
                            this.resourceStore.set(this.currentValue, this.currentIndex);
                        }
                    }
                }
                // now the choice fields
                synchronized (this.choiceFields)
                {
                    Iterator iter = this.choiceFields.keySet().iterator();
                    while (iter.hasNext())
                    {
                        this.currentKey = (String)iter.next();
                        this.currentChoice = (Choice)this.choiceFields.get(this.currentKey);
                        // The selected item is a label; the mappings below turn it into the stored
                        // form before it is written.
                        this.currentValue = this.currentChoice.getSelectedItem();
                        // A choice without a stored entry gets a new one at the end of the store
                        // before mapping, so the write below always finds an index. The new
                        // index is the slot the following add appends to.
                        if (this.savedIndexes.containsKey(this.currentKey) == false)
                        {
                            // The defaults entry and the new slot both start as the placeholder;
                            // the write at the end of this pass replaces the slot's content with
                            // the mapped value.
                            this.defaults.put(this.currentKey, this.defaultValue);
                            this.savedIndexes.put(this.currentKey, new Integer(this.resourceStore.size()));
                            this.keyRegistry.add(this.currentKey);
                            this.resourceStore.add(this.defaultValue);
                        }
                        if (this.currentKey.equalsIgnoreCase("PdfAsianFontEncoding"))
                        {
                            // font encodings
                            for (int i = 0; i < this.encodingLabels.length; i++)
                            {
                                // Encoding labels map by position to codes, e.g. "japanese"
                                // becomes encodingCodes[1], and the placeholder becomes the empty
                                // code at position 0.
                                if (this.currentValue.equals(this.encodingLabels[i]))
                                {
                                    this.currentValue = this.encodingCodes[i];
                                    break;
                                }
                            }
                        }
                        if (this.currentKey.equalsIgnoreCase("default_Orientation"))
                        {
                            // Starting at 1 skips the placeholder, so it is never turned into "0";
                            // a selected "Landscape" becomes "2", which the constructor later
                            // reads back as position 2.
                            for (int i = 1; i < this.orientationOptions.length; i++)
                            {
                                if (this.currentValue.equals(this.orientationOptions[i]))
                                {
                                    this.currentValue = Integer.toString(i);
                                    break;
                                }
                            }
                        }
                        if (this.currentKey.equalsIgnoreCase("default_PaperSize"))
                        {
                            // Paper sizes map the same way, e.g. "A4 210 x 297 mm" becomes "9".
                            for (int i = 1; i < this.paperSizeOptions.length; i++)
                            {
                                if (this.currentValue.equals(this.paperSizeOptions[i]))
                                {
                                    this.currentValue = Integer.toString(i);
                                    break;
                                }
                            }
                        }
                        // A choice still showing the placeholder is stored as an empty entry,
                        // which the constructor reads back as the placeholder selection.
                        if (this.currentValue.equals(this.defaultValue))
                        {
                            this.currentValue = "";
                        }
                        /*
                         * if it is a saved storage entry - update it
                         */
                        if (this.savedIndexes.containsKey(this.currentKey))
                        {
                            // The block above has created an index for any key that lacked one, so
                            // each choice's selection is written to its slot here.
                            this.currentIndex = ((Number)this.savedIndexes.get(this.currentKey)).intValue();
                            this.resourceStore.set(this.currentValue, this.currentIndex);
                        }
                    }
                }

                // Disposing the dialog ends the modal show in the constructor, so the code that
                // created this dialog carries on with the updated store.
                this.dialog.dispose();
            }

            if (source == this.cancelButton)
            {
                // Cancel writes nothing, but changes the constructor made while filling the form,
                // such as appended blank slots or entries rewritten to "false" or blank, stay in
                // the store.
                this.dialog.dispose();
            }
        }
        catch (Exception ex)
        {
            BaseUtils.printStackTrace(ex);
        }
    }

    /**
     * Moves the focus to the OK button after a new choice has been taken.
     * 
     * @param e the item event
     */
    public final void itemStateChanged(ItemEvent e)
    {
        // okButton is only created after the choices get this listener, so the check covers any
        // item event that arrives before the button exists.
        if (this.okButton != null)
        {
            this.okButton.requestFocus();
        }
    }

    /**
     * Handles the window close action.
     * 
     * @param e  the Window event
     */
    public final void windowClosing(WindowEvent e)
    {
        // The source is the dialog this listener was registered on; closing it writes nothing,
        // which matches Cancel.
        Window w = (Window)e.getSource();
        w.dispose();
    }

    /**
     * handles the key events.
     * 
     * @param e  the Key event
     */
    public final void keyReleased(KeyEvent e)
    {}

    /**
     * handles the key events.
     * 
     * @param e  the Key event
     */
    public final void keyTyped(KeyEvent e)
    {}

    /**
     * handles the key events.
     * 
     * @param e  the Key event
     */
    public final void keyPressed(KeyEvent e)
    {
        // A key press on the OK button runs the same save as a click, by passing actionPerformed
        // an event whose source is the OK button.
        if (e.getSource() == this.okButton)
        {
            this.actionPerformed(new ActionEvent(this.okButton, ActionEvent.ACTION_PERFORMED, ""));
        }

        // Every key press that does not come from extraButton is consumed, including presses on
        // the OK button after the save and presses in the help area.
        if (e.getSource() == this.extraButton)
        {
            this.actionPerformed(new ActionEvent(this.extraButton, ActionEvent.ACTION_PERFORMED, ""));
        }
        else
        {
            // consume all other key events
            e.consume();
        }
    }
}
