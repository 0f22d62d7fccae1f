package com.inet.report;

/**
 * Ein Objekt, das auf andere Objekte (ReferenceHolder) verweist.
 */
public interface ReferencingObject {

	/**
	 * Counterpart of ReferenceHolder.addReferenceHolder; the two sides are kept in step by the
	 * implementations.
	 */
	public void addReferencedObject(ReferenceHolder p_fld);

	public void removeReferencedObject(ReferenceHolder p_fld);

	/**
	 * Liefert die Objekte, auf die verwiesen wird.
	 * 
	 * @return Array of references
	 */
	public ReferenceHolder[] getReferencedObjects();

	/**
	 * Setzt die Verweise auf die referenzierten Objekte.
	 */
	public void setReferences();

	/**
	 * Setzt die Verweise auf die referenzierten Objekte zurück.
	 */
	public void resetReferences();
}
