package com.inet.font.unicode;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A list of blockGroupIdList w.r.t {@link UnicodeCharBlock}
 */
@JsonData
public class UnicodeCharBlockGroupList implements IUnicodeRange {

    private static final int INTERVAL_SIZE_BITS = Integer.SIZE;

    /**
     * list of block group ids w.r.t {@link UnicodeCharBlock}
     */
    private List<Integer> blockGroupList;

    private int groupIDWithMaxFrequentOccurence;

    /**
     * Constructor
     */
    private UnicodeCharBlockGroupList() {
    }

    /**
     * Constructor
     *
     * @param blockGroupList the block group ids
     */
    private UnicodeCharBlockGroupList(@Nonnull List<Integer> blockGroupList) {
        this.blockGroupList = blockGroupList;
    }

    private void setGroupIdWithMaxFrequentOccurence(int groupIDWithMaxFreq) {
        this.groupIDWithMaxFrequentOccurence = groupIDWithMaxFreq;
    }

    /**
     * This returns the group ID with a maximum absolute frequency. Note that this is not the same as
     * the char block that contains a maximal number of characters.
     *
     * @return {@link UnicodeCharBlockGroupList#groupIDWithMaxFrequentOccurence}
     */
    public int getGroupIdWithMaxFrequentOccurence() {
        return groupIDWithMaxFrequentOccurence;
    }

    /**
     * This builds a {@link UnicodeCharBlockGroupList}, containing the {@link UnicodeCharBlock} groupIds from list of bitvectors.<br>
     * The bitvector is represented as a sequence of 32 bit numbers.
     * <b>Note:</b> bitvector represents the range bits starting at 0 to (INTERVAL_SIZE_BITS * unicodeIntervals.length)<br>
     * Every set bit adds the group id of its bit position.
     *
     * @param unicodeIntervals the bitvector, 32 group ids per entry
     * @return {@link UnicodeCharBlockGroupList}, containing the {@link UnicodeCharBlock} from list given unicode intervals.
     */
    @Nonnull
    public static UnicodeCharBlockGroupList getUnicodeCharBlockGroupList(@Nonnull int[] unicodeIntervals) {
        List<Integer> blockIDlist = new ArrayList<>();

        int bitOffset = 0;
        for( int i = 0; i < unicodeIntervals.length; i++ ) {
            int unicodeInterval = unicodeIntervals[i];

            int j = 0;
            // The unsigned shift lets the loop end even when bit 31 is set. Bit j of entry i gives
            // group id 32*i+j, so entry 1 with value 5 yields ids 32 and 34.
            while( unicodeInterval != 0 ) {
                if( (unicodeInterval & 1) == 1 ) {
                    blockIDlist.add(bitOffset + j);
                }
                unicodeInterval >>>= 1;
                j++;
            }
            bitOffset += INTERVAL_SIZE_BITS;
        }
        return new UnicodeCharBlockGroupList(blockIDlist);
    }

    /**
     * Checks if this UnicodeCharBlockGroupList contains the UnicodeCharBlock/s specified by the given {@link IUnicodeRange}.
     * Currently, UnicodeCharBlock and UnicodeCharBlockGroupList implements the IUnicodeRange interface.
     *
     * @param unicodeRange {@link IUnicodeRange} containing the UnicodeCharBlock/s to be tested.
     * @return {@code true} if this UnicodeCharBlockGroupList contains all UnicodeCharBlock/s specified by the given IUnicodeRange,
     *         {@code false} if any one or all of the UnicodeCharBlock/s are not available.
     */
    public boolean contains(IUnicodeRange unicodeRange) {
        if( unicodeRange instanceof UnicodeCharBlock ) {
            return blockGroupList.contains(((UnicodeCharBlock) unicodeRange).getBlockGroupID());
        } else if( unicodeRange instanceof UnicodeCharBlockGroupList ) {
            return blockGroupList.containsAll(((UnicodeCharBlockGroupList) unicodeRange).blockGroupList);
        }
        return false;
    }

    /**
     * This builds a {@link UnicodeCharBlockGroupList}, containing all blockGroupIdList from @param str.
     * @param str to find {@link UnicodeCharBlock} from each character.
     * @return UnicodeCharBlockGroupList
     */
    public static UnicodeCharBlockGroupList getUnicodeCharBlockGroupList(String str) {
        // Group ids at or above RESERVED1 are not counted. This assumes those ids stay below 128.
        int blockCnt[] = new int[128];
        int maxFreq = 0;
        int groupIDWithMaxFreq = 0;
        List<Integer> blockIDlist = new ArrayList<>();

        for( int i = 0, n = str.length(); i < n; i++ ) {
            char charAt = str.charAt(i);
            int codePoint = charAt;
            // A high surrogate followed by another char is joined into one code point. A trailing
            // lone surrogate is used as it is.
            if( i < n - 1 && Character.isHighSurrogate(charAt) ) {
                codePoint = Character.toCodePoint(charAt, str.charAt(++i));
            }
            UnicodeCharBlock cb = UnicodeCharBlock.getUnicodeBlock(codePoint);
            int blockID = cb.getBlockGroupID();
            if( blockID < UnicodeCharBlock.RESERVED1.getBlockGroupID() ) { // Ignore unnecessary blocks
                if( !blockIDlist.contains(blockID) ) {
                    blockIDlist.add(blockID);
                }
                ++blockCnt[blockID];
            }
        }

        // Ties keep the lowest id. An empty string gives 0.
        for( int i = 0; i < blockCnt.length; ++i ) {
            if( blockCnt[i] > maxFreq ) {
                groupIDWithMaxFreq = i;
                maxFreq = blockCnt[i];
            }
        }

        UnicodeCharBlockGroupList blockGroupList = new UnicodeCharBlockGroupList(blockIDlist);
        blockGroupList.setGroupIdWithMaxFrequentOccurence(groupIDWithMaxFreq);
        return blockGroupList;
    }

    /**
     * As the str can contain characters from more than one Unicode block, the used
     * {@link UnicodeCharBlock}s are returned as duplicated list of UnicodeCharBlocks. For example
     * <br>if str consists of only upper case chars, it will return a list with all elements equal
     * <br>to the char block of upper case chars.
     *
     * @param str to find {@link UnicodeCharBlock} from each character.
     * @return List of {@link UnicodeCharBlock}s, which will be used for further processing.
     */
    public static List<UnicodeCharBlock> getUnicodeCharBlocksWithDuplicates(String str) {
        List<UnicodeCharBlock> blockIDList = new ArrayList<>();
        for( int i = 0, n = str.length(); i < n; i++ ) {
            char charAt = str.charAt(i);
            int codePoint = charAt;
            if( i < n - 1 && Character.isHighSurrogate(charAt) ) {
                codePoint = Character.toCodePoint(charAt, str.charAt(++i));
            }
            UnicodeCharBlock cb = UnicodeCharBlock.getUnicodeBlock(codePoint);
            blockIDList.add(cb);
        }
        return blockIDList;
    }

    @Override
    public int hashCode() {
        return blockGroupList.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if( this == other ) {
            return true;
        }
        if( !(other instanceof UnicodeCharBlockGroupList) ) {
            return false;
        }
        return ((UnicodeCharBlockGroupList) other).blockGroupList.equals(this.blockGroupList);
    }

    /**
     * Getter for blockGroupList
     *
     * @return blockGroupList
     */
    public List<Integer> getListOfUnicodeRanges() {
        return blockGroupList;
    }

    /**Add the given ID to the blockGroupList
     * @param blockID the block group id to add
     * 
     */
    public void addID(int blockID) {
        // Adding changes this object's hashCode and equals, so it must not be called while the
        // list is used as a key.
        blockGroupList.add(blockID);
    }
}
