/*
 * A single-value prompt editor built around one PromptField. The constructor builds the whole
 * layout at once: it fills the field's drop-down list from the prompt's default values and
 * preselects the current value. Later, getPromptValue reads the field and turns it into a
 * PromptValue. validateValue checks that value against the prompt's limits and, only on success,
 * stores it back into the PromptData. findMatchingValue is also used statically, so that a preset
 * value maps onto the matching list entry.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

import com.inet.viewer.i18n.MessageBundle;

/**
 * Panel used to enter a single value prompt.
 *
 */

public class PromptPanel extends JPanel implements PromptComponent, PromptValueProvider
{
    //true; shows Prompt with more compact alignment.
    private final boolean compact;

    // Reference to the prompt containing this panel
    protected PromptData promptData;

    // Text field
    protected PromptField editor;

    /**
     * Creates a new PromptPanel
     * 
     * @param dialog
     *            the prompt dialog
     * @param promptData
     *            the prompt data
     * @param compact
     *            true; shows Prompt with more compact alignment.
     */
    public PromptPanel( JDialog dialog, PromptData promptData, boolean compact )
    {
        this.promptData = promptData;
        this.compact = compact;
        buildLayout();
    }

    /**
     * Builds the prompt panel GUI
     */
    void buildLayout()
    {
        setLayout( new BorderLayout( 5, 5 ) );

        // A drop-down is shown when default values exist or when the prompt type is 8, even
        // without defaults.
        final boolean displayDropDown = ( this.promptData.getDefaultValuesField() != null
            && this.promptData.getDefaultValuesField().size() > 0 ) || promptData.type == 8;

        // Simple entry needs all of these: no minimum value, no range, no multiple values, a
        // changeable prompt and type 11.
        boolean isSimpleEntry = promptData.minValue == null && !promptData.isRange && !promptData.isMultipleAllowed()
            && promptData.isChangeable() && promptData.getType() == 11;
        editor = new PromptField( displayDropDown, promptData.getEditMask().equalsIgnoreCase( "password" ),
                                  promptData.getType(), isSimpleEntry, compact );
        // Default values go into the field before the selection below, so the preset value can be
        // matched against list entries.
        if( promptData.getDefaultValuesField() != null )
        {
            loadValues( promptData.getDefaultValuesField() );
        }

        editor.setColumns( 15 );
        editor.setToolTipText( MessageBundle.getMsg( "prompt.enter_prompt" ) );

        this.add( editor, BorderLayout.CENTER );
        editor.setEditable( promptData.isChangeable() );
        editor.getInputComponent().setFocusable( true );
        editor.getInputComponent().requestFocusInWindow();

        // Focus is requested again on the event queue, so the request is repeated after the
        // current event has been handled.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                editor.requestFocusInWindow();
            }
        } );

        if( promptData.setValues != null )
        {
            //SinglePromptValue expected
            if( promptData.setValues instanceof SinglePromptValue )
            {
                // The changeable flag is passed as the compound-list flag, so the start and end
                // values of range defaults are searched only for changeable prompts.
                SinglePromptValue value = findMatchingValue( promptData.getDefaultValuesField(),
                                                             (SinglePromptValue)promptData.getPromptValueObject(),
                                                             promptData.isChangeable() );
                // A null match is passed to selectValue only for a type-11 prompt without a
                // minimum value; otherwise nothing is selected.
                if( value != null || promptData.getType() == 11 && promptData.minValue == null )
                {
                    editor.selectValue( value );
                }
            }
            else if( promptData.setValues instanceof RangePromptValue )
            {
                //nothing to set for a range value
            }
            else if( promptData.setValues instanceof MultiPromptValue )//mv expected
            {
                // A multi value cannot be shown in one field, so an empty value of the prompt's
                // type is selected in its place.
                SinglePromptValue value = new SinglePromptValue( promptData.type );
                editor.selectValue( value );
            }
        }
        else if( promptData.multipleAllowed )
        {
            SinglePromptValue value = new SinglePromptValue( promptData.type );
            editor.selectValue( value );
        }
        else
        {
            editor.selectValue( null );
        }
    }

	@Override
	public Dimension getPreferredSize() {
		// Height is pinned at 26 pixels while the width still follows the layout.
		return new Dimension(super.getPreferredSize().width, 26);
	}

    static SinglePromptValue findMatchingValue( Vector vector, SinglePromptValue value, boolean coumpoundListPrompt )
    {
        // The method returns the list's own entry whose value equals the given one, so the field
        // selects the same object it holds. For example, with entries A("x") and B("y"), the value
        // "y" returns B. With no match, a null value, or a null or empty vector, it returns the
        // argument unchanged.
        if( value != null && vector != null && vector.size() > 0 )
        {
            int size = vector.size();
            for( int i = 0; i < size; i++ )
            {
                Object data = vector.get( i );
                if( data instanceof RangePromptValue )
                {
                    // Range entries count only in compound mode, where the start value is tried
                    // before the end value; otherwise they are skipped.
                    if( coumpoundListPrompt )
                    {
                        SinglePromptValue valueStartValue = ( (RangePromptValue)data ).getStartValue();
                        SinglePromptValue end = ( (RangePromptValue)data ).getEndValue();
                        if( valueStartValue.getValue().equals( value.getValue() ) )
                        {
                            return valueStartValue;
                        }
                        else if( end.getValue().equals( value.getValue() ) )
                        {
                            return end;
                        }
                    }
                    continue;
                }
                if( !( data instanceof SinglePromptValue ) )
                {
                    continue;
                }
                SinglePromptValue valValue = (SinglePromptValue)data;
                if( valValue.getValue() == null )
                {
                    continue;
                }
                if( valValue.getValue().equals( value.getValue() ) )
                {
                    return valValue;
                }
            }
        }
        return value;
    }

    /**
     * Adds all default values to the editor field
     * 
     * @param valuesVec
     *            vector containing the default values
     */
    void loadValues( Vector valuesVec )
    {
        for( int i = 0; i < valuesVec.size(); i++ )
        {
            // A range default adds its start and end values as two separate entries, and only for
            // changeable prompts; non-changeable prompts drop range defaults entirely.
            if( valuesVec.get( i ) instanceof RangePromptValue )
            {
                if( promptData.isChangeable() )
                {
                    SinglePromptValue valueStartValue = ( (RangePromptValue)valuesVec.get( i ) ).getStartValue();
                    SinglePromptValue end = ( (RangePromptValue)valuesVec.get( i ) ).getEndValue();
                    editor.addValue( valueStartValue );
                    editor.addValue( end );
                }

            }
            else
            {
                // Any entry that is not a range must be a SinglePromptValue, because it is cast
                // without a check.
                editor.addValue( (SinglePromptValue)valuesVec.get( i ) );
            }
        }

    }

    /**
     * Validates the prompt value
     * 
     * @return error message or null
     */
    @Override
    public String validateValue()
    {
        try
        {
            // A value outside the limits is rejected, and a missing value gets the enter-a-value
            // message instead. Either way the text is followed by the prompt's range explanation.
            SinglePromptValue value = (SinglePromptValue)getPromptValue();
            if( !promptData.withinLimits( value ) )
            {
                String txt = value == null ? MessageBundle.getMsg( "prompt.enter_prompt" ) :
                    MessageBundle.getMsg( "prompt.isnt_within_limits" );

                String rangeExplanationMsg = promptData.getRangeExplanationMsg();
                return txt + rangeExplanationMsg;
            }

            // Only a value that passed the limit check is stored in the prompt data; null means no
            // error.
            promptData.setValues( value );
            return null;
        }
        catch( Exception e )
        {
            // Any exception raised while reading, converting or storing the value becomes the
            // error text shown to the user.
            return e.getMessage();
        }
    }

    /**
     * Gets the panel
     * 
     * @return this
     */
    @Override
    public JPanel getPanel()
    {
        return this;
    }

    /**
     * Gets the value of the prompt
     * 
     * @return the PromptValue
     * @throws Exception
     */
    @Override
    public PromptValue getPromptValue() throws Exception
    {
        // A single or multi value from the field is returned as it is, and a null field value
        // means nothing was entered. Any other object is wrapped: a field value "42" becomes a
        // SinglePromptValue of the prompt's type built from the text "42".
        Object value = editor.getValue();
        SinglePromptValue spv;
        if( value instanceof SinglePromptValue )
        {
            spv = (SinglePromptValue)value;
        }
        else if( value instanceof MultiPromptValue )
        {
            return (PromptValue)value;
        }
        else
        {
            if( editor.getValue() == null )
            {
                // no value entered
                return null;
            }
            else
            {
                spv = new SinglePromptValue( promptData.getType(), editor.getValue().toString() );
            }
        }
        return spv;
    }

    /**
     * Gets the text in the text field
     * 
     * @return the text
     */
    String getText()
    {
        return editor.getText();
    }

    public void addDocumentListener( DocumentListener listener )
    {
        editor.addDocumentListener( listener );
    }

    /**
     * Gets the editor field
     * 
     * @return the editor field
     */
    PromptField getEditor()
    {
        return editor;
    }

}
