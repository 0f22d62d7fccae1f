/*
 * Strips from a report every layout element that references a database field flagged by
 * PageHandlerUtilities.isLayoutField, then grows section heights so the remaining elements fit.
 * For each flagged field, collectReferenceHolders walks the chain of reference holders, and the
 * Text or Element found at the end is deleted. After that, every section of every area is scanned.
 * Both passes change the Engine in place and swallow their failures, so a partly cleaned layout is
 * possible.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldPart;
import com.inet.report.Fields;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.cl;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes all elements in the layout that depend on the temporary field of the
 * layout.
 */
public class LayoutCleaner {

    /**
     * Cleans the layout of the report.
     * 
     * @param engine the report engine
     */
    public void clean( Engine engine ) {
        // Removal runs first so the height pass measures only surviving elements; heights only
        // grow, so space once used by a removed element is kept.
        removeTemporaryFieldElements( engine );
        fixSectionHeights(engine);
    }

    private void removeTemporaryFieldElements( Engine engine ) {
        // A ReportException from any field ends the whole pass, so later fields are not processed.
        try {
            Fields fields = engine.getFields();
            for( int i = 0; i < fields.getDatabaseFieldsCount(); i++ ) {
                DatabaseField field = fields.getDatabaseField( i );
                if( PageHandlerUtilities.isLayoutField( field ) ) {
                    // Passing null starts a fresh visited list for each field, so loop tracking
                    // never carries over from one field to the next.
                    List<ReferenceHolder> referenceHolders = collectReferenceHolders( field, null );
                    for( ReferenceHolder holder : referenceHolders ) {
                        if( holder instanceof FieldPart ) {
                            FieldPart fieldPart = (FieldPart) holder;
                            // A field part cannot be removed alone, so the whole Text that
                            // contains it is deleted, with all of that text's other content.
                            Text textObject = fieldPart.getParentParagraph().getText(); // get the text that contains the field
                            Object parent = textObject.getParent();
                            if( parent instanceof Section ) {
                                BaseUtils.error( "[AdHoc] remove the text " + textObject.paramString() + " because it use the temporary field" );
                                ((Section)parent).remove( textObject ); // remove the text with this field
                            }
                        } else if( holder instanceof Element ) {
                            Element element = (Element) holder;
                            Object parent = element.getParent();
                            if( parent instanceof Section ) {
                                Section section = (Section) parent;
                                // An element whose parent is a section but which is missing from
                                // that section's element list is left in place.
                                if( section.getElementsV().contains( element ) ) { // remove the element if it is a part of a section
                                    BaseUtils.error( "[AdHoc] remove the element " + element.paramString() + " because it use the temporary field" );
                                    section.remove( element );
                                }
                            }
                        }
                    }
                }
            }
        } catch( ReportException e ) {
            if( BaseUtils.ht() ) {
                BaseUtils.c( e );
            }
        }
    }

    /**
     * Recursively follows getReferenceHolders down to the leaves and returns the holders found
     * there. A container with no holders is a leaf: it returns itself if it is a ReferenceHolder,
     * otherwise an empty list. Holders that are not of type cl are added directly, and entries
     * that are not ReferenceHolders are skipped. Example: a field with holders A (a cl with no
     * holders) and B (not a cl) yields [A, B].
     */
    private List<ReferenceHolder> collectReferenceHolders( cl holderContainer, List<cl> loops )
            throws IllegalStateException {
        List<cl> loopsList = loops;
        if( loopsList == null ) {
            loopsList = new ArrayList<cl>();
        }
        // Containers are never taken off loopsList after their recursion, so reaching one a second
        // time through any path, not only a cycle, throws.
        if( loopsList.contains( holderContainer ) ) {
            throw new IllegalStateException();
        }
        List<ReferenceHolder> result = new ArrayList<>();
        if( holderContainer.getReferenceHolders().length == 0 ) {
            if( holderContainer instanceof ReferenceHolder ) {
                result.add( (ReferenceHolder)holderContainer );
            }
            return result;
        }
        loopsList.add( holderContainer );
        for( Object holder : holderContainer.getReferenceHolders() ) {
            if( holder instanceof ReferenceHolder ) {
                if( holder instanceof cl ) {
                    try {
                        result.addAll( collectReferenceHolders( (cl)holder, loopsList ) );
                    } catch( IllegalStateException e ) {
                        // When a child was already visited, the current container takes its place
                        // in the result, so the caller still gets a holder at this level.
                        result.add( (ReferenceHolder)holderContainer );
                    }
                } else {
                    result.add( (ReferenceHolder)holder );
                }
            }
        }
        return result;
    }

    /**
     * Corrects the height of the sections according to the elements in the section.
     * 
     * @param engine engine of the currect report
     */
    private void fixSectionHeights( Engine engine ) {
        try {
            // Any exception ends the pass for all later sections and areas, and heights already
            // raised stay raised.
            for( int areaIndex = 0; areaIndex < engine.getAreaCount(); areaIndex++ ) {
                Area area = engine.getArea( areaIndex );
                for( int sectionIndex = 0; sectionIndex < area.getSectionCount(); sectionIndex++ ) {
                    Section section = area.getSection( sectionIndex );
                    for( Element element : section.getElements() ) {
                        if( element != null ) {
                            // Only elements owned directly by this section set its height. For
                            // example, y 100 and height 50 in a 120-high section raise it to 150,
                            // while a taller section is never shrunk.
                            if( element.getParent() == section ) {
                                int max = element.getY() + element.getHeight();
                                if( max > section.getHeight() ) {
                                    section.setHeight( max ); // set the section height bigger as the element
                                }
                            }
                            if( element instanceof com.inet.report.AbstractLineElement ) { // consider line height
                                com.inet.report.AbstractLineElement line = (com.inet.report.AbstractLineElement)element;
                                Section endSection = line.getEndSection();
                                // A line that ends in another section must fit there too, so that
                                // section is raised to at least the line's Y2.
                                if( endSection != null && endSection != section ) {
                                    int max = line.getY2();
                                    if( max > endSection.getHeight() ) {
                                        endSection.setHeight( max ); // set the section height bigger as the line
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch( Exception e ) {
            // do nothing, we did the best we can
        }
    }
}
