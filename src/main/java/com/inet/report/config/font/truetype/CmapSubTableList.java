package com.inet.report.config.font.truetype;

import com.inet.report.BaseUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * List of the cmap subtables of a TrueType font.
 */
public class CmapSubTableList {

  private CmapSubTableInfo preferredSubTable;

  /**
   * Keeps the order in which subtables were added, so the first entry that matches wins when
   * several have the same ids.
   */
  private List<CmapSubTableInfo> list = new LinkedList<CmapSubTableInfo>();

  /**
   * Init subtable's list.
   *
   * @param platformID  This field specifies the platform for which the subtable is intended.
   * @param specificID  This field specifies the specific encoding for the chosen platform.
   * @param offset sub table's offset
   *
   */
  void addSubTable( int platformID, int specificID, int offset ) {
    list.add( new CmapSubTableInfo( platformID, specificID, offset ) );
  }

  /**
   * Get subtable for selected encoding.
   *
   * @param platformID  platform id
   * @param specificID  platform specific encoding id
   * @return <code>CmapSubTable</code> instance or null if not found.
   */
  private CmapSubTableInfo getSubTable( int platformID, int specificID ) {
    // Returns the first match in insertion order; ANY_ID as specificID accepts every encoding of
    // the platform.
    for( CmapSubTableInfo info : list ) {
      if( info.getPlatformID() == platformID && ( specificID == CmapSubTableInfo.ANY_ID || specificID == info.getSpecificID() ) ) {
        return info;
      }
    }
    return null;
  }

  /**
   * Returns the preferred <code>CmapSubTable</code> instance.
   *
   * @return the preferred <code>CmapSubTable</code> instance.
   */
  CmapSubTableInfo getPreferredSubTable() {
    // Once cached, the result is returned as is, but null is never cached, so a font with no
    // usable subtable repeats the search and the error logging on every call.
    if( preferredSubTable != null ) {
      return preferredSubTable;
    }
    // first try the Microsoft platform id with the Unicode specific id
    CmapSubTableInfo subTable = getSubTable( 3, 1 );
    if( subTable == null ) {
      // try the Microsoft platform id with the symbol specific id
      subTable = getSubTable( 3, 0 );
      if( subTable == null ) {
        // try for the macintosh platform id and default specific id
        subTable = getSubTable( 1, 0 );
        if( subTable == null ) {
          // try for the unicode platform id
          subTable = getSubTable( 0, CmapSubTableInfo.ANY_ID );
          if( subTable == null ) {
            // log the unsupported platform's ids
            for( CmapSubTableInfo info : list ) {
              BaseUtils.error( "character mapping with platformID " + info.getPlatformID() + ", and specific encoding " + info.getSpecificID() + " is not supported" );
            }
          }
        }
      }
    }
    return subTable;
  }
}
