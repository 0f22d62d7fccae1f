package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

/**
 * This class is the panel for a single prompt. It contains the input component with the list of possible values.
 */
public class PromptPanel extends JPanel implements PromptComponent, PromptValueProvider
{

    /**
     * store the data for that prompt
     */
    protected PromptData promptData;

    /**
     * Input component built by buildUi; the field is only assigned there, so it is null until the
     * constructor has run it.
     */
    protected PromptInputPanel input;

    /**
     * Handed unchanged to the PromptInputPanel constructor.
     */
    private final boolean multiValued;

    /**
     * Creates a Panel containing the input component for the given prompt.
     * @param dialog dialog
     * @param promptData data
     * @param multiValued passed to the input component
     */
    public PromptPanel( JDialog dialog, PromptData promptData, boolean multiValued )
    {
        // Both fields must be assigned before buildUi, which reads promptData and multiValued.
        this.promptData = promptData;
        this.multiValued = multiValued;

        buildUi();
    }

    /**
     * Builds the input, fills it with the default values and applies the preset value. A preset
     * TypedPromptValue is mapped onto its list entry, a preset range selects nothing, and a preset
     * list or a multi-value prompt without preset starts with an empty value of the prompt type.
     */
    void buildUi()
    {
        setLayout( new BorderLayout( 5, 5 ) );

        // The popup is shown when there are default values, or for type 8 even when there are
        // none.
        final boolean showPopup = ( promptData.getDefaultValueList() != null && promptData.getDefaultValueList().size() > 0 )
            || promptData.type == 8;
        // check if prompt is simple text input
        boolean simpleInput = promptData.minValue == null && !promptData.isRange
            && !promptData.isMultipleAllowed() && promptData.isChangeable()
            && promptData.getType() == 11;
        // add list with the default values of the prompt
        input = new PromptInputPanel( showPopup, promptData.getEditMask().equalsIgnoreCase( "password" ),
                                      promptData.getType(), simpleInput, multiValued );
        // Must run after input is created because addItems calls input.addChoice. It walks the
        // list without a null check, so it is only called when a default value list exists.
        if( promptData.getDefaultValueList() != null )
        {
            addItems( promptData.getDefaultValueList() );
        }
        input.setColumns( 15 );
        input.setToolTipText( MessageLookup.getMessage( "prompt.enter_prompt" ) );
        add( input, BorderLayout.CENTER );

        input.setEditable( promptData.isChangeable() );
        input.getInputField().setFocusable( true );
        input.getInputField().requestFocusInWindow();
        // request the focus again once the panel is shown
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                input.requestFocusInWindow();
            }
        } );

        if( promptData.setValues != null )
        {
            if( promptData.setValues instanceof TypedPromptValue )
            {
                // Swaps the preset for the equal entry of the default list so the input receives
                // the same instance it holds as a choice. If nothing matches, the preset itself
                // comes back.
                TypedPromptValue value = findMatchingValue( promptData.getDefaultValueList(),
                    (TypedPromptValue)promptData.getSetValues(), promptData.isChangeable() );
                // findMatchingValue only returns null when getSetValues() yields null; such a null
                // is applied only for type 11 without a minimum.
                if( value != null || promptData.getType() == 11
                    && promptData.minValue == null )
                {
                    // We need to await string values that have not been filtered and so don't have a row in the combo.
                    input.setPromptValue(value);
                }
            }
            else if( promptData.setValues instanceof RangePromptValue )
            {
                // Dont select value initially
            }
            else if( promptData.setValues instanceof PromptValueList )
            {
                // The list entries are not put into the input; it starts from an empty value of
                // the prompt type.
                TypedPromptValue value = new TypedPromptValue( promptData.type );
                input.setPromptValue( value );
            }
        }
        else if( promptData.multipleAllowed )
        {
            TypedPromptValue value = new TypedPromptValue( promptData.type );
            input.setPromptValue( value );
        }
        else
        {
            // With no preset and a single value allowed, the input starts empty.
            input.setPromptValue( null );
        }
    }

    /**
     * Returns the preferred width with a fixed height of 26.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        return new Dimension( d.width, 26 );
    }

    /**
     * Returns the entry of values whose value equals that of oldValue, the first match winning.
     * Range ends are only compared when changeable, as addItems only adds them as choices then,
     * and "from" is tried before "to". Returns oldValue unchanged when it is null, the list is
     * null or empty, or nothing matches.
     */
    static TypedPromptValue findMatchingValue( Vector values, TypedPromptValue oldValue, boolean changeable )
    {
        if( oldValue != null && values != null && values.size() > 0 )
        {
            int len = values.size();
            for( int i = 0; i < len; i++ )
            {
                Object ele = values.get( i );
                if( ele instanceof RangePromptValue )
                {
                    if( changeable )
                    {
                        TypedPromptValue from = ( (RangePromptValue)ele ).getFrom();
                        TypedPromptValue to = ( (RangePromptValue)ele ).getTo();
                        if( from.getValue().equals( oldValue.getValue() ) )
                        {
                            return from;
                        }
                        else if( to.getValue().equals( oldValue.getValue() ) )
                        {
                            return to;
                        }
                    }
                }
                else if( ele instanceof TypedPromptValue )
                {
                    TypedPromptValue buf = (TypedPromptValue)ele;
                    // Entries with a null value never match, and neither does an oldValue whose
                    // value is null.
                    if( buf.getValue() != null && buf.getValue().equals( oldValue.getValue() ) )
                    {
                        return buf;
                    }
                }
            }
        }

        // No match: the caller gets its own object back, never null for a non-null oldValue.
        return oldValue;
    }

    /**
     * Adds the entries of the given value list to the combobox field. This method is used to add all ranges of the lists containing
     * several ranges.
     * @param values to add.
     */
    void addItems( Vector values )
    {
        // A range contributes its two ends as separate choices, and only when the prompt is
        // changeable; otherwise it is skipped. Every other entry must be a TypedPromptValue or the
        // cast throws.
        for( int i = 0; i < values.size(); i++ )
        {
            if( values.get( i ) instanceof RangePromptValue )
            {
                if( promptData.isChangeable() )
                {
                    TypedPromptValue from = ( (RangePromptValue)values.get( i ) ).getFrom();
                    TypedPromptValue to = ( (RangePromptValue)values.get( i ) ).getTo();
                    this.input.addChoice( from );
                    this.input.addChoice( to );
                }
            }
            else
            {
                this.input.addChoice( (TypedPromptValue)values.get( i ) );
            }
        }
    }

    /**
     * Sets the <code>value</code> of the associated <code>PromptData</code> (<code>promptData</code>). If the value could not be
     * parsed, or is out of the defined range, an error message is returned instead.
     * @return null if the value was set, otherwise the error message.
     */
    public String getTitle()
    {
        // Only a value accepted by isValueValid is stored in promptData. A null value gets the
        // "enter prompt" message, any other invalid one the limits message, each followed by
        // describeRange(). A thrown exception is reported through its message instead.
        try
        {
            TypedPromptValue value;
            value = (TypedPromptValue)getPromptValue();
            if( !this.promptData.isValueValid( value ) )
            {
                String errorMessage;
                if( value == null )
                {
                    errorMessage = MessageLookup.getMessage( "prompt.enter_prompt" );
                }
                else
                {
                    errorMessage = MessageLookup.getMessage( "prompt.isnt_within_limits" );
                }
                String nearest = promptData.describeRange();
                return errorMessage + nearest;
            }
            else
            {
                this.promptData.setSetValues( value );
            }
            return null;
        }
        catch( Exception e )
        {
            return e.getMessage();
        }
    }

    /**
     * Just returns a this PanelPrompt panel.
     * @return the panel of that prompt.
     */
    public JPanel getPanel()
    {
        return this;
    }

    /**
     * Returns the desired value(s) for this prompt as <code>PromptValue</code>. The value(s) are returned as a
     * <code>TypedPromptValue</code>. If the value cannot be parsed into a correct format, an exception is thrown with the
     * corresponding message.
     * @return the parsed value(s) for this prompt
     * @exception java.lang.Exception to show an error message, if the values cannot be parsed.
     */
    public PromptValue getPromptValue() throws Exception
    {
        // The input yields a TypedPromptValue, a PromptValueList or raw input. Raw input is turned
        // into a TypedPromptValue of the prompt type, which per the contract above throws when it
        // cannot be parsed.
        TypedPromptValue value;
        Object ele = this.input.getValue();
        if( ele instanceof TypedPromptValue )
        {
            value = (TypedPromptValue)ele;
        }
        else if( ele instanceof PromptValueList )
        {
            return (PromptValue)ele;
        }
        else
        {
            if( this.input.getValue() == null )
            {
                return null;
            }
            value = new TypedPromptValue( this.promptData.getType(), this.input.getValue().toString() );
        }
        return value;
    }

    /**
     * String representation of the combo selection.
     * @return input text
     */
    String getText()
    {
        return this.input.getText();
    }

    /**
     * Adds the listener to the input component.
     */
    public void addDocumentListener( DocumentListener l )
    {
        input.addDocumentListener( l );
    }

    /**
     * Returns the input component of this prompt.
     * @return the input component
     */
    PromptInputPanel getInputField()
    {
        return input;
    }
}
