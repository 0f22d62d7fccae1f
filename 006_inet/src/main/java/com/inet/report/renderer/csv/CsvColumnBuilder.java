package com.inet.report.renderer.csv;

import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.CsvExporter2;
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
 * Collects all elements within the visible sections and determines the structure of the result.
 */
public class CsvColumnBuilder
{
  private Group[] groups;

  private List<Section> sections = new ArrayList<>();

  private List<Integer> columnTypes;

  private CsvExporter2 dataSource;

  private List<CsvColumn> columns;

  private HashMap<String, Integer> nameIndexMap = new HashMap<>();

  private HashMap<Section, Integer> sectionIndexMap = new HashMap<>();

  /**
   * Creates the builder.
   *
   * @param dataSource  datasource to evaluate formulas and fields
   * @param columns     the contained columns
   * @param groups      groups as structure
   * @param columnTypes the mapped column types
   */
  public CsvColumnBuilder( CsvExporter2 dataSource, List<CsvColumn> columns, Group[] groups, List<Integer> columnTypes )
  {
    this.groups = groups;
    this.columnTypes = columnTypes;
    this.dataSource = dataSource;
    this.columns = columns;
  }

  /**
   * Collects all visible sections from hidden element and section. Also adds all contained {@link FieldElement} to the
   * columns.
   *
   * @return the list of collected sections
   */
  public List<Section> collectSections()
  {
    collectGroupSections();
    collectGroupElements( groups );
    addColumnTypes();
    return sections;
  }

  /**
   * Adds header sections from the first group to the last. It then adds footer sections in
   * reverse, starting at the second-to-last group. Groups past index 1 that are not the last are
   * skipped when they have no field or no header.
   */
  void collectGroupSections()
  {
    for(int i = 0; i < groups.length; i++)
    {
      Group g = groups[i];
      if(i > 1 && i < groups.length - 1 && (g.getField() == null || g.getHeader() == null))
      {
        continue;
      }
      addSectionIfVisible( g.getHeader() );
    }
    for(int i = groups.length - 2; i >= 0; i--)
    {
      Group g = groups[i];
      if(i > 1 && (g.getField() == null || g.getFooter() == null))
      {
        continue;
      }
      addSectionIfVisible( g.getFooter() );
    }
  }

  private void addSectionIfVisible( Area groupHeader )
  {
    // A suppressed area without a suppress formula contributes no sections.
    if(!groupHeader.isSuppress() || groupHeader.getSuppressFormula() != null)
    {
      for(int j = 0; j < groupHeader.getSectionCount(); j++)
      {
        Section s = groupHeader.getSection( j );
        boolean isVisible = true;
        FormulaField formula = s.getSuppressFormula();
        if(formula == null)
        {
          isVisible = !s.isSuppress();
        }
        else
        {
          try
          {
            // The suppress formula is evaluated only at this evaluate time. Otherwise, on a
            // non-Boolean result, or after a logged ReportException, the section counts as
            // visible.
            if(formula.getEvaluateTimeReal() == 0)
            {
              boolean suppress = false;
              Field f = formula.getField();
              Object result = dataSource.getEvaluator().evaluate( suppress, f );
              if(result instanceof Boolean)
              {
                isVisible = !((Boolean)result).booleanValue();
              }
            }
          }
          catch(ReportException e)
          {
            BaseUtils.error( e );
          }
        }
        if(isVisible)
        {
          // A visible section must also report a nonzero result from cleanForDataExport.
          isVisible = s.cleanForDataExport() != 0;
        }
        if(isVisible)
        {
          sections.add( s );
        }
      }
    }
  }

  /**
   * Collects all {@link FieldElement} inside the groups.
   *
   * @param groups the collected group
   */
  private void collectGroupElements( Group[] groups )
  {
    int len = groups.length;
    for(int i = 0; i < len; i++)
    {
      Group g = groups[i];
      // Must use the same skip rule as collectGroupSections. collectAreaElements only takes
      // sections already collected there.
      if(i <= 1 || i >= groups.length - 1 || (g.getField() != null && g.getHeader() != null))
      {
        // Headers get odd orders and footers even ones, so a group's header ranks above its
        // footer. Example: 3 groups give headers 1, 3, 5 and footers 2, 0.
        collectAreaElements( g.getHeader(), g, i * 2 + 1 );
      }
    }
    for(int i = len - 2; i >= 0; i--)
    {
      Group g = groups[i];
      if(i <= 1 || i >= groups.length - 1 || (g.getField() != null && g.getFooter() != null))
      {
        collectAreaElements( g.getFooter(), g, i * 2 );
      }
    }
  }

  private void collectAreaElements( Area groupHeader, Group g, int orderID )
  {
    for(int j = 0; j < groupHeader.getSectionCount(); j++)
    {
      Section s = groupHeader.getSection( j );
      if(sections.contains( s ))
      {
        collectElements( s, g, orderID );
      }
    }
  }

  /**
   * Adds all elements of the section to the {@link CsvColumn}. If it is a new column it is created. If the element has
   * no custom data yet, the column index and the ordering are stored inside the
   * {@link FieldElement#setCustomData(Object)} object for faster lookup.
   *
   * @param section the section to collect all elements
   * @param group   the parent group of the section
   * @param orderID the numeric ordering of the elements.
   */
  private void collectElements( Section section, Group group, int orderID )
  {
    Element[] elements = section.getElements();
    for(int j = 0; j < elements.length; j++)
    {
      // Suppressed elements without a formula never become columns.
      if(elements[j].isSuppress() && elements[j].getSuppressFormula() == null)
      {
        continue;
      }
      if(elements[j].getType() == 36 && elements[j].getField() != null)
      {
        FieldElement fe = (FieldElement)elements[j];
        Field f = fe.getField();
        if(f != null)
        {
          int type = f.getType();
          int vt = f.getValueType();
          if(vt == 6 || vt == 7)
          {
            int numberFormat = fe.getNumberFormatType();
            if(numberFormat == 6)
            {
              vt = 7;
            }
            else if(numberFormat == 2)
            {
              if(fe.getCurrencySymbolType() != 0)
              {
                vt = 7;
              }
            }
            else
            {
              vt = 6;
            }
          }
          String name = f.getName();
          if(type == 12 && name.startsWith( "Groupname:" ))
          {
            name = name.substring( "Groupname:".length() );
          }
          Integer columnIndexValue = nameIndexMap.get( name );
          CsvColumn column;
          int index;
          if(columnIndexValue == null)
          {
            // Equals the new column's position in columns only if the list starts empty and is
            // filled only here.
            index = nameIndexMap.size();
            column = new CsvColumn( name, type, vt );
            nameIndexMap.put( name, index );
            columns.add( column );
          }
          else
          {
            index = columnIndexValue.intValue();
            column = columns.get( index );
          }
          // An element keeps the index and order from the first section it was found in.
          if(fe.getCustomData() == null)
          {
            fe.setCustomData( new CsvCellInfo( index, orderID ) );
          }
          column.addElement( fe );
        }
      }
    }
    // Records the running column count after this section. It is read back by getSectionIndex.
    sectionIndexMap.put( section, columns.size() );
  }

  /**
   * Fills the {@link List} with the mapped column types.
   */
  private void addColumnTypes()
  {
    // When columnTypes is null, no types are collected. Otherwise there is one type per column, in
    // column order.
    if(columnTypes != null)
    {
      for(int i = 0; i < columns.size(); i++)
      {
        int valueType = columns.get( i ).getValueType();
        int type = CsvExporter2.mapFieldType( valueType );
        columnTypes.add( Integer.valueOf( type ) );
      }
    }
  }

  /**
   * Returns the sections that contain fields or objects.
   *
   * @return the sections in order
   */
  public List<Section> getSections()
  {
    return sections;
  }

  /**
   * Calculates the column amount up to the section
   *
   * @param section the section to find
   * @return the number of columns at the section, with all elements inside, or -1 if the section is unknown.
   */
  public int getSectionIndex( Section section )
  {
    Integer count = sectionIndexMap.get( section );
    if(count == null)
    {
      return -1;
    }
    return count.intValue();
  }

  /**
   * Returns the number of header and footer levels of the groups.
   *
   * @return number of levels
   */
  public int getLevelCount()
  {
    // One header level per group and a footer level for all but one. Example: 3 groups give 5.
    return groups.length * 2 - 1;
  }
}
