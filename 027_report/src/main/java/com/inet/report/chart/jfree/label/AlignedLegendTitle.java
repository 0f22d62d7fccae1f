/*
 * Builds a legend whose items can carry several labels and lines those labels up in columns across
 * all items. For a LabeledLegendItem, createLegendItemBlock nests one container per extra label,
 * each placing its label on the right edge and the earlier labels in its centre. arrange then lays
 * the legend out, finds the same nesting depth in every item through findLegendItemContainer,
 * widens each found container to the widest one, and lays out again, working from the innermost
 * depth outwards.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.LegendItem;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.block.CenterArrangement;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.LegendGraphic;
import org.jfree.chart.title.LegendItemBlockContainer;
import org.jfree.chart.title.LegendTitle;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.Size2D;

/**
 * A legend title that takes source, margin, frame, background and position
 * from the given legend title and aligns the labels of its items in columns.
 */
public final class AlignedLegendTitle extends LegendTitle {
	
	/**
	 * The given legend needs at least one source, because only the first entry of getSources() is
	 * read; any further sources are ignored.
	 */
	public AlignedLegendTitle(LegendTitle originatedLegend) {
		super(originatedLegend.getSources()[0]);
		super.setMargin(originatedLegend.getMargin());
		super.setFrame(originatedLegend.getFrame());
		super.setBackgroundPaint(originatedLegend.getBackgroundPaint());
		super.setPosition(originatedLegend.getPosition());
	}
	
	/*
	* Creates a block for one legend item.
	*
	* @param item the legend item (<code>null</code> not permitted).
	*
	* @return A block containing the legend item.
	*/
	protected final Block createLegendItemBlock(LegendItem item) {
		Block b = null;
		LegendGraphic lg = new LegendGraphic(item.getShape(),
										item.getFillPaint());
		lg.setShapeFilled(item.isShapeFilled());
		lg.setLine(item.getLine());
		lg.setLineStroke(item.getLineStroke());
		lg.setLinePaint(item.getLinePaint());
		lg.setLineVisible(item.isLineVisible());
		lg.setShapeVisible(item.isShapeVisible());
		lg.setShapeOutlineVisible(item.isShapeOutlineVisible());
		lg.setOutlinePaint(item.getOutlinePaint());
		lg.setOutlineStroke(item.getOutlineStroke());
		lg.setPadding(getLegendItemGraphicPadding());
		LegendItemBlockContainer cnt = new LegendItemBlockContainer(
			new BorderArrangement(), item.getDatasetIndex(),
			item.getSeriesIndex());
		lg.setShapeAnchor(getLegendItemGraphicAnchor());
		lg.setShapeLocation(getLegendItemGraphicLocation());
		// The graphic is placed on the configured edge of the item's BorderArrangement, so labels
		// added later share that container with it.
		cnt.add(lg, getLegendItemGraphicEdge());
		
		if (item instanceof LabeledLegendItem) {
			List labels = ((LabeledLegendItem) item).getLabels();
			LegendItemBlockContainer parentCnt = cnt;
			LegendItemBlockContainer itemCnt = cnt;
			if (!labels.isEmpty()) {
				// add labels right aligned
				for (int i = labels.size() - 1; i >= 0; i--) {
					// The last label reuses the item container itself; each earlier label gets a
					// fresh container nested in the previous one. With a single label no container
					// is nested, and the label goes into the centre of the item container.
					if (i != labels.size() - 1) {
						itemCnt = new LegendItemBlockContainer(new BorderArrangement(), item.getDatasetIndex(),
						item.getSeriesIndex());
						parentCnt.add(itemCnt);
					}
				
					String label = (String)labels.get(i);
					b = new LabelBlock(label, this.getItemFont(), this.getItemPaint());
					((LabelBlock) b).setPadding(getItemLabelPadding());
					if (i == 0) {
						// set the default alignment for last block
						itemCnt.add(b);
					} else {
						// any additional block is added from the right
						itemCnt.add(b, RectangleEdge.RIGHT);
						// set the new container to be the previous one
						parentCnt = itemCnt;
					}
				}
			}
		} else {
			b = new LabelBlock(item.getLabel(), this.getItemFont(), this.getItemPaint());
			((LabelBlock) b).setPadding(getItemLabelPadding());
			cnt.add(b);
		}
		
		cnt.setToolTipText(item.getToolTipText());
		cnt.setURLText(item.getURLText());
		// Wrapping in a CenterArrangement container gives every item the same outer level, which
		// findLegendItemContainer starts from at level 0.
		BlockContainer out = new BlockContainer(new CenterArrangement());
		out.add(cnt);
		return out;
	}
	
	/*
	* Arranges the contents of the block, within the given constraints,
	* and returns the block size.
	*
	* @param g2  the graphics device.
	* @param constraint  the constraint (<code>null</code> not permitted).
	*
	* @return The block size (in Java2D units, never <code>null</code>).
	*/
	public final Size2D arrange(Graphics2D g2,
								RectangleConstraint constraint) {
		Size2D size = new Size2D();
		this.fetchLegendItems();
		// An empty legend returns a zero size without doing any layout.
		if (getItemContainer().isEmpty()) {
			return size;
		}

		BlockContainer c = getItemContainer();
		Size2D s2D = null;
		RectangleConstraint cc = null;

		if (getMaxWidth() != 0.0) {
			cc = toMaxConstraint(constraint, this.getPosition(), getMaxWidth());
		} else {
			cc = toContentConstraint(constraint);
		}

		// This first layout fixes the widths that the column passes below compare.
		s2D = c.arrange(g2, cc);
		size.height = calculateTotalHeight(s2D.height);
		size.width = calculateTotalWidth(s2D.width);

		double maxWidth2 = 0;
		BlockContainer verticalContainer = getItemContainer();
		List itemList = verticalContainer.getBlocks();
		BlockContainer line = null;
		LegendItemBlockContainer lineContainer = null;
					
		for (int i = 0; i < itemList.size(); i++) {
			line = (BlockContainer)itemList.get(i);
			// With limit 2 this finds the container two nestings inside the item container, which
			// holds the first label when there are three labels. Items with fewer labels yield
			// null and are skipped.
			lineContainer = findLegendItemContainer(line, 2, 0);

			if (lineContainer != null
					&& (maxWidth2 < lineContainer.getBounds().getWidth())) {
				maxWidth2 = lineContainer.getBounds().getWidth();
			}
		}
		for (int i = 0; i < itemList.size(); i++) {
			line = (BlockContainer)itemList.get(i);
			lineContainer = findLegendItemContainer(line, 2, 0);

			if (lineContainer != null) {
				Rectangle2D lineBounds = lineContainer.getBounds();
				RectangleInsets ri = lineContainer.getPadding();
				// The right padding grows to the widest width plus a 10-unit gap. For widths 40
				// and 55, the first gets 25 more units and the second gets 10.
				double right = ri.getRight() + maxWidth2 - lineBounds.getWidth()
							+ 10;
				lineContainer.setPadding(new RectangleInsets(ri.getUnitType(), ri
						.getTop(), ri.getLeft(), ri.getBottom(), right));
			}
		}
		// The layout is redone so the limit-1 containers, which enclose the widened inner ones,
		// report their new widths.
		s2D = c.arrange(g2, cc);

		double maxWidth1 = 0;
		for (int i = 0; i < itemList.size(); i++) {
			line = (BlockContainer)itemList.get(i);
			// Limit 1 selects the container that holds the second label together with the inner
			// container, so the second column is aligned after the first one is.
			lineContainer = findLegendItemContainer(line, 1, 0);

			if ((lineContainer != null)
					&& (maxWidth1 < lineContainer.getBounds().getWidth())) {
				maxWidth1 = lineContainer.getBounds().getWidth();
			}
		}

		for (int i = 0; i < itemList.size(); i++) {
			line = (BlockContainer) itemList.get(i);
			lineContainer = findLegendItemContainer(line, 1, 0);
			
			if (lineContainer != null) {
				Rectangle2D lineBounds = lineContainer.getBounds();
				RectangleInsets ri = lineContainer.getPadding();
				double right = ri.getRight() + maxWidth1 - lineBounds.getWidth() + 10;
				lineContainer.setPadding(new RectangleInsets(ri.getUnitType(), ri
						.getTop(), ri.getLeft(), ri.getBottom(), right));
			}
		}

		// The final layout after both passes gives the size that is returned.
		s2D = c.arrange(g2, cc);
		size.height = calculateTotalHeight(s2D.height);
		size.width = calculateTotalWidth(s2D.width);
		return size;
	}
	
	/*
	* Goes through hierachy of containers until a LegendItemBlockContainer is
	* found.
	*/
	private LegendItemBlockContainer findLegendItemContainer(BlockContainer bc,
			int levelLimit, int level) {
		// Only the first LegendItemBlockContainer in each container is followed; other blocks such
		// as the graphic and label blocks are passed over.
		if (bc == null) {
			throw new IllegalArgumentException("Null 'blockContainer' argument.");
		}
		LegendItemBlockContainer result = null;
		Block block = null;
		Iterator iterator = bc.getBlocks().iterator();

		while (iterator.hasNext()) {
			block = (Block) iterator.next();
			boolean isLegendItemContainer = block instanceof LegendItemBlockContainer;
			if (isLegendItemContainer) {
				// The container found once level reaches levelLimit is returned; otherwise the
				// search goes one level deeper. The result is null if a level has no such
				// container.
				if (levelLimit <= level) {
					result = (LegendItemBlockContainer)block;
				} else {
					result = this.findLegendItemContainer(
							(LegendItemBlockContainer)block, levelLimit, level+1);
				}
				
				break;
			}
		}
		
		return result;
	}
}
