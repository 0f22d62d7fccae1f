package com.inet.report.renderer.doc;

/**
 * Marker interface.
 */
public interface NavigationEvent {

}
