package com.inet.report.renderer.csv;

import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.DataFormatContext;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class that collects all sections that should be exported.
 */
public class SectionCollector {
    private List<Section> sections;
    private Group[] groups;
    private HashMap<String, Integer> columnIndexMap;
    private List<Integer> columnTypes;
    private List<String> columnNames;
    private List<ColumnData> columns;

    private DataFormatContext reportContext;

    /**
     * columnTypes and columnNames may be null, in which case they are not filled. columns must be
     * non-null, modifiable and empty on entry, so that the column indexes match list positions.
     */
    public SectionCollector( DataFormatContext reportContext, List<ColumnData> columns, Group[] groups, List<Integer> columnTypes, List<String> columnNames ) {
        sections = new ArrayList<Section>();
        columnIndexMap = new HashMap<String, Integer>();
        this.groups = groups;
        this.columnTypes = columnTypes;
        this.columnNames = columnNames;
        this.reportContext = reportContext;
        this.columns = columns;
    }

    /**
     * Returns the sections to be used.
     * 
     * @return the sections
     */
    public List<Section> collectSections() {

        // collect all sections from groups
        addGroupAreas();

        // Must run after addGroupAreas, because addAreaFields only uses sections that were already
        // collected.
        addGroupSections( groups );

        buildColumnNames();

        return sections;
    }

    /**
     * add sections to {@link #sections} for all groups in {@link #groups}.
     */
    void addGroupAreas() {
        for( int level = 0; level < groups.length; level++ ) {
            Group g = groups[level];
            // skip undefined group headers
            if( level > 1 && level < groups.length - 1 && ( g.getField() == null || g.getHeader() == null ) ) {
                continue;
            }
            addSections( g.getHeader() );
        }
        // Starts at groups.length - 2, so the footer of the last group entry is never collected.
        for( int level = groups.length - 2; level >= 0; level-- ) {
            Group g = groups[level];
            // skip undefined group footer
            if( level > 1 && ( g.getField() == null || g.getFooter() == null ) ) {
                continue;
            }
            addSections( g.getFooter() );
        }
    }

    /**
     * add all sections of <code>area</code> to {@link #sections}
     * @param area the area
     */
    private void addSections( Area area ) {
        // A suppressed area without a formula is skipped entirely. With a formula, each section is
        // still checked on its own.
        if( area.isSuppress() && area.getSuppressFormula() == null ) {
            return;
        }
        for( int s = 0; s < area.getSectionCount(); s++ ) {
            Section section = area.getSection( s );

            boolean addSection = true;
            FormulaField formula = section.getSuppressFormula();
            if( formula == null ) {
                if( section.isSuppress() ) {
                    addSection = false;
                }
            } else {
                try {
                    // Only formulas with evaluate time 0 are evaluated here. Any other time, a
                    // non-Boolean result or an evaluation error keeps the section.
                    if( formula.getEvaluateTimeReal() == 0 ) {
                        Object supp = reportContext.getDataCursor().evaluate( false, formula.getField() );
                        if( supp instanceof Boolean ) {
                            addSection = !( (Boolean)supp ).booleanValue();
                        }
                    }
                } catch( ReportException e1 ) {
                    BaseUtils.error( e1 );
                }
            }
            if( addSection ) {
                // A section whose cleanForDataExport returns 0 is dropped. The call is made only
                // for sections that are not suppressed.
                addSection = section.cleanForDataExport() != 0;
            }
            if( addSection ) {
                sections.add( section );
            }
        }
    }

    /**
     * collect all fields from all groups
     * 
     * @param groups the groups to be used
     */
    private void addGroupSections( Group[] groups ) {
        // collect all fields and formulas
        int groupCount = groups.length;
        for( int level = 0; level < groupCount; level++ ) {
            Group g = groups[level];
            // skip undefined group headers
            if( level > 1 && level < groups.length - 1 && ( g.getField() == null || g.getHeader() == null ) ) {
                continue;
            }
            // level*2+1 means group header
            addAreaFields( g.getHeader(), g, level * 2 + 1 );
        }
        // process areas in reverse order to layout all header first, and all footer next
        for( int level = groupCount - 2; level >= 0; level-- ) {
            Group g = groups[level];
            // skip undefined group footer
            if( level > 1 && level < groups.length - 1 && ( g.getField() == null || g.getFooter() == null ) ) {
                continue;
            }
            // level*2 means group footer
            addAreaFields( g.getFooter(), g, level * 2 );
        }
    }

    /**
     * add all fields of <code>area</code> in group <code>group</code> to {@link #columns}.
     * @param area the area
     * @param group the group that <code>area</code> is a part of
     * @param groupLevel the group level of <code>area</code>
     */
    private void addAreaFields( Area area, Group group, int groupLevel ) {
        for( int s = 0; s < area.getSectionCount(); s++ ) {
            Section section = area.getSection( s );
            if( !sections.contains( section ) ) {
                continue; //section was not collected
            }
            addSectionFields( section, group, groupLevel );
        }
    }

    /**
     * add all fields of <code>section</code> in group <code>group</code> to {@link #columns}.
     * @param section the section
     * @param group the group that <code>section</code> is a part of
     * @param groupLevel the group level of <code>section</code>
     */
    private void addSectionFields( Section section, Group group, int groupLevel ) {
        Element[] elements = section.getElements();
        for( int i = 0; i < elements.length; i++ ) {
            Element elem = elements[i];
            // Elements suppressed without a formula never become columns. Those with a suppress
            // formula are still included.
            if( elem.isSuppress() && elem.getSuppressFormula() == null ) {
                continue;
            }
            if( elem.getType() == 36 && elem.getField() != null ) {
                FieldElement fe = (FieldElement)elem;
                Field field = fe.getField();
                if( field == null ) {
                    continue;
                }
                int type = field.getType();
                int width = 11;
                int valueType = field.getValueType();
                // Value types 6 and 7 are rewritten from the number format: format 6 gives 7,
                // format 2 gives 7 only with a non-zero currency symbol type, and any other format
                // gives 6.
                if( valueType == 6 || valueType == 7 ) {
                    // check if field is used for currencies or numbers
                    int currType = fe.getNumberFormatType();
                    if( currType == 6 ) {
                        valueType = 7;
                    } else {
                        if( currType == 2 ) {
                            if( fe.getCurrencySymbolType() != 0 ) {
                                valueType = 7;
                            }
                        } else {
                            valueType = 6;
                        }
                    }
                }
                String fieldName = field.getName();
                // The prefix is stripped so fields of this type share a column with same-named
                // fields. The match is case-sensitive.
                if( type == 12 && fieldName.startsWith( "Groupname:" ) ) {
                    fieldName = fieldName.substring( "Groupname:".length() );
                }

                int column;
                ColumnData columnData;
                Object columnObj = columnIndexMap.get( fieldName );

                if( columnObj == null ) {
                    //new column
                    column = columnIndexMap.size();
                    columnData = new ColumnData( fieldName, type, valueType );
                    columnIndexMap.put( fieldName, column );
                    columns.add( columnData );
                } else {
                    //column already registered
                    column = ( (Integer)columnObj ).intValue();
                    columnData = columns.get( column );
                }

                // create the column info if not set yet
                if( fe.getCustomData() == null ) {
                    ColumnInfo ci = new ColumnInfo( column, groupLevel );
                    fe.setCustomData( ci );
                }
                columnData.addElement( fe );
            }
        }
    }

    /**
     * adds the names of the found fields/columns to {@link #columnNames} and {@link #columnTypes}.
     */
    private void buildColumnNames() {
        for( int i = 0; i < columns.size(); i++ ) {
            ColumnData columnData = columns.get( i );

            if( columnTypes != null ) {
                // Stores the width for the value type as the column type entry, at the same index
                // as the column.
                int timeMode = DataFormatContext.widthForType( columnData.getValueType() );
                columnTypes.add( Integer.valueOf( timeMode ) );
            }

            if( columnNames != null ) {
                String name = columnData.getFieldName();
                // Only the upper-case prefix is removed here, because startsWith is
                // case-sensitive.
                if( columnData.getType() == 12 && name.startsWith( "GROUPNAME:" ) ) {
                    name = name.substring( "GROUPNAME:".length() );
                }
                columnNames.add( name );
            }
        }
    }

    /**
     * Return the sections.
     * 
     * @return the sections
     */
    public List<Section> getSections() {
        return sections;
    }
}
