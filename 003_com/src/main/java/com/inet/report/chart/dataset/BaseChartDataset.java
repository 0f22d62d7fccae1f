/*
 * Shared base for chart datasets that writes a dataset as nested tags and collects the summary
 * fields it references. saveProperties drives saving: it opens a Dataset tag typed by getName,
 * calls saveSums and saveGroups one indent level deeper, then closes the tag. Subclasses supply
 * the name and loading, and a saveGroups override when they have groups.
 */
package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.SummaryField;
import com.inet.report.SummaryField2;
import com.inet.report.chart.ChartPropertyIo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

abstract public class BaseChartDataset {

  // ******************** save/load ********************

  /*package*/abstract void loadFromNodes(NodeList childs);

  /*package*/abstract String getName();

  /**
   * Writes nothing by default, so datasets without groups emit no Groups element.
   */
  protected void saveGroups(PrintWriter sb, int spaceCount) {
  }

  public java.util.List<SummaryField> getReferencedObject() {
    // Casts this to BaseDataset to reach its data fields; null slots are skipped, so the new list
    // holds only assigned fields and callers may append to it.
    List fields = ((BaseDataset)this).getDataFields();
    java.util.List<SummaryField> list = new ArrayList();
    for(SummaryField f:(List<SummaryField>)fields) {
      if(f!=null) {
        list.add(f);
      }
    }
    return list;
  }

  protected void saveProperties(PrintWriter sb, int spaceCount) {
    String spaces = BaseUtils.getSpaces(spaceCount);
    spaceCount++;
    StringBuffer props = new StringBuffer();
    ChartPropertyIo.appendAttribute(props, "type", getName());
    ChartPropertyIo.writeTag(sb, spaces, "Dataset", props, false);
    saveSums(sb, spaceCount);
    saveGroups(sb, spaceCount);
    ChartPropertyIo.writeTag(sb, spaces, "Dataset", null, true);
  }

  protected void saveSums(PrintWriter sb, int spaceCount) {
    String spaces = BaseUtils.getSpaces(spaceCount);
    spaceCount++;
    ChartPropertyIo.writeTag(sb, spaces, "Sums", null, false);

    for (SummaryField sum:(java.util.List<SummaryField>)((BaseDataset)this).getDataFields()) {
      SummaryField2.saveSum(sb, spaceCount, sum);
    }
    ChartPropertyIo.writeTag(sb, spaces, "Sums", null, true);
  }


}
