/*
 * Serves report metadata over XML-RPC: the prompt fields with their value types, and the summary
 * properties of a report file. Each call loads the report from the given path with RDC.loadEngine,
 * and a ReportException becomes an IllegalArgumentException carrying the file name and the cause's
 * message. getPromptFields and getValueTypes both use collectPromptFields, which walks the main
 * report and then each subreport, so both return entries in the same order.
 */
package com.inet.xmlrpc;

import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.SummaryInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import redstone.xmlrpc.XmlRpcStruct;

public class ReportHandler implements InetXmlRpcReport {

  @Override
  public XmlRpcStruct[] getPromptFields(String sFilename) {
    try {
      Engine engine = RDC.loadEngine(new File(sFilename));
      List<PromptParam> values = new ArrayList<>();
      // -1 marks the main report, whose field names stay unprefixed.
      collectPromptFields(engine, values, -1);
      for (int i = 0; i < engine.getSubReportCount(); i++) {
        collectPromptFields(engine.getSubReport(i), values, i);
      }
      return toStructs(values);
    } catch (ReportException e) {
      throw new IllegalArgumentException("problem loading report file " + sFilename + "..."+e.getMessage());
    }
  }

  /**
   * Builds one struct per entry with the keys "name" and "valueType"; an empty list gives an empty
   * array.
   */
  private XmlRpcStruct[] toStructs(List<PromptParam> values) {
    XmlRpcStruct[] promptFields = new XmlRpcStruct[values.size()];
    int idx = 0;
    for (PromptParam p : values) {
      promptFields[idx] = new XmlRpcStruct();
      promptFields[idx].put("name", p.getName());
      promptFields[idx].put("valueType", p.getValueType());
      idx++;
    }
    return promptFields;
  }

  public int[] getValueTypes(String sFilename) {
    try {
      Engine engine = RDC.loadEngine(new File(sFilename));
      List<PromptParam> values = new ArrayList<>();
      collectPromptFields(engine, values, -1);
      for (int i = 0; i < engine.getSubReportCount(); i++) {
        collectPromptFields(engine.getSubReport(i), values, i);
      }
      // types[i] is the value type of the i-th entry that getPromptFields would return for the
      // same file.
      int[] types = new int[values.size()];
      for (int i = 0; i < values.size(); i++) {
        types[i] = values.get(i).getValueType();
      }
      return types;
    } catch (ReportException e) {
      throw new IllegalArgumentException("problem loading report file " + sFilename + "..."+e.getMessage());
    }
  }

  private void collectPromptFields(Engine engine, List<PromptParam> types, int nSubNum) throws ReportException {
    Fields fields = engine.getFields();
    int promptFieldsCount = fields.getPromptFieldsCount();
    for (int i = 0; i < promptFieldsCount; i++) {
      PromptField promptField = fields.getPromptField(i);
      String fieldName = promptField.getName();
      // Subreport indexes are zero-based but the prefix is one-based: field Year in subreport
      // index 1 becomes #2#Year.
      if (nSubNum >= 0) {
        fieldName = "#" + (nSubNum + 1) + "#" + fieldName;
      }
      types.add(new PromptParamImpl(fieldName, promptField.getValueType()));
    }
  }

  @Override
  public String getHandlerName() {
    // Method prefix under which InetXmlRpcServlet.init registers this handler, e.g.
    // report.getSummaryInfo.
    return "report";
  }

  @Override
  public XmlRpcStruct getSummaryInfo(String sFilename) {
    try {
      Engine engine = RDC.loadEngine(new File(sFilename));
      SummaryInfo summaryInfo = engine.getSummaryInfo();
      XmlRpcStruct rpcStruct = new XmlRpcStruct();
      String value = summaryInfo.getAuthor();
      // Only non-null properties are put, so a client sees absent keys instead of null values;
      // created and lastSaved go in as Date objects.
      if (value != null) {
        rpcStruct.put("author", value);
      }
      value = summaryInfo.getComments();
      if (value != null) {
        rpcStruct.put("comments", value);
      }
      Date created = summaryInfo.getCreated();
      if (created != null) {
        rpcStruct.put("created", created);
      }
      value = summaryInfo.getKeywords();
      if (value != null) {
        rpcStruct.put("keywords", value);
      }
      Date lastSaved = summaryInfo.getLastSaved();
      if (lastSaved != null) {
        rpcStruct.put("lastSaved", lastSaved);
      }
      value = summaryInfo.getReportTitle();
      if (value != null) {
        rpcStruct.put("reportTitle", value);
      }
      value = summaryInfo.getSubject();
      if (value != null) {
        rpcStruct.put("subject", value);
      }
      value = summaryInfo.getTemplate();
      if (value != null) {
        rpcStruct.put("template", value);
      }
      return rpcStruct;
    } catch (ReportException e) {
      throw new IllegalArgumentException("problem loading report file " + sFilename + "..." + e.getMessage());
    }
  }

}
