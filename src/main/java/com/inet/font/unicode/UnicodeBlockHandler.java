package com.inet.font.unicode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class is used for handling {@link UnicodeCharBlock}.
 *
 */
public class UnicodeBlockHandler {

    /**
     * Used for groups with supplementary blocks, and by getSupportedNonPlane0UnicodeBlocks, where
     * it must not be null.
     */
    private UnicodeBlockChecker blockChecker;

    /**
     * Constructor
     * @param blockGroupIdList not used
     * @param blockChecker the checker used for groups that contain supplementary blocks
     */
    public UnicodeBlockHandler(UnicodeCharBlockGroupList blockGroupIdList, final UnicodeBlockChecker blockChecker) {
        this.blockChecker = blockChecker;
    }

    /**
     * Adds any supported {@link UnicodeCharBlock} to the given List<UnicodeCharBlock>.
     * @param blockGroupIdList UnicodeBlockGrouplist, which contains a UnicodeBlockGroup (ID).
     * @param supportedBlocks List where the supported blocks will be added.
     */
    public void handle(UnicodeCharBlockGroupList blockGroupIdList, @Nonnull List<UnicodeCharBlock> supportedBlocks) {
        List<Integer> list = blockGroupIdList.getListOfUnicodeRanges();
        for( int i = 0; i < list.size(); i++ ) {
            Integer blockGroupID = list.get(i);
            // A null id stops the whole scan, not just the current entry.
            if( blockGroupID == null ) {
                return;
            }
            // Groups that lie only in plane 0 get no checker, so all of their blocks are added.
            UnicodeBlockChecker blockChecker = null;
            if( isGroupContainsSupplementaryBlock(blockGroupID) ) {
                /*
                 * filtering of the supported Raw Code of the group depends on the information whether font supports char on the marker places
                 */
                blockChecker = this.blockChecker;
            }
            addBlocksFromGroup(blockGroupID, supportedBlocks, blockChecker);
        }
    }

    /**
     * Returns a {@link List} of supported {@link UnicodeCharBlock}, which are located on the Planes
     * 1-16 in the unicode space.
     * 
     * @return {@link List} of supported {@link UnicodeCharBlock}, which are located on the Planes 1-16 in
     *         the unicode space. Wherever is no supported {@link UnicodeCharBlock} found, it will return an empty {@link List}.
     */
    public List<UnicodeCharBlock> getSupportedNonPlane0UnicodeBlocks() {
        List<UnicodeCharBlock> supportedNonPlane0Blocks = new ArrayList<>();
        for( UnicodeCharBlock block : UnicodeCharBlock.ALL_BLOCKS ) {
            // 65536 (0x10000) is the first code point outside plane 0.
            if( block.getFirstChar() >= 65536 && blockChecker.contains(block) ) {
                supportedNonPlane0Blocks.add(block);
            }
        }
        return supportedNonPlane0Blocks;
    }

    /**
     * Checking a group (id) whether it contains a Non-Plane 0 UnicodeCharBlock (UnicodeCharBlock which is not 0x0000 - 0xFFFF range
     * but from plane 1 - 16).
     * @param blockGroupId The id of the UnicodeCharBlockGroup.
     * @return {@code true} if the blockID space uses characters not from plane 0 ({@link UnicodeCharBlock} not from 0x0000 - 0xFFFF range) but
     * with 2 surrogate pairs. It will return {@code false}, if the full range belongs to plane 0 (first 0xFFFF range)
     * @see UnicodeCharBlock#getUniqueBlockID(int, int)
     */
    public static boolean isGroupContainsSupplementaryBlock(int blockGroupId) {
        // Scans the block slots of the group in order. The first empty slot ends the group.
        for( int i = 0; i < UnicodeCharBlock.SIZE; i++ ) {
            int uniqueBlockID = UnicodeCharBlock.getUniqueBlockID(blockGroupId, i);
            UnicodeCharBlock block = UnicodeCharBlock.getUnicodeCharBlock(uniqueBlockID);
            if( block == null ) {
                return false;
            } else if( block.isNonPlane0Block() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add all {@link UnicodeCharBlock}s corresponding to the given group (id) to the given {@link List} when they are supported.
     * @param blockGroupId The id of the UnicodeCharBlockGroup. See also {@link UnicodeCharBlock#getUniqueBlockID(int, int)}.
     * @param supportedBlocks The {@link List} where the {@link UnicodeCharBlock}s will be added. It must not be {@code null}.
     * @param groupChecker  The {@link UnicodeBlockChecker} which contains information about supported code points/blocks. It might be {@code null} if the
     * given char block group has codepoints/blocks in planes up to 0.
     */
    public void addBlocksFromGroup(int blockGroupId, @Nonnull List<UnicodeCharBlock> supportedBlocks,
            UnicodeBlockChecker groupChecker) {
        for( int i = 0; i < UnicodeCharBlock.SIZE; i++ ) {
            int uniqueBlockID = UnicodeCharBlock.getUniqueBlockID(blockGroupId, i);
            UnicodeCharBlock block = UnicodeCharBlock.getUnicodeCharBlock(uniqueBlockID);
            // Blocks of a group are consecutive, so the first missing slot ends it.
            if( block == null ) {
                return;
            } else if( groupChecker == null ) {
                supportedBlocks.add(block);
            }
            /*
             * In the following the font supports only BMP codes (0x0000-0xFFFF)(Non-Plane 0 block will be filtered)
             */
            else if( !groupChecker.hasSupplementaryCodePoints() ) {
                if( !block.isNonPlane0Block() ) {
                    supportedBlocks.add(block);
                }
            }
            /*
             * Let the groupChecker select the supported Regions from a group.
             *
             */
            else if( groupChecker.contains(block) ) {
                supportedBlocks.add(block);
            }
        }
    }

}
