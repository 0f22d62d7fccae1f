package com.inet.pdfc.results.filter;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Bon;
import com.inet.plugin.NamedExtension;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for creating instances of a {@link ResultFilter}.
 *
 * @param <T> The implementation class.
 */
@InternalApi
public class ResultFilterFactory<T extends ResultFilter> implements NamedExtension {

  /** The implementation class. */
  private Class<T> implementationClass;
  /** The name of the extension. */
  private String filterName;

  /**
   * Constructor.
   * 
   * @param implementation The implementation class.
   * @param filterName The name of the extension.
   */
  public ResultFilterFactory( Class<T> implementation, String filterName ) {
    this.implementationClass = implementation;
    this.filterName = filterName;
  }

  /**
   * Creates an instance of the implementation class. The class is created using
   * its no-arg constructor which must be public.
   * 
   * @return The instance.
   */
  public T createInstance() {
    try {
      // Requires an accessible no-arg constructor; checked failures are wrapped so callers need
      // not handle them.
      return implementationClass.newInstance();
    } catch( SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e ) {
      throw new IllegalStateException( e );
    }
  }

  /**
   * Reads an instance of the implementation class from a BON stream.
   * 
   * @param in The stream.
   * @return The instance read from the stream.
   * @throws IOException If reading the stream fails.
   */
  public T fromBonStream( InputStream in ) throws IOException {
    // Deserialises by class; transient fields such as listeners and the model are not restored by
    // this, so the model must be set again afterwards.
    return new Bon().fromBinary( in, implementationClass );
  }

  @Override
  public String getExtensionName() {
    // The name given at construction, not derived from the implementation class.
    return filterName;
  }

}
