package com.inet.report.renderer.doc;

/**
 * Interface für das Speichern des Status eines Graphics2D Interfaces, so als ob das letzte Painten gerade aktiv ist
 */
public interface PageSurface extends GraphicsTarget {
}
