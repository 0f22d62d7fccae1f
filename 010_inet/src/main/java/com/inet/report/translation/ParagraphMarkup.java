package com.inet.report.translation;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.FieldPart;
import com.inet.report.FontProperties;
import com.inet.report.Paragraph;
import com.inet.report.TextPart;
import com.inet.report.renderer.ElementTextStyles;
import com.inet.report.util.FormatFactory2;

import java.util.ArrayList;

/**
 * The markup for a paragraph.
 */
public class ParagraphMarkup
{
    private final Paragraph paragraph;

    /**
     * Stays null unless toFormattedMarkup ran, and applyTranslation parses <fN> tags only when it
     * is set. The list position of a part is the N of its <fN> tag.
     */
    private ArrayList<TextPart> textParts;

    /**
     * Filled on the first placeFieldPart call, before any part has been moved. Because the list
     * keeps the original part order, {n} always means the n-th field part of the untranslated
     * paragraph.
     */
    private ArrayList<FieldPart> fieldParts;

    ParagraphMarkup( Paragraph paragraph )
    {
        this.paragraph = paragraph;
    }

    /**
     * Check report paragraphs for format changes and return a text for translation
     * <p>
     * Please note, only text parts are translated, other elements are replaced by the keys {n} where n is 0-9, if more
     * the n will contain digits.
     * <p>
     * If format changes are detect in text, we will generate format keys around them like <f1>text</f1>
     *
     * @return the report text, encoded for translation
     */
    String getTranslatableText()
    {
        // check all text parts for font changes, if all have the same font the translation service
        // doesn't have to return it like: "some text" -> "<f1>some</f1> <f0>text</f0>"
        int partCount = paragraph.getPartCount();
        // Only text parts are compared, so fields with their own fonts never force tagged output.
        TextPart firstTextPart = null;
        for( int i = 0; i < partCount; i++ )
        {
            Element part = paragraph.getPart( i );
            if( part instanceof FontProperties )
            { // has fonts?
                FontProperties fe = (FontProperties)part;
                if( fe instanceof TextPart )
                {
                    if( firstTextPart == null )
                    {
                        firstTextPart = (TextPart)fe;
                    }
                    else if( !ElementTextStyles.isSameFont( firstTextPart, fe ) )
                    {
                        // A single differing font switches the whole paragraph to tagged output.
                        // This call also fills textParts, which applyTranslation relies on.
                        return toFormattedMarkup( paragraph );
                    }
                }
            }
        }

        // just one format in all text parts, navigate and append the markup
        StringBuilder buf = new StringBuilder();
        int fieldNumber = 0;
        for( int i = 0; i < partCount; i++ )
        {
            Element part = paragraph.getPart( i );
            if( part instanceof TextPart )
            {
                buf.append( ( (TextPart)part ).getText() );
            }
            else
            {
                buf.append( '{' );
                // Every part that is not text gets the next number, e.g. text, field, text, field
                // gives "a{0}b{1}".
                buf.append( fieldNumber++ );
                buf.append( '}' );
            }
        }
        return buf.toString();
    }

    /**
     * Return the text of the paragraph in xml format style
     * <p>
     * We will generate format keys around them like <f1>text</f1>
     *
     * @param paragraph The paragraph to check
     * @return the text with markup
     */
    private String toFormattedMarkup( Paragraph paragraph  )
    {
        int partCount = paragraph.getPartCount();
        StringBuilder buf = new StringBuilder();
        int fieldNumber = 0;
        textParts = new ArrayList<>();
        for( int i = 0; i < partCount; i++ )
        {
            Element part = paragraph.getPart( i );
            if( part instanceof TextPart )
            {
                TextPart textElement = (TextPart)part;
                int formatIndex = getFormatIndex( textElement );

                buf.append( "<f" ).append( formatIndex ).append( '>' );
                buf.append( textElement.getText() );
                buf.append( "</f" ).append( formatIndex ).append( '>' );
            }
            else
            {
                buf.append( '{' );
                buf.append( fieldNumber++ );
                buf.append( '}' );
            }
        }
        return buf.toString();
    }

    /**
     * Detect if there is already a text part with the same format in the collected text parts, if not add as new
     * format
     *
     * @param text The text to check
     * @return the number of the style
     */
    private int getFormatIndex( TextPart text )
    {
        // A new format is added only when no entry matches, so fonts A, B, A give <f0>, <f1>,
        // <f0>.
        for( int i = textParts.size() - 1; i >= 0; i-- )
        {
            if( ElementTextStyles.isSameFont( textParts.get( i ), text ) )
            {
                return i;
            }
        }
        // did not found a position that uses the same font properties
        textParts.add( text );
        // Indices stay dense from 0, matching the numbers written into the tags.
        return textParts.size() - 1;
    }

    /**
     * Apply the translation to this paragraph.
     *
     * @param text translated text
     */
    void applyTranslation( String text )
    {
        int lastPartIndex = 0;
        int nextPartIndex = 0;
        boolean hasTextParts = textParts != null;
        int textEnd = text.length();
        for( int cindex = 0; cindex < textEnd; cindex++ )
        {
            char c = text.charAt( cindex );
            switch( c )
            {
                case '{' :// {nr} found, a map to need a field part
                    // At least two characters must follow '{', e.g. "{0}". The character after the
                    // digits is skipped as the closing brace, so "{12}" at the end of a 4-char
                    // text yields number "12" and lastPartIndex 4.
                    if( cindex + 2 < textEnd )
                    {
                        int numberEnd = cindex + 1;
                        c = text.charAt( numberEnd );
                        while( numberEnd + 1 < textEnd && c >= '0' && c <= '9' )
                        {
                            numberEnd++;
                            c = text.charAt( numberEnd );
                        }
                        String number = text.substring( cindex + 1, numberEnd );
                        if( number.length() > 0 )
                        {
                            // Text before a placeholder is flushed with format index 0, so that
                            // plain text outside tags takes the first collected format.
                            if( lastPartIndex < cindex )
                            {
                                setPartFromText( nextPartIndex, text.substring( lastPartIndex, cindex ), 0 );
                                nextPartIndex++;
                                lastPartIndex = cindex;
                            }
                            try
                            {
                                placeFieldPart( nextPartIndex, Integer.parseInt( number ) );
                                nextPartIndex++;
                                lastPartIndex = numberEnd + 1;
                                cindex = numberEnd;
                            }
                            catch( Exception e )
                            {
                                // A number beyond int range, or a field index with no matching
                                // field part, is only logged. lastPartIndex is not advanced, so
                                // the braces stay in the following text.
                                BaseUtils.error( "Wrong format: " + text + "\n" + e );
                            }
                        }
                    }
                    break;
                case '<' :// <f0>some text</f0> found, a map to format text parts
                    // Without collected formats, '<' is ordinary text. The length check requires
                    // room for at least "<f0>".
                    if( hasTextParts && cindex + 3 < textEnd )
                    {
                        int numberEnd = cindex + 1;
                        c = text.charAt( numberEnd );
                        boolean isCloseTag = c == '/';
                        if( isCloseTag )
                        {
                            numberEnd++;
                            c = text.charAt( numberEnd );
                        }
                        if( c == 'f' )
                        {
                            numberEnd++;
                            c = text.charAt( numberEnd );
                            int numberStart = numberEnd;
                            while( numberEnd + 1 < textEnd && c >= '0' && c <= '9' )
                            {
                                numberEnd++;
                                c = text.charAt( numberEnd );
                            }
                            if( c == '>' && numberStart < numberEnd )
                            {
                                try
                                {
                                    int number = Integer.parseInt( text.substring( numberStart, numberEnd ) );
                                    // An opening tag flushes any text before it with format index
                                    // 0, while a closing tag flushes the text since the last tag
                                    // with that format. For example, "<f1>Hallo</f1>" sets "Hallo"
                                    // with the font of textParts[1].
                                    if( isCloseTag )
                                    {
                                        setPartFromText( nextPartIndex, text.substring( lastPartIndex, cindex ), number );
                                        nextPartIndex++;
                                    }
                                    else if( lastPartIndex < cindex )
                                    {
                                        setPartFromText( nextPartIndex, text.substring( lastPartIndex, cindex ), 0 );
                                        nextPartIndex++;
                                    }
                                    lastPartIndex = numberEnd + 1;
                                    cindex = numberEnd;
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

        // set the remaining text from cindex to end
        if( lastPartIndex < textEnd )
        {
            // Trailing text after the last tag or placeholder gets format index 0.
            setPartFromText( nextPartIndex++, text.substring( lastPartIndex, textEnd ), 0 );
        }

        // remove unused parts, from the end so that the indexes stay valid
        for( int i = paragraph.getPartCount() - 1; i >= nextPartIndex; i-- )
        {
            paragraph.removePart( i );
        }
    }

    /**
     * Set the parts, since the order must be kept we must reuse the existing text parts and should not move them...
     * <p>
     * The accurate format will be detected automatically
     *
     * @param startTextIndex the start index to test is already reused.
     * @param text set the part to
     * @param formatIndex the format index
     * @throws IndexOutOfBoundsException a part index out of bound
     */
    private void setPartFromText( int startTextIndex, String text, int formatIndex ) throws IndexOutOfBoundsException
    {
        TextPart format = null;
        if( textParts != null )
        {
            // A tag number with no collected format throws IndexOutOfBoundsException, which the
            // close-tag branch of applyTranslation catches and logs.
            format = textParts.get( formatIndex );
        }

        // check if we can place the text in an already existing text part
        int partCount = paragraph.getPartCount();
        // Parts before startTextIndex are already filled. A matching text part found later is
        // moved forward, so the part order follows the translated text.
        for( int i = startTextIndex; i < partCount; i++ )
        {
            Element part = paragraph.getPart( i );
            if( part instanceof TextPart )
            {
                TextPart tp = (TextPart)part;
                // Without markup the first remaining text part is reused whatever its font.
                if( format == null || ElementTextStyles.isSameFont( tp, format ) )
                { // first text part or a part with the same style?
                    tp.setText( text );
                    if( i != startTextIndex )
                    {
                        paragraph.moveParts( i,paragraph,  startTextIndex, 1 );
                    }
                    return;
                }
            }
        }

        // no text part found where we can use to place the text. Since the position was the next one we simply could use insert
        TextPart textPart = paragraph.insertTextPart( startTextIndex, text );
        if( format == null )
        {
            // if no format is used, we will use use the first style of the paragraph
            for( int i = 0; i < partCount; i++ )
            {
                Element part = paragraph.getPart( i );
                if( part instanceof TextPart )
                {
                    format = (TextPart)part;
                    break;
                }
            }
        }
        if( format != null )
        {
            FormatFactory2.applyPropertiesToElement( format, textPart );
        }
    }

    /**
     * Place the field part at the given position
     *
     * @param index The part index of the new part
     * @param fieldIndex The index of the field part among the field parts of the paragraph
     * @throws IndexOutOfBoundsException index out of bound
     */
    private void placeFieldPart( int index, int fieldIndex ) throws IndexOutOfBoundsException
    {
        if( fieldParts == null )
        {
            fieldParts = new ArrayList<>();
            int partCount = paragraph.getPartCount();
            for( int i = 0; i < partCount; i++ )
            { // collect the field parts in their original order
                Element part = paragraph.getPart( i );
                if( part instanceof FieldPart )
                {
                    fieldParts.add( (FieldPart)part );
                }
            }
        }
        // field part found, move to position
        FieldPart part = fieldParts.get( fieldIndex );
        // The current position is read each time because earlier moves and inserts shift the
        // parts.
        int partIndex = part.indexOf();
        if( index < partIndex )
        { // move the field forward to the index
            // A field not yet used is pulled forward to its place. If it is already at index,
            // nothing changes.
            paragraph.moveParts(partIndex,paragraph,  index, 1 );
        }
        else if( index > partIndex )
        {// add a copy of the field
            // The field already sits before index, i.e. the translation uses the same {n} again. A
            // new part for the same field gets the original's properties.
            FormatFactory2.applyPropertiesToElement( part, paragraph.addFieldPart( part.getField() ) );
            paragraph.moveParts( paragraph.getPartCount() - 1, paragraph, index, 1 );
        }
    }
}
