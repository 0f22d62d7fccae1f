package com.inet.adhoc.server;

import com.inet.adhoc.server.handler.PageHandlerUtilities;
import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldPart;
import com.inet.report.Fields;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReferenceHolderRegistry;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * This class clean up the given engine. Remove all temporary elements and adjust the section sizes.
 */
public class PageCleaner {

    /**
     * clean up the engine.
     * 
     * @param engine the report
     */
    public void clean( Engine engine ) {

        // Elements are removed first, so the height adjustment only counts the elements that
        // remain.
        removeTemporaryFieldUsers( engine );

        adjustSectionHeights( engine );
    }

    /**
     * Remove all text elements that contain one of the temporary fields.
     * 
     * @param engine the engine to remove the textelements
     */
    private void removeTemporaryFieldUsers( Engine engine ) {

        // Removes every text or element that references a layout field, because those fields exist
        // only for the template.
        try {
            Fields tempFields = engine.getFields();

            // The count is read again on each pass; removing elements does not change the field
            // list.
            for( int fieldNum = 0; fieldNum < tempFields.getDatabaseFieldsCount(); fieldNum++ ) {
                DatabaseField field = tempFields.getDatabaseField( fieldNum );

                if( PageHandlerUtilities.isLayoutField( field ) ) {
                    // for use of temporary Fields detect all handles
                    for( ReferenceHolder holder : collectReferenceHolders( field, null ) ) {
                        if( holder instanceof FieldPart ) {
                            FieldPart fieldPart = (FieldPart)holder;
                            // get a handle to the outer text element of the paragraph
                            Text inner = fieldPart.getParentParagraph().getText();
                            // remove the text only if its parent is a section
                            Object parent = inner.getParent();
                            // Texts nested in other containers are left alone; only texts placed
                            // directly in a section are removed.
                            if( parent instanceof Section ) {
                                BaseUtils.error( "[AdHoc] remove the text " + inner.paramString() + " because it use the temporary field" ); //$NON-NLS-1$
                                ((Section)parent).remove( inner );
                            }
                        } else if( holder instanceof Element ) {
                            Element elem = (Element)holder;
                            Object parent = elem.getParent();
                            if( parent instanceof Section ) {
                                Section section = (Section)parent;
                                // The membership check avoids removing an element that is no
                                // longer in the section's element list.
                                if( section.getElementsV().contains( elem ) ) {
                                    BaseUtils.error( "[AdHoc] remove the element " + elem.paramString() + " because it use the temporary field" ); //$NON-NLS-1$
                                    section.remove( elem );
                                }
                            }
                        }
                    }
                    // end for use of temporary Fields
                }
            }
        } catch( ReportException e ) {
            // A failure stops the cleanup at the current field, and the other steps still run.
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( e );
            }
        }

    }

    /**
     * Collect all reference holders of the registry recursively. If a recursive dependency is
     * detected, the registry itself is collected.
     * 
     * @param holderRegistry from the handles collected
     * @param parents the registries already visited, or null
     * @return the collected handles
     * @throws IllegalStateException if the registry is already one of the parents.
     */
    private List<ReferenceHolder> collectReferenceHolders( ReferenceHolderRegistry holderRegistry, List<ReferenceHolderRegistry> parents ) throws IllegalStateException {

        // The list of visited registries is shared along the current path and is never cleared, so
        // a registry reached by two paths is treated as recursive the second time.
        List<ReferenceHolderRegistry> recursiveFallback = parents;
        if( recursiveFallback == null ) {
            recursiveFallback = new ArrayList<ReferenceHolderRegistry>();
        }

        if( recursiveFallback.contains( holderRegistry ) ) {
            throw new IllegalStateException();
        }

        List<ReferenceHolder> handleList = new ArrayList<ReferenceHolder>();
        // A registry without holders is itself the result when it is a holder, otherwise the
        // result is empty.
        if( holderRegistry.getReferenceHolders().length == 0 ) {
            if( holderRegistry instanceof ReferenceHolder ) {
                handleList.add( (ReferenceHolder)holderRegistry );
            }
            return handleList;
        }

        recursiveFallback.add( holderRegistry );

        // get handles recursive
        for( ReferenceHolder holder : holderRegistry.getReferenceHolders() ) {
            if( holder instanceof ReferenceHolder ) {
                if( holder instanceof ReferenceHolderRegistry ) {
                    try {
                        // New call of the collectReferenceHolders() method for this
                        // 'holderRegistry'.
                        handleList.addAll( collectReferenceHolders( (ReferenceHolderRegistry)holder, recursiveFallback ) );
                    } catch( IllegalStateException e ) {
                        // recursive reference: keep the 'holderRegistry' itself
                        handleList.add( (ReferenceHolder)holderRegistry );
                    }
                } else {
                    handleList.add( (ReferenceHolder)holder );
                }
            }
        }
        return handleList;
    }

    /**
     * adjust the section heights. Check all elements and ensure that the section is high enough
     * to fit its elements.
     * 
     * @param engine the report
     */
    private void adjustSectionHeights( Engine engine ) {

        try {
            for( int pos = 0; pos < engine.getAreaCount(); pos++ ) {
                Area area = engine.getArea( pos );
                for( int i = 0; i < area.getSectionCount(); i++ ) {
                    Section section = area.getSection( i );
                    for( Element elem : section.getElements() ) {
                        if( elem != null ) {
                            // if the section is the parent of the element, adjust the section height
                            if( elem.getParent() == section ) {
                                // Example: an element at y 200 with height 300 needs a section
                                // height of at least 500; sections are only made taller, never
                                // shorter.
                                int elemBottom = elem.getY() + elem.getHeight();
                                if( elemBottom > section.getHeight() ) {
                                    section.setHeight( elemBottom );
                                }
                            }
                            if( elem instanceof AbstractLineElement ) {
                                AbstractLineElement line = (AbstractLineElement)elem;
                                Section sectionEnd = line.getEndSection();
                                // A line that ends in another section grows that section so that
                                // its end point (y2) fits.
                                if( sectionEnd != null && sectionEnd != section ) {
                                    int bottom = line.getY2();
                                    if( bottom > sectionEnd.getHeight() ) {
                                        sectionEnd.setHeight( bottom );
                                    }
                                }
                            }
                        }
                    }
                    // end elements
                }
                // end sections
            }
            // end areas
        } catch( Exception e ) {
            // ignore
        }
    }

}
