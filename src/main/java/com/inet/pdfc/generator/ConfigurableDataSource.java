/*
 * A DataSource that is also serializable and whose listeners, profile and render cache are bound
 * through initialize.
 */
package com.inet.pdfc.generator;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;

import java.io.Serializable;

import javax.annotation.Nonnull;

public interface ConfigurableDataSource<T> extends DataSource<T>, Serializable {
  void initialize( DataGeneratorListener dataListener, @Nonnull IProfile properties, PageCountListener pageCountListener,
                   PdfcRenderCache renderCache );
}
