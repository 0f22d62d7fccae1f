/*
 * Models a column area: an ordered list of formatted field columns, a list of sort fields, an
 * optional layout giving marker positions and widths, and a flag for showing the column list. The
 * object is serialised to a Column XML element and rebuilt from one, and readXMLElement clears the
 * current content first. When fields are removed elsewhere, notifyRemoval drops the matching
 * columns and sort entries and rescales the layout's marker widths so that they stay aligned
 * one-to-one with the remaining columns. getVisibleColumns uses the layout to omit columns whose
 * marker lies past the page width minus the right margin.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The model for a column area.
 *
 */
public class ColumnVO extends VO implements IEmptyCheck, IDiffConsumer, IDiffCreator
{

  /**
   * List of the {@link SortVO}s
   */
  private List<SortVO> sortFields = new ArrayList<SortVO>();

  /**
   * list of {@link FormattedFieldVO}s
   */
  private List<FormattedFieldVO> columns = new ArrayList<FormattedFieldVO>();

  /**
   * This is and optional VO and can be null if no spacing or width is defined
   */
  private LayoutVO layoutVO;

  /**
   * Indicate if the ColumnList has to be shown in report output
   */
  private boolean columnListEnabled;

  /**
   * Returns the sort fields of the columns
   *
   * @return sortFields the sort fields as a list of {@link SortVO}.
   */
  public List<SortVO> getSortFields()
  {
    // Returns the live list, so changes made by callers affect this area directly.
    return sortFields;
  }

  /**
   * Sets the sort fields of this columns area.
   *
   * @param sortFields
   *          sort fields a list of {@link SortVO}s.
   */
  public void setSortFields( List<SortVO> sortFields )
  {
    // Rejecting null keeps the invariant that sortFields is never null; the given list is stored
    // by reference.
    if( sortFields == null )
    {
      throw new IllegalArgumentException( "Parameter 'sortFields' is null" );
    }
    this.sortFields = sortFields;
  }

  /**
   * Returns the columns
   *
   * @return columns the columns as a list of {@link FormattedFieldVO}.
   */
  public List<FormattedFieldVO> getColumns()
  {
    return columns;
  }

  /**
   * Returns the columns whose visible marker position fits before the right margin, falling back
   * to all columns when there is no layout or no column, or when the marker count is not one less
   * than the column count.
   */
  public List<FormattedFieldVO> getVisibleColumns()
  {
    if( layoutVO == null || columns.size() == 0 )
    {
      return columns;
    }
    List<Integer> positions = layoutVO.getListOfPositions();
    // One marker is expected between each pair of adjacent columns, so n columns need n-1
    // positions; for example, 3 columns need 2.
    if( positions.size() + 1 != columns.size() )
    {
      return columns;
    }
    List<Integer> positionsVisible = layoutVO.getVisibleListOfPositions();
    List<FormattedFieldVO> result = new ArrayList<FormattedFieldVO>();
    // Worked example: page width 500 and right margin 100 give max 400; with visible positions
    // [100, 300] columns 0 and 1 are kept, and because no position exceeded max, column 2 is kept
    // too, giving all three.
    int max = layoutVO.getPageWidth() - layoutVO.getRightMargin();
    boolean rest = false;
    for( int i = 0; i < positionsVisible.size(); i++ )
    {
      if( positionsVisible.get( i ).intValue() <= max )
      {
        result.add( columns.get( i ) );
      }
      else
      {
        // If any position exceeds max (for example [100, 450]), column 1 is skipped and the last
        // column is dropped as well.
        rest = true;
      }
    }
    if( !rest )
    {
      // The last column has no marker of its own, so its index equals the number of visible
      // positions.
      result.add( columns.get( positionsVisible.size() ) );
    }
    return result;
  }

  /**
   * Sets the columns
   *
   * @param details
   *          the columns as a list of {@link FormattedFieldVO}.
   */
  public void setColumns( List<FormattedFieldVO> details )
  {
    if( details == null )
    {
      throw new IllegalArgumentException( "Parameter 'columns' is null" );
    }
    this.columns = details;
  }

  /**
   * @return Returns the layoutVO.
   */
  public LayoutVO getLayoutVO()
  {
    return layoutVO;
  }

  /**
   * @param layoutVO
   *          The layoutVO to set.
   */
  public void setLayoutVO( LayoutVO layoutVO )
  {
    this.layoutVO = layoutVO;
  }

  @Override
  public ColumnVO copy()
  {
    ColumnVO result = new ColumnVO();
    // The layout is copied through its own copy(), and a null layout stays null.
    result.columns = AHBaseUtils.copy( columns );
    result.sortFields = AHBaseUtils.copy( sortFields );
    result.columnListEnabled = columnListEnabled;
    result.layoutVO = layoutVO == null ? null : layoutVO.copy();
    return result;
  }

  @Override
  public boolean equals( Object other )
  {
    if( !( other instanceof ColumnVO ) )
    {
      return false;
    }
    ColumnVO data = (ColumnVO)other;
    if( !sortFields.equals( data.sortFields ) )
    {
      return false;
    }
    if( !columns.equals( data.columns ) )
    {
      return false;
    }
    // columnListEnabled is not compared, so two areas that differ only in that flag are equal.
    if( !isEqual( layoutVO, data.layoutVO ) )
    {
      return false;
    }
    return true;
  }

  @Override
  public Element getXMLElement( Document document, Locale locale )
  {
    Element result = document.createElement( AdHocXmlTag.Column.name() );
    // The flag is written as "true" or "false" and read back with Boolean.parseBoolean, so a
    // missing attribute reads as false.
    result.setAttribute( "columnListEnabled", Boolean.toString( isColumnListEnabled() ) );
    for( SortVO sortVO : sortFields )
    {
      result.appendChild( sortVO.getXMLElement( document, locale ) );
    }
    for( FormattedFieldVO formattedFieldVO : columns )
    {
      result.appendChild( formattedFieldVO.getXMLElement( document, locale ) );
    }
    if( layoutVO != null )
    {
      result.appendChild( layoutVO.getXMLElement( document, locale ) );
    }
    return result;
  }

  @Override
  public void readXMLElement( Element element )
  {
    // Clearing first makes reading replace rather than append; the flag is then set from the
    // attribute.
    clear();
    setColumnListEnabled( Boolean.parseBoolean( element.getAttribute( "columnListEnabled" ) ) );
    NodeList list = element.getChildNodes();
    for( int i = 0; i < list.getLength(); i++ )
    {
      Node sub = list.item( i );
      // Children are matched by node name, so text and whitespace nodes (named "#text") are
      // skipped before the Element casts; sort and column order follows document order.
      if( sub.getNodeName().equals( AdHocXmlTag.Sort.name() ) )
      {
        SortVO data = new SortVO();
        data.readXMLElement( (Element)sub );
        sortFields.add( data );
      }
      else if( sub.getNodeName().equals( AdHocXmlTag.FormattedField.name() ) )
      {
        FormattedFieldVO data = new FormattedFieldVO();
        data.readXMLElement( (Element)sub );
        columns.add( data );
      }
      else if( sub.getNodeName().equals( AdHocXmlTag.Layout.name() ) )
      {
        // When several Layout children are present, the last one read is kept.
        layoutVO = new LayoutVO();
        layoutVO.readXMLElement( (Element)sub );
      }
    }
  }

  /**
   * remove all element from all lists
   */
  public void clear()
  {
    // The flag is not reset here; only the lists and the layout are.
    sortFields.clear();
    columns.clear();
    layoutVO = null;
  }

  /**
   * @return Returns the columnListEnabled.
   */
  public boolean isColumnListEnabled()
  {
    return columnListEnabled;
  }

  /**
   * @param columnListEnabled
   *          The columnListEnabled to set.
   */
  public void setColumnListEnabled( boolean columnListEnabled )
  {
    this.columnListEnabled = columnListEnabled;
  }

  @Override
  public List<VO> getReferencedVOs()
  {
    // Lists the columns first and then the sort fields; the layout is not included.
    List<VO> result = new ArrayList<VO>();
    result.addAll( columns );
    result.addAll( sortFields );
    return result;
  }

  @Override
  public List<VO> notifyRemoval( List<? extends VO> removedVOs )
  {
    // Returns only the removed columns; matching sort fields are dropped but not reported.
    List<VO> removed = new ArrayList<VO>();
    // Collects the indexes of columns to delete, so that deletion can be done later in descending
    // order and in step with the marker widths.
    List<Integer> fileds = new ArrayList<Integer>();
    for( VO vo : removedVOs )
    {
      if( vo instanceof FieldVO )
      {
        FieldVO fieldVO = (FieldVO)vo;
        int index = -1;
        // Only the first column whose field equals a removed FieldVO is taken; any later column
        // with the same field remains.
        for( int i = 0; i < columns.size(); i++ )
        {
          FormattedFieldVO f = columns.get( i );
          if( fieldVO.equals( f.getField() ) )
          {
            index = i;
            break;
          }
        }
        if( index >= 0 )
        {
          fileds.add( Integer.valueOf( index ) );
          removed.add( columns.get( index ) );
        }

        int indexS = -1;
        for( int i = 0; i < sortFields.size(); i++ )
        {
          SortVO s = sortFields.get( i );
          if( fieldVO.equals( s.getField() ) )
          {
            indexS = i;
            break;
          }
        }
        if( indexS >= 0 )
        {
          // A sort entry is removed at once because nothing else is indexed by sort position.
          sortFields.remove( indexS );
        }
      }
    }
    // Indexes are sorted ascending so that the loops below can walk them from highest to lowest;
    // removing index 1 before index 3 would shift the old index 3 to 2.
    Collections.sort( fileds );
    if( layoutVO != null && fileds.size() > 0 )
    {
      // Marker widths are indexed like the columns, so the same positions are removed before the
      // widths are rescaled to the printable width (page width minus left and right margins),
      // never going below the layout's minimum width.
      List<Integer> markerWidth = layoutVO.getMarkerWidth();
      for( int i = fileds.size() - 1; i >= 0; i-- )
      {
        // intValue() selects List.remove(int) by position rather than remove(Object).
        markerWidth.remove( fileds.get( i ).intValue() );
      }
      layoutVO.scaleWidth( markerWidth, layoutVO.getMinWidth(),
                           layoutVO.getPageWidth() - layoutVO.getLeftMargin() - layoutVO.getRightMargin() );
      layoutVO.setMarkerAsWidth( markerWidth );
    }
    for( int i = fileds.size() - 1; i >= 0; i-- )
    {
      // Columns are removed after the layout has been updated, again from the highest index
      // downward.
      columns.remove( fileds.get( i ).intValue() );
    }
    return removed;
  }

  @Override
  public List<VO> getRemovedElements( VO updateVO )
  {
    // Returns the columns of the given area that are not equal to any current column; for example,
    // current [A, B] and update [A, C] give [C].
    List<VO> result = new ArrayList<VO>();
    if( !( updateVO instanceof ColumnVO ) )
    {
      return result;
    }
    ColumnVO updatedColumn = (ColumnVO)updateVO;
    List<FormattedFieldVO> updatedColumns = updatedColumn.getColumns();
    if( updatedColumns == null || updatedColumns.size() == 0 )
    {
      return result;
    }
    if( columns == null || columns.size() == 0 )
    {
      // With no current columns, every column of the update is returned.
      result.addAll( updatedColumns );
      return result;
    }

    for( FormattedFieldVO formattedFieldVO : updatedColumns )
    {
      boolean found = false;
      for( FormattedFieldVO currentFormattedFieldVO : columns )
      {
        if( formattedFieldVO.equals( currentFormattedFieldVO ) )
        {
          found = true;
          break;
        }
      }
      if( !found )
      {
        result.add( formattedFieldVO );
      }
    }
    return result;
  }

  @Override
  public boolean isEmpty()
  {
    // A disabled column list is never reported as empty; the area is empty only when the list is
    // enabled and has no columns.
    if( !columnListEnabled )
    {
      return false;
    }
    if( columns == null || columns.size() == 0 )
    {
      return true;
    }
    return false;
  }
}
