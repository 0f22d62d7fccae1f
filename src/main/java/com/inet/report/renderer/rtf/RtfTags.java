package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

/**
 * Class containing constants for commonly used RTF tags
 */
class RtfTags {

  /**
   * deff {font number}
   */
  final static byte[] DEFAULT_FONT_TAG = BaseUtils.getBytes( "\\deff" );

  /**
   * {\f{font number}
   */
  final static byte[] FONT_GROUP_START = BaseUtils.getBytes( "{\\f" );

  /**
   * ;}
   */
  final static byte[] FONT_GROUP_END = BaseUtils.getBytes( ";}" );

  /**
   * posx
   */
  final static byte[] POS_X_TAG = BaseUtils.getBytes( "\\posx" );

  /**
   * posy
   */
  final static byte[] POS_Y_TAG = BaseUtils.getBytes( "\\posy" );

  /**
   * {*\do
   */
  final static byte[] DRAW_OBJECT_START = BaseUtils.getBytes( "{\\*\\do" );

  /**
   * dpx
   */
  final static byte[] DP_X_TAG = BaseUtils.getBytes( "\\dpx" );

  /**
   * dpy
   */
  final static byte[] DP_Y_TAG = BaseUtils.getBytes( "\\dpy" );

  /**
   * dpxsize
   */
  final static byte[] DP_X_SIZE_TAG = BaseUtils.getBytes( "\\dpxsize" );

  /**
   * dpysize
   */
  final static byte[] DP_Y_SIZE_TAG = BaseUtils.getBytes( "\\dpysize" );

  /**
   * dpptx
   */
  final static byte[] DP_PTX_TAG = BaseUtils.getBytes( "\\dpptx" );

  /**
   * dppty
   */
  final static byte[] DP_PTY_TAG = BaseUtils.getBytes( "\\dppty" );

  /**
   * absw
   */
  final static byte[] ABS_WIDTH_TAG = BaseUtils.getBytes( "\\absw" );

  /**
   * absh
   */
  final static byte[] ABS_HEIGHT_TAG = BaseUtils.getBytes( "\\absh" );

  /**
   * {\field{\*\fldinst {
   */
  private final static byte[] HYPERLINK_START = BaseUtils.getBytes( "{\\field{\\*\\fldinst {" );

  /**
   * HYPERLINK "
   */
  private final static byte[] HYPERLINK_INSTR = BaseUtils.getBytes( " HYPERLINK \"" );

  /**
   * "}}\n{\fldrslt {
   */
  private final static byte[] HYPERLINK_RESULT_MID = BaseUtils.getBytes( "\"}}\n{\\fldrslt {" );

  /**
   * " \par}}}\n
   */
  private final static byte[] HYPERLINK_END = BaseUtils.getBytes( " \\par}}}\n" );

  /**
   * \par
   */
  final static byte[] PAR_TAG = BaseUtils.getBytes( "\\par" );

  /**
   * \pard
   */
  final static byte[] PARD_TAG = BaseUtils.getBytes( "\\pard" );

  /**
   * Uses the platform default charset, unlike the tags above which go through BaseUtils.getBytes;
   * both tags are pure ASCII.
   */
  private static byte[] PAR_BYTES = "\\par".getBytes();

  private static byte[] PAR_PARD_BYTES = "\\par\\pard".getBytes();

  /**
   * Check whether the buffer content ends with a \par or \par\pard tag.
   *
   * @param buffer the buffer. Must not be null
   * @return true if an empty paragraph at the end already exists, false otherwise
   */
  static boolean endsWithParagraphTag( byte[] buffer ) {
    boolean foundParTag = false;
    // Buffers of 15 bytes or less are never inspected and always report false.
    if( buffer.length > 15 ) {
      int lastPos = buffer.length - 1;
      // Only the last 14 bytes are scanned, so a tag followed by more than 13 trailing spaces or
      // braces is not found.
      for( int i = 0; i < 14; i++ ) {
        //skip spaces, closing braces and the control characters 16 and 19
        //search for the last relevant char
        byte[] referenceBuffer = null;
        // Byte values are ASCII: 32 space, 125 '}', 114 'r' (end of \par), 100 'd' (end of
        // \par\pard); any other byte ends the search with false.
        switch( buffer[lastPos - i] ) {
          case 32:
          case 125:
          case 16:
          case 19: {
            break;
          }
          case 114: {
            referenceBuffer = PAR_BYTES;
            break;
          }
          case 100: {
            referenceBuffer = PAR_PARD_BYTES;
            break;
          }
          default:
            return false;
        }
        if( referenceBuffer != null ) {
          //now compare to a \par or \par\pard tag
          int startPos = lastPos - i - referenceBuffer.length + 1;
          // Guards against reading before the buffer start when the matched tail lies near index
          // 0.
          if( startPos < 0 ) {
            return false;
          }
          foundParTag = true;
          // The last reference byte is skipped because it is the byte that triggered this
          // comparison and already matches.
          for( int j = 0; j < referenceBuffer.length - 1; j++ ) {
            if( buffer[startPos + j] != referenceBuffer[j] ) {
              foundParTag = false;
              break;
            }
          }
          // Only the first relevant byte from the end is checked; the scan stops here whether or
          // not the tag matched.
          break;
        }
      }
    }
    return foundParTag;
  }

  /**
   * Write the hyperlink tag for the specified link string
   *
   * @param stream the MemoryStream. Must not be null
   * @param hyperlink the hyperlink to write. If this is null or empty, no tag is written
   */
  static void writeHyperlink( MemoryStream stream, String hyperlink ) {
    // Writes only the field instruction and opens the result group; the caller writes the visible
    // text and must close it, HYPERLINK_END is not written here.
    if( hyperlink != null && hyperlink.length() != 0 ) {
      stream.write( HYPERLINK_START );
      stream.write( HYPERLINK_INSTR );
      stream.write( BaseUtils.getBytes( RTFUtils.escape( hyperlink ) ) );
      stream.write( HYPERLINK_RESULT_MID );
    }
  }

}
