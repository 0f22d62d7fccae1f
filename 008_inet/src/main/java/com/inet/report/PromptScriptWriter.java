package com.inet.report;

import com.inet.report.util.PdfBuffer;
import com.inet.report.util.ScriptEscaper;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class writes the script parts of the page prompt viewer as text.
 */
public class PromptScriptWriter {

    /**
     * Write the array with {@link PromptDescriptor}s to the PdfBuffer
     * 
     * @param out the PdfBuffer to write to
     * @param descriptors the descriptors to write
     */
    public static final void writePrompts( PdfBuffer out, PromptDescriptor[] descriptors ) {
        // The output is a script array literal; each descriptor becomes one object, and string
        // fields go through ScriptEscaper inside double quotes.
        out.append( "var prompts = [\n{" );
        for( int i = 0; i < descriptors.length; i++ ) {
            out.append( "\"discrete\":" + descriptors[ i ].discrete + ",\n" );
            out.append( "\"range\":" + descriptors[ i ].range + ",\n" );
            out.append( "\"multi\":" + descriptors[ i ].multi + ",\n" );
            out.append( "\"valueType\":\"" + descriptors[ i ].valueType + "\",\n" );
            out.append( "\"borderLow\":\"" + ScriptEscaper.escape( String.valueOf( descriptors[ i ].borderLow ) ) + "\",\n" );
            out.append( "\"borderHigh\":\"" + ScriptEscaper.escape( String.valueOf( descriptors[ i ].borderHigh ) ) + "\",\n" );
            out.append( "\"names\":\"" + ScriptEscaper.escape( descriptors[ i ].names ) + "\",\n" );
            out.append( "\"onlyDescs\":" + descriptors[ i ].onlyDescs + ",\n" );
            out.append( "\"value\":\"" + ScriptEscaper.escape( String.valueOf( descriptors[ i ].value ) ) + "\",\n" );
            // An empty defaultValues array still writes [""], a list with one empty string.
            out.append( "\"defaultValue\": [\"" );
            for( int j = 0; j < descriptors[ i ].defaultValues.length; j++ ) {
                out.append( ScriptEscaper.escape( descriptors[ i ].defaultValues[ j ] ) );
                if( j < descriptors[ i ].defaultValues.length - 1 ) {
                    out.append( "\",\"" );
                }
            }
            out.append( "\"],\n" );

            out.append( "\"description\": [\"" );
            for( int j = 0; j < descriptors[ i ].descriptions.length; j++ ) {
                if( descriptors[ i ].descriptions[ j ] != null ) {
                    out.append( ScriptEscaper.escape( descriptors[ i ].descriptions[ j ] ) );
                } else {
                    // A null description is written as the quoted string "null", not as a script
                    // null.
                    out.append( "null" );
                }
                if( j < descriptors[ i ].descriptions.length - 1 ) {
                    out.append( "\",\"" );
                }
            }
            out.append( "\"]" );

            if( i < descriptors.length - 1 ) {
                // Next prompt follows, so ...
                out.append( "},\n\n{" );
            } else {
                out.append( "}\n\n" );
            }
        }
        out.append( "]\n" );
    }

    /**
     * Returns the escaped first default value without enclosing single quotes.
     * 
     * @param descr the {@link PromptDescriptor} with prompt
     * @return the escaped String to use it in the script
     */
    public static final String getDefaultValueText( PromptDescriptor descr ) {
        String sb = "";

        // Only the first default value is used; a missing one gives an empty string, and an empty
        // array throws.
        if( descr.defaultValues[ 0 ] != null ) {
            if( descr.defaultValues[ 0 ].startsWith( "'" ) && descr.defaultValues[ 0 ].endsWith( "'" ) ) {
                sb += ScriptEscaper.escape( descr.defaultValues[ 0 ].substring( 1, descr.defaultValues[ 0 ].length() - 1 ) );
            } else {
                sb += ScriptEscaper.escape( descr.defaultValues[ 0 ] );
            }
        } else {
            sb += "";
        }

        return sb;
    }

    /**
     * Splits a range value to a array
     * 
     * @param s the string to split
     * @return a array with the splited value 0 means "from", 1 means "to"
     */
    public static final String[] splitRange( String s ) {
        // A value without "to" is a single value and is returned as both from and to, e.g. "'a'"
        // gives {"a","a"}.
        if( s.indexOf( "to" ) == -1 ) {
            if( s.startsWith( "'" ) && s.endsWith( "'" ) ) {
                s = s.substring( 1, s.length() - 1 );
            }
            return new String[] { s, s };
        }

        if( s.startsWith( "'" ) && s.endsWith( "'" ) ) {
            s = s.substring( 1, s.length() - 1 );
        }
        int sep = indexOfTo( s );
        if( sep == -1 ) {
            sep = s.indexOf( "to" );
        }
        // from
        String fromV = s.substring( 0, sep );
        // Separators are stripped in a fixed order: underscore, space, two quotes, one quote, e.g.
        // "'1' to '5'" gives "1" and "5".
        if( fromV.endsWith( "_" ) ) {
            fromV = fromV.substring( 0, fromV.length() - 1 );
        }
        if( fromV.endsWith( " " ) ) {
            fromV = fromV.substring( 0, fromV.length() - 1 );
        }
        if( fromV.endsWith( "''" ) ) {
            fromV = fromV.substring( 0, fromV.length() - 2 );
        }
        if( fromV.endsWith( "'" ) ) {
            fromV = fromV.substring( 0, fromV.length() - 1 );
        }

        // to
        String toV = s.substring( sep + 2, s.length() );

        if( toV.startsWith( "_" ) ) {
            toV = toV.substring( 1, toV.length() );
        }
        if( toV.startsWith( " " ) ) {
            toV = toV.substring( 1, toV.length() );
        }
        if( toV.startsWith( "''" ) ) {
            toV = toV.substring( 2, toV.length() );
        }
        if( toV.startsWith( "'" ) ) {
            toV = toV.substring( 1, toV.length() );
        }

        return new String[] { fromV, toV };
    }

    /**
     * Returns the index of the first "to" that is not part of a word, or -1.
     * 
     * @param s the string to search
     * @return the index or -1
     */
    private static int indexOfTo( String s ) {
        int i = s.indexOf( "to" );
        while( i > -1 ) {
            boolean before = i == 0 || !Character.isLetterOrDigit( s.charAt( i - 1 ) );
            boolean after = i + 2 >= s.length() || !Character.isLetterOrDigit( s.charAt( i + 2 ) );
            if( before && after ) {
                return i;
            }
            i = s.indexOf( "to", i + 1 );
        }
        return -1;
    }

    /**
     * Splits a value list to a string array.
     * 
     * @param parseVL the value list
     * @return the splitted data to a array
     */
    public static final String[] parseValueList( String parseVL ) {
        // Returns null only when neither bracket is present; one missing bracket still cuts the
        // first and last character.
        if( !parseVL.startsWith( "[" ) && !parseVL.endsWith( "]" ) ) {
            return null;
        }
        String sVL = new String( parseVL.substring( 1, parseVL.length() - 1 ) );
        Vector<String> v = new Vector<String>();

        StringTokenizer st = new StringTokenizer( sVL, "," ); // Strings may contains inner ,
        while( st.hasMoreTokens() ) {
            String sCurrentValue = new String( st.nextToken() );
            // A token that opens a quote without closing it is joined with the following tokens
            // until one ends in a quote, so commas inside quotes survive; an unclosed quote throws
            // NoSuchElementException.
            if( sCurrentValue.startsWith( "'" ) && !sCurrentValue.endsWith( "'" ) ) { // for quoted Strings
                String sFollowingValue;
                do {
                    sFollowingValue = new String( st.nextToken() );
                    sCurrentValue += "," + sFollowingValue;
                } while( !sFollowingValue.endsWith( "'" ) );
            }
            if( sCurrentValue.startsWith( "'" ) && sCurrentValue.endsWith( "'" ) ) {
                sCurrentValue = sCurrentValue.substring( 1, sCurrentValue.length() - 1 );
            }
            v.add( sCurrentValue );
        }
        return v.toArray( new String[0] );
    }

    /**
     * Formats the value text.
     * 
     * @param vt the value text
     * @return the formatted text
     */
    public static final String formatValueText( String vt ) {
        String sRet = "";

        // Both an empty string and an empty quoted string give an empty result.
        if( vt.equals( "''" ) || vt.equals( "" ) ) {
            return sRet;
        }

        // Lists and ranges show only their first value.
        if( vt.startsWith( "[" ) && vt.endsWith( "]" ) ) {
            sRet += ScriptEscaper.escape( parseValueList( vt )[ 0 ] );
        } else if( indexOfTo( vt ) > -1 ) {
            sRet += ScriptEscaper.escape( splitRange( vt )[ 0 ] );
        } else if( vt.startsWith( "'" ) && vt.endsWith( "'" ) ) {
            sRet += ScriptEscaper.escape( vt.substring( 1, vt.length() - 1 ) );
        } else {
            sRet += ScriptEscaper.escape( vt );
        }

        return sRet;
    }

    /**
     * Removes a leading prefix that is enclosed in '#' characters.
     * 
     * @param content the content.
     * @return the content without the prefix
     */
    public static final String stripHashPrefix( String content ) {
        if( !content.startsWith( "#" ) ) {
            return content;
        }
        String s = content.substring( 1 );
        // With no closing '#' indexOf gives -1, so only the leading '#' is removed.
        return s.substring( s.indexOf( "#" ) + 1 );
    }

    /**
     * Builds a script that parses the time values of the prompts with a time value type
     * and the range values of the range prompts.
     * 
     * @param descr the descriptors (info about prompts)
     * @return the script
     */
    public static final String buildRangeScript( PromptDescriptor[] descr ) {
        String ret = "";
        for( int n = 0; n < descr.length; n++ ) {
            PromptDescriptor descrE = descr[ n ];
            // Value types 15, 10 and 9 get time parsing calls for their from/to or discrete inputs
            // before the range is parsed.
            if( descrE.valueType == 15 || descrE.valueType == 10 || descrE.valueType == 9 ) {
                if( descrE.range ) {
                    ret += ";";
                    ret += "parseFromTime('" + n + "','from')";
                    ret += ";";
                    ret += "parseFromTime('" + n + "','to')";
                }

                if( descrE.discrete ) {
                    ret += ";";
                    ret += "parseFromTime('" + n + "','discrete')";
                }
            }

            if( descrE.range ) {
                ret += ";";
                ret += "parseToRange('" + n + "','range')";
            }

        }
        // updateAllRange always runs last, even when no prompt produced a call.
        ret += ";";
        ret += "updateAllRange()";
        return ret;
    }

}
