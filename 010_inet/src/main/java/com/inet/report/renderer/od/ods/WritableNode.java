package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

import javax.xml.stream.XMLStreamException;

/**
 * 
 * Base class for odds elements.
 */
abstract class WritableNode {

  private OdsXmlWriter writer;

  WritableNode(OdsXmlWriter writer) {
    this.writer = writer;
  }

  /**
   * Write the element.
   * 
   * @throws ReportException
   *           Thrown iff {@link #writeStart()} or {@link #writeClose()} throws an exception.
   */
  void write() throws ReportException {
    // Start always precedes end. Several subclasses write nothing in writeStart and emit their
    // whole element in writeClose, so both calls are needed.
    writeStart2();
    writeEnd();
  }

  /**
   * Write just the start part of the element (opening tag).
   * 
   * @throws ReportException
   *           Thrown iff {@link #writeStart()} throws an exception.
   */
  void writeStart2() throws ReportException {
    // Only XMLStreamException is wrapped; a ReportException from writeStart passes through
    // unchanged.
    try {
      writeStart();
    } catch (XMLStreamException e) {
      throw ReportExceptionFactory.createReportExceptionWithCause(e);
    }
  }

  /**
   * Write just the end part of the element (closing tag).
   * 
   * @throws ReportException
   *           Thrown iff {@link #writeClose()} throws an exception.
   */
  void writeEnd() throws ReportException {
    try {
      writeClose();
    } catch (XMLStreamException e) {
      throw ReportExceptionFactory.createReportExceptionWithCause(e);
    }
  }

  /**
   * Subclasses that add attributes in writeClose must do so before calling up, while the start tag
   * is still open.
   */
  abstract void writeStart() throws XMLStreamException, ReportException;

  abstract void writeClose() throws XMLStreamException, ReportException;

  OdsXmlWriter getWriter() {
    return writer;
  }

}
