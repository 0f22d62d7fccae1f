package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Action for submitting a form to an external form processor.
 *
 */
public class SubmitFormAction extends FormAction
{

    private String formUrl;

    /**
     * Create SubmitFormAction with form URL.
     * @param document owner of the action model object
     * @param options parameters and flags
     * @param actionUrl URL passed as 'F' key in action dictionary
     */
    public SubmitFormAction( PdfDocument document, int options, @Nonnull String actionUrl )
    {
        super( document, options );
        this.formUrl = actionUrl;
    }

    @Override
    protected void writeActionEntries( MemoryStream stream )
    {
        super.writeActionEntries( stream );
        // The action dictionary is opened by the superclass, and this method closes it with >>
        // below, so no entry may be written after that.
        stream.writeASCII( "/S/SubmitForm" );

        // F = action url
        stream.writeASCII( "/F<</F(" );
        // A URL that contains ( ) or \ is escaped, so the literal string stays balanced.
        stream.writeASCII( escapeLiteral( formUrl ) );
        stream.write( ')' );
        stream.writeASCII( "/FS/URL>>" ); // file specification of type URL

        // close the action dictionary
        stream.writeASCII( ">>" );

        stream.write( '\n' );
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     * @param text the text, can be null
     * @return the escaped text
     */
    private static String escapeLiteral( String text )
    {
        if( text == null )
        {
            return text;
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c == '(' || c == ')' || c == '\\' )
            {
                sb.append( '\\' );
            }
            sb.append( c );
        }
        return sb.toString();
    }
}
