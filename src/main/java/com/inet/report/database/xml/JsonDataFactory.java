/*
 * Opens a URL connection as a JSON event reader. The charset is taken from the charset parameter
 * of the content type, and UTF-8 is used when there is no content type, no parameter, or a name
 * the JVM does not know.
 */
package com.inet.report.database.xml;

import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;

/**
 * Data factory for Json files. The charset is taken from the content type, default is UTF-8.
 */
public class JsonDataFactory extends TreeDataFactory
{
    @Override
    @Nonnull
    TreeDataStreamReader getParser( URLConnection connection ) throws IOException
    {
        InputStream stream = connection.getInputStream();

        Charset charset;
        String contentType = connection.getContentType();
        if( contentType != null )
        {
            // The index must be greater than 0, so a content type that starts directly with
            // "charset=" is treated as having no charset.
            int pos = contentType.indexOf( "charset=" );
            if( pos > 0 )
            {
                // Everything after "charset=" is taken, so "application/json; charset=utf-8"
                // yields "utf-8".
                String charSetName = contentType.substring( pos + "charset=".length() );
                int len = charSetName.length();
                if( len > 2 )
                {
                    char c = charSetName.charAt( 0 );
                    // Surrounding quotes are removed only when they are the same character:
                    // "\"utf-8\"" becomes utf-8. A name of length 2 or less is passed on
                    // unchanged.
                    if( c == charSetName.charAt( len - 1 ) && (c == '\'' || c == '"') )
                    {
                        charSetName = charSetName.substring( 1, len - 1 );
                    }
                }
                try
                {
                    charset = Charset.forName( charSetName );
                }
                catch( Exception e )
                {
                    // An illegal or unsupported charset name does not fail the read; the bytes are
                    // decoded as UTF-8 instead.
                    charset = StringFunctions.UTF8;
                }
            }
            else
            {
                charset = StringFunctions.UTF8;
            }
        }
        else
        {
            charset = StringFunctions.UTF8;
        }
        InputStreamReader inputStreamReader = new InputStreamReader( stream, charset );
        return new JsonStreamReader( inputStreamReader );
    }
}
