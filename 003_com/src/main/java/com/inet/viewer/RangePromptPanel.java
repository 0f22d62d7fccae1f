/*
 * Shows a Swing panel for entering a date range prompt. Two input panels from PromptFactory hold
 * the lower and upper bounds, two check boxes mark each bound as inclusive, and a combo lists the
 * predefined DateRangeValue defaults. Picking a combo entry copies its bounds and flags into the
 * inputs, and each edit of an input or click on a check box rewrites the text the combo shows.
 * getTitle validates the inputs and stores the range in the prompt data only when every check
 * passes. The constructor must build the combo before it fills the inputs and before
 * layoutComponents registers the listeners.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.Messages;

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
 * getPanel returns the instance itself, so the prompt component and the shown panel are one
 * object.
 */
public class RangePromptPanel extends JPanel implements PromptComponent, PromptHost {

    /**
     * Supplies the defaults, type, limits and previously set value, and receives the validated
     * range from getTitle.
     */
    private PromptData promptData;
    /**
     * Both bound inputs are built by the factory from the same promptData, so they share its type
     * and limits.
     */
    private NorthPromptPanel fromInput;
    private NorthPromptPanel toInput;
    /**
     * Holds only DateRangeValue defaults, but its shown selection is usually the text string built
     * by updateComboText. It is hidden when there are no range defaults.
     */
    private JComboBox        valueCombo;
    /**
     * Both boxes use the same label, and the constructor selects both, so a new range includes
     * both bounds unless a set or default value says otherwise.
     */
    private JCheckBox        fromInclusiveBox = new JCheckBox( Messages.getMsg("prompt.include_value"));
    private JCheckBox        toInclusiveBox   = new JCheckBox( Messages.getMsg("prompt.include_value"));
    /**
     * Kept in a field so updateComboText can detach and reattach the same listener.
     */
    private ItemListener     comboListener;
   
    /**
     * Constructor for the RangePromptPanel type. 
     * 
     * @param parent parent dialog
     * @param promptData prompt data
     */
    public RangePromptPanel( JDialog parent, PromptData promptData ) {
        this.promptData = promptData;

        //---Start fecth data.
        
        initValueCombo(this.promptData.getDefaultValuesVector());
        
        // The combo already exists at this point, so the sync steps below can select into it.
        fromInput = PromptFactory.createPromptForType( parent, promptData, false );
        toInput   = PromptFactory.createPromptForType( parent, promptData, false );
        
        fromInput.getInputComponent().setToolTipText( Messages.getMsg("prompt.enter_lower_limit"));
        toInput.getInputComponent().setToolTipText( Messages.getMsg("prompt.enter_upper_limit"));
       
        fromInclusiveBox.setToolTipText( Messages.getMsg("prompt.include_limit"));
        toInclusiveBox.setToolTipText( Messages.getMsg("prompt.include_limit"));
        
        // Inclusive is only the starting state; a previously set or default range overrides it
        // below.
        fromInclusiveBox.setSelected( true );
        toInclusiveBox.setSelected( true );
    
        //---Sync current values
        
         // first the previously selected values
        if ( this.promptData.setValues != null && this.promptData.setValues instanceof DateRangeValue ) {
            // A value set earlier takes priority over the defaults. Its bounds and flags are
            // copied by hand because comboListener is not registered until layoutComponents.
            DateRangeValue drv = (DateRangeValue)this.promptData.setValues;
             
            fromInclusiveBox.setSelected( drv.isLowerInclusive() );
            toInclusiveBox.setSelected( drv.isUpperInclusive() );
            fromInput.getInputComponent().setPromptValue( drv.getLowerBound() );
            toInput.getInputComponent().setPromptValue( drv.getUpperBound() );
            // An uneditable JComboBox ignores setSelectedItem for objects not in its list, so the
            // combo is made editable just for this call.
            valueCombo.setEditable(true);
            valueCombo.setSelectedItem(drv);
            valueCombo.setEditable(false); 
        }
        // then the pre-defined values
        else 
        if ( promptData.getDefaultValuesVector() != null && promptData.getDefaultValuesVector().size() > 0 ) {

            // Only the first DateRangeValue among the defaults fills the inputs; the loop stops
            // there, and the rest stay choices in the combo.
            for ( Iterator i = promptData.getDefaultValuesVector().iterator(); i.hasNext(); ) {
                PromptValue pv = (PromptValue)i.next();
                
                if ( pv instanceof DateRangeValue ) {
                    DateRangeValue drv = (DateRangeValue)pv;
                    fromInclusiveBox.setSelected( drv.isLowerInclusive() );
                    toInclusiveBox.setSelected( drv.isUpperInclusive() );
                    fromInput.getInputComponent().setPromptValue( drv.getLowerBound() );
                    toInput.getInputComponent().setPromptValue( drv.getUpperBound() );
                    valueCombo.setSelectedItem( drv );
                    valueCombo.setEditable( false );
                    break;
                }
            }
        }
        
        // Layout must come before updateComboText, which needs comboListener to exist so it can
        // detach and reattach it.
        layoutComponents();
        // Replaces the combo's selection with the text summary of the inputs, so after
        // construction the combo shows that string rather than a DateRangeValue.
        updateComboText();
    }

    
    /**
     * Creates the value combo from the range values of the vector. If the
     * vector contains no range values, an empty and hidden combo is created.
     * 
     * @param confeddefoultValues values
     */
    void initValueCombo( Vector confeddefoultValues ) {        
        Vector dateValues = new Vector();
        boolean hasDates = false;
        
        // The constructor calls this before its own null check of the defaults. A null or empty
        // vector, or one without range values, gives a hidden,
        // empty combo.
        if ( confeddefoultValues != null && confeddefoultValues.isEmpty() == false ) {
            // Other PromptValue types are skipped, so the combo lists only ranges.
            for ( Iterator i = confeddefoultValues.iterator(); i.hasNext(); ) {
                PromptValue pv = (PromptValue)i.next();
                if ( pv instanceof DateRangeValue ) {
                    dateValues.add( pv );
                    hasDates = true;
                }
            }
        } 
        if (hasDates) {
            valueCombo = new JComboBox( dateValues );
        } 
        else {
           // The empty combo is still added to the layout and still receives text from
           // updateComboText; it is just not shown.
           valueCombo = new JComboBox();
           valueCombo.setVisible( false );
        }
    }
    
    
    /**
     * Lays out the components and registers the listeners.
     */
    void layoutComponents() {
        // Copies the picked range into both inputs and both check boxes.
        comboListener = new ItemListener() {
            public void itemStateChanged( ItemEvent e ) {
                if ( e.getStateChange() == ItemEvent.SELECTED ) { // only SELECTED items, not DESELECTED
                    DateRangeValue drv = (DateRangeValue)e.getItem();
                    fromInput.getInputComponent().setPromptValue( drv.getLowerBound() );
                    toInput.getInputComponent().setPromptValue( drv.getUpperBound() );
                    fromInclusiveBox.setSelected( drv.isLowerInclusive() );
                    toInclusiveBox.setSelected( drv.isUpperInclusive() );
                }
            }
        };
        valueCombo.addItemListener( comboListener );
        
        // Three columns (label, input, inclusive box) in two rows, with the combo spanning all
        // three columns in a third row.
        setLayout( new GridBagLayout() );
        
        int step = 0;
        JLabel fromLabel = new JLabel( Messages.getMsg("prompt.from") + ": ");
        JLabel toLabel   = new JLabel( Messages.getMsg("prompt.to") + ": ");
        
        // row 1
        add(fromLabel, 
            new GridBagConstraints( 0,step, 
                                    1,1, 
                                    0.0, 0.0,
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.HORIZONTAL, 
                                    new Insets( 0, 0, 5, 0 ), 
                                    0, 0 ) );
        
        // A weightx of 1.0 gives this input column all the extra width.
        add(fromInput,
            new GridBagConstraints( 1,step, 
                                    1,1, 
                                    1.0, 0.0,
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.HORIZONTAL, 
                                    new Insets( 0, 5, 5, 5 ), 
                                    0, 0 ) );
        
        // Fill NONE keeps the check box at its natural size.
        add(fromInclusiveBox,
            new GridBagConstraints( 2,step, 
                                    1,1, 
                                    0.0, 0.0,
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.NONE, 
                                    new Insets( 0, 0, 5, 0 ), 
                                    0, 0 ) );

        // row 2
        step = 1;
        add(toLabel, 
            new GridBagConstraints( 0,step, 
                                    1,1, 
                                    0.0, 0.0,
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.HORIZONTAL, 
                                    new Insets( 0, 0, 5, 0 ), 
                                    0, 0 ) );
        
        add(toInput,
            new GridBagConstraints( 1,step, 
                                    1,1, 
                                    1.0, 0.0,
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.HORIZONTAL, 
                                    new Insets( 0, 5, 5, 5 ), 
                                    0, 0 ) );
        
        add(toInclusiveBox,
            new GridBagConstraints( 2,step, 
                                    1,1, 
                                    0.0, 0.0,
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.NONE, 
                                    new Insets( 0, 0, 5, 0 ), 
                                    0, 0 ) );

        //---Listeners
        
        fromInput.addDocumentListener( new DocumentListener() {
            // changedUpdate reports attribute changes, which do not alter the text that
            // updateComboText reads.
            public void changedUpdate( DocumentEvent e ) { /* not required*/ }
            public void insertUpdate( DocumentEvent e ) {
                updateComboText();
            }
            public void removeUpdate( DocumentEvent e ) {
                updateComboText();
            }
        } );
        
        toInput.addDocumentListener( new DocumentListener() {
            public void changedUpdate( DocumentEvent e ) { /* not required*/ }
            public void insertUpdate( DocumentEvent e ) {
                updateComboText();
            }
            public void removeUpdate( DocumentEvent e ) {
                updateComboText();
            }
        } );
        
        // An ActionListener fires on user clicks, not on setSelected calls, so the combo listener
        // setting these boxes does not trigger this.
        toInclusiveBox.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                updateComboText();
            }
        } );
        
        fromInclusiveBox.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                updateComboText();
            }
        } );

        //---Combo in the row below the inputs
        step = 2;
        if (valueCombo != null) {
            add(valueCombo,
                new GridBagConstraints( 0,step, 
                                        3,1, 
                                        1.0, 0.0,
                                        GridBagConstraints.NORTH, 
                                        GridBagConstraints.HORIZONTAL, 
                                        new Insets( 0, 0, 0, 0 ), 
                                        0, 0 ) );
        }
    }
    
    
    /**
     * Method getRangeValue.  
     * @return the range of the current input
     * @throws Exception if an input can not be read
     * 
     */
    public DateRangeValue getRangeValue() throws Exception {
        // A read failure or a non-DateValue input throws out of this method; getTitle turns it
        // into its message.
        DateValue lower = (DateValue)fromInput.getPromptValue();
        DateValue upper = (DateValue)toInput.getPromptValue();
        
        // The range takes its type from the lower bound only.
        return new DateRangeValue( 
                    lower,
                    upper,
                    fromInclusiveBox.isSelected(), 
                    toInclusiveBox.isSelected(), 
                    lower.getType() );
    }

    
    /**
     * Method getRangeError.  
     * @return the error message of the range check, or null
     * 
     */
    public String getRangeError() {
        // Any failure, including a cast failure, is reported as the exception's message instead of
        // being thrown.
        try {
            DateValue lower = (DateValue)fromInput.getPromptValue();
            DateValue upper = (DateValue)toInput.getPromptValue();
            
            // Only the prompt type modulo 128 is passed to the range check; for example, a type of
            // 130 is checked as 2.
            int type =  promptData.getType() % 128;
            
            // Whatever checkRange returns, including null, becomes the result.
            return ViewerUtils.checkRange( lower.getValue(), upper.getValue(), type );
        }
        catch (Exception e) {
            return e.getMessage();
        }
    }
    
    
    /**
     * Method getTitle. Perform bounds checking here. 
     * @return the error message, or null if the input is valid
     * 
     */
    public String getTitle() {
        try {
            // getRangeValue runs first, so an unreadable input ends here with its exception
            // message, before any limit check.
            DateRangeValue rv = getRangeValue();
            String rangeError = getRangeError();
   
            // The lower bound is checked before the upper one, and both failures give the same
            // text with the allowed min and max appended.
            if ( !promptData.isWithinLimits(fromInput.getPromptValue())) {
                return Messages.getMsg("prompt.isnt_within_limits") + promptData.getMinMaxText();
            }
            
            if ( !promptData.isWithinLimits(toInput.getPromptValue())) {
                return Messages.getMsg("prompt.isnt_within_limits") + promptData.getMinMaxText();
            }
            
            // The range check runs only after both bounds are within limits.
            if ( rangeError != null ) {
                return rangeError;
            }
            
            //---Input is correct and within bounds
            
            promptData.setSetValues( rv );
            
            // Returning null means the input is valid and rv has just been handed to promptData.
            return null;
        }
        catch (Exception e) {
            // Also catches failures from the limit checks and from setSetValues.
            return e.getMessage();
        }
    }
    
    
    /**
     * Builds "from to to" text, where an underscore before or after "to" marks an exclusive bound.
     * For inputs "A" and "B": both inclusive gives "A to B", only the lower exclusive gives "A _to
     * B", and both exclusive gives "A _to_ B".
     */
    void updateComboText() {     
        String fromStr = fromInput.getText() + " ";
        if ( fromInclusiveBox.isSelected() == false ) fromStr += "_";
        fromStr += "to";
        if ( toInclusiveBox.isSelected() == false ) fromStr += "_";
        fromStr += " ";
        String propName = fromStr + toInput.getText();
        
        // The listener is detached because comboListener casts the selected item to
        // DateRangeValue, and this String would fail that cast.
        valueCombo.removeItemListener( comboListener );
        // The text is not in the combo's list, so the combo must be editable to accept it as the
        // selection.
        valueCombo.setEditable(true);
        valueCombo.setSelectedItem( propName ); 
        valueCombo.setEditable(false); 
        valueCombo.addItemListener( comboListener );
    }
    /*
     * (non-Javadoc)
     * @see com.inet.viewer.PromptComponent#getPanel()
     */
    public JPanel getPanel() {
        // The panel is its own prompt component, so the host receives this instance.
        return this;
    }

}
