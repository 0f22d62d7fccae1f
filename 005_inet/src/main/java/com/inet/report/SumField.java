package com.inet.report;

public class SumField extends SummaryField {
  /**
   * The object that is registered as the reference holder on every referenced field, rather than
   * this field itself.
   */
  private ReferencingObject owner;
  
  SumField(ReportContext2 p_c, ReferencingObject p_parent) {
    super(p_c);
    this.owner=p_parent;
    referenceHelper = new ReferenceHelper(owner);
  }

  /**
   * Meldet den Besitzer bei allen Objekten an, auf die dieses Feld verweist.
   */
  @Override
  public final void setReferences() {
  	// Every referenced object that is not null gets the owner registered. Errors from the change
  	// and reset fields are logged so that the remaining fields are still registered.
  	if (getField()!=null) getField().addReferenceHolder(owner);
  	if (getGroup()!=null) getGroup().addReferenceHolder(owner);
  	try {
    	if (getChangeField()!=null) getChangeField().addReferenceHolder(owner);
    	if (getResetField()!=null) getResetField().addReferenceHolder(owner);
  	}catch( Exception e) {
  	  BaseUtils.printStackTrace( e );
  	}
  	if (additionalField!=null) additionalField.addReferenceHolder(owner);
    if (secondaryField!=null) secondaryField.addReferenceHolder(owner);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUsed() {
    // Always reports itself as used, whatever its references are.
    return true;
  }

  /**
   * Setzt ein neuen Feldnamen.
   *
   * @param p_name NonNull
   * @throws IllegalArgumentException Wird bei null oder leeren Strings geworfen
   */
  @Override
  public void setName(String p_name) {
    // Null or empty names are rejected before the name is changed.
    if (p_name==null||p_name.length()==0) {
      throw new IllegalArgumentException( "The name of a sum field cannot be empty.");
    }
    this.name = p_name;
  }
}
