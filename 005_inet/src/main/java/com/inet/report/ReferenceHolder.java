package com.inet.report;

/**
 * Ein Objekt, auf das andere Objekte (ReferencingObject) verweisen und das diese Verweise verwaltet.
 *
 */
public interface ReferenceHolder {

	/**
	 * Registers an object that refers to this one; getReferenceHolderCount reflects these
	 * registrations.
	 */
	public void addReferenceHolder(ReferencingObject p_fld);
	public void removeReferenceHolder(ReferencingObject p_fld);


	/**
	 * Liefert die Anzahl der Verweise auf dieses Objekt.
	 *
	 * @return die Anzahl
	 */
	public int getReferenceHolderCount();

	/**
	 * Liefert die Objekte, die auf dieses Objekt verweisen.
	 *
	 * @return Array der verweisenden Objekte
	 */
	public ReferencingObject[] getReferenceHolders();

}
