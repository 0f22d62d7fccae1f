package com.inet.report;

/**
 * A runtime exception of the report engine.
 */
public class ReportRuntimeException extends RuntimeException {

}
