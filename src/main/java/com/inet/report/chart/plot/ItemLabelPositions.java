package com.inet.report.chart.plot;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;

import org.jfree.ui.TextAnchor;

/**
 * Class ItemLabelPositions. A factory for creating item label positions.
 *
 */
public final class ItemLabelPositions {

	/**
	 * Returns the default bar label position for a given bar style.
	 * 
	 * @param isPLot3D true for a 3D plot.
	 * @param index the ItemLabelPosition index.
	 * @param barstyle the used bar style.
	 * @return the label position.
	 */
	public final static ItemLabelPosition getBarLabelPosition(boolean isPLot3D, int index, int barstyle) {
		// The 3D branch uses the bar factory and the 2D branch the stacked factory, so stacked and
		// 3D bar styles differ only by the style index passed in.
		if (isPLot3D) {
			return createBarLabelPosition(index, barstyle);
		} else {
			return createStackedLabelPosition(index, barstyle);
		}
	}

	/**
	 * Same split as getBarLabelPosition, but both branches produce rotated label positions for bar
	 * styles 0 to 5.
	 */
	public final static ItemLabelPosition getStackedLabelPosition(boolean isPLot3D, int index, int barstyle) {
		if (isPLot3D) {
			return createBarLabelPositionRotated(index, barstyle);
		} else {
			return createStackedLabelPositionRotated(index, barstyle);
		}
	}

	/**
	 * Same dispatch as getBarLabelPosition, but positions are built with positive set to false,
	 * which selects the anchors used for negative values.
	 */
	public final static ItemLabelPosition getBarLabelPositionNoOffset(boolean isPLot3D, int index, int barstyle) {
		if (isPLot3D) {
			return createBarLabelPositionUnoffset(index, barstyle);
		} else {
			return createStackedLabelPositionUnoffset(index, barstyle);
		}
	}

	/**
	 * Rotated variant of getBarLabelPositionNoOffset; positive is false, so the negative-value
	 * anchors are used.
	 */
	public final static ItemLabelPosition getStackedLabelPositionNoOffset(boolean isPLot3D, int index, int barstyle) {
		if (isPLot3D) {
			return createBarLabelPositionRotatedUnoffset(index, barstyle);
		} else {
			return createStackedLabelPositionRotatedUnoffset(index, barstyle);
		}
	}

	/**
	 * Create a bar label position for the given bar style and label position index.
	 * 
	 * @param index the label position index.
	 * @param barstyle the bar style.
	 * @return the label position.
	 */
	private final static ItemLabelPosition createBarLabelPosition(int index, int barstyle) {
		// Styles 0 to 5 are the indices produced by getBarStyleIndex; they all get the horizontal
		// layout, and only unknown styles fall back to the vertical default.
		switch (barstyle) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 : {
				return createHorizontalLabelPosition(index, false, true);
			}
		}
		return createLabelPosition(index, true);
	}

	/**
	 * Create a label position for stacked bars.
	 * 
	 * @param index the label position index.
	 * @param barstyle the bar style.
	 * @return the label position.
	 */
	private final static ItemLabelPosition createStackedLabelPosition(int index, int barstyle) {
		// Styles 0 and 3 are not listed, so they use the default vertical position directly; the
		// stacked and percent styles go through chooseLabelPosition.
		switch (barstyle) {
			case 1 :
			case 2 :
			case 4 :
			case 5 : {
				return chooseLabelPosition(index, false, true);
			}
		}
		return createLabelPosition(index, true);
	}

	private final static ItemLabelPosition createBarLabelPositionRotated(int index, int barstyle) {
		// Styles 0 and 3 get a centered horizontal label, because ignorePositive is true and
		// forces index 2.
		switch (barstyle) {
			case 0 :
			case 3 : {
				return createHorizontalLabelPosition(index, true, true);
			}
			case 1 :
			case 2 :
			case 4 :
			case 5 : {
				return createRotatedEdgeLabelPosition(index, true);
			}
		}
		return createLabelPosition(index, true);
	}

	private final static ItemLabelPosition createStackedLabelPositionRotated(int index, int barstyle) {
		// Styles 0 and 3 always rotate indices 1 to 3, while the stacked and percent styles keep
		// index 0 unrotated via chooseLabelPosition.
		switch (barstyle) {
			case 0 :
			case 3 : {
				return createRotatedLabelPosition(index, true);
			}
			case 1 :
			case 2 :
			case 4 :
			case 5 : {
				return chooseLabelPosition(index, true, true);
			}
		}
		return createLabelPosition(index, true);
	}

	private final static ItemLabelPosition createBarLabelPositionUnoffset(int index, int barstyle) {
		switch (barstyle) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 : {
				return createHorizontalLabelPosition(index, false, false);
			}
		}
		return createLabelPosition(index, false);
	}

	private final static ItemLabelPosition createStackedLabelPositionUnoffset(int index, int barstyle) {
		switch (barstyle) {
			case 1 :
			case 2 :
			case 4 :
			case 5 : {
				return chooseLabelPosition(index, false, false);
			}
		}
		return createLabelPosition(index, false);
	}

	private final static ItemLabelPosition createBarLabelPositionRotatedUnoffset(int index, int barstyle) {
		switch (barstyle) {
			case 0 :
			case 3 : {
				return createHorizontalLabelPosition(index, true, false);
			}
			case 1 :
			case 2 :
			case 4 :
			case 5 : {
				return createRotatedEdgeLabelPosition(index, false);
			}
		}
		return createLabelPosition(index, false);
	}

	private final static ItemLabelPosition createStackedLabelPositionRotatedUnoffset(int index, int barstyle) {
		switch (barstyle) {
			case 0 :
			case 3 : {
				return createRotatedLabelPosition(index, false);
			}
			case 1 :
			case 2 :
			case 4 :
			case 5 : {
				return chooseLabelPosition(index, true, false);
			}
		}
		return createLabelPosition(index, false);
	}

	/**
	 * Returns the default label position for a given index.
	 * 
	 * @param index the ItemLabelPosition index.
	 * @return the label position.
	 */
	public final static ItemLabelPosition getDefaultLabelPosition(int index) {
		return createLabelPosition(index, true);
	}

	/**
	 * Creates the default ItemLabelPosition compatible to label position index.
	 * 
	 * @param index the ItemLabelPosition index.
	 * @param positive true if value is positive.
	 * @return the label position.
	 */
	private final static ItemLabelPosition createLabelPosition(int index, boolean positive) {
		// Only indices 0 to 3 are mapped; any other index falls through the switch and returns
		// null.
		ItemLabelPosition labelPosition = null;
		switch (index) {
			case 0 : {
				if (positive) {
					// For positive values, index 0 places the label above the bar top (OUTSIDE12)
					// with the text bottom touching it; the negative case mirrors this below
					// (OUTSIDE6).
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
				} else {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
				}
				break;
			}
			case 1 : {
				if (positive) {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_CENTER );
				} else {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_CENTER );
				}
				break;
			}
			case 2 : {
				labelPosition = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER );
				break;
			}
			case 3 : {
				if (positive) {
					// Index 3 anchors inside the bar at the base end: INSIDE6 for positive bars,
					// INSIDE12 for negative ones.
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER );
				} else {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER );
				}
				break;
			}
		}
		return labelPosition;
	}

	private final static ItemLabelPosition createRotatedLabelPosition(int index, boolean positive) {
		ItemLabelPosition labelPosition = null;
		switch (index) {
			case 0 : {
				if (positive) {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
				} else {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
				}
				break;
			}
			case 1 : {
				// A rotation of -PI/2 turns the text a quarter turn counter-clockwise, so the
				// label reads bottom-to-top along the bar.
				labelPosition =
						new ItemLabelPosition(
								ItemLabelAnchor.OUTSIDE12,
								TextAnchor.TOP_CENTER,
								TextAnchor.TOP_CENTER,
								-Math.PI / 2.0d);
				break;
			}
			case 2 : {
				labelPosition =
						new ItemLabelPosition(
								ItemLabelAnchor.CENTER,
								TextAnchor.CENTER,
								TextAnchor.CENTER,
								-Math.PI / 2.0d);
				break;
			}
			case 3 : {
				if (positive) {
					// The rotation anchor differs from the text anchor, so the rotated text pivots
					// around its left or right edge, not around the anchor point itself.
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE6,
									TextAnchor.BOTTOM_LEFT,
									TextAnchor.CENTER_LEFT,
									-Math.PI / 2.0d);
				} else {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE12,
									TextAnchor.TOP_RIGHT,
									TextAnchor.CENTER_RIGHT,
									-Math.PI / 2.0d);
				}
				break;
			}
		}
		return labelPosition;
	}

	private final static ItemLabelPosition createHorizontalLabelPosition(int index, boolean ignorePositive, boolean positive) {
		ItemLabelPosition labelPosition = null;
		// forces the centered position
		if (ignorePositive) {
			// Overriding the index here means the index argument is ignored whenever
			// ignorePositive is true, so callers passing true always get the centered
			// CENTER/CENTER position.
			index = 2;
		}
		switch (index) {
			case 0 : {
				if (positive) {
					// In a horizontal layout, the value end of a positive bar is on the right, so
					// OUTSIDE3 is used; a negative bar uses OUTSIDE9 on the left.
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT );
				} else {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_RIGHT );
				}
				break;
			}
			case 1 : {
				if (positive) {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_RIGHT );
				} else {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_LEFT );
				}
				break;
			}
			case 2 : {
				labelPosition = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER );
				break;
			}
			case 3 : {
				if (positive) {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE9, TextAnchor.CENTER_LEFT );
				} else {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE3, TextAnchor.CENTER_RIGHT );
				}
				break;
			}
		}
		return labelPosition;
	}

	private final static ItemLabelPosition chooseLabelPosition(int index, boolean rotated, boolean positive) {
		ItemLabelPosition labelPosition = null;
		// Index 0 is always the unrotated outside position above or below the bar, even when
		// rotated is true, so only indices 1 to 3 are affected by rotation.
		if (index == 0) {
			if (positive) {
				labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
			} else {
				labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
			}
		} else if (rotated) {
			labelPosition = createRotatedLabelPosition(index, positive);
		} else {
			labelPosition = createLabelPosition(index, positive);
		}
		return labelPosition;
	}

	private final static ItemLabelPosition createRotatedEdgeLabelPosition(int index, boolean positive) {
		ItemLabelPosition labelPosition = null;
		switch (index) {
			case 0 :
			case 1 : {
				// Because ignorePositive is passed as true, indices 0 and 1 both resolve to the
				// centered horizontal position, not to an outside position.
				labelPosition = createHorizontalLabelPosition(index, true, positive);
				break;
			}
			case 2 :
			case 3 : {
				// Indices 2 and 3 are both collapsed to index 2, the rotated centered position;
				// any index outside 0 to 3 returns null.
				labelPosition = createRotatedLabelPosition(2, positive);
				break;
			}
		}
		return labelPosition;
	}

	/**
	 * Maps a style value to a bar style index.
	 * 
	 * @param barstyle the style value.
	 * @return the matching bar style index, 0 for any other value.
	 */
	public final static int toBarStyleIndex(int barstyle) {
		// Values other than 11, 12 and 13, including 0, map to index 0.
		switch (barstyle) {
			case 11 : {
				return 1;
			}
			case 12 : {
				return 2;
			}
			case 13 : {
				return 3;
			}
			default : {
				return 0;
			}
		}
	}

	/**
	 * Get the index of the used bar style.
	 * 
	 * @param chartStyle the used chart style.
	 * @return the bar style index.
	 */
	public final static int getBarStyleIndex(ChartStyle chartStyle) {
		// BAR2D, stock and continuous bar styles all share index 0, and unknown styles also fall
		// back to 0.
		if (chartStyle.equals(BarStyle.BAR2D) || chartStyle instanceof StockStyle || chartStyle instanceof ContinuousBarStyle) {
			return 0;
		} else if (chartStyle.equals(BarStyle.BAR3D)) {
			return 3;
		} else if (chartStyle.equals(BarStyle.BAR2D_STACKED)) {
			return 1;
		} else if (chartStyle.equals(BarStyle.BAR3D_STACKED)) {
			return 4;
		} else if (chartStyle.equals(BarStyle.BAR2D_PERCENT)) {
			return 2;
		} else if (chartStyle.equals(BarStyle.BAR3D_PERCENT)) {
			return 5;
		} else {
			return 0;
		}
	}

	/**
	 * Get the ItemLabelPosition for a given line label position index.
	 * 
	 * @param is3DPlot true for a 3D line plot.
	 * @param index the position index.
	 * @param plotWidth selects between the two anchor variants of a position.
	 * @return the ItemLabelPosition.
	 */
	public final static ItemLabelPosition getLineLabelPosition(boolean is3DPlot, int index, boolean plotWidth) {
		// A 3D line plot uses the horizontal positions; otherwise the vertical ones are used. For
		// both, plotWidth is passed on as the positive flag.
		if (is3DPlot) {
			return getHorizontalLabelPosition(index, plotWidth);
		} else {
			return getVerticalLabelPosition(index, plotWidth);
		}
	}

	/**
	 * Get the horizontal ItemLabelPosition for a pos index and inner width indicator.
	 * 
	 * @param pos the position.
	 * @param innerWidth selects between the two anchor variants of a position.
	 * @return the horizontal ItemLabelPosition.
	 */
	public final static ItemLabelPosition getHorizontalLabelPosition(int pos, boolean innerWidth) {
		return createHorizontalLabelPosition(pos, false, innerWidth);
	}

	/**
	 * Get the vertical ItemLabelPosition for a given pos index and inner width indicator.
	 * 
	 * @param pos the position.
	 * @param innerWidth selects between the two anchor variants of a position.
	 * @return the vertical ItemLabelPosition.
	 */
	public final static ItemLabelPosition getVerticalLabelPosition(int pos, boolean innerWidth) {
		ItemLabelPosition labelPosition = null;
		// Any pos outside 0 to 3 yields null.
		switch (pos) {
			case 0 : {
				if (innerWidth) {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
				} else {
					labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
				}
				break;
			}
			case 1 :
			case 2 :
			case 3 : {
				// For index 0 the inline branch gives the same result as createLabelPosition(0,
				// innerWidth); only indices 1 to 3 are delegated.
				labelPosition = createLabelPosition(pos, innerWidth);
				break;
			}
		}
		return labelPosition;
	}

	/**
	 * Get the rotated ItemLabelPosition for a given pos index.
	 * 
	 * @param over true for a label position over an item, otherwise under an item.
	 * @param pos the position.
	 * @param midpoint selects between the two anchor variants of a position.
	 * @return the label position.
	 */
	public final static ItemLabelPosition getRotatedLabelPosition(boolean over, int pos, boolean midpoint) {
		if (over) {
			return getRotatedTopLabelPosition(pos, midpoint);
		} else {
			return getRotatedBottomLabelPosition(pos, midpoint);
		}
	}

	/**
	 * Get the rotated top ItemLabelPosition for a given pos index.
	 * 
	 * @param pos the position.
	 * @param midpoint selects between the two anchor variants of a position.
	 * @return the top ItemLabelPosition.
	 */
	public final static ItemLabelPosition getRotatedTopLabelPosition(int pos, boolean midpoint) {
		ItemLabelPosition labelPosition = null;
		// Every result is rotated by -PI/2; midpoint picks the OUTSIDE3 or INSIDE9 side versus the
		// opposite side. Any pos outside 0 to 3 returns null.
		switch (pos) {
			case 0 : {
				if (midpoint) {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE3,
									TextAnchor.TOP_CENTER,
									TextAnchor.TOP_CENTER,
									-Math.PI / 2.0d);
				} else {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE9,
									TextAnchor.BOTTOM_CENTER,
									TextAnchor.BOTTOM_CENTER,
									-Math.PI / 2.0d);
				}
				break;
			}
			case 1 : {
				if (midpoint) {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE3,
									TextAnchor.BOTTOM_CENTER,
									TextAnchor.BOTTOM_CENTER,
									-Math.PI / 2.0d);
				} else {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE9,
									TextAnchor.TOP_CENTER,
									TextAnchor.TOP_CENTER,
									-Math.PI / 2.0d);
				}
				break;
			}
			case 2 : {
				labelPosition =
						new ItemLabelPosition(
								ItemLabelAnchor.CENTER,
								TextAnchor.CENTER,
								TextAnchor.CENTER,
								-Math.PI / 2.0d);
				break;
			}
			case 3 : {
				if (midpoint) {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.INSIDE9,
									TextAnchor.TOP_CENTER,
									TextAnchor.TOP_CENTER,
									-Math.PI / 2.0d);
				} else {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.INSIDE3,
									TextAnchor.BOTTOM_CENTER,
									TextAnchor.BOTTOM_CENTER,
									-Math.PI / 2.0d);
				}
				break;
			}
		}
		return labelPosition;
	}

	/**
	 * Get the rotated bottom ItemLabelPosition for a given pos index.
	 * 
	 * @param pos the position.
	 * @param midpoint selects between the two anchor variants of a position.
	 * @return the bottom ItemLabelPosition.
	 */
	public final static ItemLabelPosition getRotatedBottomLabelPosition(int pos, boolean midpoint) {
		ItemLabelPosition labelPosition = null;
		// In index 3 the anchors are swapped compared with index 1 for the same midpoint value, so
		// index 3 mirrors index 1. Any pos outside 0 to 3 returns null.
		switch (pos) {
			case 0 : {
				if (midpoint) {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE12,
									TextAnchor.CENTER_LEFT,
									TextAnchor.CENTER_LEFT,
									-Math.PI / 2.0d);
				} else {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE6,
									TextAnchor.CENTER_RIGHT,
									TextAnchor.CENTER_RIGHT,
									-Math.PI / 2.0d);
				}
				break;
			}
			case 1 : {
				if (midpoint) {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE12,
									TextAnchor.TOP_RIGHT,
									TextAnchor.CENTER_RIGHT,
									-Math.PI / 2.0d);
				} else {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE6,
									TextAnchor.BOTTOM_LEFT,
									TextAnchor.CENTER_LEFT,
									-Math.PI / 2.0d);
				}
				break;
			}
			case 2 : {
				labelPosition =
						new ItemLabelPosition(
								ItemLabelAnchor.CENTER,
								TextAnchor.CENTER,
								TextAnchor.CENTER,
								-Math.PI / 2.0d);
				break;
			}
			case 3 : {
				if (midpoint) {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE6,
									TextAnchor.BOTTOM_LEFT,
									TextAnchor.CENTER_LEFT,
									-Math.PI / 2.0d);
				} else {
					labelPosition =
							new ItemLabelPosition(
									ItemLabelAnchor.OUTSIDE12,
									TextAnchor.TOP_RIGHT,
									TextAnchor.CENTER_RIGHT,
									-Math.PI / 2.0d);
				}
				break;
			}
		}
		return labelPosition;
	}
}
