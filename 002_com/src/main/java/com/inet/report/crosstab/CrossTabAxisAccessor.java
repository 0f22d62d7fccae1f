package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.FieldElement;
import com.inet.report.renderer.CrossTabStyles;

/**
 * Accessor for a single crosstab axis, so that rows and columns can be handled the same way.
 */
public class CrossTabAxisAccessor implements CrossTabAxis
{

  private final CrossTab crossTab;

  private final CrossTabHeaderList headers;

  private final CrossTabSource.LabelSuppression[] suppressions;

  /**
   * Creates a new instance of an axis accessor for the provided source definition
   * @param crossTab The root crosstab definition.
   * @param axis The specified axis of the definition.
   */
  public CrossTabAxisAccessor( CrossTab crossTab, CrossTabHeaderTree.Axis axis )
  {
    this.crossTab = crossTab;
    this.headers =
        axis == CrossTabHeaderTree.Axis.Row ? crossTab.getRows() : crossTab.getColumns();

    // One entry per header, including header 0, so entries line up with header indices.
    suppressions = new CrossTabSource.LabelSuppression[headers.size()];

    for( int i = 0; i < suppressions.length; i++ )
    {
      CrossTabHeader lastHeader = headers.get( i );
      // A suppressed total takes priority. Otherwise the position depends only on the whole list,
      // so every remaining header gets the same value.
      if( CrossTabStyles.isTotalSuppressed( lastHeader ) )
      {
        if( CrossTabStyles.isHeaderGroupLabelSuppressed( lastHeader ) )
        {
          suppressions[i] = CrossTabSource.LabelSuppression.SuppressGroupLabel;
        }
        else
        {
          suppressions[i] = CrossTabSource.LabelSuppression.Suppress;
        }
      }
      else if( CrossTabStyles.isTotalOnStart( headers ) )
      {
        suppressions[i] = CrossTabSource.LabelSuppression.AsFirst;
      }
      else
      {
        suppressions[i] = CrossTabSource.LabelSuppression.AsLast;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FieldElement getFieldElement2( int rowIndex, int columnIndex, int fieldIndex )
  {
    // Both axes read the same body cell, so the result does not depend on which axis is used.
    return crossTab.getBody().getCell( rowIndex, columnIndex ).getFieldElement( fieldIndex );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CrossTabHeader getHeader( int index )
  {
    return headers.get( index );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CrossTabSource.LabelSuppression getSuppression( int index )
  {
    return suppressions[index];
  }
}
