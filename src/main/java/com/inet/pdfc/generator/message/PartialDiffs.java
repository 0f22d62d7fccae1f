package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.MutableDiffGroup;

import java.util.List;

/**
 * Transports partial lists of {@link MutableDiffGroup}
 */
@JsonData
@InternalApi
public class PartialDiffs implements Chunk {

  private List<? extends MutableDiffGroup> list;

  private boolean completed;

  /**
   * Only for JSON deserialization
   */
  private PartialDiffs() { //NOSONAR
    super();
  }

  /**
   * @param diffs list of {@link MutableDiffGroup}
   * @param allDiffsSend indicate if all diff data is send, so the indexing and streaming is completed
   */
  public PartialDiffs( List<? extends MutableDiffGroup> diffs, boolean allDiffsSend ) {
    // The list is stored as given, not copied.
    this.list = diffs;
    this.completed = allDiffsSend;
  }

  /**
   * @return the {@link List} with changes
   */
  public List<? extends MutableDiffGroup> getList() {
    return list;
  }

  /**
   * @return true if all diffs was send
   */
  public boolean isCompleted() {
    return completed;
  }

  @Override
  public ChunkType getType() {
    return ChunkType.partialDiffs;
  }

}
