/*
 * Defines an unchecked exception type that adds no members of its own.
 */
package com.inet.report.rowsource;

/**
 * As a RuntimeException, it needs no throws clause to propagate.
 */
public class AbortException extends RuntimeException {
}
