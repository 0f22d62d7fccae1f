package com.inet.report.renderer.doc;

/**
 * Base interface of the layout returned by a {@link DocumentRenderer} and of the {@link PageRenderer}.
 *
 */
public interface RenderBase {
  // nothing
}
