package com.inet.report.renderer.doc;

/**
 * Marker interface for format settings classes like {@link DateFormatSettings} and {@link TimeFormatSettings}.
 */
public interface FormatSettings
{

}
