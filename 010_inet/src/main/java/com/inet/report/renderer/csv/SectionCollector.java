package com.inet.report.renderer.csv;

import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportDataSource;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects all sections that should get rendered and provides the information about the fields listed in the sections.
 */
public class SectionCollector
{

    /** The generated column data */
    private List<FieldColumn> columns;

    /**
     * Maps a field name to its index in columns. A new index is taken from this map's size, so the
     * map and columns must grow together.
     */
    private HashMap<String, Integer> columnIndexByName = new HashMap<String, Integer>();

    /** The found sections */
    private List<Section> sections = new ArrayList<Section>();

    /** The group structure */
    private Group[] groups;

    /** The column types for workbooks */
    private List<Integer> columnTypes;

    /**
     * Holds, for each section, the size of columns right after its fields were collected.
     * getSectionEnd reads it.
     */
    private HashMap<Section, Integer> sectionColumnEnds = new HashMap<Section, Integer>();

    /** Global data source */
    private ReportDataSource dataSource;

    /**
     * Creates a new instance of SectionCollector
     * 
     * @param dataSource the data source
     * @param fieldColumns the columns
     * @param groups the groups container
     * @param columnTypes the column types
     */
    public SectionCollector( ReportDataSource dataSource, List<FieldColumn> fieldColumns, Group[] groups, List<Integer> columnTypes )
    {
        this.groups = groups;
        this.columnTypes = columnTypes;
        this.dataSource = dataSource;
        this.columns = fieldColumns;
    }

    /**
     * Collects the sections to render together with their fields and the column types.
     * 
     * @return the collected sections
     */
    public List<Section> collectSections()
    {
        // Order matters. Field collection only visits sections already in the list, and column
        // types need every column to exist.
        collectGroupSections();
        collectGroupAreas( groups );
        addColumnTypes();
        return sections;
    }

    /**
     * Collects all section available
     */
    void collectGroupSections()
    {
        // collect header and details
        for( int i = 0; i < groups.length; i++ )
        {
            Group group = groups[i];

            // The first two groups and the last group always contribute their header. Any other
            // group needs both a field and a header.
            if( i <= 1 || i >= groups.length - 1 || ( group.getField() != null && group.getHeader() != null ) )
            {

                Area area = group.getHeader();
                collectAreaSections( area );
            }
        }

        // collect footer, reverse order
        for( int i = groups.length - 2; i >= 0; i-- )
        {
            Group group = groups[i];
            if( i <= 1 || ( group.getField() != null && group.getFooter() != null ) )
            {
                collectAreaSections( group.getFooter() );
            }
        }
    }

    /**
     * collect all sections
     * 
     * @param area the area
     */
    private void collectAreaSections( Area area )
    {
        // A suppressed area without a suppress formula is skipped whole. With a formula, each
        // section is checked on its own.
        if( !area.isSuppress() || area.getSuppressFormula() != null )
        {
            for( int i = 0; i < area.getSectionCount(); i++ )
            {
                Section section = area.getSection( i );
                
                // The default is true, so a section is kept when its formula is not evaluated
                // here, returns a non-Boolean or throws.
                boolean uns = true;
                FormulaField formula = section.getSuppressFormula();
                if( formula == null )
                {
                    uns = !section.isSuppress();
                }
                else
                {
                    try
                    {
                        // only formulas with evaluate time 0 are evaluated here, all others keep the section
                        if( formula.getEvaluateTimeReal() == 0 )
                        {
                            Field field = formula.getField();
                            Object value = dataSource.getReportData().evaluate( false, field );
                            if( value instanceof Boolean )
                            {
                                uns = ! ( (Boolean)value ).booleanValue();
                            }
                        }
                    }
                    catch( ReportException e )
                    {
                        // The error is only logged, and the section stays in the list.
                        BaseUtils.error( e );
                    }
                }
                // cleanForDataExport runs only on sections still kept, because of the
                // short-circuit. Sections already dropped are never cleaned.
                if( uns && section.cleanForDataExport() == 0 )
                {
                    // skip the section if cleaning it for the data export returns 0
                    uns = false;
                }
                if( uns )
                {
                    sections.add( section );
                }
            }
        }
    }

    /**
     * Collect the areas
     * 
     * @param groups the groups
     */
    private void collectGroupAreas( Group[] groups )
    {
        int l = groups.length;

        // collect header and details
        for( int i = 0; i < l; i++ )
        {
            Group group = groups[i];

            if( i <= 1 || i >= groups.length - 1 || ( group.getField() != null && group.getHeader() != null ) )
            {
                // Group 0 gets header order 1 and footer order 0. Group 2 gets header order 5 and
                // footer order 4. Headers are odd and footers even, so no two areas share an
                // order.
                Area area = group.getHeader();
                // the order of group headers is the group nr * 2 + 1
                collectAreaFields( area, group, i * 2 + 1 );
            }
        }
        // collect footer, reverse order
        for( int i = l - 2; i >= 0; i-- )
        {
            Group group = groups[i];
            if( i <= 1 || i >= groups.length - 1 || ( group.getField() != null && group.getFooter() != null ) )
            {
                Area area = group.getFooter();
                // the order of group footers is the group nr * 2
                collectAreaFields( area, group, i * 2 );
            }
        }
    }

    /**
     * Collect all fields in the sections of the area
     * 
     * @param area the area
     * @param group the group
     * @param orderPriority the order priority defined to get the right sequence of fields
     */
    private void collectAreaFields( Area area, Group group, int orderPriority )
    {
        for( int i = 0; i < area.getSectionCount(); i++ )
        {
            Section section = area.getSection( i );
            // Only sections kept by collectAreaSections add fields. contains is a linear search
            // over the list.
            if( sections.contains( section ) )
            {
                collectSectionFields( section, group, orderPriority );
            }
        }
    }

    /**
     * Collect the fields of the section
     * 
     * @param section
     *            the section
     * @param group
     *            the group
     * @param orderPriority
     *            the order priority for a sequence ordering
     */
    @SuppressWarnings( "deprecation" )
    private void collectSectionFields( Section section, Group group, int orderPriority )
    {
        for( Element element : section.getElements() )
        {
            // The cast below relies on every element of type 36 being a FieldElement.
            if( ( !element.isSuppress() || element.getSuppressFormula() != null ) && element.getType() == 36
                && element.getField() != null )
            {
                FieldElement fieldElement = (FieldElement)element;
                Field field = fieldElement.getField();
                if( field != null )
                {
                    int type = field.getType();
                    int valueType = field.getValueType();
                    int col;
                    FieldColumn fc;
                    // unpack integrated fields
                    if( valueType == 6 || valueType == 7 )
                    {
                        int numberType = fieldElement.getNumberFormatType();

                        if( numberType == 6 )
                        {
                            valueType = 7;
                        }
                        else if( numberType == 2 )
                        {
                            if( fieldElement.getCurrencySymbolType() != 0 )
                            {
                                valueType = 7;
                            }
                        }
                        else
                        {
                            valueType = 6;
                        }
                    }
                    String name = field.getName();
                    // The prefix match is case-sensitive. FieldColumn separately strips an
                    // upper-case "GROUPNAME:" prefix.
                    if( type == 12 && name.startsWith( "Groupname:" ) )
                    {
                        // strip the group name prefix
                        name = name.substring( "Groupname:".length() );
                    }
                    // Fields with the same name share one column. The first field seen fixes the
                    // column's type and valueType.
                    Integer colI = columnIndexByName.get( name );
                    if( colI == null )
                    {
                        col = columnIndexByName.size();
                        fc = new FieldColumn( name, type, valueType );
                        columnIndexByName.put( name, col );
                        columns.add( fc );
                    }
                    else
                    {
                        col = colI.intValue();
                        fc = columns.get( col );
                    }

                    // An element keeps the key it got first, including its order. addElement casts
                    // custom data to ElementKey, so any custom data set elsewhere must be one.
                    if( fieldElement.getCustomData() == null )
                    {
                        ElementKey key = new ElementKey( col, orderPriority );
                        fieldElement.setCustomData( key );
                    }

                    fc.addElement( fieldElement );
                }
            }
        }
        // This is an exclusive end index. It is stored even when the section adds no new column,
        // for example when all its fields already had columns.
        sectionColumnEnds.put( section, columns.size() );
    }

    private void addColumnTypes()
    {
        // When columnTypes is null nothing is added. Otherwise one type per column is appended in
        // column order, after any entries already present.
        for( int i = 0; i < columns.size(); i++ )
        {
            FieldColumn column = columns.get( i );
            if( columnTypes != null )
            {
                int type = ReportDataSource.mapType( column.getValueType() );
                columnTypes.add( Integer.valueOf( type ) );
            }
        }
    }

    /**
     * Get the list of sections that will be rendered.
     * 
     * @return the list
     */
    public List<Section> getSections()
    {
        return sections;
    }

    /**
     * Returns -1 for a section whose fields were never collected.
     */
    public int getSectionEnd( Section section )
    {
        Integer end = sectionColumnEnds.get( section );
        if( end == null )
        {
            return -1;
        }
        return end.intValue();
    }

}
