/*
 * Computes which character ranges differ between two strings and returns them as DiffBlocks with a
 * start and length on each side. computeDiff marks the equal prefix and suffix, then marks a
 * longest common subsequence of the middle by splitting it recursively (diffRange, lcsRow,
 * findSplit). buildBlocks turns runs of unmarked characters into blocks, and fillGaps adds equal
 * gap blocks and shifts one-sided blocks along repeated text to join them with neighbours. The two
 * boolean arrays are the state these steps share.
 */
package com.inet.pdfc.generator.comparator;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

/**
 * Computes the character differences between two strings.
 */
public class StringDiffer
{

  /**
   * Lengths of the equal head and tail; computeDiff subtracts their sum from each length to get
   * the middle that still needs matching.
   */
  private static class DiffBounds
  {
    private int prefixLength;

    private int suffixLength;

  }

  /**
   * Diff blocks of a string.
   */
  public static class DiffBlock
  {
    private int startA;

    private int startB;

    private int lengthA;

    private int lengthB;

    /**
     * True for an equal segment made by fillGaps; these only serve as merge anchors and are
     * dropped before computeDiff returns.
     */
    private boolean gap;

    private DiffBlock(int startA, int startB, int lengthA, int lengthB)
    {
      this.startA = startA;
      this.startB = startB;
      this.lengthA = lengthA;
      this.lengthB = lengthB;
      this.gap = false;
    }

    private DiffBlock(int startA, int startB, int length)
    {
      this.startA = startA;
      this.startB = startB;
      this.lengthA = length;
      this.lengthB = length;
      this.gap = true;
    }

    /**
     * @return start of the diff block in string a.
     */
    public int getStartA()
    {
      return startA;
    }

    /**
     * @return end of the diff block in string a. Character after the end of the diff block.
     */
    public int getEndA()
    {
      return startA + lengthA;
    }

    /**
     * @return start of the diff block in string b.
     */
    public int getStartB()
    {
      return startB;
    }

    /**
     * @return end of the diff block in string b. Character after the end of the diff block.
     */
    public int getEndB()
    {
      return startB + lengthB;
    }

    /**
     * @return length of the diff block in the second string.
     */
    public int getLengthB()
    {
      return lengthB;
    }

    /**
     * @return length of the diff block in the first string.
     */
    public int getLengthA()
    {
      return lengthA;
    }

    /**
     * @return true if first and second have not the same block.
     */
    public boolean isReplace()
    {
      // One-sided blocks (a length of 0 on one side) are pure insertions or deletions and are the
      // ones fillGaps may shift.
      return !gap && lengthA > 0 && lengthB > 0;
    }

    /**
     * @return debug information as String
     */
    @Override
    public String toString()
    {
      return startA + ":" + lengthA + " | " + startB + ":" + lengthB + " | " + gap;
    }
  }

  /**
   * Compute the differ between two string.
   *
   * @param a text a
   * @param b text b
   * @return a diff of a and b or null if no different in the texts was detected
   */
  public List<DiffBlock> computeDiff(String a, String b)
  {
    // Equality is only checked when the lengths match; equal strings give null, not an empty list.
    if (a.length() == b.length())
    {
      if (a.equals(b))
      {
        return null;
      }
    }

    // A true entry marks a character matched as equal; every unmarked character ends up inside a
    // difference block.
    boolean[] aUsed = new boolean[a.length()];
    boolean[] bUsed = new boolean[b.length()];

    DiffBounds bounds = findCommonEnds(a, b, aUsed, bUsed);

    int overfly = bounds.prefixLength + bounds.suffixLength;
    // If either middle is empty, the rest of the other string is pure insertion or deletion and
    // needs no matching; this also keeps aRange at 1 or more.
    boolean hasMiddle = a.length() > overfly && b.length() > overfly;
    if (hasMiddle)
    {
      // Example: a "abcXdef" and b "abcYZdef" give prefix 3 and suffix 3, so "X" is matched
      // against "YZ"; nothing matches and the result is the single block 3:1 | 3:2.
      diffRange(bounds.prefixLength, a.length() - overfly, bounds.prefixLength, b.length() - overfly, a, b, aUsed,
                bUsed);
    }

    LinkedList<DiffBlock> result = buildBlocks(a, b, aUsed, bUsed);
    fillGaps(result, a, b);

    return result.stream().filter(diff -> !diff.gap).collect(Collectors.toList());
  }

  /**
   * The first pass inserts a gap before each block that does not start where the previous one
   * ended, plus a trailing gap, so gaps and differences alternate; the second pass shifts
   * one-sided blocks across gaps whose text repeats theirs.
   */
  private void fillGaps(LinkedList<DiffBlock> result, String a, String b)
  {
    DiffBlock last;
    DiffBlock beforeLast;
    last = beforeLast = null;
    ListIterator<DiffBlock> it = result.listIterator();
    DiffBlock blockBefore = new DiffBlock(0, 0, 0, 0);
    while (it.hasNext())
    {
      DiffBlock block = it.next();
      if (block.startA != blockBefore.getEndA() && block.startB != blockBefore.getEndB())
      {
        assert block.startA - blockBefore.getEndA() == block.startB - blockBefore.getEndB()
            : "Equals blocks must have the same size in both strings";
        // Step back, insert the gap before the current block, then step forward so the cursor is
        // past the current block and the new gap is not revisited.
        it.previous();
        it.add(new DiffBlock(blockBefore.getEndA(), blockBefore.getEndB(),
                             block.startA - blockBefore.getEndA()));
        it.next();
      }
      blockBefore = block;
    }
    if (blockBefore.getEndA() < a.length() || blockBefore.getEndB() < b.length())
    {
      assert blockBefore.getEndA() - a.length() == blockBefore.getEndB() - b.length()
          : "Equals blocks must have the same size in both strings";
      result.add(new DiffBlock(blockBefore.getEndA(), blockBefore.getEndB(),
                               a.length() - blockBefore.getEndA()));
    }

    // merge only		 two-way diff to three-way diff
    // or equal segments to three-way diff
    it = result.listIterator();
    // last and beforeLast follow the two blocks visited before block; a merge sets them to null so
    // merged blocks are not reused as neighbours.
    while (it.hasNext())
    {
      DiffBlock block = it.next();
      if (block.gap)
      {
        if (last != null && beforeLast != null)
        {
          // merge left
          if (it.hasNext() && !last.isReplace())
          {
            // Merge left applies when the gap text equals the first characters of the preceding
            // one-sided block on its longer side, so that text can be counted before the insertion
            // or deletion instead of after it.
            boolean isEqual = false;
            if (last.lengthA > block.lengthA)
            {
              String previous = a.substring(block.getStartA(), block.getEndA());
              String thisSide = a.substring(last.getStartA(),
                                            last.getStartA() + block.lengthA);
              isEqual = previous.equals(thisSide);
            }
            else if (last.lengthB > block.lengthB)
            {
              String previous = b.substring(block.getStartB(), block.getEndB());
              String thisSide = b.substring(last.getStartB(),
                                            last.getStartB() + block.lengthB);
              isEqual = previous.equals(thisSide);
            }
            if (isEqual)
            {
              if (mergeLeft(it, block, last, beforeLast))
              {
                last = null;
                block = null;
              }
            }
          }
        }
        // Merge right looks one block ahead; previous() undoes the lookahead when no merge
        // happens.
        if (it.hasNext() && block != null && last != null)
        {
          DiffBlock after = it.next();

          // merge right
          boolean isEqual = false;
          if (!after.isReplace())
          {
            if (it.hasNext())
            {
              if (after.lengthA > block.lengthA)
              {
                String after2 = a.substring(block.getStartA(), block.getEndA());
                String thisSide = a.substring(after.getEndA() - block.lengthA,
                                              after.getEndA());
                isEqual = after2.equals(thisSide);
              }
              else if (after.lengthB > block.lengthB)
              {
                String after2 = b.substring(block.getStartB(), block.getEndB());
                String thisSide = b.substring(after.getEndB() - block.lengthB,
                                              after.getEndB());
                isEqual = after2.equals(thisSide);
              }
            }
          }
          if (isEqual)
          {
            if (mergeRight(it, block, after))
            {
              // now the replace is at current position
              last = null;
              block = null;
            }
            else
            {
              it.previous();
            }
          }
          else
          {
            it.previous();
          }
        }
      }
      beforeLast = last;
      last = block;
    }
  }

  /**
   * Adds block's lengths to the gap beforeLast, removes block and last, and extends the next block
   * leftward by last's lengths, joining the insertion or deletion with it. Always returns true.
   */
  boolean mergeLeft(ListIterator<DiffBlock> it, DiffBlock block, DiffBlock last, DiffBlock beforeLast)
  {
    DiffBlock before;
    beforeLast.lengthA += block.lengthA;
    beforeLast.lengthB += block.lengthB;

    // The cursor is after block; two previous/remove pairs drop block and last, and next() returns
    // the block that followed them.
    it.previous();
    it.remove();
    it.previous();
    it.remove();
    before = it.next();

    before.lengthA += last.lengthA;
    before.lengthB += last.lengthB;
    before.startA -= last.lengthA;
    before.startB -= last.lengthB;

    it.previous();
    return true;
  }

  /**
   * Removes the gap and the one-sided block after it, adds after's lengths to the block before the
   * gap, and moves the start of the following block left by the gap's lengths. Always returns
   * true.
   */
  boolean mergeRight(ListIterator<DiffBlock> it, DiffBlock block, DiffBlock after)
  {
    DiffBlock afterStart = it.next();

    afterStart.startA -= block.lengthA;
    afterStart.lengthA += block.lengthA;
    afterStart.startB -= block.lengthB;
    afterStart.lengthB += block.lengthB;

    // Three steps back reach block, which is removed, then after is removed; previous() yields the
    // block before them and leaves the cursor in front of it for the loop.
    it.previous();
    it.previous();
    it.previous();
    it.remove();
    it.next();
    it.remove();
    DiffBlock before = it.previous();

    before.lengthA += after.lengthA;
    before.lengthB += after.lengthB;

    return true;
  }

  /**
   * Walks both strings in step: a marked pair advances both indices, an unmarked character opens a
   * block on its side and advances only that side, and the next marked pair closes the block. This
   * relies on the marked characters pairing up in order.
   */
  private LinkedList<DiffBlock> buildBlocks(String a, String b, boolean[] aUsed, boolean[] bUsed)
  {
    LinkedList<DiffBlock> result = new LinkedList<>();
    int ai = 0;
    int bi = 0;
    int beginA = -1;
    int beginB = -1;
    int aLength = a.length();
    int bLength = b.length();
    while (ai < aLength || bi < bLength)
    {
      if (ai >= aLength)
      {
        while (bi < bLength)
        {
          if (beginB < 0 && !bUsed[bi])
          {
            beginB = bi;
          }
          bi++;
        }
        break;
      }
      if (bi >= bLength)
      {
        while (ai < aLength)
        {
          if (beginA < 0 && !aUsed[ai])
          {
            beginA = ai;
          }
          ai++;
        }
        break;
      }
      if (aUsed[ai] && bUsed[bi])
      {
        if (beginA >= 0 || beginB >= 0)
        {
          // same before
          if (beginA < 0)
          {
            beginA = ai;
          }
          if (beginB < 0)
          {
            beginB = bi;
          }
          result.add(new DiffBlock(beginA, beginB, beginA >= 0 ? ai - beginA
                                                              : 0, beginB >= 0 ? bi - beginB
                                                                               : 0));
          beginA = -1;
          beginB = -1;
        }
        ai++;
        bi++;
      }
      else
      {
        if (!aUsed[ai])
        {
          if (beginA < 0)
          {
            beginA = ai;
          }
          ai++;
        }
        if (!bUsed[bi])
        {
          if (beginB < 0)
          {
            beginB = bi;
          }
          bi++;
        }
      }
    }

    // A block still open at the end runs to the end of each string on which it was opened.
    if (beginA >= 0 || beginB >= 0)
    {
      result.add(new DiffBlock(beginA, beginB, beginA >= 0 ? a.length() - beginA : 0, beginB >= 0
                                                                                                 ? b.length()
                                                                                                   - beginB
                                                                                                 : 0));
    }
    return result;
  }

  /**
   * we assume that most of the differences are in the center of the strings
   * <p>
   * so iterate over the matching characters until the first different of the ends
   *
   * @param a       string a
   * @param b       string b
   * @param aUsed   equal characters in a are marked as true
   * @param bUsed   equal characters in b are marked as true
   * @return the length of the common prefix and suffix
   */
  private DiffBounds findCommonEnds(String a, String b, boolean[] aUsed, boolean[] bUsed)
  {
    DiffBounds bounds = new DiffBounds();

    int aBeginEnd = 0;
    int aLength = a.length();
    int bLength = b.length();
    // If no mismatch is found, the prefix covers the whole shorter string and the early return
    // leaves suffixLength at 0.
    bounds.prefixLength = Math.min(aLength, bLength);
    while (aBeginEnd < aLength && aBeginEnd < bLength)
    {
      char aBegin = a.charAt(aBeginEnd);
      char bBegin = b.charAt(aBeginEnd);
      if (aBegin != bBegin)
      {
        bounds.prefixLength = aBeginEnd;
        break;
      }
      aUsed[aBeginEnd] = true;
      bUsed[aBeginEnd] = true;
      aBeginEnd = aBeginEnd + 1;
    }
    if (bounds.prefixLength == Math.min(aLength, bLength))
    {
      return bounds;
    }

    // aBeginEnd stays at the prefix length while aLength and bLength shrink, so the suffix scan
    // stops before reusing prefix characters.
    while (aBeginEnd < aLength && aBeginEnd < bLength)
    {
      char aBegin = a.charAt(aLength - 1);
      char bBegin = b.charAt(bLength - 1);
      if (aBegin != bBegin)
      {
        // Example: a "xAyz" and b "xByz" give prefix 1, and the suffix scan stops at index 1 with
        // suffixLength 4 - 2 = 2.
        bounds.suffixLength = a.length() - aLength;
        break;
      }
      aUsed[aLength - 1] = true;
      bUsed[bLength - 1] = true;
      aLength--;
      bLength--;
    }
    return bounds;
  }

  /**
   * Marks one longest common subsequence of the a and b ranges: a is halved, the LCS rows of both
   * halves against the b range choose where to split b, and both parts recurse. aRange is at least
   * 1 on every call, since halving 2 or more leaves two non-empty parts.
   */
  private void diffRange(int aStart, int aRange, int bStart, int bRange, String a, String b,
                         boolean[] aUsed, boolean[] bUsed)
  {
    if (bRange == 0)
    {
      return;
    }
    if (aRange == 1)
    {
      for (int bPos = 0; bPos < bRange; bPos++)
      {
        if (a.charAt(aStart) == b.charAt(bStart + bPos))
        {
          aUsed[aStart] = true;
          bUsed[bStart + bPos] = true;
          return;
        }
      }
      return;
    }

    int aRangeHalf = aRange / 2;

    int[] forward = lcsRow(aStart, aRangeHalf, bStart, bRange, a, b, false);
    int[] reverse = lcsRow(aStart + aRangeHalf, aRange - aRangeHalf, bStart, bRange, a, b, true);

    int splitPoint = findSplit(forward, reverse, bRange);
    diffRange(aStart, aRangeHalf, bStart, splitPoint, a, b, aUsed, bUsed);
    diffRange(aStart + aRangeHalf, aRange - aRangeHalf, bStart + splitPoint, bRange - splitPoint, a, b,
              aUsed, bUsed);
  }

  /**
   * Returns the last row of the LCS table, where row[k] is the LCS length of the a range with the
   * first k characters of the b range, or with its last k when reverse is set. Only two rows are
   * kept. Example: "ab" against "xab" gives 0, 0, 1, 2.
   */
  private int[] lcsRow(int aStart, int aRange, int bStart, int bRange, String a, String b, boolean reverse)
  {
    int[] prevRow = new int[bRange + 1];
    int[] row = new int[bRange + 1];

    if (!reverse)
    {
      for (int aPos = 1; aPos <= aRange; aPos++)
      {
        for (int bPos = 0; bPos <= bRange; bPos++)
        {
          prevRow[bPos] = row[bPos];
        }

        for (int bPos = 1; bPos <= bRange; bPos++)
        {
          if (a.charAt(aStart + aPos - 1) == b.charAt(bStart + bPos - 1))
          {
            row[bPos] = prevRow[bPos - 1] + 1;
          }
          else
          {
            row[bPos] = Math.max(row[bPos - 1], prevRow[bPos]);
          }
        }
      }
    }
    else
    {
      for (int aPos = 1; aPos <= aRange; aPos++)
      {
        for (int bPos = 0; bPos <= bRange; bPos++)
        {
          prevRow[bPos] = row[bPos];
        }

        for (int bPos = 1; bPos <= bRange; bPos++)
        {
          if (a.charAt(aStart + aRange - 1 - (aPos - 1)) == b.charAt(bStart + bRange - 1 - (bPos - 1)))
          {
            row[bPos] = prevRow[bPos - 1] + 1;
          }
          else
          {
            row[bPos] = Math.max(row[bPos - 1], prevRow[bPos]);
          }
        }
      }
    }

    return row;
  }

  /**
   * Picks the b length i for the first half of a that maximizes forward[i] + reverse[bRange - i];
   * the strict comparison keeps the smallest such i, and 0 when nothing matches.
   */
  private int findSplit(int[] forward, int[] reverse, int bRange)
  {
    int max = 0;
    int best = 0;
    for (int i = 0; i <= bRange; i++)
    {
      if (max < forward[i] + reverse[bRange - i])
      {
        max = forward[i] + reverse[bRange - i];
        best = i;
      }
    }
    return best;
  }
}
