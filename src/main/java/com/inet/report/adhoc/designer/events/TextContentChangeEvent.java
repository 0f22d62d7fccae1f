/*
 * Rewrites all paragraphs of one tracked text element from designer paragraph data. execute finds
 * the element by id and clears its paragraphs. For each paragraph it then copies alignment,
 * indents and line spacing and adds the parts, text or field, each styled by applyFont. Each event
 * carries an edit session id, and canBeReplacedBy uses it with the element id to tell whether a
 * newer event for the same element and session supersedes this one.
 */
package com.inet.report.adhoc.designer.events;

import com.inet.annotations.JsonData;
import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractFontElement;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Paragraph;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Text;
import com.inet.report.adhoc.designer.DesignElementTracker;
import com.inet.report.adhoc.designer.DesignerTextContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Replaces the paragraphs of a text element with the given designer text content.
 */
@JsonData
public class TextContentChangeEvent implements DesignEvent
{

    /**
     * Looked up in the tracker; if anything other than a Text is found there, execute does
     * nothing.
     */
    @Nonnull
    private String elementId;

    /**
     * Compared together with elementId in canBeReplacedBy.
     */
    @Nonnull
    private String editSessionId;

    @Nonnull
    private List<DesignerTextContent.DesignerTextParagraph> paragraphs;

    @SuppressWarnings( "unused" )
    private TextContentChangeEvent()
    {
    }

    public TextContentChangeEvent( @Nonnull String elementId, @Nonnull String editSessionId,
                                   @Nonnull List<DesignerTextContent.DesignerTextParagraph> paragraphs )
    {
        this.elementId = elementId;
        this.editSessionId = editSessionId;
        // Copying the list means later changes to the caller's list do not affect this event.
        this.paragraphs = new ArrayList<>( paragraphs );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( @Nonnull Engine engine, @Nonnull DesignElementTracker designElementTracker ) throws ReportException
    {
        ReportComponent element = designElementTracker.getElement( this.elementId );
        // A missing element and an element of another type are both ignored silently.
        if( !( element instanceof Text text ) )
        {
            return;
        }
        // Existing paragraphs are removed first, so the event replaces the content rather than
        // appending to it; an empty paragraph list leaves the text with no paragraphs.
        text.removeAllParagraphs();
        for( DesignerTextContent.DesignerTextParagraph data : this.paragraphs )
        {
            Paragraph paragraph = text.addParagraph();
            paragraph.setHorAlign( data.getHorizontalAlign() );
            paragraph.setFirstLineIndent( data.getFirstLineIndent() );
            paragraph.setLeftIndent( data.getLeftIndent() );
            paragraph.setRightIndent( data.getRightIndent() );
            // an absolute line spacing of Integer.MIN_VALUE means the relative line spacing is used
            if( data.getLineSpacingAbsolute() == Integer.MIN_VALUE )
            {
                paragraph.setLineSpacingRelative( data.getLineSpacingRelative() );
            }
            else
            {
                paragraph.setLineSpacingAbsolute( data.getLineSpacingAbsolute() );
            }

            // A part that cannot be created, such as a field part with an unknown reference, is
            // dropped and gets no font.
            for( DesignerTextContent.DesignerTextPart partData : data.getParts() )
            {
                AbstractFontElement part = createPart( engine, paragraph, partData );
                if( part != null )
                {
                    applyFont( part, partData );
                }
            }
        }
    }

    /**
     * The id of the text element whose content this event replaces.
     */
    @Nonnull
    public String getElementId()
    {
        return this.elementId;
    }

    /**
     * The edit session this event belongs to.
     */
    @Nonnull
    public String getEditSessionId()
    {
        return this.editSessionId;
    }

    /**
     * Checks whether this event targets the same element and edit session as the other one.
     *
     * @param other the newer text-content change event
     * @return {@code true}, if this event can be replaced by the other one
     */
    public boolean canBeReplacedBy( @Nonnull TextContentChangeEvent other )
    {
        // Objects.equals tolerates null ids on either side; both the element id and the session id
        // must match.
        return Objects.equals( this.elementId, other.elementId ) && Objects.equals( this.editSessionId, other.editSessionId );
    }

    private static AbstractFontElement createPart( @Nonnull Engine engine, @Nonnull Paragraph paragraph,
                                                   DesignerTextContent.@Nonnull DesignerTextPart data ) throws ReportException
    {
        // Only the kind "field" creates a field part; any other kind, including null, becomes a
        // text part.
        if( "field".equals( data.getKind() ) )
        {
            String fieldRef = data.getFieldRef();
            // A null or unknown field reference returns null, and the caller then skips font
            // styling.
            Field field = fieldRef == null ? null : engine.getFields().getField( fieldRef );
            return field == null ? null : paragraph.addFieldPart( field );
        }
        // A null text becomes an empty text part rather than being dropped.
        return paragraph.addTextPart( Objects.requireNonNullElse( data.getText(), "" ) );
    }

    private static void applyFont( @Nonnull AbstractFontElement part, DesignerTextContent.@Nonnull DesignerTextPart data )
    {
        // A missing font name falls back to SansSerif, and a missing color falls back to
        // "#000000".
        part.setFontName( Objects.requireNonNullElse( data.getFontName(), "SansSerif" ) );
        // Font size is clamped to 20..14400 twips, which is 1 to 720 points; for example, 10
        // becomes 20 and 20000 becomes 14400.
        part.setFontSizeTwips( Math.max( 20, Math.min( 14400, data.getFontSizeTwips() ) ) );
        part.setBold( data.isBold() );
        part.setItalic( data.isItalic() );
        part.setUnderline( data.isUnderline() );
        part.setStrikeout( data.isStrikeout() );
        part.setFontColor( ColorUtils.convertHtmlColorToAbgr( Objects.requireNonNullElse( data.getFontColor(), "#000000" ) ) );
    }

}
