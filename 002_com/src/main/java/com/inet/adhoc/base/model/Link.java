package com.inet.adhoc.base.model;

/**
 * This class represents a link between fields in a JoinVO
 */
public class Link {  
  
  //the JoinVO that owns this link
  private JoinVO owner;
  //a first field in JoinVO
  private FieldVO firstField; 
  //a second field in JoinVO
  private FieldVO secondField; 
  //a operation
  private int joinOp; 

  /**
   * @param firstField    first field in JoinVO
   * @param secondField   second field in JoinVO
   * @param op            operation
   * @param owner         owner (JoinVO object)
   */
  Link(FieldVO firstField, FieldVO secondField, int op, JoinVO owner) {
    if (firstField == null || secondField == null) {
      throw new IllegalArgumentException("firstField or secondField is null");
    }
    if (firstField.getTableSourceName() != null
        && firstField.getTableSourceName().equals(secondField.getTableSourceName())) {
      throw new IllegalArgumentException("the same Tablesource names");
    }
    if (owner == null) {
      throw new IllegalArgumentException("owner is null");
    }
    setJoinOp(op);
    this.firstField = firstField;
    this.secondField = secondField;
    this.owner = owner;
  }

  /**
   * @param op  operation
   */
  public void setJoinOp(int op) {
    if (op < JoinVO.JOINOP_EQUALS || op > JoinVO.JOINOP_NOT_EQUALS) {
      throw new IllegalArgumentException("illegal argument 'op' "
          + op);
    }
    this.joinOp = op;
  }
  
  /**
   * @return firstField firstField in Link 
   */
  public FieldVO getFirstField() {
    return firstField;
  }
  
  /**
   * @return secondField secondField in Link 
   */
  public FieldVO getSecondField() {
    return secondField;
  }

  /**
   * @return joinOp join operator in Link
   */
  public int getJoinOp() {
    return joinOp;
  }

  /**
   * @return owner 
   */
  public JoinVO getOwner() {
    return owner;
  }

  /**
   * @param obj  Object
   * @return true if both fields and the join operator are equal
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Link) {
      Link another = (Link)obj;
      if (!firstField.equals(another.firstField)) {
        return false;
      }
      if (!secondField.equals(another.secondField)) {
        return false;
      }
      return joinOp == another.joinOp;
    }
    return false;
  }
}
