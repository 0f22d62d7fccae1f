package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.EncodingObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure that  holds the various appearance streams
 *
 */
public class AppearanceDict extends EncodingObject {

    /**
     * The chosen value of the field; written in place of the "On" state name, after passing
     * through stripWhitespace.
     */
    private String onStateName;

    private String stateKey = "N";

    /**
     * Stays null until the first addState, so getStates can return null; writeContent treats null
     * and empty the same.
     */
    private List<AppearanceStream> states;

    /**
     * @param doc the  PDF document
     * @param onStateName the state name
     * @param stateKey N, R or D appearance key
     */
    public AppearanceDict( PdfDocument doc, String onStateName, String stateKey ) {
        super( doc, IndirectStreamObject.IndirectKind.DIRECT );
        this.onStateName = onStateName;
        this.stateKey = stateKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream out ) {
        // With no states nothing is written, not even the key, so the enclosing dictionary gets no
        // entry for this key.
        if( states == null || states.size() == 0 ) {
            return;
        }
        out.writeASCII( "/" + stateKey );

        // One state is written as a plain reference ("/N 12 0 R"); several become a sub-dictionary
        // keyed by state name ("/N<</Yes 12 0 R/Off 13 0 R>>").
        if( states.size() == 1 ) {
            out.write( ' ' );
            out.writeIntAsString( states.get( 0 ).getObjectNumber() );
            out.writeASCII( " 0 R" );
        } else {
            out.writeASCII( "<<" ); //$NON-NLS-1$
            for( int i = 0; i < states.size(); i++ ) {
                out.write( '/' );
                String stateName = states.get( i ).getStateName();
                // Only a state named exactly "On" keeps its own key, taken from the on-state name;
                // every other state name is written as "Off".
                if( stateName.equals( "On" ) ) { //$NON-NLS-1$
                    out.writeASCII( stripWhitespace( onStateName ) );
                } else {
                    out.writeASCII( "Off" ); //$NON-NLS-1$
                }
                out.write( ' ' );
                out.writeIntAsString( states.get( i ).getObjectNumber() );
                out.writeASCII( " 0 R" ); //$NON-NLS-1$
            }
            out.writeASCII( ">>" ); //$NON-NLS-1$
        }
    }

    /**
     * Add a state to this appearances structure.
     * @param as the appearance to add
     */
    public void addState( AppearanceStream as ) {
        if( states == null ) {
            states = new ArrayList<>();
        }
        states.add( as );
    }

    /**
     * Return the states
     * @return the states
     */
    public List<AppearanceStream> getStates() {
        return states;
    }

    /**
     * Write the appearance states to the given stream.
     * @param out the output stream
     */
    public void writeStates( MemoryStream out ) {
        writeContent( out );
    }

    /**
     * Get the checked state
     *
     * @return get the state name for checked
     */
    public String getOnStateName() {
        return onStateName;
    }

    /**
     * Builds a PDF name body: whitespace is dropped, and '#' and delimiters become #xx hex
     * escapes, e.g. "(a b)" gives "#28ab#29". Null or blank input gives "Yes".
     */
    private String stripWhitespace( String valueString ) {
        if( valueString == null || valueString.trim().length() == 0 ) {
            return "Yes"; //$NON-NLS-1$
        }

        StringBuilder result = new StringBuilder();
        for( int i = 0; i < valueString.length(); i++ ) {
            char current = valueString.charAt( i );
            if( Character.isWhitespace( current ) ) {
                continue;
            }
            if( "#()<>[]{}/%".indexOf( current ) >= 0 ) { //$NON-NLS-1$
                result.append( '#' );
                result.append( Character.forDigit( ( current >> 4 ) & 0xF, 16 ) );
                result.append( Character.forDigit( current & 0xF, 16 ) );
            } else {
                result.append( current );
            }
        }
        return result.toString();
    }

}
