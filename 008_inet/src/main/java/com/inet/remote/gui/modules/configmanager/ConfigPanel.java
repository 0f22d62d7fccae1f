/*
 * Builds one settings page in the Echo2 web UI from an XML layout node. build walks each entry of
 * the node and reads its attributes. From them it derives a default value, a tooltip and help
 * text, then adds a label and a matching input to a three-column grid. Each input gets its first
 * value from the Configuration through loadValue, which falls back to the default recorded for the
 * key. Every component that has an id is registered with the controller's settings model, and a
 * shared listener reports changes. Alongside the widgets, build collects an HTML help page for
 * getHtml; static helpers enable component lists and refresh select-field models.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.LicenseListPanel;
import com.inet.remote.gui.echo2.PermissionEditor;
import com.inet.remote.gui.echo2.PermissionsPanel;
import com.inet.remote.gui.echo2.LabelGrid;
import com.inet.remote.gui.echo2.RepositoryPanel;
import com.inet.remote.gui.echo2.UrlListEditor;
import com.inet.remote.gui.echo2.UnitInputGrid;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.MeasureUnit;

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
import nextapp.echo2.app.text.TextComponent;

import org.w3c.dom.Node;

/**
 * A content pane for one configuration category. Construct it, then call build before anything
 * else, because build creates the layout data, the help buffer and all child components.
 */
public class ConfigPanel extends ContentPane {
    
    private String name;
    private String title;
    private ResourceImageReference icon;
    
    /**
     * Supplies the attributes, entries and options of the layout node; every field definition is
     * read through it.
     */
    final XmlConfigReader reader;
    /**
     * The layout node whose entries become the rows of this panel, in document order.
     */
    final Node node;
    /**
     * Column spans of 1, 2 and 3 for the three-column grid. They are assigned in build, so every
     * factory method depends on build having run first.
     */
    private GridLayoutData layoutSingle, layoutDouble, layoutFull;
    final MessageBundle strings;
    /**
     * Prefix for every message key of this category, taken from the node's label attribute. When
     * the attribute is absent it stays null, and the string concatenation then uses the literal
     * text "null" as the prefix.
     */
    String labelKey;
    /**
     * When true, plain text fields get a delete button and the page ends with a button that adds
     * fields.
     */
    private final boolean editable;
    /**
     * Caller-supplied list kept by reference; build appends every field key to it and never clears
     * it.
     */
    final ArrayList keys;
    /**
     * Keys of this panel only, filled in build and returned by getKeys.
     */
    final ArrayList keyList;
    /**
     * Source of the stored values that loadValue shows in each component.
     */
    private final Configuration configuration;
    /**
     * Maps each key to its default value. build fills it before the field is created because
     * loadValue reads it; a missing or null entry counts as an empty default.
     */
    private HashMap defaultValues=new HashMap();
    /**
     * Owns the settings model that every keyed component is registered with, and receives status
     * updates from the listener.
     */
    final CategorySelectPane controller;
    /**
     * One listener shared by all inputs. It marks the changed component in the settings model and
     * asks the controller to refresh its status.
     */
    private PropertyListener listener=new PropertyListener();
    /**
     * Maps each key to its tooltip HTML. It is written in build just before the component exists,
     * and loadValue reduces it to plain text.
     */
    private HashMap tooltips=new HashMap();
    /**
     * Help page markup. It stays null until build runs.
     */
    private StringBuffer html=null;
  
    /**
     * Only stores its collaborators and sets padding and style; no child components exist until
     * build is called. reportKeys is not copied, so keys found later land in the caller's list.
     */
    public ConfigPanel(XmlConfigReader reader, Node layout, Configuration config, ArrayList reportKeys, CategorySelectPane controller, MessageBundle strings, boolean editable) {
        this.reader = reader;
        this.node = layout;
        this.configuration=config;
        this.keys=reportKeys;
        this.controller=controller;
        this.strings=strings;
        this.editable=editable;
        keyList=new ArrayList();
        setInsets(new Insets(5));
        setStyleName("tabpane");
    }

    /**
     * Starts a fresh help page and adds one grid row per layout entry. The entry order in the node
     * gives both the row order on screen and the section order in the help page.
     */
    public void build() {
       
        //Initialisation of html, resource for help information of settings categories
       html= new StringBuffer("<html><head><style>");
       //set some styles
       html.append("body{font-family:Tahoma,Arial,Helvetica,SansSerif,Sans-Serif;font-size:10px;color:#404040;background-color:#ffffff;}");
       html.append("p{margin:5px 40px;margin-bottom:10px;}");
       html.append("ul{margin-left:40px;padding-left:15px;}");
       html.append("pre{border-width:1px;border-color:#999999;border-style:solid;background:#EEEEEE;font-family:courier new,courier,monospace;margin:5px 40px;overflow:auto;padding:7px;}");
       html.append("h1{font-size:16px;margin-left:10px;}");
       html.append("h2{font-size:15px;margin-left:10px;margin-top:20px;margin-bottom:5px;padding:0px;}");
       html.append("h3{font-size:13px;margin-left:40px;margin-top:20px;margin-bottom:5px;padding:0px;}");
       html.append("hr{color:#7B9ACE;background-color: #7B9ACE;height:3px;display:none;}");
       html.append("div.hr{color:#7B9ACE;background-color:#7B9ACE;height:3px;margin-bottom:20px;}");
       html.append("li{padding:2px;}");
       html.append("</style></head><body>");
       
       //create a panel to hold all elements
       Grid grid = new Grid(3);
       grid.setWidth(new Extent(99, Extent.PERCENT));
       grid.setInsets(new Insets(5));
       // Column shares of 25, 73 and 2 percent hold labels, inputs and trailing buttons; together
       // they fill the grid, which itself takes 99 percent of the pane.
       grid.setColumnWidth(0, new Extent(25, Extent.PERCENT));
       grid.setColumnWidth(1, new Extent(73, Extent.PERCENT));
       grid.setColumnWidth(2, new Extent(2, Extent.PERCENT));
       add(grid);
        
        //layout for elements
        layoutSingle = new GridLayoutData();
        layoutSingle.setColumnSpan(1);
        layoutSingle.setAlignment(Alignment.ALIGN_TOP);
        layoutDouble = new GridLayoutData();
        layoutDouble.setColumnSpan(2);
        layoutDouble.setAlignment(Alignment.ALIGN_TOP);
        layoutFull = new GridLayoutData();
        layoutFull.setColumnSpan(3);
        layoutFull.setAlignment(Alignment.ALIGN_TOP);
        
        labelKey=null;
        if(reader.hasAttribute(node, "label")) {
          labelKey=reader.getAttribute(node, "label");
        }
        // The category title is always written, using labelKey plus ".title". The introductory
        // paragraph appears only when a ".help" message exists.
        html.append("<h1>"+strings.getText(labelKey+".title")+"</h1><div class=\"hr\"><hr></div>");
        if(strings.hasKey(labelKey+".help")) {
          html.append("<p>");
          html.append(strings.getText(labelKey+".help"));
          html.append("</p>");
        }
        for (Node n: reader.getEntries(node)) {
            
            String key = null;
            // Entries keyed "application" are dropped entirely. They get no row, no help text, no
            // default and no tooltip, and their key joins neither list.
            if((reader.hasAttribute(n, "key"))&&((key=reader.getAttribute(n, "key")).equals("application"))) {
              //filter application keys
              continue;
            }
            // An entry without a type still records its key, default and tooltip below, but no row
            // is created for it.
            String type = null;
            if(reader.hasAttribute(n, "type")) {
              type=reader.getAttribute(n, "type");
            }//if
                
             //default value is present
            String defaultValue=null;
            if(reader.hasAttribute(n, "defaultvalue")) {
              defaultValue=reader.getAttribute(n, "defaultvalue");
            }//if
            
            String label=null;
            if(reader.hasAttribute(n, "label")) {
              label=reader.getAttribute(n, "label");
            }
            
            String helpLabel=null;
            if(reader.hasAttribute(n, "helplabel")) {
              helpLabel=reader.getAttribute(n, "helplabel");
            }
            
            String tooltipLabel=null;
            if(reader.hasAttribute(n, "tooltiplabel")) {
              tooltipLabel=reader.getAttribute(n, "tooltiplabel");
            }
            
            // Flags count as true only for "true" in any letter case; another value or a missing
            // attribute gives false.
            boolean isPlus=false;
            if(reader.hasAttribute(n, "isPlus")) {
              isPlus=reader.getAttribute(n, "isPlus").equalsIgnoreCase("true");
            }//if
            
            boolean isCluster=false;
            if(reader.hasAttribute(n, "isCluster")) {
              isCluster=reader.getAttribute(n, "isCluster").equalsIgnoreCase("true");
            }//if
            
            boolean isSite=false;
            if(reader.hasAttribute(n, "isSite")) {
              isSite=reader.getAttribute(n, "isSite").equalsIgnoreCase("true");
            }//if
            
            // Extra ids that some buttons pass to their handlers. For KeystoreValidateButton it
            // holds five field ids separated by "|".
            String bindKey=null;
            if(reader.hasAttribute(n, "bindkey")) {
              bindKey=reader.getAttribute(n, "bindkey");
            }//if
            
            boolean multiLines=false;
            if(reader.hasAttribute(n, "multiLines")) {
              multiLines=reader.getAttribute(n, "multiLines").equalsIgnoreCase("true");
            }//if
            
            Node options[] = reader.getOptions(n);
            
            //add key to list
            if(key!=null) {
              // Keys go into both the caller's list and this panel's list; an entry without a key
              // is added to neither.
              keys.add(key);
              keyList.add(key);
            }//if
            
            //create tooltip
            String tooltip=null;
            // An explicit tooltiplabel wins when its message exists. Otherwise
            // labelKey.tooltip.<label> is tried, and with no label that key ends in "null".
            if((tooltipLabel!=null)&&(strings.hasKey(tooltipLabel))) {
              tooltip=strings.getText(tooltipLabel);
            }
            if(tooltip==null) {
              if(strings.hasKey(labelKey+".tooltip."+label)) {
                tooltip=strings.getText(labelKey+".tooltip."+label);
              }
            }
            //create help text
            String help=null;
            // Help text is resolved like the tooltip: first the helplabel message, then
            // labelKey.help.<label>.
            if((helpLabel!=null)&&(strings.hasKey(helpLabel))) {
              help=strings.getText(helpLabel);
            }
            if(help==null) {
              if(strings.hasKey(labelKey+".help."+label)) {
                help=strings.getText(labelKey+".help."+label);
              }
            }//if
            
            //set paper size as default
            if((key!=null)&&(key.equals("default_PaperSize"))) {
              // For default_PaperSize the defaultvalue attribute is replaced. The JVM's default
              // country picks "1" for the US or Canada and "9" for any other country, including an
              // empty country code.
              String c_locale=Locale.getDefault().getCountry();
              if((c_locale != null)&&((c_locale.equals(Locale.US.getCountry()))||(c_locale.equals(Locale.CANADA.getCountry())))) {
                defaultValue="1";
              }
              else {
                defaultValue="9";
              }//else
            }//if
            
            // An absent or empty default adds nothing to the tooltip or the help text.
            if((defaultValue!=null) && !defaultValue.equals("")) {
              String defaultValueLabel=defaultValue;
              //inject default value into tooltip
              if(options.length>0) {
                // If an option's value equals the default, that option's translated label replaces
                // the raw value; when several options match, the last one wins. Example: default
                // "2" and an option with value "2" and label "medium" show the text of
                // labelKey.<label>.medium.
                for(int i=0;i<options.length;i++) {
                  if((reader.hasAttribute(options[i], "value"))&&(reader.getAttribute(options[i], "value").equals(defaultValue))) {
                    if(reader.hasAttribute(options[i], "label")) {
                      defaultValueLabel=strings.getText(labelKey+"."+label+"."+reader.getAttribute(options[i], "label"));
                    }
                  }
                }//for
              }//if
              
              // Font sizes show their unit. Example: default "12" becomes "12" followed by a space
              // and the text of unit.pixel.
              if((type!=null)&&(type.equalsIgnoreCase("Fontsize"))) {
                defaultValueLabel=defaultValueLabel+" "+strings.getText("unit.pixel");
              }
              
              // The default line is added in bold after two line breaks when a tooltip already
              // exists; otherwise it becomes the whole tooltip.
              if((tooltip!=null) && !tooltip.equals("")) {
                tooltip+="<br><br><b>"+strings.getText("category_select.defaultValue")+": "+defaultValueLabel+"</b>";
              }
              else {
                tooltip="<b>"+strings.getText("category_select.defaultValue")+": "+defaultValueLabel+"</b>";
              }//else
              if(defaultValueLabel!=null) {
                // Help gets the same default line as its own bold paragraph, appended to existing
                // help or standing alone.
                if((help!=null) && !help.equals("")) {
                  help+="<p><b>"+strings.getText("category_select.defaultValue")+": "+defaultValueLabel+"</b></p>";
                }
                else {
                  help="<p><b>"+strings.getText("category_select.defaultValue")+": "+defaultValueLabel+"</b></p>";
                }//else
              }//if
            }//if
            
            // Both maps take the entry even when the key or value is null, since HashMap allows a
            // null key. These puts must come before the factories below, because loadValue looks
            // both maps up by key.
            defaultValues.put(key, defaultValue);
            
            tooltips.put(key, tooltip);
            
            // Dispatches on type without regard to case. Groups and the four large editors take a
            // full row; every other type gets a label in the first column followed by its input.
            if(type!=null) {
              
              //Group
              if(type.equalsIgnoreCase("Group")) {
                // A group without a label still draws a header row and leaves an empty paragraph
                // in the help page.
                if(label==null) {
                  createGroupLabel(grid, "", key);
                  html.append("<p></p>");
                }//if
                else {
                  String grouptext=strings.getText(labelKey+".group."+label);
                  createGroupLabel(grid, grouptext, key);
                  html.append("<h2>"+grouptext+"</h2>");
                }//else
                
              }//if
              
              //Cluster node statistic button
              else if(type.equalsIgnoreCase("ClusterStatisticButton")) {
                
              }//else if ClusterStatisticButton
              
              //Authorization
              else if(type.equalsIgnoreCase("Permissions")) {
                // The permission editor takes the full row with no separate label; the help page
                // still gets a heading for it.
                configureComponent(createAuField(grid, key), n, isPlus, isSite, isCluster);
                // Heading text is the translated labelKey.<label> if that message exists, else the
                // raw label with a colon, else the key, else a placeholder. Example: label "port"
                // with no message gives "port:".
                String lbl=label!=null?(strings.hasKey(labelKey+"."+label)?strings.getLabel(labelKey+"."+label):label+":"):key!=null?key:"<no label defined>";
                html.append("<h3>"+lbl+"</h3>"+(help!=null?help:""));
              }//else if Authorization
              
              //changes in authorization
              else if(type.equalsIgnoreCase("SystemPermissions")) {
                configureComponent(createAyField(grid, key), n, isPlus, isSite, isCluster);
                String lbl=label!=null?(strings.hasKey(labelKey+"."+label)?strings.getLabel(labelKey+"."+label):label+":"):key!=null?key:"<no label defined>";
                html.append("<h3>"+lbl+"</h3>"+(help!=null?help:""));
              }//else if SystemPermissions
              
              //Repository panel
              else if(type.equalsIgnoreCase("RepositoryPanel")) {
                configureComponent(createBaField(grid, key), n, isPlus, isSite, isCluster);
                String lbl=label!=null?(strings.hasKey(labelKey+"."+label)?strings.getLabel(labelKey+"."+label):label+":"):key!=null?key:"<no label defined>";
                html.append("<h3>"+lbl+"</h3>"+(help!=null?help:""));
              }//else if RepositoryPanel
              
              //Repository url
              else if(type.equalsIgnoreCase("Repository")) {
                configureComponent(createBqField(grid, key), n, isPlus, isSite, isCluster);
                String lbl=label!=null?(strings.hasKey(labelKey+"."+label)?strings.getLabel(labelKey+"."+label):label+":"):key!=null?key:"<no label defined>";
                html.append("<h3>"+lbl+"</h3>"+(help!=null?help:""));
              }//else if Repository
            
              else {
                String lbl=label!=null?(strings.hasKey(labelKey+"."+label)?strings.getLabel(labelKey+"."+label):label+":"):key!=null?key:"<no label defined>";
                // The label goes into the first column before the input; its id is the field key,
                // so it is registered with the settings model alongside the input.
                Label lblText = createLabel(grid, lbl, key, -1);
                configureComponent(lblText, n, isPlus, isSite, isCluster);
                html.append("<h3>"+lbl+"</h3>"+(help!=null?help:""));
                
                if(type.equalsIgnoreCase("Boolean")) {
                  configureComponent(createCheckBox(grid, key), n, isPlus, isSite, isCluster);
                }
                else {
                  // An empty array stands in for missing options so the length test below needs no
                  // null check.
                  if(options==null) {
                    options=new Node[0];
                  }//if
                  if(options.length>0) {
                    // Entries with options become a two-column select field, so no button fits on
                    // the row.
                    configureComponent(createSelectField(grid, options, label, key, true), n, isPlus, isSite, isCluster);
                  }
                  else {
                      
                      //create a textarea for multi line fields
                      if(multiLines) {
                        
                        //create textarea and add a button
                        if(type.equalsIgnoreCase("Directory") || type.equalsIgnoreCase("File")) {
                          // A Directory or File text area takes one column so its add button can
                          // fill the third. A plain text area spans two columns.
                          configureComponent(createTextArea(grid, key, false), n, isPlus, isSite, isCluster);
                          configureComponent(createButton(grid, key, type, multiLines, bindKey), n, isPlus, isSite, isCluster);
                        }//if
                        
                        //simple text area
                        else {
                          configureComponent(createTextArea(grid, key, true), n, isPlus, isSite, isCluster);
                        }//else
                      }//if
                      
                      //Fontsize
                      else if(type.equalsIgnoreCase("Fontsize")) {
                        configureComponent(createFontSizeField(grid, key), n, isPlus, isSite, isCluster);
                      }//else if Fontsize
                      
                      //create a simple password field
                      else if(type.equalsIgnoreCase("Password")) {
                        configureComponent(createPasswordField(grid, key), n, isPlus, isSite, isCluster);
                      }//else if password field
                      
                      else if(type.equalsIgnoreCase("IPAdresses")) {
                        // Passing null options makes createSelectField list this machine's IP
                        // addresses. The field takes one column, leaving the third for the
                        // key-generator button.
                        SelectField ipField=createSelectField(grid, null, label, key, false);
                        configureComponent(ipField, n, isPlus, isSite, isCluster);
                        Button button = createButton(grid, key, type, multiLines, bindKey);
                        configureComponent(button, n, isPlus, isSite, isCluster);
                      }//else if IPAdresses
                      
                      // Anzeige des Validierungsergebnises des Keystore fuer die Digitale Signatur
                     else if(type.equalsIgnoreCase("KeystoreValidateButton")) {
                       // The result label starts as "not validated". Its id is the key, and the
                       // validate button's handler finds it by that id.
                       Label al = (Label)createLabel(grid, strings.getText("Export.sign.validateKeystore.notValidated"), key, -1);
                       configureComponent((Component)al, n, isPlus, isSite, isCluster);
                       Button button = createButton(grid, key, type, multiLines, bindKey);
                       configureComponent(button, n, isPlus, isSite, isCluster);
                     }//else
                     
                     // Anzeige der Anzahl verfuegbarer Prozessoren
                     else if(type.equalsIgnoreCase("AvailableProcessors")) {
                       // The processor count is read once, when the page is built. The row is
                       // label, count and a one-column spacer.
                       Label al = (Label)createLabel(grid, String.valueOf(Runtime.getRuntime().availableProcessors()), key, -1);
                       configureComponent((Component)al, n, isPlus, isSite, isCluster);
                       addSpacer(grid, false);   
                     }//else
                     
                     // Anzeige des LicenseText
                     else if(type.equalsIgnoreCase("LicenseText")) {
                       // An empty label whose id is the key plus "_validationResult"; other code
                       // can locate it by that id.
                       Label al = (Label)createLabel(grid, "", key+"_validationResult", -1);
                       configureComponent((Component)al, n, isPlus, isSite, isCluster);
                       addSpacer(grid, false);
                     }//else
                     
                     // Anzeige des Licensee
                     else if(type.equalsIgnoreCase("Licensee")) {
                       // An empty label whose id is the key plus "_licensee", followed by a
                       // two-column spacer.
                       Label al = (Label)createLabel(grid, "", key+"_licensee", -1);
                       configureComponent((Component)al, n, isPlus, isSite, isCluster);
                       addSpacer(grid, true);
                     }//else
                     
                     else if(type.equalsIgnoreCase("LicenseKey")) {
                       // The license list takes one column, and the validate button created next
                       // takes the third.
                       LicenseListPanel llp=createLicenseField(grid, key, false, -1);
                       configureComponent(llp, n, isPlus, isSite, isCluster);
                       Button button = createButton(grid, key, type, multiLines, bindKey);
                       configureComponent(button, n, isPlus, isSite, isCluster);
                     }//else
                     
                      //handle all other types of fields expect repository, permissions groups and nodestatistics
                      else if(!type.equalsIgnoreCase("RepositoryPanel") && !type.equalsIgnoreCase("Repository") && !type.equalsIgnoreCase("Permissions") && !type.equalsIgnoreCase("SystemPermissions") && !type.equalsIgnoreCase("Group") && !type.equalsIgnoreCase("ClusterStatisticButton")) {
                        
                      //create a text field and add a browse button for type Directory or File
                      if(type.equalsIgnoreCase("Directory") || type.equalsIgnoreCase("File")) {
                        // Directory or File fields take one column plus a browse button.
                        configureComponent(createTextField(grid, key, false, -1), n, isPlus, isSite, isCluster);
                        Button button = createButton(grid, key, type, multiLines, bindKey);
                        configureComponent(button, n, isPlus, isSite, isCluster);
                      }//else if directory or file
                      
                      //create a simple text field
                      else {
                        // When editable, the field takes one column and a delete button fills the
                        // third. When not editable, it spans two columns and gets no button. The
                        // delete button carries the field's key as its id, and its handler
                        // receives this panel, the entry node and the grid.
                        configureComponent(createTextField(grid, key, !editable, -1), n, isPlus, isSite, isCluster);
                        if(editable) {
                          Button button2 = new Button(CategorySelectPane.getIcon("delete_16.png"));
                          button2.setId(key);
                          button2.addActionListener(new BaClosure(this, n, grid));
                          grid.add(button2);
                          configureComponent(button2, n, isPlus, isSite, isCluster);
                        }//if
                      }//else
                    }//else
                    }//else
                  }//else
                }//else
              }//else

       
            
        }//for
        
        // A two-column spacer goes ahead of the add-field button so the button sits in the button
        // column.
        if(editable) {
          //Add a button to add fields
          addSpacer(grid, true);
          
          Button button = new Button(CategorySelectPane.getIcon("neu.gif"));
          button.setId("addField");
          button.addActionListener(new BaClosure7(this, button, grid));
          grid.add(button);
        }
        // The page is closed only after every entry has been processed, so getHtml returns
        // complete markup once build has returned.
        html.append("</body></html>");
        
        // Every component the settings model lists as editable starts disabled; build itself never
        // enables them again.
        setEnabledAll(controller.getSettingsModel().getEditableComponents(), false);
    }
    
    //get all IDs 
    public ArrayList getKeys() {
      // Returns the live list, not a copy, so callers see later additions.
      return keyList;
    }
    
    public String getLabelKey() {
      return labelKey;
    }
    
      
    /**
     * Requires build to have run, because html is null before that.
     */
    public String getHtml() {
      return this.html.toString();
    }
    
    /**
     * Creates the button for one field type, wires its action, gives it the field's id and a
     * one-column span, and adds it to the grid. Any other type gets a plain button with no text
     * and no action.
     */
    private Button createButton(Grid grid, final String fieldId, String type, boolean multiLines, final String bindKey) {
      Button b=new Button();
      //create validate license button
      if(type.equalsIgnoreCase("LicenseKey")) {
        b.setText(strings.getText("global.validate"));
        b.addActionListener(new ActionListener() {           
          public void actionPerformed(ActionEvent event) {
            controller.getCloseListener().validate();
          }
        });
        // Registers a close listener for this license field on the controller. The button looks
        // the listener up only when clicked, so it calls whichever listener was registered last.
        controller.setCloseListener(new CloseListener(fieldId, b, controller.getSettingsModel()));
      }//if
      
      else if(type.equalsIgnoreCase("IPAdresses")) {
        b.setText(strings.getText("global.generateKey"));
        b.addActionListener(new ActionListener() {           
          public void actionPerformed(ActionEvent event) { 
            new LicenseKeyGenerator(strings, controller.getSettingsModel(), controller, fieldId, bindKey).show();
          }
        });
        // The key-generator button is listed among the model's read-only components.
        controller.getSettingsModel().addReadOnlyComponent(b);
      }//else if IPAdresses
      
      else if(type.equalsIgnoreCase("KeystoreValidateButton")) {
        b.setText(strings.getText("global.validate"));
        b.addActionListener(new ActionListener() {           
          public void actionPerformed(ActionEvent event) {
            //contains the ID's of the text fields with Keysotre details
            String[] fieldsIds=bindKey.split("\\|");
            String keystorePath=null;
            String keystorePass=null;
            String keyAlias=null;
            String keyPass=null;
            String keyHashAlgorithm=null;
            
            //get the value of the ID fields to build the keystoreEntry
            
            //get result label
            Label resultLabel=null;
            // Among the components found under this field's id, the last Label becomes the result
            // label.
            ArrayList resultLabels=controller.getSettingsModel().findComponents(fieldId, true);
            if(resultLabels.size()>0) {
              for(int i=0;i<resultLabels.size();i++) {
                if(resultLabels.get(i) instanceof Label) {
                  resultLabel=(Label)resultLabels.get(i);
                }//if
              }//for
            }//if
            
            // Without a result label the click does nothing.
            if(resultLabel==null) {
              return;
            }//if
             
            // Values are read only when exactly five ids are given. Otherwise all of them stay
            // null and no validation runs.
            if(fieldsIds.length == 5) {
              
              //get keystore path
              ArrayList keystorePaths = controller.getSettingsModel().findComponents(fieldsIds[0], false);
              // Each id may match several components; the last non-null value wins. The same rule
              // holds for the four lookups below.
              if(keystorePaths.size()>0) {
                for(int i=0;i<keystorePaths.size();i++) {
                  String kp=controller.getSettingsModel().getComponentValue((Component)keystorePaths.get(i));
                  if(kp!=null) {
                    keystorePath=kp;
                  }//if
                }//for
              }//if
              
              //get keystore password
              ArrayList keystorePasswd = controller.getSettingsModel().findComponents(fieldsIds[1], false);
              if(keystorePasswd.size()>0) {
                for(int i=0;i<keystorePasswd.size();i++) {
                  String kp=controller.getSettingsModel().getComponentValue((Component)keystorePasswd.get(i));
                  if(kp!=null) {
                    keystorePass=kp;
                  }//if
                }//for
              }//if
              
              //get key alias
              ArrayList aliases = controller.getSettingsModel().findComponents(fieldsIds[2], false);
              if(aliases.size()>0) {
                for(int i=0;i<aliases.size();i++) {
                  String a=controller.getSettingsModel().getComponentValue((Component)aliases.get(i));
                  if(a!=null) {
                    keyAlias=a;
                  }//if
                }//for
              }//if
              
              //get key password
              ArrayList keyPasswd = controller.getSettingsModel().findComponents(fieldsIds[3], false);
              if(keyPasswd.size()>0) {
                for(int i=0;i<keyPasswd.size();i++) {
                  String kp=controller.getSettingsModel().getComponentValue((Component)keyPasswd.get(i));
                  if(kp!=null) {
                    keyPass=kp;
                  }//if
                }//for
              }//if
              
              //get key hash algorithm
              ArrayList keyHash = controller.getSettingsModel().findComponents(fieldsIds[4], false);
              if(keyHash.size()>0) {
                for(int i=0;i<keyHash.size();i++) {
                  String kh=controller.getSettingsModel().getComponentValue((Component)keyHash.get(i));
                  if(kh!=null) {
                    keyHashAlgorithm=kh;
                  }//if
                }//for
              }//if
              
            }//if
            
            
            // Path, store password and alias are required. Key password and hash algorithm may be
            // null and are passed on unchanged.
            if((keystorePath!=null) && (keyAlias!=null) && (keystorePass!=null) && (resultLabel instanceof Label)) {
             
              ((Component)event.getSource()).setEnabled(false);
              String tooltip=null;
              Label al = (Label) resultLabel;
              
              // A null result means the keystore is valid. Any other result is appended to the
              // "invalid" text, and either text goes into the result label.
              String msg=BaseUtils.validateKeystore(keystorePath, keystorePass, keyAlias, keyPass, keyHashAlgorithm);
              
              if(msg==null) {
                tooltip=strings.getText("Export.sign.validateKeystore.isValid");
              }//if
              else {
                tooltip=strings.getText("Export.sign.validateKeystore.invalid")+" "+msg;
              }//else
              al.setText(tooltip);
              ((Component)event.getSource()).setEnabled(al.isEnabled());
            }//if
          }
        });
      }//else if KeystoreValidateButton
      
      else if(type.equalsIgnoreCase("Directory") || type.equalsIgnoreCase("File")) {
        // The handler receives 1 for directories and 0 for files.
        boolean forDirectories=false;
        if(type.equalsIgnoreCase("Directory")) {
          forDirectories=true;
        }//if
        // Multi-line fields get an "add" button handled by BaClosure4; single-line fields get a
        // "browse" button handled by BaClosure5.
        if(multiLines) {
          b.setText(strings.getText("global.add"));
          b.addActionListener(new BaClosure4(this, forDirectories ? 1 : 0, fieldId));
        }
        else {
          b.setText(strings.getText("global.browse"));
          b.addActionListener(new BaClosure5(this, forDirectories ? 1 : 0, fieldId));
        }
      }//else if create browse buttons
      
      else if(type.equalsIgnoreCase("ClusterStatisticButton")) {
        b.setText(strings.getText(""));
        b.addActionListener(new ActionListener() {           
          public void actionPerformed(ActionEvent event) {  
          }//actionPerformed
        });
      }//else if
      // Every button is centred, keeps its text on one line and takes a single grid column.
      b.setAlignment(Alignment.ALIGN_CENTER);
      b.setTextAlignment(Alignment.ALIGN_CENTER);
      b.setTextPosition(Alignment.ALIGN_CENTER);
      b.setInsets(new Insets(5, 0));
      b.setLineWrap(false);
      b.setLayoutData(layoutSingle);
      b.setId(fieldId);
      grid.add(b);
      return b;
    }//private Button createButton
    
    
    /**
     * Adds a full-row UrlListEditor filled from the stored value of fieldId through loadValue.
     */
    private Component createBqField(Grid grid, final String fieldId) {
      UrlListEditor ule = new UrlListEditor(strings);
      ule.setLayoutData(layoutFull);
      ule.setId(fieldId);
      
      loadValue(ule, fieldId);
      
      grid.add(ule);
      return ule;
    }//private Component createBqField
    
    /**
     * Adds a full-row PermissionEditor whose permissions are loaded from the stored value of
     * fieldId.
     */
    private Component createAuField(Grid grid, final String fieldId) {
      PermissionEditor pe = new PermissionEditor(strings);
      pe.setLayoutData(layoutFull);
      pe.setId(fieldId);
      
      loadValue(pe, fieldId);
      
      grid.add(pe);
      return pe;
    }//private Component createAuField
    
    /**
     * Adds a full-row PermissionsPanel bound to the settings model and filled from the stored
     * value of fieldId.
     */
    private Component createAyField(Grid grid, final String fieldId) {
      PermissionsPanel pp = new PermissionsPanel(strings, controller.getSettingsModel());
      pp.setLayoutData(layoutFull);
      pp.setId(fieldId);
      
      loadValue(pp, fieldId);
      
      grid.add(pp);
      return pp;
    }//private Component createAyField
    
    
    /**
     * Adds a full-row RepositoryPanel loaded from the stored value of fieldId.
     */
    private Component createBaField(Grid grid, final String fieldId) {
      RepositoryPanel rp = new RepositoryPanel(strings);
      rp.setLayoutData(layoutFull);
      rp.setId(fieldId);
      
      loadValue(rp, fieldId);
      
      grid.add(rp);
      return rp;
    }//private Component createBaField
    
    
    /**
     * Adds a two-column UnitInputGrid. loadValue reads the stored value as a pixel number, so that
     * value must parse as a double.
     */
    private UnitInputGrid createFontSizeField(Grid grid, String fieldId) {
      UnitInputGrid uig = new UnitInputGrid(strings);
      uig.setLayoutData(layoutDouble);
      uig.setId(fieldId);
      
      loadValue(uig, fieldId);
      
      grid.add(uig);
      return uig;
    }
    
    /**
     * Attaches the shared listener according to the component's class; TextComponent covers text
     * fields, text areas and password fields, and check boxes also get change events. Only
     * components with an id are registered, and each is added together with its config node so
     * component and node enter the model as a pair. The plus, cluster and site flags apply whether
     * or not the component has an id.
     */
    private void configureComponent(Component c, Node n, boolean isPlus, boolean isSite, boolean isCluster) {
      if(c instanceof TextComponent) {
        ((TextComponent)c).addActionListener(listener);
      }
      else if(c instanceof SelectField) {
        ((SelectField)c).addActionListener(listener);
      }
      else if(c instanceof CheckBox) {
        ((CheckBox)c).addActionListener(listener);
        ((CheckBox)c).addChangeListener(listener);
      }
      if(c.getId()!=null) {
        controller.getSettingsModel().addComponent(c);
        controller.getSettingsModel().addConfigNode(n);
      }//if
      if(isPlus) {
        controller.getSettingsModel().addPlusComponent(c);
      }//if
      if(isCluster) {
        controller.getSettingsModel().addClusterComponent(c);
      }//if
      if(isSite) {
        controller.getSettingsModel().addSiteComponent(c);
      }//if
    }//private void configureComponent
    
    /**
     * Adds an empty label taking one column, or two when wide, to fill out a row.
     */
    private void addSpacer(Grid grid, boolean wide) {
      Label dummy = new Label();
      if(wide) {
        dummy.setLayoutData(layoutDouble);
      }//if
      grid.add(dummy);
    }//private void addSpacer
    
    
    /**
     * The items list is shared with the model, so entries added after setModel still appear. With
     * null options it lists local IP addresses, each as both label and value. Options with label
     * and value get a translated label; options with only a value show the value itself; options
     * with neither are skipped. Options marked isPlus are also registered with the model for
     * refreshModels.
     */
    private SelectField createSelectField(Grid grid, Node[] options, String label, String fieldId, boolean setModel) {
      SelectField comboField=new SelectField();
      ArrayList items=new ArrayList();
      comboField.setModel(new PropertyModel(items));
      if(options==null) {
        
        //IP adresses must be shown in combobox
        InetAddress[] ia=ConfigurationManager.getInstance().getAvailableIPAddresses();
        ComboEntry ce=null;
        for(int i=0;i<ia.length;i++) {
          String item=ia[i].getHostAddress();
          items.add(new ComboEntry(item, item));
        }//for
      }//if
      else {
        for(int i=0;i<options.length;i++) {
          
          ComboEntry ce=null;
          if((reader.hasAttribute(options[i], "label"))&&(reader.hasAttribute(options[i], "value"))) {
            ce=new ComboEntry(strings.getText(labelKey+"."+label+"."+reader.getAttribute(options[i], "label")), reader.getAttribute(options[i], "value"));
            items.add(ce);
          }//if
          else if(reader.hasAttribute(options[i], "value")) {
            ce=new ComboEntry(reader.getAttribute(options[i], "value"), reader.getAttribute(options[i], "value"));
            items.add(ce);
          }//else if
          
          if((ce!=null)&&(reader.hasAttribute(options[i], "isPlus"))&&(reader.getAttribute(options[i], "isPlus").equalsIgnoreCase("true"))) {
            controller.getSettingsModel().addComboEntry(comboField, ce);
          }//if
          
        }//for
      }//else
      // Two columns when no button follows, one column when a button fills the third.
      comboField.setLayoutData(setModel?layoutDouble:layoutSingle);
      comboField.setId(fieldId);
      grid.add(comboField);
      // The first entry is preselected; loadValue then moves the selection only if a stored value
      // matches.
      if(items.size()>0) {
        comboField.setSelectedIndex(0);
      }//if
      loadValue(comboField, fieldId);
      return comboField;
    }//private SelectField createSelectField
    
    private PasswordField createPasswordField(Grid grid, String fieldId) {
      PasswordField pwf=new PasswordField();
      // Fills its column and spans two, so a password row has no room for a button.
      pwf.setWidth(new Extent(100, Extent.PERCENT));
      pwf.setLayoutData(layoutDouble);
      pwf.setId(fieldId);
      loadValue(pwf, fieldId);
      grid.add(pwf);
      return pwf;
    }//private PasswordField createPasswordField
    
    private TextArea createTextArea(Grid grid, String fieldId, boolean setModel) {
      TextArea tf=new TextArea();
      tf.setWidth(new Extent(100, Extent.PERCENT));
      // setModel chooses between a two-column span and a one-column span that leaves room for a
      // button.
      tf.setLayoutData(setModel?layoutDouble:layoutSingle);
      tf.setId(fieldId);
      loadValue(tf, fieldId);
      grid.add(tf);
      return tf;
    }//private TextArea createTextArea
    
    private TextField createTextField(Grid grid, String fieldId, boolean setModel, int position) {
      TextField tf=new TextField();
      tf.setWidth(new Extent(100, Extent.PERCENT));
      tf.setLayoutData(setModel?layoutDouble:layoutSingle);
      tf.setId(fieldId);
      // A position of -1 appends to the grid. The field is added before its value is loaded.
      grid.add(tf, position);
      loadValue(tf, fieldId);
      return tf;
    }//private TextField createTextField
    
    private LicenseListPanel createLicenseField(Grid grid, String fieldId, boolean setModel, int position) {
      // The panel receives the controller as well as the message bundle; it is added before its
      // licenses are loaded.
      LicenseListPanel tf=new LicenseListPanel(controller, strings);
      tf.setWidth(new Extent(100, Extent.PERCENT));
      tf.setLayoutData(setModel?layoutDouble:layoutSingle);
      tf.setId(fieldId);
      grid.add(tf, position);
      loadValue(tf, fieldId);
      
      return tf;
    }//private LicenseListPanel createLicenseField
    
    private CheckBox createCheckBox(Grid grid, String fieldId) {
      CheckBox cb=new CheckBox();
      // Spans two columns. loadValue selects it only when the stored text is "true" in any case.
      cb.setLayoutData(layoutDouble);
      cb.setId(fieldId);
      loadValue(cb, fieldId);
      grid.add(cb);
      return cb;
    }//private CheckBox createCheckBox
    
    private Label createLabel(Grid grid, String title, String fieldId, int position) {
      // LabelEx is told to honour line breaks in the text, so multi-line titles such as the
      // processor count row can wrap.
      LabelEx l = new LabelEx(title);
      l.setIntepretNewlines(true);
      l.setId(fieldId);
      l.setLayoutData(layoutSingle);
      grid.add(l, position);
      return l;
    }//private Label createLabel
    
    private LabelGrid createGroupLabel(Grid grid, String title, String fieldId) {
      // Group headers span all three columns and use the configmanager.edit.group style.
      LabelGrid lg = new LabelGrid(title);
      lg.setId(fieldId);
      lg.setLayoutData(layoutFull);
      lg.setStyleName("configmanager.edit.group");
      grid.add(lg);
      return lg;
    }//private LabelGrid createGroupLabel
   
    /**
     * Shows the stored value for id, or the recorded default when nothing is stored, with an empty
     * string when no default exists. The tooltip is turned into plain text: each "<br>" becomes a
     * space, then tags with one-character names such as <b>, </b> or <p> are removed. Example:
     * "Help<br><br><b>Default: 5</b>" becomes "Help  Default: 5".
     */
    private void loadValue(Component c, String id) {
      String defaultValue=(String)defaultValues.get(id);
      if(defaultValue==null) {
        defaultValue="";
      }//if
      
      String tooltip=(String)tooltips.get(id);
      if(tooltip!=null) {
        tooltip=tooltip.replaceAll("<br>", " ");
        tooltip=tooltip.replaceAll("<(/)?[^>](/)?>", "");
      }//if
      // PasswordField extends TextField in Echo2, so password fields take this branch. Text areas
      // below get a line break after each comma or semicolon. Example: "a, b;c" becomes "a," then
      // "b;" then "c" on separate lines.
      if(c instanceof TextField) {
        ((TextField)c).setText(configuration.get(id, defaultValue));
        if(tooltip!=null) {
          ((TextField)c).setToolTipText(tooltip);
        }
      }//if
      else if(c instanceof TextArea) {
        ((TextArea)c).setText(configuration.get(id, defaultValue).replaceAll("([,;])\\s*", "$1\n"));
        if(tooltip!=null) {
          ((TextArea)c).setToolTipText(tooltip);
        }
      }//else if
      else if(c instanceof UrlListEditor) {
        ((UrlListEditor)c).setUrls(configuration.get(id, defaultValue));
      }//else if
      else if(c instanceof PermissionEditor) {
        ((PermissionEditor)c).loadPermissions(configuration.get(id, defaultValue));
      }//else if
      else if(c instanceof PermissionsPanel) {
        ((PermissionsPanel)c).setPermissions(configuration.get(id, defaultValue));
      }//else if
      else if(c instanceof RepositoryPanel) {
        ((RepositoryPanel)c).loadRepositories(configuration.get(id, defaultValue));
      }//else if
      else if(c instanceof UnitInputGrid) {
        ((UnitInputGrid)c).showValue(MeasureUnit.PIXEL.convert(Double.parseDouble(configuration.get(id, defaultValue))));
        if(tooltip!=null) {
          ((UnitInputGrid)c).setToolTip(tooltip);
        }
      }
      else if(c instanceof CheckBox) {
        ((CheckBox)c).setSelected(Boolean.parseBoolean(configuration.get(id, defaultValue)));
        if(tooltip!=null) {
          ((CheckBox)c).setToolTipText(tooltip);
        }
      }
      else if(c instanceof LicenseListPanel) {
        ((LicenseListPanel)c).addLicenses(configuration.get(id, defaultValue));
      }
      else if(c instanceof SelectField) {
        // Compares each entry's value with the stored value and selects the first match. With no
        // match, the earlier selection stays.
        SelectField sf=(SelectField)c;
        for(int i=0;i<sf.getModel().size();i++) {
          if(((ComboEntry)((PropertyModel)sf.getModel()).getEntry(i)).getValue().equals(configuration.get(id, defaultValue))) {
            sf.setSelectedIndex(i);
            break;
          }//if
        }//for
        if(tooltip!=null) {
          ((SelectField)c).setToolTipText(tooltip);
        }//if
      }//else SelectField
    }//private loadValue
    
    /**
     * Name, title and icon are plain properties for the caller; nothing in this class reads them.
     */
    public void setName(String name) {
        this.name=name;
    }
    
    public String getName() {
        return name;
    }
    
    public void setTitle(String title) {
        this.title=title;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setIcon(ResourceImageReference icon) {
        this.icon=icon;
    }
    
    public ResourceImageReference getIcon() {
        return icon;
    }
    
    /**
     * Applies one enabled state to every component in the list; build uses it to disable the
     * model's editable components.
     */
    public static void setEnabledAll(ArrayList components, boolean e) {
      Component curComp=null;
      for(Iterator it=components.iterator();it.hasNext();) {
          curComp=(Component)it.next();
          curComp.setEnabled(e);
      }//for
    }//public void setEnabledAll
    
    /**
     * The map goes from each select field to its isPlus entries. Each entry is removed, and when
     * all is true it is added again at the end of the list. Example: three entries with the third
     * selected; after removing one with all false the size is 2, index 2 exceeds 1, and the
     * selection falls back to 0.
     */
    public static void refreshModels(HashMap models, boolean all) {
      SelectField currentField=null;
      for(Iterator it=models.keySet().iterator();it.hasNext();) {
          currentField=(SelectField)it.next();
          ArrayList entries = (ArrayList)models.get(currentField);
          for(Iterator it2=entries.iterator();it2.hasNext();) {
              ComboEntry ce = (ComboEntry)it2.next();
              ((PropertyModel)currentField.getModel()).removeEntry(ce);
              if(all) {
                ((PropertyModel)currentField.getModel()).addEntry(ce);
              }//if
          }//for
          if(currentField.getSelectedIndex()>currentField.getModel().size()-1) {
            currentField.setSelectedIndex(0);
          }//if
      }//for
    }//refreshModels
    
    /**
     * Static bridges that let code holding a panel reference call its private label factory.
     */
    static Label access$700(ConfigPanel panel, Grid grid, String title, String fieldId, int position) {
      return panel.createLabel(grid, title, fieldId, position);
    }
    
    /**
     * Static bridge to configureComponent for code outside the instance, such as field-adding
     * handlers.
     */
    static void access$800(ConfigPanel panel, Component c, Node n, boolean isPlus, boolean isSite, boolean isCluster) {
      panel.configureComponent(c, n, isPlus, isSite, isCluster);
    }
    
    /**
     * Static bridge to createTextField, so text fields can be added at a chosen grid position from
     * outside the instance.
     */
    static TextField access$900(ConfigPanel panel, Grid grid, String fieldId, boolean setModel, int position) {
      return panel.createTextField(grid, fieldId, setModel, position);
    }
    
    /**
     * Action and change events both mark the source as a changed component and then refresh the
     * controller's status.
     */
    private class PropertyListener implements ActionListener, ChangeListener {
    
    public void actionPerformed(ActionEvent event) {
      if(event.getSource() instanceof Component) {
        controller.getSettingsModel().addTargetComponent((Component)event.getSource());
      }
      controller.updateStatus();
    } 
    
    public void stateChanged(ChangeEvent event) {
      if(event.getSource() instanceof Component) {
        controller.getSettingsModel().addTargetComponent((Component)event.getSource());
      }
      controller.updateStatus();
    }
  }
    
    /**
     * List model over the same ArrayList the select field's items were built in, so the data and
     * the display never diverge.
     */
    protected class PropertyModel extends DefaultListModel {
      private final ArrayList entries;
      
      public PropertyModel(ArrayList entries) {
          this.entries=entries;
      }
      
      /**
       * Returns the whole ComboEntry; get returns only its label, which is what the select field
       * displays.
       */
      public Object getEntry(int index) {
          return entries.get(index);
      }
      
      @Override
      public Object get(int index) {
          return ((ComboEntry)entries.get(index)).getLabel();
      }
      @Override
      public int size() {
          return entries.size();
      }
      public void removeEntry(ComboEntry entry) {
          // ComboEntry does not override equals, so only the same instance is removed. The change
          // event covers 0 to size-1, which is 0 to -1 when the list becomes empty.
          entries.remove(entry);
          
          fireContentsChanged(0, entries.size()-1);
      }//public void removeEntry
      public void addEntry(ComboEntry entry) {
          entries.add(entry);
          
          fireContentsChanged(0, entries.size()-1);
      }//public void addEntry
    }//protected class PropertyModel
    
    /**
     * Pairs a display label with the stored value; loadValue matches against the value, and the
     * model shows the label.
     */
    protected class ComboEntry {
      private final String value;
      private final String label;
      
      public ComboEntry(String label, String value) {
        this.label=label;
        this.value=value;
      }
      
      public String getValue() {
        return value;
      }
      
      public String getLabel() {
        return label;
      }//public String getLabel
    }//protected class ComboEntry
}//public class ConfigPanel
