/*
 * Pairs a file name with zipped report bytes and writes them as a reportData element. That element
 * has an optional filename child holding a CDATA section and an optional zipdata child wrapping a
 * serialized byte-array element. Reading walks the children and maps each name back to a part
 * through toPart. The copy shares the same byte array.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;

import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tuple: fileName + XML-report.
 */
public class ReportInfoVO extends VO {
  
  /**
   * The constant names double as the child element names, in both writing and reading.
   */
  private enum ReportInfoPart {
    filename, zipdata;
  }
  
  private byte[] zippedXmlData;
  private String fileName;

  /**
   * @param zippedXmlData the xml report, zipped
   * @param fileName name of the file  
   */
  public ReportInfoVO(byte[] zippedXmlData, String fileName) {
    this.zippedXmlData = zippedXmlData;
    this.fileName = fileName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VO copy() {
	  
	  // The byte array is passed by reference, so the copy and the original share the same bytes.
	  return new ReportInfoVO(zippedXmlData, fileName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getXMLElement(Document aDocument, Locale locale) {
	  Element root = aDocument.createElement(AdHocXmlTag.reportData.name());
	  // Each part is written only when it is non-null, so reading an element back leaves any
	  // missing part at its earlier value.
	  if (fileName != null) {
		  Element filenameElement = aDocument.createElement(ReportInfoPart.filename.name());
          root.appendChild(filenameElement);
		  CDATASection section = aDocument.createCDATASection(fileName);
		  filenameElement.appendChild(section);
	  }
	  if (zippedXmlData != null) {
        Element zipdataElement = aDocument.createElement(ReportInfoPart.zipdata.name());
        Element byteArrayElement = new XMLSerializableByteArray(zippedXmlData).getXMLElement(aDocument, locale);
        zipdataElement.appendChild(byteArrayElement);
        root.appendChild(zipdataElement);
      }
    return root;
  }

  /**
   * Returns null for a node name that is not a part name, such as the name of a text node, and
   * does not throw.
   */
  private static ReportInfoPart toPart(Node node) {
    String name = node.getNodeName();
    try {
      return ReportInfoPart.valueOf(name);
    } catch (Exception ex) {
      return null;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void readXMLElement(Element aElement) {
    // Elements with any other name are ignored, and every field keeps its value.
    if (!aElement.getNodeName().equals(AdHocXmlTag.reportData.name())) {
      return;
    }

    NodeList list = aElement.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      ReportInfoPart part = toPart(node);
      // Only elements reach the switch, so whitespace text nodes between children are skipped.
      if (node instanceof Element) {
        switch (part) {
        case filename:
          // Expects the CDATA section to be the first child, as getXMLElement writes it.
          CDATASection data = (CDATASection)node.getFirstChild();
          fileName = data.getData();
          break;
        case zipdata:
          XMLSerializableByteArray item = new XMLSerializableByteArray(null);
          // The first child of zipdata must be the byte-array element.
          item.readXMLElement((Element)node.getFirstChild());
          zippedXmlData = item.getValue();
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * @return the fileName
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * @return the zippedXmlData
   */
  public byte[] getZippedXmlData() {
    return zippedXmlData;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty() {
    if (zippedXmlData == null && fileName == null) {
      return true;
    }
    return false;
  }
}
