package com.inet.pdfc.print;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A class to align pages of a comparison result model for print.
 *
 */
public class PageAlignment
{
	
	private final ResultModel resultModel;
	
	/**
	 * For each side, the vertical shift of each page. A value of -1 marks a page that has not been
	 * assigned a shift yet.
	 */
	private Pair<int[]> pageOffsets;
	/**
	 * For each side, the running sum of all shifts accepted so far. Later alignments subtract it
	 * so that earlier shifts are not applied twice.
	 */
	private Pair<Integer> pageShifts;

	
	/**
	 * Creates a new alignment for the given result model.
	 * @param resultModel the result model; must not be <code>null</code>
	 */
	public PageAlignment(ResultModel resultModel)
	{
		if (resultModel == null)
			throw new IllegalArgumentException("comparison result model must not be null");
		
		this.resultModel = resultModel;
	}
	
	
	/**
	 * Gets the information about how the pages of both documents need
	 * to be shifted vertically to reach an aligned output.
	 * @return the align information as a pair of two arrays, one for each
	 * 		side of the comparison; both arrays have the same length, which
	 * 		is the page count of the source with the higher count;
	 * 		the array values contain the shifts of the pages
	 */
	public Pair<int[]> computePageOffsets()
	{
		// All state is reset here, so repeated calls recompute from scratch.
		initPageOffsets();
		
		// The first page of each side is pinned to offset 0 before any group is aligned.
		ensurePageOffset(0, true);
		ensurePageOffset(0, false);
		
		// The last page pair that was aligned. -1 matches no real page index, so the first group
		// is always aligned.
		Pair<Integer> last = new Pair<>(Integer.valueOf(-1), Integer.valueOf(-1));
		
		for (DiffGroup diffGroup : getDifferenceGroups())
		{
			IDiffGroupBounds bounds = diffGroup.getBoundingElements();
			
			alignPagePair(bounds.getBeforeFirst(), bounds.getBeforeSecond(), last); // align at the elements before the difference group
			alignPagePair(bounds.getAfterFirst(), bounds.getAfterSecond(), last);   // align at the elements after the difference group
		}
				
		// Pages that no group touched get a shift of 0, so no -1 is left in the result.
		finalizePageOffsets();
		return pageOffsets;
	}

	
	private void initPageOffsets()
	{
		pageShifts = new Pair<Integer>(0, 0);

		int pageCount = Math.max(resultModel.getPageCount(true), resultModel.getPageCount(false));
		pageOffsets = new Pair<>(new int[pageCount], new int[pageCount]);
		
		for (int i = 0; i < pageCount; i++)
		{
			pageOffsets.get(true)[i] = -1;
			pageOffsets.get(false)[i] = -1;	
		}
	}
	

	private void finalizePageOffsets()
	{
		int docPageCount = Math.max(resultModel.getPageCount(true), resultModel.getPageCount(false));
		for (int i = 0; i < docPageCount; i++)
		{
			ensurePageOffset(i, true);
			ensurePageOffset(i, false);
		}
	}
	
	
	private void alignPagePair(PagedElement before, PagedElement after, Pair<Integer> last)
	{
		if (before == null || after == null) return;
		
		int beforePageIndex = before.getPageIndex();
		int afterPageIndex = after.getPageIndex();
		
		// A pair on the same two pages as the previous alignment is skipped. Only the first pair
		// for a page pair sets its shift.
		if (beforePageIndex == last.get(true) && afterPageIndex == last.get(false)) return;
	
		int beforeOffset = elementOffset(before, true);
		int afterOffset = elementOffset(after, false);
		
		beforePageIndex = before.getPageIndex();
		afterPageIndex = after.getPageIndex();
		
		// The gap between the absolute positions of the two elements, corrected by the shifts
		// already applied. Example: first at 500, second at 800, no earlier shifts gives 300, so
		// the page of the first side moves down by 300.
		int shift = afterOffset - beforeOffset - pageShifts.get(true) + pageShifts.get(false);
		
		// A positive shift moves the page of the first side and a negative one moves the page of
		// the second side. The other page is pinned at 0 if it is still unassigned.
		if (shift >= 0)
		{
			addPageShift(beforePageIndex, true, shift);
			ensurePageOffset(afterPageIndex, false);
		}
		
		else
		{
			ensurePageOffset(beforePageIndex, true);
			addPageShift(afterPageIndex, false, Math.abs(shift));
		}
		
		last.set(true, beforePageIndex);
		last.set(false, afterPageIndex);
	}
	
	
	private int elementOffset(PagedElement e, boolean first)
	{
		ResultPage resultPage = resultModel.getPage(e.getPageIndex(), first);
		// Absolute vertical position: the page's offset in its document plus the element's y on
		// that page, truncated to int.
		return resultPage.getPageOffset() + (int) e.getBounds().getY();
	}

	
	private void ensurePageOffset(int pageIndex, boolean first)
	{
		addPageShift(pageIndex, first, 0);
	}
	
	
	private void addPageShift(int pageIndex, boolean first, int shift)
	{
		// Write-once: a page keeps its first shift and later calls are ignored. The running sum
		// grows only by shifts that are accepted.
		if (pageOffsets.get(first)[pageIndex] == -1)
		{
			pageOffsets.get(first)[pageIndex] = shift;
			pageShifts.set(first, pageShifts.get(first) + shift);
		}
	}
	
	private List<DiffGroup> getDifferenceGroups()
	{
		Collection<DiffGroup> groups = ResultModelData.getDifferences(false, true, resultModel);
		
		return groups.stream().collect(Collectors.toList());
	}

}
