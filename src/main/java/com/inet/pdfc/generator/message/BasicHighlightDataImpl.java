package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.List;

/**
 * Highlight data object for master worker communication
 */
@JsonData
@InternalApi
public class BasicHighlightDataImpl implements HighlightData {

  private static final long serialVersionUID = -2653628220557974408L;

  private String type;

  private HashMap<Integer, List<Highlight>> first;

  private HashMap<Integer, List<Highlight>> second;

  private int newHeader;

  private int newFooter;

  /**
   * Only for JSON deserialisation
   */
  private BasicHighlightDataImpl() { //NOSONAR
    // The maps are created so that JSON input without them still yields empty, non-null maps.
    super();
    first = new HashMap<>();
    second = new HashMap<>();
  }

  /**
   * Create a new instance
   *
   * @param type the filter key for rendering
   */
  public BasicHighlightDataImpl( String type ) {
    this.first = new HashMap<>();
    this.second = new HashMap<>();
    this.type = type;
  }

  /**
   * Used by {@link #createCopy()}
   *
   * @param type the new type
   * @param copy the other instance
   */
  protected BasicHighlightDataImpl( String type, BasicHighlightDataImpl copy ) {
    this.type = type;
    // The maps are shared, not copied, so changes through either instance show in both.
    first = copy.first;
    second = copy.second;
    newFooter = copy.newFooter;
    newHeader = copy.newHeader;
  }

  /**
   * @return the first
   */
  public HashMap<Integer, List<Highlight>> getFirst() {
    return first;
  }

  /**
   * @return the second
   */
  public HashMap<Integer, List<Highlight>> getSecond() {
    return second;
  }

  /**
   * @return the newHeader
   */
  public int getNewHeader() {
    return newHeader;
  }

  /**
   * @return the newFooter
   */
  public int getNewFooter() {
    return newFooter;
  }

  @Override
  public List<Highlight> getPageHighlights( int pageNr, boolean isFirst ) {
    HashMap<Integer, List<Highlight>> map = isFirst ? first : second;
    // Returns null for pages that have no entry.
    return map.get( pageNr );
  }

  @Override
  public String getFilterKey() {
    return type;
  }

  /**
   * Create a copy with the same type that shares the highlight maps of this instance
   *
   * @return copy
   */
  public final BasicHighlightDataImpl createCopy() {
    return new BasicHighlightDataImpl( type, this );
  }

  @Override
  public ChunkType getType() {
    return ChunkType.highlight;
  }

}
