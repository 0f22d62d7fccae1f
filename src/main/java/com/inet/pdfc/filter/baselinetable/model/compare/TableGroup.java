package com.inet.pdfc.filter.baselinetable.model.compare;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Groups {@link TableInformation}s from different pages together.
 */
public class TableGroup
{

  private List<TableInformation> tables = new ArrayList<>();

  private int startPage;

  private int endPage;

  /**
   * Create a group
   * @param table first table in group
   * @param page0 start page (0-based)
   * @param page1 end page (0-based, inclusive)
   */
  public TableGroup( TableInformation table, int page0, int page1 )
  {
    tables.add( table );
    startPage = page0;
    endPage = page1;
  }

  /**
   * Add a table to this group
   * @param info the table information
   * @param endPage the last page of this table (0-based)
   */
  public void addTable( TableInformation info, int endPage )
  {
    tables.add( info );
    this.endPage = endPage;
  }

  /**
   * Overlap check of 2 groups
   * @param group other group
   * @return true=overlapping , false=not overlapping
   */
  public boolean overlaps( TableGroup group )
  {
    // Inclusive interval test: groups that share even one page overlap. For example, 2–4 and 4–6
    // overlap.
    return startPage <= group.endPage && group.startPage <= endPage;
  }

  /**
   * Get the first page.
   * @return first page (0-based)
   */
  public int getStartPage()
  {
    return startPage;
  }

  /**
   * Get the last page
   * @return the last page (0-based)
   */
  public int getEndPage()
  {
    return endPage;
  }

  /**
   * Get all tables of this group
   * @return tables
   */
  public List<TableInformation> getTables()
  {
    return tables;
  }

  @Override
  public @Nonnull String toString()
  {
    return tables.size() + " tables, " + startPage + " -> " + endPage + " = " + tables.toString();
  }

}
