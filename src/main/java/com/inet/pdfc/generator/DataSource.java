/*
 * Contract for a two-sided page consumer. It takes pages per side (left or right), the page totals
 * and the end of each side, and returns found difference groups, a SourceState, a buffer window
 * and start index per side, and sync offsets. reset prepares another run.
 */
package com.inet.pdfc.generator;

import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.util.Pair;

import java.io.Serializable;
import java.util.List;

public interface DataSource<T> extends Serializable {

  static enum SourceState {
      insufficentDataBoth,
      insufficentDataLeft,
      insufficentDataRight,
      starvingBoth,
      starvingLeft,
      starvingRight,
      canCompare;
  }

  void setTotalPages( int left, int right );

  void addPage( T page, boolean isLeft );

  void setFinished( boolean isLeft );

  List<CompareDiffGroup> getDiffGroups( boolean wait );

  /**
   * @return the current state of the data source
   */
  SourceState getState();

  int getWindowSize( boolean isLeft );

  int getStartIndex( boolean isLeft );

  Pair<Integer> getSyncOffsets();

  /**
   * Reset the comparator for a new compare run
   */
  void reset();
}
