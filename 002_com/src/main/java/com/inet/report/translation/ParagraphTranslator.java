/*
 * Turns a paragraph's mixed text and field parts into one string for translation, then writes a
 * translated string back into the same paragraph. toTaggedText gives plain text when all text
 * parts share one font; otherwise it wraps each text part in <fN>…</fN> tags numbered per distinct
 * font. In both cases every non-text part becomes a {n} placeholder, numbered in order.
 * applyTaggedText must follow toTaggedText on the same instance, because the font list built there
 * decides whether tags are parsed and which font each tag number means. Applying the text reuses,
 * reorders, inserts, copies and removes parts so the paragraph follows the translated order.
 */
package com.inet.report.translation;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.FieldPart;
import com.inet.report.FontProperties;
import com.inet.report.Paragraph;
import com.inet.report.TextPart;
import com.inet.report.renderer.FontStyles;
import com.inet.report.util.FormatFactory2;

import java.util.ArrayList;

/**
 * Helper class to translate the content of a {@link Paragraph}.<br>
 */
public class ParagraphTranslator {

    /**
     * The paragraph read by toTaggedText and rewritten in place by applyTaggedText.
     */
    private final Paragraph paragraph;

    /**
     * One template TextPart per distinct font, where the list index is the N of a <fN> tag. It
     * stays null in the single-font case, which makes applyTaggedText ignore '<' and lets
     * setTextPartAt accept a text part of any font.
     */
    private ArrayList<TextPart> textParts;

    /**
     * The paragraph's field parts in their order at the first placeFieldPart call, so list index n
     * is the part written as {n}. It is filled lazily and never rebuilt.
     */
    private ArrayList<FieldPart> fieldParts;

    /**
     * Create translator which can be used to create a string with translation-markups and to apply the translated
     * string to the paragraph.
     * @param paragraph the paragraph to translate
     */
    ParagraphTranslator( Paragraph paragraph )
    {
        this.paragraph = paragraph;
    }

    /**
     * @return the paragraph as text with markups for translation
     */
    String toTaggedText()
    {
        // This first pass only compares the fonts of text parts: the first text part is the
        // reference, and any text part with a different font switches to tagged output.
        int partCount = paragraph.getPartCount();
        TextPart lastTextPart = null;
        for( int i = 0; i < partCount; i++ )
        {
            FontProperties fpPart = (FontProperties)paragraph.getPart( i );
            if( fpPart instanceof TextPart )
            {
                if( lastTextPart == null )
                {
                    lastTextPart = (TextPart)fpPart;
                }
                else if( !FontStyles.isSameFont( lastTextPart, fpPart ) )
                {
                    //if more than one font build separated tags 
                    return buildTaggedText( paragraph );
                }
            }
        }
        //only one font, write only plain text
        int fieldPartsCount = 0;
        // Single font: the text goes out unmarked and textParts stays null.
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < partCount; i++ )
        {
            Element part = paragraph.getPart( i );
            if( part instanceof TextPart )
            {
                sb.append( ( (TextPart)part ).getText() );
            }
            else
            {
                // Every non-text part is numbered in order of appearance, e.g. text, field, text,
                // field gives "…{0}…{1}".
                sb.append( '{' ).append( fieldPartsCount++ ).append( '}' );
            }
        }
        return sb.toString();
    }

    /**
     * Example: bold "Hello ", a field, then plain " world" gives "<f0>Hello </f0>{0}<f1>
     * world</f1>"; a later bold part would reuse f0.
     */
    private String buildTaggedText( Paragraph p )
    {
        int partCount = p.getPartCount();
        StringBuilder sb = new StringBuilder();
        int fieldPartsCount = 0;
        // A fresh list on each call, so tag numbers start at 0.
        textParts = new ArrayList<TextPart>();
        for( int i = 0; i < partCount; i++ )
        {
            Element part = p.getPart( i );
            if( part instanceof TextPart )
            {
                TextPart tp = (TextPart)part;
                int result = registerTextPart( tp );
                sb.append( "<f" ).append( result ).append( '>' );
                sb.append( tp.getText() );
                sb.append( "</f" ).append( result ).append( '>' );
            }
            else
            {
                sb.append( '{' ).append( fieldPartsCount++ ).append( '}' );
            }
        }
        return sb.toString();
    }

    /**
     * Find the index of a registered TextPart with the same font. If not found add the TextPart to the list.
     * 
     * @param textPart the TextPart
     * @return the index of the TextPart
     */
    private int registerTextPart( TextPart textPart )
    {
        // Duplicate fonts share one number, so a paragraph that alternates two fonts only uses f0
        // and f1.
        for( int i = textParts.size() - 1; i >= 0; i-- )
        {
            if( FontStyles.isSameFont( textParts.get( i ), textPart ) )
            {
                return i;
            }
        }
        textParts.add( textPart );
        return textParts.size() - 1;
    }

    /**
     * @param text the tagged translated text as result of last call of the method {@link #toTaggedText()}
     */
    void applyTaggedText( String text )
    {
        // lastTextPosition marks the start of text not yet written. partIndex is the paragraph
        // slot the next written part goes to, so slots 0 to partIndex-1 already hold the result.
        int lastTextPosition = 0;
        int partIndex = 0;
        boolean hasTextParts = textParts != null;
        int textLength = text.length();
        for( int textPointer = 0; textPointer < textLength; textPointer++ )
        {
            char c = text.charAt( textPointer );
            switch( c )
            {
                case '{':
                    // At least two more characters must follow, for a digit and a closing brace,
                    // so a trailing "{" or "{}" stays plain text.
                    if( textPointer + 2 < textLength )
                    {
                        int digitPointer = textPointer + 1;
                        c = text.charAt( digitPointer );
                        // Stops at the first non-digit or at the last character; only a '}' there
                        // makes a placeholder, e.g. "{12}" yields "12" while "{1a}" or "{12" stay
                        // text.
                        while( c >= '0' && c <= '9' && digitPointer + 1 < textLength )
                        {
                            digitPointer++;
                            c = text.charAt( digitPointer );
                        }
                        String result = text.substring( textPointer + 1, digitPointer );
                        if( result.length() > 0 && c == '}' )
                        {
                            // Text before the placeholder is written first, in the font of tag 0,
                            // or in any text part's font when untagged.
                            if( lastTextPosition < textPointer )
                            {
                                setTextPartAt( partIndex, text.substring( lastTextPosition, textPointer ), 0 );
                                partIndex++;
                                lastTextPosition = textPointer;
                            }
                            try
                            {
                                int fieldPartIndex = Integer.parseInt( result );
                                placeFieldPart( partIndex, fieldPartIndex );
                                partIndex++;
                                // Resume at the '}'; the loop increment then moves past it.
                                lastTextPosition = digitPointer + 1;
                                textPointer = digitPointer;
                            }
                            catch( Exception e )
                            {
                                // On failure, such as a number too large for int or no field part
                                // with that number, neither position moves past the brace, so the
                                // placeholder characters become part of the next written text.
                                BaseUtils.error( "Wrong format: " + text + "\n" + e );
                            }
                        }
                    }
                    break;
                case '<':
                    // Tags are parsed only in tagged mode, and only if there is room for at least
                    // "<fN>".
                    if( textPointer + 3 < textLength && hasTextParts )
                    {
                        int charPointer = textPointer + 1;
                        c = text.charAt( charPointer );
                        // A closing tag writes the text collected since the last tag in that tag's
                        // font. An opening tag writes any text before it in the font of tag 0 and
                        // moves the text start past itself.
                        boolean subtag = c == '/';
                        if( subtag )
                        {
                            charPointer++;
                            c = text.charAt( charPointer );
                        }
                        if( c == 'f' )
                        {
                            charPointer++;
                            c = text.charAt( charPointer );
                            int start = charPointer;
                            while( c >= '0' && c <= '9' && charPointer + 1 < textLength )
                            {
                                charPointer++;
                                c = text.charAt( charPointer );
                            }
                            // A tag needs at least one digit and a closing '>', e.g. "</f1>"
                            // yields 1, while "<f>" or "<fx>" stays text.
                            if( c == '>' && start < charPointer )
                            {
                                try
                                {
                                    String result = text.substring( start, charPointer );
                                    int textPartArrayIndex = Integer.parseInt( result );
                                    if( subtag )
                                    {
                                        // A closing tag writes even empty text, so an empty
                                        // "<f1></f1>" still takes a slot in that font.
                                        setTextPartAt( partIndex, text.substring( lastTextPosition, textPointer ),
                                                       textPartArrayIndex );
                                        partIndex++;
                                    }
                                    else if( lastTextPosition < textPointer )
                                    {
                                        setTextPartAt( partIndex, text.substring( lastTextPosition, textPointer ), 0 );
                                        partIndex++;
                                    }
                                    // Either tag moves the text start past its '>', so tag
                                    // characters never reach the paragraph.
                                    lastTextPosition = charPointer + 1;
                                    textPointer = charPointer;
                                }
                                catch( Exception e )
                                {
                                    BaseUtils.error( "Wrong format: " + text + "\n" + e );
                                }
                            }
                        }
                    }
                    break;
            }
        }
        // Text after the last tag or placeholder is written in the font of tag 0.
        if( lastTextPosition < textLength )
        {
            setTextPartAt( partIndex++, text.substring( lastTextPosition, textLength ), 0 );
        }
        //remove surplus parts
        while( partIndex < paragraph.getPartCount() )
        {
            // Every kept part was moved or inserted into a slot below partIndex, so the parts from
            // partIndex on are leftovers of the source order.
            paragraph.removePart( partIndex );
        }
    }

    /**
     * Writes text into slot index using the font of textParts[partIndex]; the third argument is a
     * font number, not a slot. It reuses the first matching TextPart at or after index and moves
     * it down; otherwise it inserts a new part and copies formatting from the font template. Parts
     * before index are never reused, because they already hold written results.
     */
    private void setTextPartAt( final int index, final String text, final int partIndex ) throws IndexOutOfBoundsException
    {
        TextPart textPart = null;
        if( textParts != null )
        {
            textPart = textParts.get( partIndex );
        }
        int partCount = paragraph.getPartCount();
        for( int i = index; i < partCount; i++ )
        {
            Element part = paragraph.getPart( i );
            if( part instanceof TextPart )
            {
                TextPart textPart2 = (TextPart)part;
                // Without a font list any text part matches, so in plain mode text parts are
                // reused in order.
                if( textPart == null || FontStyles.isSameFont( textPart2, textPart ) )
                {
                    textPart2.setText( text );
                    if( i != index )
                    {
                        //move the TextPart to the index
                        paragraph.moveParts( i, paragraph, index, 1 );
                    }
                    return;
                }
            }
        }
        //never found a matching TextPart after the index, so insert a new TextPart
        TextPart insert = paragraph.insertTextPart( index, text );
        // In plain mode there is no template, so formatting is taken from the first TextPart found
        // in the paragraph.
        if( textPart == null )
        {
            for( int i = 0; i < partCount; i++ )
            {
                Element part = paragraph.getPart( i );
                if( part instanceof TextPart )
                {
                    textPart = (TextPart)part;
                    break;
                }
            }
        }
        if( textPart != null )
        {
            FormatFactory2.applyPropertiesToElement( textPart, insert );
        }
    }

    /**
     * Puts the field part numbered fieldIndex into slot index. A field not yet used sits at or
     * after index and is moved down. One already placed sits below index, so a repeated
     * placeholder such as "{0} … {0}" gets a new part with the same field and copied properties.
     */
    private void placeFieldPart( final int index, final int fieldIndex ) throws IndexOutOfBoundsException
    {
        // The list is built once, before any field part moves, so its order matches the {n}
        // numbering of toTaggedText.
        if( fieldParts == null )
        {
            fieldParts = new ArrayList<FieldPart>();
            int partCount = paragraph.getPartCount();
            for( int i = 0; i < partCount; i++ )
            {
                Element part = paragraph.getPart( i );
                if( part instanceof FieldPart )
                {
                    fieldParts.add( (FieldPart)part );
                }
            }
        }
        // An out-of-range number throws IndexOutOfBoundsException, which applyTaggedText catches
        // and logs.
        FieldPart fieldPart = fieldParts.get( fieldIndex );
        int orgIndex = fieldPart.indexOf();
        // Equal indices mean the part is already in place.
        if( index < orgIndex )
        {
            paragraph.moveParts( orgIndex, paragraph, index, 1 );
        }
        else if( index > orgIndex )
        {
            FieldPart copy = paragraph.addFieldPart( fieldPart.getField() );
            FormatFactory2.applyPropertiesToElement( fieldPart, copy );
            paragraph.moveParts( copy.indexOf(), paragraph, index, 1 );
        }
    }
}
