/*
 * Builds a widget's appearance entry for one key, such as N or D, from the streams added by
 * addState. With one stream the key maps straight to that stream's indirect reference. With
 * several it maps to a subdictionary keyed by the normalized export value for the On stream and by
 * Off for the others. writeEntries gives the same output so an annotation can write it inside its
 * own dictionary.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStreamObject;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class AppearanceDict extends PdfStreamObject {

    private String stateName = "N";

    /**
     * Created by the first addState call; while it is null or empty, writeAttributes writes
     * nothing.
     */
    private List<AppearanceStream> states;

    private String onValue;

    public AppearanceDict( PdfDocument doc, String onValue, String initialState ) {
        super( doc, PdfObject.WriteMode.DIRECT );
        this.onValue = onValue;
        stateName = initialState;
    }

    @Override
    protected void writeAttributes( MemoryStream stream ) {
        if( states == null || states.size() == 0 ) {
            return;
        }
        stream.writeASCII( "/" + stateName );
        // One state, e.g. object 12 under N, gives /N 12 0 R with no state names.
        if( states.size() == 1 ) {
            stream.write( ' ' );
            stream.writeIntAsString( states.get( 0 ).getObjectNumber() );
            stream.writeASCII( " 0 R" );
        } else {
            stream.writeASCII( "<<" );
            for( int i = 0; i < states.size(); i++ ) {
                stream.write( '/' );
                // Only a stream named exactly On gets the export value; every other name,
                // including an empty one, is written as Off.
                if( states.get( i ).getStateName().equals( "On" ) ) {
                    stream.writeASCII( normalize( onValue ) );
                } else {
                    stream.writeASCII( "Off" );
                }
                stream.write( ' ' );
                stream.writeIntAsString( states.get( i ).getObjectNumber() );
                stream.writeASCII( " 0 R" );
            }
            stream.writeASCII( ">>" );
        }
    }

    public void addState( AppearanceStream form ) {
        if( states == null ) {
            states = new ArrayList<AppearanceStream>();
        }
        states.add( form );
    }

    public List<AppearanceStream> getForms() {
        return states;
    }

    public void writeEntries( MemoryStream stream ) {
        writeAttributes( stream );
    }

    public String getOnValue() {
        return onValue;
    }

    /**
     * Turns the export value into a PDF name body. Null or blank becomes Yes, whitespace is
     * dropped, and control characters, # and delimiters become # plus two hex digits, e.g. "A /B"
     * gives A#2FB.
     */
    private String normalize( String str ) {
        if( str == null || str.trim().length() == 0 ) {
            return "Yes";
        }
        StringBuilder string = new StringBuilder();
        for( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            if( Character.isWhitespace( ch ) ) {
                continue;
            }
            if( ch < 0x21 || ch == '#' || "()<>[]{}/%".indexOf( ch ) >= 0 ) {
                string.append( '#' );
                if( ch < 0x10 ) {
                    string.append( '0' );
                }
                string.append( Integer.toHexString( ch ).toUpperCase() );
            } else {
                string.append( ch );
            }
        }
        return string.toString();
    }

}
