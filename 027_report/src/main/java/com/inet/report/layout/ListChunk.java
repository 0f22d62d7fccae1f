/*
 * Carries a list marker through the layout: a chunk of kind 4 holding an int list type and a flag
 * telling whether it is the beginning marker. Both values are set once in the constructor and are
 * only read afterwards, also by toString.
 */
package com.inet.report.layout;

public final class ListChunk extends Chunk
{
    private boolean beginning;
    private int type;

    /********************************************
     * getType
     *
     * @return int
     */
    public final int getType() {
      return type;
    }

    /********************************************
     * isBeginning
     *
     * @return boolean
     */
    public final boolean isBeginning() {
      return beginning;
    }

    /********************************************
     * ListChunk
     *
     * @param type int
     * @param beginning boolean
     */
    public ListChunk( int type, boolean beginning )
    {
        kind = 4;
        this.beginning = beginning;
        this.type = type;
    }

    public final String toString()
    {
        return "ListChunk, type: " + this.type + " beginning: " + this.beginning;
    }
}
