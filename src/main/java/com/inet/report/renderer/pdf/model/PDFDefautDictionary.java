package com.inet.report.renderer.pdf.model;

import com.inet.report.config.font.FontUtils;
import com.inet.report.util.MemoryStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * An unspecific dictionary.
 *
 *
 */
public class PDFDefautDictionary extends PDFAbstractDictionary {
  /**
   * A HashMap, so entries are written in no fixed order.
   */
  private Map<String, PDFWritableDirect> elements = new HashMap<>();

  protected PDFDefautDictionary( PDFContext context, Type type ) {
    super( context, type );
  }

  /**
   * Get the element at the specified key.
   *
   * @param key the key
   * @return the element or NULL
   */
  public PDFWritableDirect get( @Nonnull String key ) {
    return elements.get( key );
  }

  /**
   * Put the element with the specified key.
   *
   * @param key the key
   * @param element the element
   */
  public void put( @Nonnull String key, @Nonnull PDFWritableDirect element ) {
    elements.put( key, element );
  }

  /**
   * Get all key/value pairs.
   *
   * @return the key/value pairs
   */
  public Set<Map.Entry<String, PDFWritableDirect>> getEntries() {
    return elements.entrySet();
  }

  @Override
  protected void writeInternal0( MemoryStream os ) {

    for( Map.Entry<String, PDFWritableDirect> entry : elements.entrySet() ) {
      // Null keys and values are skipped. The map accepts them despite the annotations on put.
      if( entry.getKey() != null && entry.getValue() != null ) {
        os.write( FontUtils.getBytes( "/" + entry.getKey() ) );
        os.write( ' ' );
        entry.getValue().writeDirect( os );
        os.write( ' ' );
      }
    }
  }

  @Override
  public void findContainingObjects( Set<PDFObject> referencedObjects ) {
    super.findContainingObjects( referencedObjects );

    for( Map.Entry<String, PDFWritableDirect> entry : elements.entrySet() ) {
      // Only values that are PDFObjects are searched for referenced objects.
      if( entry.getValue() instanceof PDFObject ) {
        findContainingObjects( referencedObjects, (PDFObject)entry.getValue() );
      }
    }
  }
}
