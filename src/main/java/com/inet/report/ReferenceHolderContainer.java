package com.inet.report;

/** This is the API container for Methods for the holding ReferenceHolder.
 *
 */

public interface ReferenceHolderContainer
{
  /** Register a ReferenceHolder at this Container.
   *
   * @param holder the ReferenceHolder to register
   */
  void addReferenceHolder(ReferenceHolder holder);

  /** Stop referencing to a ReferenceHolder.
   *
   * @param holder the ReferenceHolder to unreference.
   */
  void removeReferenceHolder(ReferenceHolder holder);


  /** Returns the number of references to this ReferenceHolder.
   *
   * @return number of references
   */
  int getReferenceHolderCount();


  /** Returns an array with ReferenceHolder. If there are no references to other ReferenceHolder the size
   * of the array is 0.
   *
   * @return the ReferenceHolder objects
   */
  Object[] getReferenceHolders();

  /**
   * Get the number of references that are ReferenceHolders and no other objects.
   * @return real number of references
   */
  int getRealReferenceCount();
}
