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
 * This handler will apply the field formats to the generated field elements in the report.
 */
public class FormatPageHandler {
    private HashMap<String, Element> formatProperties;

    /**
     * Will create a new instance of {@link FormatPageHandler}
     * @param formatProperties the preset that is configured in AdHoc
     */
    public FormatPageHandler( HashMap<String, Element> formatProperties ) {
        // A null map is rejected here so that later lookups by field name do not need null checks.
        if( formatProperties == null ) {
            throw new IllegalArgumentException( "Parameter 'formatProperties' is null." );
        }
        this.formatProperties = formatProperties;
    }


    /**
     * The values of the given {@link List} of {@link FormattedFieldVO} are applied to the given {@link List} of {@link Element} with
     * matching order.
     * @param formatVoList the formats of the fields
     * @param fieldElements the field elements of the detail area
     */
    public void applyFormats(List<FormattedFieldVO> formatVoList, List<Element> fieldElements) {
        // Fewer than two elements is rejected, even though the first element is only used to reach
        // the engine.
        if ( fieldElements.size() < 2 ) {
            throw new IllegalArgumentException( "The list of elements contains less than two elements" );
        }

        try {
            Engine engine = fieldElements.get( 0 ).getEngine();
            Area detail = engine.getArea( "D" );
            // When there are more formats than elements, all detail sections are cloned repeatedly
            // until enough field elements exist.
            if( formatVoList.size() > fieldElements.size() ) {
                // add mulitiline suport
                // copy all sections from the detail area with the first field as template
                List<Section> detailSections = new ArrayList<Section>();
                // The original sections are snapshotted first so that each round copies only these
                // sections, not earlier copies.
                for( int index = 0; index < detail.getSectionCount(); index++ ) {
                    detailSections.add( detail.getSection( index ) );
                }

                while( formatVoList.size() > fieldElements.size() ) {
                    copySections( detail, detailSections );
                    // get new list with elements - all elements are copied by the engine
                    fieldElements = PageHandlerUtilities.getElementsOfArea( engine.getArea( "D" ), FieldElement.class );
                }

                List<Element> lineElements = PageHandlerUtilities.getElements( engine, AbstractLineElement.class  );

                for( int index = 0; index < detailSections.size(); index++ ) {
                    Section originalSection = detailSections.get( index );
                    // Maps original section k to its counterpart among the last
                    // detailSections.size() sections. For example with 2 originals and 6 sections
                    // in total, sections 0 and 1 map to 4 and 5.
                    int newSectionIndex = detailSections.size() - 1 - index;
                    Section newSection = detail.getSection( detail.getSectionCount() - 1 - newSectionIndex );
                    replaceEndSection( lineElements, originalSection, newSection );
                }
            }

            // apply the first formats that is needed to match both lists
            int fieldIndex = 0;
            for( int formatIndex = 0; formatIndex < formatVoList.size(); formatIndex++ ) {
                FormattedFieldVO formatVo = formatVoList.get( formatIndex );
                // Elements are consumed in list order, one per format, including formats whose
                // field is skipped.
                FieldElement fieldElement = (FieldElement)fieldElements.get( fieldIndex++ );
                Field field = PageHandlerUtilities.getField( engine, formatVo.getField() );
                if( field == null ) {
                    //TODO: Field was removed, throw exception and inform user?
                    continue;
                }
                Field fieldToReplace = fieldElement.getField();
                // Value type 7 replaces the field element with a database picture; both width and
                // height use the element's width.
                if( formatVo.getField().getValueType() == 7 ) {
                    Section section = (Section)fieldElement.getParent();
                    //TODO: how do we add the picture (width and height) (how about list padding etc)
                    section.addDatabasePicture( field, fieldElement.getX(), fieldElement.getY(), fieldElement.getWidth(), fieldElement.getWidth() );
                    section.remove( fieldElement );
                } else {
                    fieldElement.setField( field );

                    // the new field is not derived from the old field so we must manually apply the formatting
                    ReportElementUtils.applyFormat( fieldElement, formatVo.getFormat(), formatProperties.get( field.getName() ) );
                }

                // Update the formatConstant textpart
                TextPart textPart = ReportElementUtils.findFieldTextPart( engine, fieldToReplace );
                if( textPart != null ) {
                    String formatConstant = ReportElementUtils.getFieldKey( field );
                    // use the alias for database fields
                    if( field.getType() == 14 ) {
                        String alias = PageHandlerUtilities.getAlias( (DatabaseField)field );
                        if( alias != null ) {
                            formatConstant = alias;
                        }
                    }
                    textPart.setText( formatConstant );

                    int newAlignment = PageHandlerUtilities.mapFieldTypeToCC( formatVo.getField().getValueType() );
                    Text text = textPart.getParentParagraph().getText();
                    // The text alignment is only set while it is still 0, so an alignment set
                    // earlier is kept.
                    if( text.getHorAlign() == 0 ) {
                        text.setHorAlign( ReportElementUtils.remapFormatType( fieldElement.getHorAlign(), newAlignment ) );
                    }
                }
            }

            // remove excess fields that were not previously used
            for( int index = fieldIndex; index < fieldElements.size(); index++ ) {
                FieldElement element = (FieldElement)fieldElements.get( index );

                if( element.getField() != null ) {
                    // remove the text part that corresponds to the field
                    TextPart textPart = ReportElementUtils.findFieldTextPart( engine, element.getField() );
                    if( textPart != null ) {
                        Text text = textPart.getParentParagraph().getText();
                        ( (Section)text.getParent() ).remove( text );
                    }
                }
                ( (Section)element.getParent() ).remove( element );
            }
        } catch( ReportException e ) {
            if( BaseUtils.ht() ) BaseUtils.c( e );
        }

    }

    /**
     * Create a copy of each section in the report's details.
     */
    private void copySections( Area detail, List<Section> sections ) {
        for( int index = 0; index < sections.size(); index++ ) {
            Section template = sections.get( index );
            Section section = detail.addSection();

            // The line elements that span sections are removed from each copy, so only the
            // originals keep them.
            section.copyContent( template );

            // line elements that span multiple sections are removed from the copy
            for( Element element : section.getElements() ) {
                if( element instanceof AbstractLineElement ) {
                    AbstractLineElement lineElement = (AbstractLineElement)element;
                    if( lineElement.spansMultipleSections() ) {
                        section.remove( lineElement );
                    }
                }
            }

        }
    }

    /**
     * Moves the end of all line elements that end in the original section to the copied section.
     */
    private void replaceEndSection( List<Element> lineElements, Section toFind, Section toReplace ) {
        for( Element element : lineElements ) {
            AbstractLineElement lineElement = (AbstractLineElement)element;
            if( lineElement.getEndSection() == toFind ) {
                lineElement.setEndSection( toReplace );
            }
        }
    }

}
