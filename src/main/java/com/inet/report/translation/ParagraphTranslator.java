package com.inet.report.translation;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.FieldPart;
import com.inet.report.FontProperties;
import com.inet.report.Paragraph;
import com.inet.report.TextPart;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.util.FormatFactory2;

import java.util.ArrayList;

/**
 * Calculates the translate id for the paragraph.
 * 
 * The easiest way is if all parts are textparts and have the same format, because
 * this id equal to the full text.
 * 
 * The next step is to convert the paragraph into a storage and translate id.
 * <p>The translate id uses the escape tags f0...fn to determine the format.
 * <br>example: <f0>Text1</f0> <f2>Text2</f2>
 */
public class ParagraphTranslator {

    private final Paragraph paragraph;

    private ArrayList<TextPart> textParts;

    private ArrayList<FieldPart> fieldParts;

    /**
     * @param p the paragraph
     */
    ParagraphTranslator( Paragraph p ) {
        paragraph = p;
    }

    /**
     * @return the conpress id
     */
    String getTranslateID() {
        // Every TextPart is compared only with the first one. A single differing format switches
        // to the tagged id with <fN> escapes.
        int s = paragraph.getPartCount();
        TextPart lastText = null;
        for( int i = 0; i < s; i++ ) {
            FontProperties fp = (FontProperties)paragraph.getPart( i );
            if( fp instanceof TextPart ) {
                if( lastText == null ) {
                    lastText = (TextPart)fp;
                } else {
                    if( !FontPropertiesUtils.equals( lastText, fp ) ) {
                        return getTranslateIdWithFormat( paragraph );
                    }
                }
            }
        }
        // simple algorithm for objects with one format
        StringBuilder sb = new StringBuilder();
        // Any part that is not a TextPart becomes a numbered placeholder in order of appearance,
        // e.g. "Hello " + field + "!" gives "Hello {0}!".
        int objectCount = 0;
        for( int i = 0; i < s; i++ ) {
            Element ele = paragraph.getPart( i );

            if( ele instanceof TextPart ) {
                sb.append( ( (TextPart)ele ).getText() );
            } else {
                sb.append( '{' );
                sb.append( objectCount++ );
                sb.append( '}' );
            }
        }
        return sb.toString();
    }

    private String getTranslateIdWithFormat( Paragraph p ) {
        int s = p.getPartCount();

        StringBuilder sb = new StringBuilder();
        int objectCount = 0;
        // textParts is rebuilt on each call. The index of a part in this list is its format id,
        // and translate later relies on it.
        textParts = new ArrayList<TextPart>();

        for( int i = 0; i < s; i++ ) {
            Element ele = p.getPart( i );

            if( ele instanceof TextPart ) {
                TextPart tp = (TextPart)ele;

                int fid = getFormatID( tp );

                sb.append( "<f" );
                sb.append( fid );
                sb.append( '>' );

                sb.append( tp.getText() );

                sb.append( "</f" );
                sb.append( fid );
                sb.append( '>' );
            } else {
                sb.append( '{' );
                sb.append( objectCount++ );
                sb.append( '}' );
            }
        }
        return sb.toString();
    }

    /**
     * append a new TextPart or find an existing one.
     * @return the formatID
     */
    private int getFormatID( TextPart tp ) {
        // A format id is reused when formats match, e.g. bold "A", plain "B", bold "C" gives
        // <f0>A</f0><f1>B</f1><f0>C</f0>.
        for( int i = textParts.size() - 1; i >= 0; i-- ) {
            if( FontPropertiesUtils.equals( textParts.get( i ), tp ) ) {
                return i;
            }
        }
        textParts.add( tp );
        return textParts.size() - 1;
    }

    /**
     * Translate the paragraph to the new text.
     * @param translate the translated paragraph
     */
    void translate( String translate ) {
        // Parses a translated id back into parts. It must run on the same instance after
        // getTranslateID, because textParts is only filled there. If textParts is null, <f..>
        // sequences stay plain text.
        String s = translate;

        int currentPart = 0;

        int lastWritePos = 0;
        int readPos = 0;
        int len = s.length();
        boolean hasTextParts = textParts != null;

        while( readPos < len ) {
            char c = s.charAt( readPos );
            switch( c ) {
                case '<':
                    // The shortest escape "<f0>" needs four characters from readPos.
                    if( !hasTextParts || readPos + 3 >= len ) {
                        break;
                    }
                    int parsePos = readPos + 1;
                    c = s.charAt( parsePos );
                    boolean escapeEnd = c == '/';
                    if( escapeEnd ) {
                        c = s.charAt( ++parsePos );
                    }
                    if( c != 'f' ) {
                        // <g> is not a expected escape
                        break;
                    }
                    c = s.charAt( ++parsePos );

                    int idStart = parsePos;
                    // The digit scan stops at the first non-digit or at the last character, which
                    // keeps charAt in range.
                    while( c >= '0' && c <= '9' && parsePos + 1 < len ) {
                        c = s.charAt( ++parsePos );
                    }

                    // Text is taken as an escape only if at least one digit is followed by '>'.
                    if( c != '>' || idStart >= parsePos ) {
                        // nor a number was found.
                        break;
                    }
                    try {
                        // An id with no entry in textParts makes textParts.get throw. The
                        // exception is caught below, and the rest of the string is still parsed.
                        int formatPart = Integer.parseInt( s.substring( idStart, parsePos ) );
                        // An opening tag writes untagged text before it with format 0. The
                        // closing tag writes the text from there up to its '<' with that format.
                        if( escapeEnd ) {
                            // insert the textpair
                            moveInsertTextPart( currentPart, s.substring( lastWritePos, readPos ), formatPart );
                            currentPart++;
                        } else if( lastWritePos < readPos ) {
                            moveInsertTextPart( currentPart, s.substring( lastWritePos, readPos ), 0 );
                            currentPart++;
                        }
                        lastWritePos = parsePos + 1;
                        // The loop increment then moves past the '>'.
                        readPos = parsePos;
                    } catch( Exception e ) {
                        // internal error
                        BaseUtils.error( "Wrong format: " + translate + "\n" + e );
                    }
                    break;
                case '{':
                    // The shortest placeholder "{0}" needs three characters.
                    if( readPos + 2 >= len ) {
                        break;
                    }
                    parsePos = readPos + 1;
                    c = s.charAt( parsePos );

                    while( c >= '0' && c <= '9' && parsePos + 1 < len ) {
                        c = s.charAt( ++parsePos );
                    }

                    String idStr = s.substring( readPos + 1, parsePos );
                    if( idStr.length() > 0 && c == '}' ) {
                        // Untagged text before a placeholder is written with format 0.
                        if( lastWritePos < readPos ) {
                            // is there some non formatted text?
                            moveInsertTextPart( currentPart, s.substring( lastWritePos, readPos ), 0 );
                            currentPart++;
                            lastWritePos = readPos;
                        }

                        try {
                            moveFieldPart( currentPart, Integer.parseInt( idStr ) );
                            currentPart++;
                            lastWritePos = parsePos + 1;
                            readPos = parsePos;
                        } catch( Exception e ) {
                            // internal error
                            BaseUtils.error( "Wrong format: " + translate + "\n" + e );
                        }
                    }
                    break;
            }
            readPos++;
        }

        // add the last not formatted text
        if( lastWritePos < len ) {
            // Trailing untagged text also gets format 0.
            moveInsertTextPart( currentPart++, s.substring( lastWritePos, len ), 0 );
        }
        // remove all if needed
        while( currentPart < paragraph.getPartCount() ) {
            paragraph.removePart( currentPart );
        }
    }

    /**
     * Find or write a new TextPart.
     * 
     * @param wantedID the position in the report paragraph
     * @param text the new text
     * @param category the id received form expression <f[id]>
     * @throws IndexOutOfBoundsException if wantedID &lt; 0
     */
    private void moveInsertTextPart( int wantedID, String text, int category ) throws IndexOutOfBoundsException {
        TextPart format = null;
        // Without format ids, the first TextPart found from wantedID onward is reused, whatever
        // its format.
        if( textParts != null ) {
            format = textParts.get( category );
        }

        int s = paragraph.getPartCount();
        int i = wantedID;

        //scann for the first matching TextPart in paragraph
        while( i < s ) {
            Element ele = paragraph.getPart( i );

            if( ele instanceof TextPart ) {
                TextPart tp = (TextPart)ele;

                if( format == null || FontPropertiesUtils.equals( tp, format ) ) {
                    //first found textpart with matching format is set.
                    tp.setText( text );
                    if( i != wantedID ) {
                        // The reused part is moved so the parts end up in the order of the
                        // translation.
                        paragraph.moveParts( i, paragraph, wantedID, 1 );
                    }

                    return;
                }
            }
            i++;
        }
        // no matching found, so we add one at the "wantedID"
        TextPart tp = paragraph.insertTextPart( wantedID, text );

        //scan for an format at all (first found textpart)
        if( format == null ) {
            for( i = 0; i < s; i++ ) {
                Element ele = paragraph.getPart( i );

                if( ele instanceof TextPart ) {
                    format = (TextPart)ele;
                    break;
                }
            }
        }

        if( format != null ) {
            FormatFactory2.applyPropertiesToElement( format, tp );
        }
    }

    /**
     * @param formatID the target position in the paragraph.
     * @param category the index of the field part.
     */
    private void moveFieldPart( int formatID, int category ) throws IndexOutOfBoundsException {
        // Field parts are collected once, in paragraph order, so {N} keeps pointing to the Nth
        // field even after parts have been moved.
        if( fieldParts == null ) {
            fieldParts = new ArrayList<FieldPart>();

            //load all FieldPart
            int s = paragraph.getPartCount();
            for( int i = 0; i < s; i++ ) {
                Element ele = paragraph.getPart( i );

                if( ele instanceof FieldPart ) {
                    FieldPart fp = (FieldPart)ele;
                    fieldParts.add( fp );
                }
            }
        }
        FieldPart fp = fieldParts.get( category );
        int fpIndex = fp.indexOf();
        // A field still behind the target is moved forward. One that was already placed earlier is
        // used again, so a second field part is added with the same field and properties.
        if( formatID < fpIndex ) {
            //move if needed
            paragraph.moveParts( fpIndex, paragraph, formatID, 1 );
        } else if( formatID > fpIndex ) {
            FieldPart fp2 = paragraph.addFieldPart( fp.getField() );
            FormatFactory2.applyPropertiesToElement( fp, fp2 );
            paragraph.moveParts( fp2.indexOf(), paragraph, formatID, 1 );
        }
    }
}
