/*
 * Converts prompt entries and prompt value strings into text for a viewer script.
 * writePromptsScript emits a JavaScript array with one object per entry, and buildParseScript
 * chains parse calls per entry. The remaining static methods take apart single value strings:
 * quoted values, bracketed lists, and ranges joined by a standalone "to". No method keeps state
 * between calls.
 */
package com.inet.report;

import com.inet.report.serverutilities.ServerStringUtils;
import com.inet.report.util.ByteWriter;

import java.util.StringTokenizer;
import java.util.Vector;

public final class PromptValues
{

    /**
     * Generates a Script to make the Parameterobjects accessible
     * by the Viewer.
     * @param bw ByteWriter to write the script to.
     * @param enums array of the prompts
     */
    public static final void writePromptsScript( ByteWriter bw, PromptEntry[] enums )
    {
        // With no entries, the output is "var prompts = [" followed by "]", an empty array;
        // otherwise the first object's brace opens here and each later one opens in the separator
        // at the end of the loop.
        bw.write( enums.length > 0 ? "var prompts = [\n{" : "var prompts = [\n" );
        for( int i = 0; i < enums.length; i++ )
        {
            // Each key pairs with the entry field written beside it, e.g. discrete carries
            // multiSelect, range carries readOnly and multi carries hidden.
            bw.write( "\"discrete\":" + enums[i].multiSelect + ",\n" );
            bw.write( "\"range\":" + enums[i].readOnly + ",\n" );
            bw.write( "\"multi\":" + enums[i].hidden + ",\n" );
            // maxLength is written inside quotes, so the value type reaches the script as a
            // string.
            bw.write( "\"valueType\":\"" + enums[i].maxLength + "\",\n" );
            bw.write( "\"borderLow\":\"" + ServerStringUtils.escape( enums[i].defaultValue ) + "\",\n" );
            bw.write( "\"borderHigh\":\"" + ServerStringUtils.escape( enums[i].hint ) + "\",\n" );
            // Text fields are escaped; flags and numbers are written as they
            // are.
            bw.write( "\"names\":\"" + ServerStringUtils.escape( enums[i].fontName ) + "\",\n" );
            bw.write( "\"onlyDescs\":" + enums[i].required + ",\n" );
            bw.write( "\"value\":\"" + ServerStringUtils.escape( enums[i].pattern ) + "\",\n" );
            bw.write( "\"defaultValue\": [\"" );
            // Options become a quoted, comma separated list; an empty options array yields [""], a
            // list holding one empty string.
            for( int h = 0; h < enums[i].options.length; h++ )
            {
                bw.write( ServerStringUtils.escape( enums[i].options[h] ) );

                if( h < enums[i].options.length - 1 )
                {
                    bw.write( "\",\"" );
                }
            }
            bw.write( "\"],\n" );

            bw.write( "\"description\": [\"" );
            for( int j = 0; j < enums[i].values.length; j++ )
            {
                // A null value is written as the word null inside the quotes, giving the string
                // "null" rather than a JavaScript null.
                if( enums[i].values[j] != null )
                {
                    bw.write( ServerStringUtils.escape( enums[i].values[j] ) );
                }
                else
                {
                    bw.write( "null" );
                }
                if( j < enums[i].values.length - 1 )
                {
                    bw.write( "\",\"" );
                }

            }
            bw.write( "\"]" );
            // Objects are separated by a comma and a blank line; the last one closes without a
            // comma.
            if( i < enums.length - 1 )
            {
                bw.write( "},\n\n{" );
            }
            else
            {
                bw.write( "}\n\n" );
            }
        }
        bw.write( "]\n" );
    }

    /**
     * Takes the first option as the default, strips one pair of surrounding single quotes and
     * escapes it; a null first option gives the empty string. Example: 'abc' gives abc.
     */
    public static final String getDefaultValue( PromptEntry prompt )
    {
        String result = "";
        if( prompt.options[0] != null )
        {
            boolean isText = false;
            if( prompt.options[0].startsWith( "'" ) && prompt.options[0].endsWith( "'" ) )
            {
                isText = true;
            }
            if( isText )
            {
                result += ServerStringUtils.escape( prompt.options[0].substring( 1, prompt.options[0].length() - 1 ) );
            }
            else
            {
                result += ServerStringUtils.escape( prompt.options[0] );
            }
        }
        else
        {
            result += "";
        }
        return result;
    }

    /**
     * Returns the index of the first "to" that is not part of a word, or -1.
     */
    private static int indexOfTo( String value )
    {
        // A match counts only with no letter or digit on either side, so underscores and spaces
        // act as separators. Example: "toto" gives -1 since both matches touch letters, and
        // "1_to_5" gives 2.
        int i = value.indexOf( "to" );
        while( i > -1 )
        {
            boolean before = i == 0 || !Character.isLetterOrDigit( value.charAt( i - 1 ) );
            boolean after = i + 2 >= value.length() || !Character.isLetterOrDigit( value.charAt( i + 2 ) );
            if( before && after )
            {
                return i;
            }
            i = value.indexOf( "to", i + 1 );
        }
        return -1;
    }

    /**
     * Splits at the first "to" that is not part of a word, after removing outer quotes. Example:
     * "'a' to 'b'" gives "a" and "b", and "1_to_5" gives "1" and "5". Without "to" the value is
     * both bounds.
     */
    public static final String[] splitRange( String value )
    {
        // The first search only decides the path; the index is searched again after the outer
        // quotes are stripped, because stripping shifts it by one.
        if( indexOfTo( value ) == -1 )
        {
            if( value.startsWith( "'" ) && value.endsWith( "'" ) )
            {
                value = value.substring( 1, value.length() - 1 );
            }
            return new String[]{value, value};
        }
        else
        {
            if( value.startsWith( "'" ) && value.endsWith( "'" ) )
            {
                value = value.substring( 1, value.length() - 1 );
            }
        }
        int sep = indexOfTo( value );
        String min = value.substring( 0, sep );
        // Separators are trimmed from the end of the lower bound in a fixed order: one underscore,
        // one space, two quotes, one quote. Example: "'a' to 'b'" is stripped to "a' to 'b", and
        // its lower part "a' " becomes "a".
        if( min.endsWith( "_" ) )
        {
            min = min.substring( 0, min.length() - 1 );
        }
        if( min.endsWith( " " ) )
        {
            min = min.substring( 0, min.length() - 1 );
        }
        if( min.endsWith( "''" ) )
        {
            min = min.substring( 0, min.length() - 2 );
        }
        if( min.endsWith( "'" ) )
        {
            min = min.substring( 0, min.length() - 1 );
        }

        // The upper bound starts after the two letters and is trimmed at its front in the same
        // order, so " 'b" becomes "b".
        String max = value.substring( sep + 2, value.length() );
        if( max.startsWith( "_" ) )
        {
            max = max.substring( 1, max.length() );
        }
        if( max.startsWith( " " ) )
        {
            max = max.substring( 1, max.length() );
        }
        if( max.startsWith( "''" ) )
        {
            max = max.substring( 2, max.length() );
        }
        if( max.startsWith( "'" ) )
        {
            max = max.substring( 1, max.length() );
        }

        return new String[]{min, max};
    }

    /**
     * Splits the text between the outer brackets at commas, rejoining tokens while a token opened
     * with a single quote has not closed, then drops those quotes. Example: "['a,b','c']" gives
     * "a,b" and "c".
     */
    private static String[] parseArray( String value )
    {
        if( !value.startsWith( "[" ) && !value.endsWith( "]" ) )
        {
            return null;
        }
        value = new String( value.substring( 1, value.length() - 1 ) ); // Cut the Brackets
        Vector arr = new Vector();
        StringTokenizer st = new StringTokenizer( value, "," );
        while( st.hasMoreTokens() )
        {
            String token = new String( st.nextToken() );
            if( token.startsWith( "'" ) && !token.endsWith( "'" ) )
            { // we have a String with Comma
                do
                {
                    String token2 = new String( st.nextToken() );
                    token = token + "," + token2;
                }
                while( !token.endsWith( "'" ) );
            }
            if( token.startsWith( "'" ) && token.endsWith( "'" ) )
            {
                token = token.substring( 1, token.length() - 1 );
            }

            arr.add( token );
        }
        String[] result = new String[0];
        result = (String[])arr.toArray( result );
        return result;
    }

    /**
     * Reduces a prompt value to one escaped string: the first element of a bracketed list, the
     * lower bound of a range, or the discrete value without its quotes; an empty value or two
     * single quotes give the empty string.
     */
    public static final String formatPromptValue( String value )
    {
        String result = "";

        if( value.equals( "''" ) || value.equals( "" ) )
        {
            // return always an empty String
            return result;
        }
        else if( value.startsWith( "[" ) && value.endsWith( "]" ) ) // Array of Values selected
        {
            System.out.println( "Array" + value );
            String[] val = parseArray( value );
            // An empty list gives the empty string.
            result += val.length > 0 ? ServerStringUtils.escape( val[0] ) : "";
        }
        else if( indexOfTo( value ) > -1 ) // NV is a Range
        {
            System.out.println( "Range" + value );
            // Example: "'1' to '9'" gives 1.
            String[] range = splitRange( value );
            result += ServerStringUtils.escape( range[0] );
        }
        else
        { // NV is a discrete Value
            if( value.startsWith( "'" ) && value.endsWith( "'" ) )
            {
                System.out.println( "Discrete" + value );
                value = value.substring( 1, value.length() - 1 );
                result += ServerStringUtils.escape( value );
            }
            else
            {
                System.out.println( "Discrete" + value );
                result += ServerStringUtils.escape( value );
            }

        }

        return result;
    }

    /**
     * Removes a leading block enclosed in two # signs: "#id#Name" gives "Name". Without a second
     * #, only the first character is removed, since indexOf returns -1 and the substring then
     * starts at 0.
     */
    public static final String stripHashPrefix( String value )
    {
        String result;

        if( !value.startsWith( "#" ) )
        {
            return value;
        }
        result = value.substring( 1 );
        result = result.substring( result.indexOf( "#" ) + 1 );
        return result;
    }

    /**
     * Builds one string of script calls, each preceded by a semicolon and ending with
     * updateAllRange(). Example: one entry with readOnly true and maxLength 10 gives
     * ;parseFromTime('0','from');parseFromTime('0','to');parseToRange('0','range');updateAllRange().
     */
    public static final String buildParseScript( PromptEntry[] enums )
    {
        String temp = "";

        for( int i = 0; i < enums.length; i++ )
        {
            PromptEntry prompt = enums[i];

            // For maxLength 15, 10 or 9, readOnly adds the from and to parsing and multiSelect
            // adds the discrete parsing; the range call depends on readOnly alone.
            if( prompt.maxLength == 15 || prompt.maxLength == 10 || prompt.maxLength == 9 )
            {
                if( prompt.readOnly )
                {
                    temp += ";";
                    temp += "parseFromTime('" + i + "','from')";
                    temp += ";";
                    temp += "parseFromTime('" + i + "','to')";
                }
                if( prompt.multiSelect )
                {
                    temp += ";";
                    temp += "parseFromTime('" + i + "','discrete')";
                }

            }

            if( prompt.readOnly )
            {
                temp += ";";
                temp += "parseToRange('" + i + "','range')";
            }
        }
        // With no entries, the result is just ;updateAllRange().
        temp += ";";
        temp += "updateAllRange()";
        return temp;
    }
}
