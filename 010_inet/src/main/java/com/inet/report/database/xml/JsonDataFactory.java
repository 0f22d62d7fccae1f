/*
 * Opens a JSON data source for the tree-based factory. It picks a character set from the
 * connection's content type, falling back to UTF-8, and wraps the stream in a JsonPullReader. The
 * inherited parseTree then reads from that cursor.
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
 * DataFactory for Json files.<br>
 *   {@code   { "table": [{ "row": [<br>
 *   {@code                  {"number":1,"state":"CA Los Angeles","gendar":"m"},<br>
 *   {@code                  {"number":2,"state":"US New York","gendar":"f"},<br>
 *   {@code                  {"number":3,"state":"DE Berlin","gendar":"m"},<br>
 *   {@code                  {"number":4,"state":"FR Paris","gendar":"f"},<br>
 *   {@code                  {"number":5,"state":"CH Geneva","gendar":"f"}<br>
 *   {@code               ] <br>
 *   {@code    }]}<br>
 */
public class JsonDataFactory extends TreeDataFactory {

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    XmlCursor openReader(URLConnection urlConnection) throws IOException {
        InputStream urlStream = urlConnection.getInputStream();
        Charset charSet;
        String contentType = urlConnection.getContentType();
        if( contentType != null ){
            // The name must come after some other text (index above zero). A content type without
            // 'charset=' uses UTF-8.
            int index = contentType.indexOf( "charset=" );
            if( index > 0 ){
                // Everything after 'charset=' up to the end of the content type is taken as the
                // name.
                String charSetName = contentType.substring( index + "charset=".length() );
                int len = charSetName.length();
                // A name is unquoted only if it is longer than two characters and starts and ends
                // with the same single or double quote. For example, "UTF-16" with its quotes (8
                // chars) becomes UTF-16.
                if( len > 2 ){
                    char q = charSetName.charAt( 0 );
                    if( q == charSetName.charAt( len - 1 ) ){
                        if( q == '\'' || q == '"' ){
                            charSetName = charSetName.substring( 1, len - 1 );
                        }
                    }
                }
                try{
                    // An unknown or malformed name makes Charset.forName throw. The read then
                    // falls back to UTF-8 instead of failing.
                    charSet = Charset.forName( charSetName );
                }catch( Exception e ){
                    charSet = StringFunctions.UTF8;
                }
            }else{
                charSet = StringFunctions.UTF8;
            }
        }else{
            charSet = StringFunctions.UTF8;
        }

        // The returned cursor's close() closes this reader and so the underlying stream.
        InputStreamReader isr = new InputStreamReader( urlStream, charSet );
        return new JsonPullReader( isr );
    }
}
