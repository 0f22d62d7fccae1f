/*
 * Adapts a crosstab element, taken from a renderer state, to CrossTabModel2. Groups come from its
 * row and column header lists and summaries come from its body. One header layout is created per
 * axis when the model is constructed, and the data source is the state's crosstab engine.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.renderer.base.CrossTabState;

/**
 * Contains the structure informations for the creation of the {@link CrossTabDataSource}.
 */
public class CrossTabModel implements CrossTabModel2 {
  private final CrossTabState renderBase;
  private final CrossTab crossTab;
  private final CrossTabLayout rowHeader;
  private final CrossTabLayout columnHeader;

  /**
   * @param renderBase the renderer state
   */
  public CrossTabModel( CrossTabState renderBase ) {
    this.renderBase = renderBase;
    crossTab = renderBase.getElement();
    rowHeader = new HeaderLayout( crossTab, CrossTabTree.Axis.Row );
    columnHeader = new HeaderLayout( crossTab, CrossTabTree.Axis.Column );
  }

  @Override
  public int getRowGroupCount() {
    // The first entry of each header list is a headline, not a group. So counts subtract one and
    // getters add one: a row list of size 3 gives 2 row groups, and getRowGroup(0) reads entry 1.
    return crossTab.getRows().size() - 1; // subtract row headline
  }

  @Override
  public Group getRowGroup( int rowIndex ) {
    return crossTab.getRows().get( rowIndex + 1 ).getGroup(); // 1 for headline
  }

  @Override
  public int getColumnGroupCount() {
    return crossTab.getColumns().size() - 1;// subtract column headline
  }

  @Override
  public Group getColumnGroup( int columnIndex ) {
    return crossTab.getColumns().get( columnIndex + 1 ).getGroup(); // 1 for headline
  }

  @Override
  public int getSummaryFieldsCount() {
    return crossTab.getBody().getSummaryFieldsCount();
  }

  @Override
  public SummaryField getSummaryField( int index ) {
    return crossTab.getBody().getSummaryField( index );
  }

  @Override
  public CrossTabDescriptionSection getDescriptionSection() {
    return crossTab.getDescriptionSection();
  }

  @Override
  public CrossTabDataSource getDataSource() {
    return renderBase.getCrossTabEngine();
  }

  @Override
  public CrossTabLayout getLayout( CrossTabTree.Axis axis ) {
    // Any axis other than Row returns the column layout.
    return axis == CrossTabTree.Axis.Row ? rowHeader : columnHeader;
  }
}
