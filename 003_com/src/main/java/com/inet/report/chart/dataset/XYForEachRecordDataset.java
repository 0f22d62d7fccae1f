/*
 * Per-record variant of the XY dataset: it reuses the slot handling of the superclass but gives
 * new fields state 1 and supplies its own label provider, which names chart parts after the X, Y
 * and size fields.
 */
package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.SummaryField;

public class XYForEachRecordDataset extends XYForAllRecordsDataset {

  private static final int SUM_STATE = 1;

  /**
   * Separate from the superclass field of the same name; getLabelProvider is overridden to return
   * this one.
   */
  private LabelProvider labelProvider = new EachRecordLabelProvider();

  public XYForEachRecordDataset(Chart2 chart) {
    super(chart);
  }

  @Override
  protected int getSumState() {
    return SUM_STATE;
  }

  @Override
  protected String getName() {
    return "XYForEachRecordDataset";
  }

  @Override
  public LabelProvider getLabelProvider() {
    return labelProvider;
  }

  private class EachRecordLabelProvider implements LabelProvider {

    public String getLabel(int part) {
      String xName = "";
      String yName = "";
      String sizeName = "";
      SummaryField field = getXField();
      if(field!=null) {
        xName = field.getName();
      }
      field = getYField();
      if(field!=null) {
        yName = field.getName();
      }
      if (getSizeField() != null) {
        sizeName = getSizeField().getName();
      }

      // Y takes the third-name position and size the last, so part 1 gives the size name, 2 the X
      // name and 4 the Y name.
      return getLabel(part, xName, null, yName, sizeName);
    }

    public String getLabel(
      int part, String xName, String categoryGroupName, String yName, String sizeName
    ) {
      xName = ChartUtils.nullToEmpty(xName);
      yName = ChartUtils.nullToEmpty(yName);
      sizeName = ChartUtils.nullToEmpty(sizeName);

      switch (part) {

        case 1:
          return sizeName;

        case 2:
          return xName;

        case 4:
          return yName;

        default:
          return "";
      }
    }

  }

}
