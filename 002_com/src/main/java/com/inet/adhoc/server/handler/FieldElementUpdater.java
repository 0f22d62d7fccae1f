/*
 * Fills a layout's existing field elements with a new list of fields, so the template elements
 * keep their position and formatting. If there are more fields than elements, updateElements first
 * grows the detail area: duplicateSections appends copies of the detail sections, and
 * replaceLineEndSection re-points the lines. It then binds fields to elements in list order and
 * updates the text part that showed each old field. Elements left without a field are removed
 * together with their text. The format-property map given to the constructor is read once for each
 * bound field.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A FieldElementUpdater sorts and maps field elements.
 */
public class FieldElementUpdater
{
    /**
     * Maps a field name to the element whose formatting is applied when that field is bound; a
     * name with no entry passes null to FormatHelper.applyFormat.
     */
    private HashMap<String, Element> formatProperties;

    /**
     * Creates a FieldElementUpdater.
     * It needs the properties that are necessary to format the elements after a copy of a template element.
     * 
     * @param formatProperties the format properties needed to format the particular element
     */
    public FieldElementUpdater( HashMap<String, Element> formatProperties )
    {
        if( formatProperties == null )
        {
            throw new IllegalArgumentException( "Parameter 'formatProperties' is null." );
        }
        this.formatProperties = formatProperties;
    }

    /**
     * Create new field elements. We tricky reuse existing field elements, to keep some formatting.
     * 
     * @param formattedFields list of new fields
     * @param elements list of original elements in the rtf layout
     */
    public void updateElements( List<FormattedFieldVO> formattedFields, List<Element> elements )
    {
        // in the layout there is always the field and label
        if( elements.size() < 2 )
        {
            // Thrown before anything is changed, so the engine is left untouched for lists of zero
            // or one element.
            throw new IllegalArgumentException( "The list of elements contains less than two elements" );
        }
        try
        {
            // formattedFields.size() < elements.size() is ok
            Engine engine = elements.get( 0 ).getEngine();

            // Only the area looked up by the name "D" is grown; elements in other areas are never
            // duplicated.
            Area aDetailArea = engine.getArea( "D" );
            if( formattedFields.size() > elements.size() )
            {

                // Snapshot of the detail sections before any duplication; each round copies
                // exactly these and not earlier copies, so the area grows by the same number of
                // sections every round.
                List<Section> sectionVO = new ArrayList<Section>();
                for( int i = 0; i < aDetailArea.getSectionCount(); i++ )
                {

                    sectionVO.add( aDetailArea.getSection( i ) );
                }

                while( formattedFields.size() > elements.size() )
                {
                    duplicateSections( aDetailArea, sectionVO );
                    Area aDetail = engine.getArea( "D" );
                    // After each round the field elements are collected again from the whole
                    // detail area. The loop stops once there are at least as many elements as
                    // fields; e.g. if the detail sections hold 2 field elements, 5 fields need two
                    // rounds and end with 6 elements.
                    elements = PageHandlerUtilities.getElementsOfArea( aDetail, FieldElement.class );
                }

                // Every line element of the report is checked, so that any line ending in a
                // template section is caught.
                List<Element> lines = PageHandlerUtilities.getElements( engine, AbstractLineElement.class );
                for( int i = 0; i < sectionVO.size(); i++ )
                {
                    Section tmplSection = sectionVO.get( i );
                    // Maps template section i to the section at the same distance from the bottom
                    // of the grown area; e.g. 3 template sections grown to 9 map i = 0 to 2 from
                    // the bottom, index 6.
                    int tmplSectionFromBottomIndex = sectionVO.size() - 1 - i;
                    int newEndSectionIndex = aDetailArea.getSectionCount() - 1 - tmplSectionFromBottomIndex;
                    Section newSection = aDetailArea.getSection( newEndSectionIndex );
                    replaceLineEndSection( lines, tmplSection, newSection );
                }

            }
            // count advances for every field, also one that cannot be resolved, so an unresolved
            // field leaves its element unchanged, and the clean-up loop below does not remove it.
            int count = 0;
            for( int k = 0; k < formattedFields.size(); k++ )
            {
                FormattedFieldVO f = formattedFields.get( k );
                Element tmplElement = elements.get( count++ );
                Field realField = PageHandlerUtilities.getField( engine, f.getField() );
                if( realField != null )
                {
                    Field oldField = tmplElement.getField();
                    // For value type 7 a database picture with the template's bounds replaces the
                    // element. Every other value type rebinds the element and applies the
                    // requested format with the stored properties for the field name.
                    if( f.getField().getValueType() == 7 )
                    {
                        Section section = (Section)tmplElement.getParent();
                        section.addDatabasePicture( realField, tmplElement.getX(), tmplElement.getY(),
                                                    tmplElement.getWidth(), tmplElement.getHeight() );
                        section.remove( tmplElement );
                    }
                    else
                    {
                        tmplElement.setField( realField );
                        FormatHelper.applyFormat( tmplElement, f.getFormat(), formatProperties.get( realField.getName() ) );
                    }
                    // The text part that referenced the old field gets the new field's text, or
                    // for field type 14 its alias when one exists.
                    TextPart part = FormatHelper.findTextPart( engine, oldField );
                    if( part != null )
                    {
                        String text = FormatHelper.textOf( realField );
                        if( realField.getType() == 14 )
                        {
                            String alias = PageHandlerUtilities.getAlias( (DatabaseField)realField );
                            if( alias != null )
                            {
                                text = alias;
                            }
                        }
                        part.setText( text );
                        // cc is the new field's value type mapped by mapFieldTypeToCC; it feeds
                        // the alignment computed from the template element.
                        int cc = PageHandlerUtilities.mapFieldTypeToCC( f.getField().getValueType() );
                        /*
                         * if the alignment has been set manually, we should ignore the calculated alignment
                         */
                        Text text2 = part.getParentParagraph().getText();
                        // A horizontal alignment of 0 counts as not set, so only then is the
                        // computed one written.
                        if( text2.getHorAlign() == 0 )
                        {
                            text2.setHorAlign( FormatHelper.alignmentFor( tmplElement.getHorAlign(), cc ) );
                        }
                    }
                }
            }
            // Elements past the last used one are removed; e.g. 3 fields on 5 elements remove
            // indices 3 and 4, each along with the whole Text element holding its text part.
            for( int k = count; k < elements.size(); k++ )
            {
                Element element = elements.get( k );
                if( element.getField() != null )
                {
                    TextPart part = FormatHelper.findTextPart( engine, element.getField() );
                    if( part != null )
                    {
                        Text text = part.getParentParagraph().getText();
                        ( (Section)text.getParent() ).remove( text );
                    }
                }
                ( (Section)element.getParent() ).remove( element );
            }
        }
        catch( ReportException ex )
        {
            // A report error ends the update at the failing step and leaves earlier changes in
            // place; it is only logged when BaseUtils.gk() is true.
            if( BaseUtils.gk() )
            {
                BaseUtils.warning( ex );
            }
        }

    }

    /**
     * Appends a copy of each given section to the area, without lines that span multiple sections.
     * 
     * @param aDetailArea the area to add the sections to
     * @param sectionCount the sections to copy
     */
    private void duplicateSections( Area aDetailArea, List<Section> sectionCount )
    {

        // Each source section gets its own new section appended at the end of the area, in source
        // order, so one call adds sectionCount.size() sections.
        for( int i = 0; i < sectionCount.size(); i++ )
        {
            Section sSourceSection = sectionCount.get( i );
            Section sTargetSection = null;
            Object newSection = null;

            sTargetSection = aDetailArea.addSection();

            sTargetSection.copyContent( sSourceSection );
            List<Element> elements = sTargetSection.getElements();
            for( Element element : elements )
            {

                // Lines spanning sections are dropped from the copy; the original lines stay and
                // are re-pointed later by replaceLineEndSection in updateElements.
                if( element instanceof AbstractLineElement )
                {
                    AbstractLineElement l = (AbstractLineElement)element;
                    if( l.spansMultipleSections() )
                    {
                        sTargetSection.remove( l );
                    }
                }

            }
        }

    }

    /**
     * Points every line whose end section is sOldTarget, compared by identity, to sNewTarget;
     * every entry must be an AbstractLineElement or the cast fails.
     */
    private void replaceLineEndSection( List<Element> lines, Section sOldTarget, Section sNewTarget )
    {
        for( Element element : lines )
        {
            AbstractLineElement line2 = (AbstractLineElement)element;
            if( line2.getEndSection() == sOldTarget )
            {
                line2.setEndSection( sNewTarget );
            }
        }
    }
}
