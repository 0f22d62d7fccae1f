package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;

import org.jfree.ui.TextAnchor;

/**
 * To be used in Category-/BarPlots to set the position for data value labels
 */
public final class ItemLabelPositions {

	/**
	 * Returns the position for a data value label.
	 */
	public static final ItemLabelPosition getUpperLabelPosition(final boolean rotate,
			int gps, int position) {
		// When rotate is set the upper variants are used, otherwise the lower ones; the other
		// getters pair left with right and the inverted upper with lower in the same way.
		ItemLabelPosition labelPos = null;
		if (rotate) {
			labelPos = upperPosition(gps, position);
		} else {
			labelPos = lowerPosition(gps, position);
		}
		return labelPos;
	}
	
	/**
	 * Returns the position for a data value label.
	 */
	public static final ItemLabelPosition getLowerLabelPosition(final boolean rotate,
			int gps, int position) {
		ItemLabelPosition labelPos = null;
		if (rotate) {
			labelPos = leftPosition(gps, position);
		} else {
			labelPos = rightPosition(gps, position);
		}
		return labelPos;
	}

	public static final ItemLabelPosition getLeftLabelPosition(final boolean rotate,
			int gps, int position) {
		ItemLabelPosition labelPos = null;
		if (rotate) {
			labelPos = upperInvertedPosition(gps, position);
		} else {
			labelPos = lowerInvertedPosition(gps, position);
		}
		return labelPos;
	}

	/**
	 * Returns the position for a data value label.
	 */
	public static final ItemLabelPosition getRightLabelPosition(final boolean rotate,
			int gps, int position) {
		ItemLabelPosition labelPos = null;
		if (rotate) {
			labelPos = leftInvertedPosition(gps, position);
		} else {
			labelPos = rightInvertedPosition(gps, position);
		}
		return labelPos;
	}

	/**
	 * Label positions inside the chart on its upper region.
	 * 
	 * @param orientation
	 * @param position
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition upperPosition(int orientation, int position) {
		ItemLabelPosition labelPos = null;
		switch (position) {
		// Positions 0 to 5 map to bar positions; any other value falls back to pie positions.
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			labelPos = createBarPosition(orientation, false, true);
			break;
		default:
			labelPos = createPiePosition(orientation, true);
			break;
		}
		return labelPos;
	}

	/**
	 * Label positions inside the chart on its lower region.
	 * 
	 * @param orientation
	 * @param position
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition lowerPosition(int orientation, int position) {
		ItemLabelPosition labelPos = null;

		switch (position) {
		// Positions 0 and 3 are not listed here, so they take the pie position like any unknown
		// value.
		case 1:
		case 2:
		case 4:
		case 5:
			labelPos = createAdaptivePosition(orientation, false, true);
			break;
		default:
			labelPos = createPiePosition(orientation, true);
			break;
		}
		return labelPos;
	}

	/**
	 * Label positions inside the chart on its left region.
	 * 
	 * @param orientation
	 * @param position
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition leftPosition(int orientation, int position) {
		ItemLabelPosition labelPos = null;

		switch (position) {
			case 0:
			case 3:
				labelPos = createBarPosition(orientation, true, true);
				break;
			case 1:
			case 2:
			case 4:
			case 5:
				labelPos = createCombinedPosition(orientation, true);
				break;
			default:
			    labelPos = createPiePosition(orientation, true);
				break;
		}
		return labelPos;
	}

	/**
	 * Label positions inside the chart on its right region.
	 * 
	 * @param orientation
	 * @param position
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition rightPosition(int orientation, int position) {
		ItemLabelPosition labelPos = null;

		switch (position) {
			case 0:
			case 3:
				labelPos = createRotatedPiePosition(orientation, true);
				break;
			case 1:
			case 2:
			case 4:
			case 5:
				labelPos = createAdaptivePosition(orientation, true, true);
				break;
			default:
			    labelPos = createPiePosition(orientation, true);
				break;
		}
		return labelPos;
	}

	/**
	 * Label positions outside the chart on its upper region.
	 * 
	 * @param orientation
	 * @param position
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition upperInvertedPosition(int orientation, int position) {
		ItemLabelPosition labelPos = null;

		switch (position) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			labelPos = createBarPosition(orientation, false, false);
			break;
		default:
			labelPos = createPiePosition(orientation, false);
			break;
		}
		return labelPos;
	}

	/**
	 * Label positions outside the chart on its lower region.
	 * 
	 * @param orientation
	 * @param position
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition lowerInvertedPosition(int orientation, int position) {
		ItemLabelPosition labelPos = null;

		switch (position) {
		case 1:
		case 2:
		case 4:
		case 5:
			labelPos = createAdaptivePosition(orientation, false, false);
			break;
		default:
			labelPos = createPiePosition(orientation, false);
			break;
		}
		return labelPos;
	}

	/**
	 * Label positions outside the chart on its left region.
	 * 
	 * @param orientation
	 * @param position
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition leftInvertedPosition(int orientation, int position) {
		ItemLabelPosition labelPos = null;

		switch (position) {
			case 0:
			case 3:
				labelPos = createBarPosition(orientation, true, false);
				break;
			case 1:
			case 2:
			case 4:
			case 5:
				labelPos = createCombinedPosition(orientation, false);
				break;
			default:
				labelPos = createPiePosition(orientation, false);
				break;
		}
		return labelPos;
	}

	/**
	 * Label positions outside the chart on its right region.
	 * 
	 * @param orientation
	 * @param position
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition rightInvertedPosition(int orientation, int position) {
		ItemLabelPosition labelPos = null;

		switch (position) {
			case 0:
			case 3:
				labelPos = createRotatedPiePosition(orientation, false);
				break;
			case 1:
			case 2:
			case 4:
			case 5:
				labelPos = createAdaptivePosition(orientation, true, false);
				break;
			default:
				labelPos = createPiePosition(orientation, false);
				break;
		}
		return labelPos;
	}

	/**
	 * Returns the default position for a PieLabel generator
	 * 
	 * @param orientation
	 * @return ItemLabelPosition
	 */
	public static final ItemLabelPosition getDefaultPosition(int orientation) {
		return createPiePosition(orientation, true);
	}

	/* ------------------------( Pie positions )------------------------ */
	/**
	 * Utility to create a default Anchor and text anchor for a PieLabel
	 * 
	 * @param orientation
	 * @param inner
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition createPiePosition(int orientation, boolean inner) {
		ItemLabelPosition piePosition = null;
		// Orientations 1 and 3 place the label above or below; 2 centers it. Any other
		// orientation, including 0, returns null.
		switch (orientation) {
		case 1:
			if (inner) {
				piePosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, 
					TextAnchor.TOP_CENTER);
			} else {
				piePosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, 
					TextAnchor.BOTTOM_CENTER);
			}
			break;
		case 3:
			if (inner) {
				piePosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE6, 
					TextAnchor.BOTTOM_CENTER);
			} else {
				piePosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, 
					TextAnchor.TOP_CENTER);
			}
			break;
		case 2:
			piePosition = new ItemLabelPosition(ItemLabelAnchor.CENTER, 
				TextAnchor.CENTER);
			break;
		default:
			break;
		}
		return piePosition;
	}

	/**
	 * Utility to create a default Anchor and text anchor for a rotated PieLabel
	 * (horizontal level only)
	 * 
	 * @param orientation
	 * @param inner
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition createRotatedPiePosition(int orientation, boolean inner) {
		ItemLabelPosition piePosition = null;
		switch (orientation) {
		case 1:
			piePosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, 
				TextAnchor.TOP_CENTER, 
				TextAnchor.TOP_CENTER, 
				-(Math.PI/2));
			break;
		case 3:
			if (inner) {
				piePosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, 
					TextAnchor.BOTTOM_LEFT, 
					TextAnchor.CENTER_LEFT, 
					-(Math.PI/2));
			} else {
				piePosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, 
					TextAnchor.TOP_RIGHT, 
					TextAnchor.CENTER_RIGHT, 
					-(Math.PI/2));
			}
			break;
		case 2:
			piePosition = new ItemLabelPosition(ItemLabelAnchor.CENTER, 
				TextAnchor.CENTER, 
				TextAnchor.CENTER, 
				-(Math.PI/2));
			break;
		default:
			break;
		}
		return piePosition;
	}
	/* ----------------------------------------------------------------- */

	/* ------------------------( Bar/Cat positions )---------------------- */
	/**
	 * Utility to create a default Anchor and text anchor for a Bar- or
	 * Category-label
	 * 
	 * @param orientation
	 * @param forceCenter
	 * @param inner
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition createBarPosition(int orientation, boolean forceCenter,
			boolean inner) {
		ItemLabelPosition barPosition = null;
		// Forcing center overrides the orientation, so the center anchor is always used.
		if (forceCenter) {
			orientation = 2;
		}
		switch (orientation) {
		case 0:
			if (inner) {
				barPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, 
					TextAnchor.CENTER_LEFT);
			} else {
				barPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, 
					TextAnchor.CENTER_RIGHT);
			}
			break;
		case 1:
			if (inner) {
				barPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, 
					TextAnchor.CENTER_RIGHT);
			} else {
				barPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9, 
					TextAnchor.CENTER_LEFT);
			}
			break;
		case 2:
			barPosition = new ItemLabelPosition(ItemLabelAnchor.CENTER, 
				TextAnchor.CENTER);
			break;
		case 3:
			if (inner) {
				barPosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE9, 
					TextAnchor.CENTER_LEFT);
			} else {
				barPosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE3, 
					TextAnchor.CENTER_RIGHT);
			}
			break;
		default:
			break;
		}
		return barPosition;
	}

	/**
	 * Utility to create a default Anchor and text anchor for an adaptive Bar- or
	 * Category-label
	 * 
	 * @param orientation
	 * @param forceCenter
	 * @param inner
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition createAdaptivePosition(int orientation,
			boolean forceCenter, boolean inner) {
		ItemLabelPosition labelPos = null;
		// Orientation 0 always puts the label above the item, whatever the flags.
		if (orientation == 0) {
			labelPos = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, 
				TextAnchor.BOTTOM_CENTER);
		} else if (forceCenter) {
			labelPos = createRotatedPiePosition(orientation, inner);
		} else {
			labelPos = createPiePosition(orientation, inner);
		}

		return labelPos;
	}

	/**
	 * Utility to create a default Anchor and text anchor for a combined stacked
	 * bar-/category-label
	 * 
	 * @param orientation
	 * @param inner
	 * @return ItemLabelPosition
	 */
	private static final ItemLabelPosition createCombinedPosition(int orientation, boolean inner) {
		ItemLabelPosition barPosition = null;
		switch (orientation) {
		case 0:
		case 1:
			barPosition = createBarPosition(orientation, true, inner);
			break;
		case 2:
		case 3:
			// Orientation 3 is treated like 2, giving a centered, rotated label.
			barPosition = createRotatedPiePosition(2, inner);
			break;
		default:
			break;
		}
		return barPosition;
	}
	/* ----------------------------------------------------------------- */
}
