package com.inet.viewer;

import java.util.Iterator;
import java.util.Vector;

/**
 * A PromptValueList is the representation of a list of prompt answers.
 *
 */
class PromptValueList extends PromptValue {

	/**
	 * Stays empty for the define-value constructor. The other constructor replaces it.
	 */
	private Vector values = new Vector();

    /**
     * Create a PromptValueList for the specified list with answers.
     * @param pVector vector with PromptValue objects (may be an empty vector, but not null)
     * @param description the prompt description
     * @param structureID the structure id of the prompt command
     */
    public PromptValueList( Vector pVector, String description, int structureID ) {
		super( description, structureID );
		// The caller's vector is kept by reference, so later changes to it show up in this list.
		values = pVector;
	}

    /**
     * Create a PromptValueList to use it as a define prompt value.
     * @param structureID the structure id of the prompt command
     */
    public PromptValueList( int structureID ) {
        super( structureID );
	}

    @Override
	public String toString() {
		String sValue = ""; //$NON-NLS$
		if( isOnlyDescription() ) {
			if( sValue.length() > 0 ) {
				sValue += " - "; //$NON-NLS$
			}
			sValue = getDescription();
		} else {
			sValue = getValueString();
		}
		return sValue;
	}

    @Override
	public String getValueString() {
		StringBuffer sb = new StringBuffer( "[" ); //$NON-NLS$
		Iterator it = getValues().iterator();
		while( it.hasNext() ) {
			PromptValue value = (PromptValue) it.next();
			if( value != null ) {
				sb.append( value.toString() ).append( "," ); //$NON-NLS$
			}
		}
		sb.append( "]" ); //$NON-NLS$
		return sb.toString();
	}

    /**
     * Return the prompt answer as a vector with PromptValue objects
     * @return Object the prompt value
     */
    @Override
	public Object getValue() {
		return getValues();
	}

    @Override
	void initialize() {
	}

	/**
     * Return the string representation of the preview the prompt values.
     * The string starts with '[' and ends with ']'. In between are the
     * PromptValue objects.
     * @return the string representation, also if it is empty "[]"
     */
    @Override
	public String getStringRepresentation() {
		Iterator it = getValues().iterator();
		StringBuffer sb = new StringBuffer( "[" ); //$NON-NLS$
		while( it.hasNext() ) {
			PromptValue value = (PromptValue) it.next();
			if( value != null ) {
				sb.append( value.getStringRepresentation() );
			} else {
				sb.append( "null" ); //$NON-NLS$
			}
			sb.append( "," ); //$NON-NLS$
		}
		if( sb.length() == 1 ) {
			return "[]"; //$NON-NLS$
		} else {
			sb.setCharAt( sb.length() - 1, ']' );
		}
		return sb.toString();
	}

    @Override
    public Object getSQLTypedValue() {
        // A list has no single SQL-typed value, so this is always null.
        return null;
    }

	Vector getValues() {
		return values;
	}
}
