/*
 * Decides whether a report field may be shown, based on the set of tables it is limited to.
 * Database fields pass only if their table is in the set. Summary and SQL fields are checked
 * through the fields they wrap. A null table set lifts the restriction entirely.
 */
package com.inet.report.formula;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Field;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.TableSource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A filter to hide fields out of a Datasource
 */
public class FieldFilter
{
  /**
   * A null set means no restriction.
   */
  private Set<TableSource> allowedTables;
  
  public FieldFilter()
  {
  }
  
  /**
   * Copies the list into a set so that membership checks compare tables by equality. A null list
   * means no restriction.
   */
  public FieldFilter( @Nullable List<TableSource> allowedTables )
  {
    this.allowedTables = allowedTables != null ? new HashSet<>( allowedTables ) : null;
  }
  
  public FieldFilter( Datasource datasource )
  {
    // A null datasource leaves the filter open. A datasource with no tables yields an empty set,
    // which rejects every database field.
    if(datasource != null)
    {
      allowedTables = new HashSet<>();
      for( int i=0; i<datasource.getTableSourceCount(); i++)
      {
        allowedTables.add( datasource.getTableSource( i ) );
      }
    }
  }
  
  public boolean accepts( Field field )
  {
    if( allowedTables == null || field == null)
    {
      return true; // no restriction or nothing to check
    }
    else if( field instanceof DatabaseField )
    {
      TableSource table = ((DatabaseField)field).getTableSource();
      return allowedTables.contains( table );
    }
    else if( field instanceof SummaryField )
    {
      SummaryField st = (SummaryField)field;
      // A summary passes only if each of its fields passes. Null parts pass through the null check
      // at the top.
      return accepts( st.getField() ) && accepts( st.getField2nd() ) && accepts( st.getChangeField() ) && accepts( st.getResetField() );
    }
    else if( field instanceof SQLField )
    {
      return accepts( ((SQLField)field).getField() );
    }
    else
    {
      // Fields of any other kind are never filtered out.
      return true;
    }
  }
}
