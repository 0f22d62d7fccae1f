package com.inet.report.renderer.doc;

/**
 * Parent interface for format descriptions.
 *
 * See e.g. {@link DateFormatSpec} for its usage.
 */
public interface FormatDescriptor {

}
