/*
 * Abstracts running a list of operations on one output and querying what kind of layout that
 * output is.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

import java.util.List;

/**
 * Executes {@link Operation}s.
 */
interface OperationExecutor {

  void execute( List<Operation> operations ) throws ReportException;

  boolean isValueLayout();

  boolean isLayoutOf( Class<?> type );

}
