/*
 * Checked exception whose only payload is an integer error code set at construction.
 */
package com.inet.report.renderer.base;

public class RenderException extends Exception {

    public int errorCode;

    public RenderException( int error ) {
        this.errorCode = error;
    }
}
