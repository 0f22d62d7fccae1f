package com.inet.report;

import com.inet.report.layout.LayoutBlock;
import com.inet.report.layout.LayoutProcessor;

/**
 * class holding a saved layout state
 */
public class LayoutState
{
	int xOffset = 0;
	
	int yOffset = 0;
	
	/**
	 * Remains null until a layout state is saved under a key.
	 */
	String key = null;
	
	LayoutBlock layoutCache = null;
	
	LayoutProcessor layoutData;
}
