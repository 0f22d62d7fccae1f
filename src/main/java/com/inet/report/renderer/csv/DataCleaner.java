/*
 * Picks the report sections that go into a DATA export and builds one FieldInfo per distinct field
 * name shown in them. clean runs three steps in a fixed order. buildSectionList fills sectionList.
 * checkDuplicateDataFields then visits only sections in that list and fills the shared
 * fieldInfoList and the name index. indexSectionElements2 appends a default width for each
 * collected field. Group pairs are walked with headers in forward order and footers in reverse,
 * and each field element gets DATAExportCustomData holding its field index and a rank derived from
 * its group pair.
 */
package com.inet.report.renderer.csv;

import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.RendererDATA;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Cleaning the DATA data. The cleaning process filters out the sections which should not appear in the exported data.
 */
public class DataCleaner {

    /**
     * Kept sections in visiting order; clean returns this list.
     */
    private List<Section> sectionList;

    /**
     * Caller's list, filled here; position i is the field index stored in the elements' custom
     * data.
     */
    private List<FieldInfo> fieldInfoList;

    /**
     * Maps a field name to its position in fieldInfoList; its size is used as the next index, so
     * fieldInfoList must start empty for the two to agree.
     */
    private HashMap<String, Integer> fieldInfoIndexes;

    /**
     * For each processed section, the fieldInfoList size after it, which is the index the first
     * new field of a later section would get.
     */
    private HashMap<Section, Integer> startFieldIndexInTheNextSection;

    /**
     * Group pairs in order; pair i also sets the rank of fields in its header (2i+1) and in its
     * footer (2i).
     */
    private Group[] areaPairs;

    /**
     * May be null, in which case no widths are collected.
     */
    private List<Integer> defaultColumnWidths;

    /**
     * Supplies the data provider used to evaluate suppress formulas.
     */
    private RendererDATA renderer;

    /**
     * Constructor.
     *
     * @param renderer  RendererDATA
     * @param fieldInfoList all used fields of the sections
     * @param areaPairs group info
     * @param defaultColumnWidths (optional) list of calculated column widths
     */
    public DataCleaner(RendererDATA renderer, List<FieldInfo> fieldInfoList, final Group[] areaPairs, List<Integer> defaultColumnWidths) {
        this.fieldInfoIndexes = new HashMap<String, Integer>();
        this.startFieldIndexInTheNextSection = new HashMap<Section, Integer>();
        this.sectionList = new ArrayList<Section>();
        this.areaPairs = areaPairs;
        this.defaultColumnWidths = defaultColumnWidths;
        this.renderer = renderer;
        this.fieldInfoList = fieldInfoList;
    }

    /**
     * Cleaning the section data.
     * @return list of sections that should not be skipped
     */
    public List<Section> clean() {
        // Order matters: field collection checks sectionList, and the widths need the collected
        // fields.
        buildSectionList();
        checkDuplicateDataFields( areaPairs );
        indexSectionElements2();
        return sectionList;
    }

    /**
     * Filter out to deleted sections.
     * In the sectionList are only the sections which have really data after the cleaning process.
     */
    void buildSectionList() {
        Group pair;
        for( int i = 0; i < areaPairs.length; i++ ) {
            pair = areaPairs[i];
            // The first two pairs and the last pair always contribute their header; any other pair
            // contributes only if it has a group field and a header. Example with four pairs: the
            // headers of 0, 1 and 3 are always taken, and the header of 2 only with a field and a
            // header.
            if( i <= 1 || i >= areaPairs.length - 1 || pair.getField() != null && pair.getHeader() != null ) {
                buildAreaSectionList( pair.getHeader() );
            }
        }
        // Starts at length - 2, so the last pair's footer is never taken; footers run in reverse,
        // so they come in the opposite order of their headers.
        for( int i = areaPairs.length - 2; i >= 0; i-- ) {
            pair = areaPairs[i];
            if( i <= 1 || pair.getField() != null && pair.getFooter() != null ) {
                buildAreaSectionList( pair.getFooter() );
            }
        }
    }

    private void buildAreaSectionList( final Area area ) {
        // An area is skipped only when it is suppressed without a formula; when it has a formula,
        // each section decides for itself.
        if( !area.isSuppress() || area.getSuppressFormula() != null ) {
            for( int iSection = 0; iSection < area.getSectionCount(); iSection++ ) {
                Section section = area.getSection( iSection );
                boolean suppress = false;
                FormulaField formula = section.getSuppressFormula();
                if( formula == null ) {
                    suppress = section.isSuppress();
                } else {
                    try {
                        // Only formulas with evaluate time 0 are evaluated here; other formulas,
                        // and results that are not Boolean, leave the section unsuppressed.
                        if( formula.getEvaluateTimeReal() == 0 ) {
                            Field field = formula.getField();
                            Object value = renderer.getDataProvider().getFieldValueByField( false, field );
                            if( value instanceof Boolean ) {
                                suppress = ( (Boolean)value ).booleanValue();
                            }
                        }
                    } catch( ReportException ex ) {
                        // On an evaluation error the exception is logged and the section is kept.
                        BaseUtils.error( ex );
                    }
                }
                // Called only for sections not already suppressed; a return value of 0 drops the
                // section as well.
                if( !suppress && section.cleanForDataExport() == 0 ) {
                    suppress = true;
                }
                if( !suppress ) {
                    sectionList.add( section );
                }
            }
        }
    }

    /**
     * Checks that the fields have an key in the fields map. In the
     * beginning the map is empty. If the field is in the map then the index
     * took from the map otherwise the index took by the new element
     * and the key is added to the map.
     */
    private void checkDuplicateDataFields( final Group[] areaPairs ) {
        // Uses the same pair traversal as buildSectionList, so ranks follow the same order;
        // checkAreaFields ignores sections that were not kept.
        int track = areaPairs.length;
        Group pair;
        for( int i = 0; i < track; i++ ) {
            pair = areaPairs[i];
            if( i <= 1 || i >= areaPairs.length - 1 || pair.getField() != null && pair.getHeader() != null ) {
                // The header rank 2i+1 is above the footer rank 2i of the same pair, and pairs
                // with a higher index get higher ranks; pair 2, for example, gives 5 and 4.
                checkAreaFields( pair.getHeader(), pair, i * 2 + 1 );
            }
        }
        for( int i = track - 2; i >= 0; i-- ) {
            pair = areaPairs[i];
            if( i <= 1 || i >= areaPairs.length - 1 || pair.getField() != null && pair.getFooter() != null ) {
                checkAreaFields( pair.getFooter(), pair, i * 2 );
            }
        }
    }

    private void checkAreaFields( final Area area, final Group pair, int trackindex ) {
        Section section;
        for( int iSection = 0; iSection < area.getSectionCount(); iSection++ ) {
            section = area.getSection( iSection );
            if( sectionList.contains( section ) ) {
                checkSectionFields( section, pair, trackindex );
            }
        }
    }

    /**
     * rang becomes the rank stored in new custom data and decides where the element sits in its
     * FieldInfo.
     */
    private void checkSectionFields( final Section section, final Group pair, int rang ) {
        Element[] elements = section.getElements();
        for( int i = 0; i < elements.length; i++ ) {
            Element element = elements[i];
            // Takes elements of type 36 that have a field and are shown or have a suppress
            // formula; the cast below expects type 36 elements to be FieldElement instances.
            if( ( !element.isSuppress() || element.getSuppressFormula() != null ) && element.getType() == 36
                            && element.getField() != null ) {
                FieldElement fieldElement = (FieldElement)element;
                Field field = fieldElement.getField();
                if( field != null ) {
                    int fieldType = ( field.getType() );
                    int type = 11;
                    int valueType = field.getValueType();
                    // Value types 6 and 7 are remapped by the element's number format. Format 6
                    // gives 7. Format 2 gives 7 when the currency symbol type is not 0, and 6
                    // otherwise. Any other format gives 6.
                    if( valueType == 6 || valueType == 7 ) {
                        int numType = fieldElement.getNumberFormatType();
                        switch( numType ) {
                            case 6:
                                valueType = 7;
                                break;
                            case 2:
                                if( fieldElement.getCurrencySymbolType() != 0 ) {
                                    valueType = 7;
                                } else {
                                    valueType = 6;
                                }
                                break;
                            default:
                                valueType = 6;
                                break;
                        }
                    }
                    String fieldName = field.getName();
                    // Type 12 fields are keyed without their "Groupname:" prefix, so they share an
                    // entry with any field whose name is the remaining text.
                    if( fieldType == 12 && fieldName.startsWith( "Groupname:" ) ) {
                        fieldName = fieldName.substring( "Groupname:".length() );
                    }
                    FieldInfo fInfo;
                    Integer findex = fieldInfoIndexes.get( fieldName );
                    int fieldIndex;
                    // The first element with a given name creates the FieldInfo with its type and
                    // value type; later elements with that name reuse it, even when their types
                    // differ.
                    if( findex == null ) {
                        fieldIndex = fieldInfoIndexes.size();
                        fInfo = new FieldInfo( fieldName, fieldType, valueType );
                        fieldInfoIndexes.put( fieldName, fieldIndex );
                        fieldInfoList.add( fInfo );
                    } else {
                        fieldIndex = findex;
                        fInfo = fieldInfoList.get( fieldIndex );
                    }
                    // Existing custom data is kept, so an element that is seen again keeps its
                    // first index and rank.
                    if( fieldElement.getCustomData() == null ) {
                        DATAExportCustomData customData = new DATAExportCustomData( fieldIndex, rang );
                        fieldElement.setCustomData( customData );
                    }

                    // add the element to the FieldInfo, sorted by rang
                    fInfo.addFieldElement( fieldElement );
                }
            }
        }
        // Recorded after all elements are handled, so a section that adds no new fields maps to
        // the same value as the section processed before it.
        startFieldIndexInTheNextSection.put( section, fieldInfoList.size() );
    }

    /**
     * Adds the default column width of each field, if a list of column widths was given.
     */
    private void indexSectionElements2() {
        // Widths are appended in field order, so width i belongs to field i when the widths list
        // starts empty.
        for( int i = 0; i < fieldInfoList.size(); i++ ) {
            FieldInfo fieldInfo = fieldInfoList.get( i );

            /* the default column width */
            if( defaultColumnWidths != null ) {
                // Uses the value type after the number format remapping.
                int defaultColWidth = RendererDATA.getDefaultWidth( fieldInfo.getValueType() );
                defaultColumnWidths.add( defaultColWidth );
            }
        }
    }

    public List<Section> getSectionList() {
        return sectionList;
    }

    /**
     * Returns -1 for a section that was never processed, that is, one not in the kept list.
     */
    public int getStartIndexInTheNextSection( Section previousSection ) {
        Integer index = startFieldIndexInTheNextSection.get( previousSection );
        if( index == null ) {
            return -1;
        } else {
            return index;
        }
    }
}
