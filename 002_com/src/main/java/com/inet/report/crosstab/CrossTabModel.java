package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.renderer.base.CrossTabRenderer;

/**
 * A crosstab model for rendering. It connects the {@link CrossTabRenderer} with {@link CrossTabDataBuilder} and
 * implements {@link CrossTabSource} to be used as data source for {@link CrossTabDataBuilder}.
 */
public class CrossTabModel implements CrossTabSource
{

  private final CrossTabRenderer renderer;

  private final CrossTab crossTab;

  private final CrossTabAxis rowAxis;

  private final CrossTabAxis columnAxis;

  /**
   * Creates a new instance of a model from an existing renderer.
   * 
   * @param renderer An initialized cross tab renderer instance.
   */
  public CrossTabModel( CrossTabRenderer renderer )
  {
    // The axes are created once per model from the renderer's crosstab.
    this.renderer = renderer;
    this.crossTab = renderer.getCrossTab();
    this.rowAxis = new CrossTabAxisAccessor( crossTab, CrossTabHeaderTree.Axis.Row );
    this.columnAxis = new CrossTabAxisAccessor( crossTab, CrossTabHeaderTree.Axis.Column );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getRowLevelCount()
  {
    // the first header is not counted
    return crossTab.getRows().size() - 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Group getRowGroup( int index )
  {
    // Header 0 is not a group level. For example, 3 row headers give 2 levels, and index 0 maps to
    // header 1.
    return crossTab.getRows().get( index + 1 ).getGroup();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getColumnLevelCount()
  {
    // Header 0 is excluded here as well.
    return crossTab.getColumns().size() - 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Group getColumnGroup( int index )
  {
    return crossTab.getColumns().get( index + 1 ).getGroup();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getSummaryFieldsCount()
  {
    return crossTab.getBody().getSummaryFieldsCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SummaryField getSummaryField( int index )
  {
    return crossTab.getBody().getSummaryField( index );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CrossTabDescriptionSection getDescriptionSection()
  {
    return crossTab.getDescriptionSection();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CrossTabDataBuilder getRenderer()
  {
    return renderer.getDataBuilder();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CrossTabAxis getAxis( CrossTabHeaderTree.Axis axis )
  {
    // Any axis other than Row, including null, returns the column axis.
    if( axis == CrossTabHeaderTree.Axis.Row )
    {
      return rowAxis;
    }
    return columnAxis;
  }
}
