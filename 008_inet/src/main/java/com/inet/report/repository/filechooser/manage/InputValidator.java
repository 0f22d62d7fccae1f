/*
 * Checks a dialog value, returning an error message or null to accept.
 */
package com.inet.report.repository.filechooser.manage;

public interface InputValidator {
    public String validate(Object value);
}
