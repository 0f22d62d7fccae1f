package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Component for editing range prompt values.
 */
public class RangePromptPanel extends JPanel implements PromptComponent, RangeValueProvider  {
  
  /** Prompt Data. */
  private PromptData promptData = null;
  
  /** Prompt Panels for low and high endpoints of a Range Prompt */ 
  private PromptPanel fromPanel = null;
  private PromptPanel toPanel   = null;
  
  /** ComboBox for editing default values. */
  private JComboBox valueCombo;
  
  /** Checkboxes for specifiying explicitly whether the endpoint is included in Range definition*/
  private JCheckBox includeLowerCheck = new JCheckBox(MessageLookup.getMessage("prompt.include_value"));
  private JCheckBox includeUpperCheck = new JCheckBox(MessageLookup.getMessage("prompt.include_value"));

  /** ItemListener for handling combo box changes. */
  private ItemListener comboItemListener;
  
  
  /**
   * Creates the Range Prompt Panel
   * @param parent  - The containing JDialog for this panel
   * @param promptData - The data for a Range Prompt
   */
  public RangePromptPanel(JDialog parent, PromptData promptData){

    // Set Prompt Data 
    this.promptData = promptData;

    // create value combo box (initializes to p.getDefaultValueList())
    createValueCombo(this.promptData.getDefaultValueList());
    
    // Create from/to prompt panels
    fromPanel = SwingViewerUtils.createSinglePromptPanel(parent,
                                                         promptData, 
                                                         false);
    toPanel   = SwingViewerUtils.createSinglePromptPanel(parent, 
                                                         promptData, 
                                                         false);

    // Set tooltips
    fromPanel.getInputField().setToolTipText(MessageLookup.getMessage("prompt.enter_lower_limit"));
    toPanel.getInputField().setToolTipText(MessageLookup.getMessage("prompt.enter_upper_limit"));

    this.includeLowerCheck.setToolTipText(MessageLookup.getMessage("prompt.include_limit"));
    this.includeUpperCheck.setToolTipText(MessageLookup.getMessage("prompt.include_limit"));

    // by default include the low and high values in the range
    includeLowerCheck.setSelected(true);
    includeUpperCheck.setSelected(true);
    PromptValue defaultValue = null;
    
    // initialize default combo box selection here
    // from and to are set to the range value
    if(promptData.setValues != null && promptData.setValues instanceof RangePromptValue){
        RangePromptValue prval = (RangePromptValue) promptData.setValues;

        includeLowerCheck.setSelected(prval.isFromInclusive());
        includeUpperCheck.setSelected(prval.isToInclusive());

        fromPanel.getInputField().setPromptValue(prval.getFrom());
        toPanel.getInputField().setPromptValue(prval.getTo());
        
        // A non-editable JComboBox ignores setSelectedItem for an object that is not in its list,
        // so the combo is made editable briefly to show a value that may not be among the
        // defaults. The item listener is attached only later, so the fields are filled explicitly
        // above.
        valueCombo.setEditable(true);  // temporarily makes combo editable;
        valueCombo.setSelectedItem(prval);
        valueCombo.setEditable(false); // restores combo to uneditable state
    }
    // No range value is set, so select the first range value of the default values
    else if(promptData.getDefaultValueList() != null && 
            promptData.getDefaultValueList().size() > 0){
        // Only the first RangePromptValue is selected, and other default types are skipped. The
        // item listener is not attached yet, so this selection does not fill the endpoint fields
        // or checkboxes.
        Iterator iterator = promptData.getDefaultValueList().iterator();
        while(iterator.hasNext()){
            PromptValue value = (PromptValue)iterator.next();
            if(value instanceof RangePromptValue){
                RangePromptValue prval = (RangePromptValue) value;
                includeLowerCheck.setSelected(prval.isFromInclusive());
                includeUpperCheck.setSelected(prval.isToInclusive());
                fromPanel.getInputField().setPromptValue(prval.getFrom());
                toPanel.getInputField().setPromptValue(prval.getTo());
                valueCombo.setSelectedItem(prval);
                valueCombo.setEditable(false);
                break;
            }
        }
    }
    
    // Layout all the components on our panel
    layoutComponents();
    // This must follow layoutComponents, because refreshComboText removes and re-adds
    // comboItemListener, which is created there. It replaces the combo display with the text built
    // from the fields.
    refreshComboText();
  }
  
  /**
   * Creates and populates the combo box of default and previously selected 
   * range values.
   */
  void createValueCombo(Vector defaults) {
    // defaults must not be null, since isEmpty is called on it directly.
    boolean hasRangeValue = false;
    Vector rangeValues = new Vector();

    // Skip over non-range data values 
    if(!defaults.isEmpty()){
        Iterator iterator = defaults.iterator();
        while(iterator.hasNext()){
          PromptValue value = (PromptValue)iterator.next();
          if(value instanceof RangePromptValue){
            rangeValues.add(value);
            hasRangeValue = true;
          }
        }
    }
    
    // Only add range values that are are identified to be RangePromptValue types
    if(!hasRangeValue){
        // With no range defaults, the combo is still created but hidden, so valueCombo is never
        // null after this method and the listener and refreshComboText can use it.
        valueCombo = new JComboBox();
        valueCombo.setVisible(false);
    }
    else{
        valueCombo = new JComboBox(rangeValues);
    }
  }

  /**
   * Handle placement and configuration of the Range Prompt Panel componentss
   *
   * To a GridBagLayout do the following:
   * Add a JLabel and a PromptPanel for the From variable, followed by an
   *   include value checkbox.
   * Add a JLabel and a PromptPanel for the To variable, followed by an
   *   include value checkbox.
   * Add the combo box to the bottom of the panel.
   *   Set an item lister on the combo box so that we can handle individual
   *   selections.
   */
  void layoutComponents(){
    
    // Add an ItemListener to the Default Values Combo Box 
    // to update the other range values when a different range value 
    // is selected
    comboItemListener = new ItemListener() {
      
      /**
       * Notification of a new selection in the combo box
       * Update the endpoint Prompt Panels and endpoint inclusion checkboxes
       * to mirror the selection
       */
      public void itemStateChanged(ItemEvent e) {
        // Skip events caused by selection removal
        if(e.getStateChange() == ItemEvent.SELECTED){
            // Get the selected range value
            RangePromptValue rv = (RangePromptValue) e.getItem();
            
            // Update endpoints and inclusion checkboxes
            fromPanel.getInputField().setPromptValue(rv.getFrom());
            toPanel.getInputField().setPromptValue(rv.getTo());
            // setSelected does not fire the checkboxes' ActionListeners, so these updates do not
            // call refreshComboText.
            includeLowerCheck.setSelected(rv.isFromInclusive());
            includeUpperCheck.setSelected(rv.isToInclusive());
        }
      }
    }; // end ItemListener definition
    
    // Add the defined ItemListener to the combo box
    valueCombo.addItemListener(comboItemListener);

    // Establish the GridBagLayout for the panels
    setLayout(new GridBagLayout());
    
    // Add the "From" JLabel and PromptPanel with a following inclusion checkbox
    JLabel fromLabel = new JLabel(MessageLookup.getMessage("prompt.from") + ": ");
    JLabel toLabel   = new JLabel(MessageLookup.getMessage("prompt.to") + ": ");

    // Column 0 holds the labels, column 1 the input panels (the only column with weightx 1, so
    // only it widens) and column 2 the checkboxes. Row 0 is the lower endpoint and row 1 the
    // upper.
    add(fromLabel,
        new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                               new Insets(0,0,5,0),0,0));
    add(fromPanel,
        new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                               new Insets(0,5,5,5),0,0));
    add(includeLowerCheck,
        new GridBagConstraints(2,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                               new Insets(0,0,5,0),0,0));

    // Add the "To" JLabel and PromptPanel with a following inclusion checkbox
    add(toLabel,
        new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                               new Insets(0,0,5,0),0,0));
    add(toPanel,
        new GridBagConstraints(1,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                               new Insets(0,5,5,5),0,0));
    add(includeUpperCheck,
        new GridBagConstraints(2,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                               new Insets(0,0,5,0),0,0));

    // Add listeners to the endpoint Document and inclusion checkbox components
    // so modifications made in JTextFields are reflected in the combo box
    fromPanel.addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { refreshComboText(); }
      public void removeUpdate(DocumentEvent e) { refreshComboText(); }
      // changedUpdate reports attribute changes only, which leave the text unchanged.
      public void changedUpdate(DocumentEvent e){}
    });

    toPanel.addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { refreshComboText(); }
      public void removeUpdate(DocumentEvent e) { refreshComboText(); }
      public void changedUpdate(DocumentEvent e){}
    });

    // ActionListeners fire on user clicks only, not on setSelected.
    includeUpperCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { refreshComboText(); }
    });

    includeLowerCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { refreshComboText(); }
    });

    // only render the combo box if it's been defined
    if(valueCombo != null){
        // The combo spans all three columns in row 2.
        add(valueCombo,
            new GridBagConstraints(0,2,3,1,1,0,GridBagConstraints.NORTH,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0,0,0,0),0,0));
    }
  }
  
  /**
   * Construct a new RangePromptValue from the input fields in the panels
   * associated with the endpoint fields, and the endpoint inclusion 
   * checkboxes 
   * 
   * @return RangePromptValue initialized to the endpoint values and
   *         inclusion status 
   * @throws Exception
   */
  public RangePromptValue getRangeValue() throws Exception {
    TypedPromptValue fromValue = (TypedPromptValue) fromPanel.getPromptValue();
    TypedPromptValue toValue   = (TypedPromptValue) toPanel.getPromptValue();
    // The range type is taken from the lower endpoint only.
    return new RangePromptValue(fromValue,
                                toValue,
                                this.includeLowerCheck.isSelected(),
                                this.includeUpperCheck.isSelected(),
                                fromValue.getType());
  }

  
  /**
   * Check if the upper and lower endpoint values defined by the from and to
   * panels are within range.
   * 
   * @return String error - A string sent by the error produced by checkRange. 
   */
  public String checkRange() {
    try {
        TypedPromptValue fromValue = (TypedPromptValue) fromPanel.getPromptValue();
        TypedPromptValue toValue   = (TypedPromptValue) toPanel.getPromptValue();
        // Only the remainder modulo 128 of the prompt type is passed on; for example, a type of
        // 130 becomes 2.
        int type = promptData.getType() % 128;
        return ViewerUtils.checkRange(fromValue.getValue(), toValue.getValue(), type);
      
    } catch (Exception e) {
      // Any exception, including a field that cannot be read, becomes the returned text, so any
      // non-null result is an error message.
      return e.getMessage();
    }
  }

  /**
   * Ensure that the user's choice of either the text fields or 
   * default value combo box represent valid prompt values for this
   * prompt 
   * 
   * @return String error - the error message or null if the Range Prompt Value
   *                        is valid.
   */
  public String getTitle(){
    try{
      // Building the range first makes an unreadable field fail before any check. The checks run
      // in order: lower limit, upper limit, then the relation between the endpoints.
      RangePromptValue rangeVal = getRangeValue();
      String rangerr = checkRange();
      String error = null;

      // Check that the Range endpoints are within range 
      if(!promptData.isValueValid(fromPanel.getPromptValue())){
          error = MessageLookup.getMessage("prompt.isnt_within_limits") +
                  promptData.describeRange();
      }
      else if(!promptData.isValueValid(toPanel.getPromptValue())){
          error = MessageLookup.getMessage("prompt.isnt_within_limits") +
                  promptData.describeRange();
      }
      else if (rangerr != null) {
          error = rangerr;
      }

      // If no error is found, set the prompt values and return null 
      // to indicate a valid range value
      else {
        // Only a fully valid range is stored; any error leaves setValues as it was.
        this.promptData.setSetValues(rangeVal);
        return null;
      }
      return error;
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  /**
   * Method called to update the combo box following a change in the
   * endpoint values or modification of a endpoint inclusion checkbox.
   * The "selected string" is built and set into the combo box, without
   * triggering its itemListener. 
   */
  void refreshComboText() {
    // Example: from "1", to "5", lower excluded and upper included gives "1 _to 5"; with both
    // excluded it gives "1 _to_ 5".
    String selected = fromPanel.getText() + " ";

    if (!includeLowerCheck.isSelected()) {
      selected += "_";
    }

    selected += "to";

    if (!this.includeUpperCheck.isSelected()) {
      selected += "_";
    }

    selected += " ";
    selected += toPanel.getText();
    // The listener is removed so that selecting this String does not reach itemStateChanged, which
    // casts every selected item to RangePromptValue.
    valueCombo.removeItemListener(comboItemListener);
    valueCombo.setEditable(true);  // temporarily makes combo editable;
    valueCombo.setSelectedItem(selected);
    valueCombo.setEditable(false); // restores combo to uneditable state
    valueCombo.addItemListener(comboItemListener);
  }
  
  //----------------------------------------------------------------------
  //    P R O M P T   C O M P O N E N T    I N T E R F A C E 
  //----------------------------------------------------------------------
  /**
   * Return this panel as it is a JComponent
   * @return JPanel - This component cast to a JPanel
   */
  public JPanel getPanel(){
    // This Prompt Panel component is a JPanel, so no need to
    // create a wrapper JPanel to array the prompt panels in.
    return this;
  }
  
  
}
