package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.FieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A Join connects two TableSource with a single JoinType.
 */
@PublicApi
public class Join implements ReferencingObject, NodeParser, Serializable {
  /**
   * The TableSource that is used as source table in this join.
   */
  private TableSource sourceTableSource = null;
  /**
   * The TableSource that is used as target table in this join.
   */
  private TableSource targetTableSource = null;
  /**
   * The DatabaseField array that contains the source fields for equality conditions for this join.
   */
  private FieldList sourceFields = new FieldList(1);
  /**
   * The DatabaseField array that contains the target fields for equality conditions for this join.
   */
  private FieldList targetFields = new FieldList(1);
  /**
   * The LinkTypes of all join conditions.
   */
  private int[] linkTypes = new int[0];
  /**
   * The join type of this join.
   */
  private int joinType = 21;

  /**
   * The reference to the reportRenderer object, used for registration.
   */
  private ReportContext2 reportContext = null;

  /**
   * The helper for reference management.
   */
  private ReferenceHelper referenceTracker = new ReferenceHelper(this);

  /**
   * For internal use only.
   */
  Join(ReportContext2 renderer, final int joinType, final String source, final String target) throws ReportException {
    // Aliases are resolved to table sources before the checks in the main constructor are run.
    this(renderer, joinType, renderer.getTableSources().getTablesource(source),
        renderer.getTableSources().getTablesource(target));
  }

  /**
   * For internal use only.
   */
  Join(ReportContext2 renderer, int joinType, TableSource source, TableSource target) throws ReportException {
    // Both condition lists are flagged the same way, so paired entries stay in step.
    sourceFields.setFlag(true);
    targetFields.setFlag(true);
    // Both table sources must belong to the same engine as the renderer, otherwise a
    // TSFromOtherReport error is thrown.
    if (source.getDatasource().getEngine() != renderer.getEngine()) {
      throw ReportExceptionFactory.createReportException(ReportErrorCode.TSFromOtherReport, source);
    }
    if (target.getDatasource().getEngine() != renderer.getEngine()) {
      throw ReportExceptionFactory.createReportException(ReportErrorCode.TSFromOtherReport, target);
    }
    // The join type is set before the table sources are assigned; a legacy type at this point
    // rewrites the link types of existing conditions, and there are none yet.
    setJoinType(joinType);
    sourceTableSource = source;
    targetTableSource = target;
    reportContext = renderer;
  }

  /**
   * Get this Join join type.
   *
   * @return this Join join type
   */
  public int getJoinType() {
    return joinType;
  }

  /**
   * Set the join type of this Join for all join conditions.
   *
   * @param joinType the new join type
   */
  public void setJoinType(int joinType) {
    // legacy join types below 20 are mapped to a join type plus a link type for all conditions
    if (joinType < 20) {
      // Only 3, 4, 5 and 7 to 11 are converted; any other value below 20 is stored unchanged.
      switch (joinType) {
      case 3:
        joinType = 21;
        setLinkTypes(1);
        break;
      case 4:
        joinType = 23;
        setLinkTypes(1);
        break;
      case 5:
        joinType = 22;
        setLinkTypes(1);
        break;
      case 7:
        joinType = 21;
        setLinkTypes(2);
        break;
      case 8:
        joinType = 21;
        setLinkTypes(4);
        break;
      case 9:
        joinType = 21;
        setLinkTypes(3);
        break;
      case 10:
        joinType = 21;
        setLinkTypes(5);
        break;
      case 11:
        joinType = 21;
        setLinkTypes(6);
        break;
      default:
        break;
      }
    }
    this.joinType = joinType;
  }

  /**
   * Set this Join linkType for all join conditions.
   *
   * @param linkType the new link type
   */
  private void setLinkTypes(int linkType) {
    // This only changes existing conditions; conditions added later keep their own link type.
    for (int i = 0; linkTypes != null && i < linkTypes.length; i++) {
      linkTypes[i] = linkType;
    }
  }

  /**
   * Gets the sourceTableSource alias name of this Join.
   *
   * @return Returns the sourceTableSource alias name
   */
  public String getSourceAlias() {
    return sourceTableSource.getAlias();
  }

  /**
   * Gets the sourceTableSource instance of this Join.
   *
   * @return Returns the sourceTableSource
   */
  public TableSource getSourceTableSource() {
    return sourceTableSource;
  }

  /**
   * Gets the targetTableSource alias name of this Join.
   *
   * @return Returns the targetTableSource alias name
   */
  public String getTargetAlias() {
    return targetTableSource.getAlias();
  }

  /**
   * Gets the targetTableSource instance of this Join.
   *
   * @return Returns the targetTableSource
   */
  public TableSource getTargetTableSource() {
    return targetTableSource;
  }

  /**
   * Adds a new join condition to this join.
   *
   * @param sourceField the source field name of the new join condition
   * @param targetField the target field name of the new join condition
   * @param linkType the link type of the new join condition
   */
  public void addCondition(String sourceField, String targetField, int linkType) {
    DatabaseField source = sourceTableSource.getDatabaseField(sourceField);
    DatabaseField target = targetTableSource.getDatabaseField(targetField);
    // Both lookups run before either null check, so the reported column is always the first one
    // that is missing.
    if (source == null) {
      throw new IllegalArgumentException("Could not find a DatabaseField for sourceColumn \"" + sourceField + "\"");
    }
    if (target == null) {
      throw new IllegalArgumentException("Could not find a DatabaseField for targetColumn \"" + targetField + "\"");
    }
    addCondition(source, target, linkType);
  }

  /**
   * Adds a new join condition to this join.
   *
   * @param sourceField the source field for the new join condition
   * @param targetField the target field for the new join condition
   * @param linkType the link type for the new join condition
   */
  public void addCondition(DatabaseField sourceField, DatabaseField targetField, int linkType) {
    // A condition with the same source and target instances is ignored, even if it has a different
    // link type.
    for (int i = 0; i < sourceFields.size(); i++) {
      if (sourceFields.get(i) == sourceField
          && targetFields.get(i) == targetField) {
        return;
      }
    }
    // The array grows by one on each add, so linkTypes stays index-aligned with the field lists.
    // For example, [1, 2] becomes [1, 2, linkType].
    int[] tmp = new int[linkTypes.length + 1];
    System.arraycopy(linkTypes, 0, tmp, 0, linkTypes.length);
    linkTypes = tmp;
    linkTypes[linkTypes.length - 1] = linkType;
    // A null field still adds a link type but no list entry, and that would break the alignment
    // between the lists.
    if (targetField != null) {
      targetFields.add(targetField);
      targetField.addReferenceHolder(this);
    }
    if (sourceField != null) {
      sourceFields.add(sourceField);
      sourceField.addReferenceHolder(this);
    }
  }

  /**
   * Deletes a join condition of this join.
   *
   * @param index the index of the join condition to delete
   */
  public void removeCondition(int index) {
    if (index < 0 || index >= sourceFields.size()) {
      throw new ArrayIndexOutOfBoundsException("" + index);
    }
    DatabaseField targetField = targetFields.get(index);
    DatabaseField sourceField = sourceFields.get(index);
    targetField.removeReferenceHolder(this);
    sourceField.removeReferenceHolder(this);
    targetFields.removeElementAt(index);
    sourceFields.removeElementAt(index);
    // This drops the link type at this index. For example, removing index 1 from [a, b, c] leaves
    // [a, c].
    int[] tmp = new int[linkTypes.length - 1];
    System.arraycopy(linkTypes, 0, tmp, 0, index);
    System.arraycopy(linkTypes, index + 1, tmp, index, linkTypes.length - index - 1);
    linkTypes = tmp;
  }

  /**
   * Gets the number of join conditions for this join.
   *
   * @return the number of join conditions
   */
  public int getConditionCount() {
    return sourceFields.size();
  }

  /**
   * Gets the source column used for a single join condition.
   *
   * @param index of the join condition
   * @return the source column
   */
  public String getConditionSourceColumn(int index) {
    return sourceFields.get(index).getShortName();
  }

  /**
   * Gets the target column used for a single join condition.
   *
   * @param index of the join condition
   * @return the target column
   */
  public String getConditionTargetColumn(int index) {
    return targetFields.get(index).getShortName();
  }

  /**
   * Gets the link type used for a single join condition.
   *
   * @param index of the join condition
   * @return the link type
   */
  public int getConditionLinkType(int index) {
    return linkTypes[index];
  }

  /**
   * Get a String array with the source columns for this Join.
   *
   * @return array with the source column names for this Join
   */
  public String[] getConditionSourceColumns() {
    String[] result = new String[sourceFields.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = sourceFields.get(i).getShortName();
    }
    return result;
  }

  /**
   * Get a DatabaseField array with the source fields for this Join.
   *
   * @return array with the DatabaseFields for this Join
   */
  public DatabaseField[] getConditionSourceFields() {
    return sourceFields.toArray();
  }

  /**
   * Get a DatabaseField array with the target fields for this Join.
   *
   * @return array with the DatabaseFields for this Join
   */
  public DatabaseField[] getConditionTargetFields() {
    return targetFields.toArray();
  }

  /**
   * Get a String array with the target columns for this Join.
   *
   * @return array with the target column names for this Join
   */
  public String[] getConditionTargetColumns() {
    String[] result = new String[targetFields.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = targetFields.get(i).getShortName();
    }
    return result;
  }

  /**
   * Get an int array with the link Types for this Join.
   *
   * @return array with the LinkTypes for this Join
   */
  public int[] getConditionLinkTypes() {
    int[] result = new int[linkTypes.length];
    // A copy is returned, so callers cannot change the stored link types.
    System.arraycopy(linkTypes, 0, result, 0, linkTypes.length);
    return result;
  }

  /**
   * For internal use only.
   */
  @SuppressWarnings("javadoc")
  public String paramString() {
    StringBuilder aBuilder = new StringBuilder();
    aBuilder.append("Join[");
    aBuilder.append(joinType);
    aBuilder.append(',');
    aBuilder.append(sourceTableSource.getAlias());
    aBuilder.append(',');
    aBuilder.append(targetTableSource.getAlias());
    for (int i = 0; i < sourceFields.size(); i++) {
      aBuilder.append(',');
      aBuilder.append(sourceFields.get(i).getShortName());
      aBuilder.append("->");
      aBuilder.append(targetFields.get(i).getShortName());
    }
    aBuilder.append(']');
    return aBuilder.toString();
  }

  /**
   * For internal use only. Swaps the left (source) and right (target) tablesource of this join.
   */
  public void swapJoin() {
    TableSource tmpTS = sourceTableSource;
    sourceTableSource = targetTableSource;
    targetTableSource = tmpTS;
    DatabaseField tmp;
    for (int i = 0; i < sourceFields.size(); i++) {
      tmp = sourceFields.get(i);
      // Swapping sides reverses directional link types: 2 and 4 trade places, and so do 3 and 5,
      // while the other types are symmetric and stay as they are.
      sourceFields.set(targetFields.get(i), i);
      targetFields.set(tmp, i);
      switch (linkTypes[i]) {
      case 2:
        linkTypes[i] = 4;
        break;
      case 3:
        linkTypes[i] = 5;
        break;
      case 4:
        linkTypes[i] = 2;
        break;
      case 5:
        linkTypes[i] = 3;
        break;
      default:
        break;
      }
    }
    // Join types 22 and 23 are mirrored by the swap; other join types, such as 21, stay the same.
    switch (joinType) {
    case 22:
      joinType = 23;
      break;
    case 23:
      joinType = 22;
      break;
    default:
      break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDOMParser() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseDOM(Node node, Map<String, Object> fallbackObjects) throws FatalParserException {
    // must be SAX
  }

  @SuppressWarnings("javadoc")
  private enum JoinElement {
    Link;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeParser parseElement(ReportElementType aType,
                                 String elementName,
                                 Attributes atts,
                                 Map<String, Object> fallbackObjects) throws FatalParserException {
    // valueOf throws IllegalArgumentException for any element name other than Link.
    JoinElement aJoinElement = JoinElement.valueOf(elementName);
    switch (aJoinElement) {
    case Link:
      // Missing from or to columns end in the IllegalArgumentException thrown by addCondition.
      addCondition(atts.getValue("from"),
                   atts.getValue("to"),
                   DatabaseTables.parseLinkType(atts.getValue("type")));
      break;
    default:
      break;
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseEndElement(ReportElementType aType, String elementName, Map<String, Object> fallbackObjects) throws FatalParserException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseText(String text, Map<String, Object> fallbackObjects) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void addReferencedObject(ReferenceHolder refHolder) {
    referenceTracker.addReferencedObject(refHolder);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void removeReferencedObject(ReferenceHolder refHolder) {
    referenceTracker.removeReferencedObject(refHolder);
  }

  /**
   * Gets the number of objects that reference this join.
   *
   * @return the number of referencing objects
   */
  public final int getRealReferencedObjectCount() {
    return referenceTracker.getRealReferencedObjectCount();
  }

  /**
   * Gets the number of objects that reference this join.
   *
   * @return the number of referencing objects
   */
  public final int getReferencedObjectCount() {
    return referenceTracker.getRealReferencedObjectCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final ReferenceHolder[] getReferencedObjects() {
    return referenceTracker.getReferencedObjects();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setReferences() {
    // References are only restored while the join is attached to a report engine.
    if (reportContext == null || reportContext.getEngine() == null) {
      return;
    }
    for (int i = 0; i < targetFields.size(); i++) {
      targetFields.get(i).addReferenceHolder(this);
    }
    for (int i = 0; i < sourceFields.size(); i++) {
      sourceFields.get(i).addReferenceHolder(this);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void resetReferences() {
    referenceTracker.resetReferences();
  }
}
