package com.inet.report.adhoc.designer;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A rendered page layout.
 *
 */
public final class RenderedPageLayout {
	/** The layouted elements. */
	@Nonnull
	private final List<@Nonnull RenderedElementBlock> elements;

	/** The page index */
	private final int pageIndex;

	/** The number of columns */
	private final int columnCount;

	/** The number of rows */
	private final int rowCount;

	/**
	 * Creates a page layout.
	 *
	 * @param elements The layouted elements.
	 * @param pageIndex The page index.
	 * @param columnCount The number of columns.
	 * @param rowCount The number of rows.
	 */
	RenderedPageLayout(@Nonnull List<@Nonnull RenderedElementBlock> elements, int pageIndex, int columnCount, int rowCount) {
		super();
		// Copied into an immutable list; a null element makes the copy throw.
		this.elements = List.copyOf(elements);
		this.pageIndex = pageIndex;
		this.columnCount = columnCount;
		this.rowCount = rowCount;
	}

	public @Nonnull List<@Nonnull RenderedElementBlock> getElements() {
		return elements;
	}

	/**
	 * @return The page index.
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * @return The column count for the grid.
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * @return The row count for the grid.
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * An element in the final layout.
	 *
	 */
	public static final class RenderedElementBlock {

		private final byte @Nonnull [] data;

		/**
		 * No range checks are made on position or size; values are stored as given.
		 */
		private final int x, y;

		private final boolean visible;

		private final int width;

		private final int height;

		RenderedElementBlock(byte @Nonnull [] data, int x, int y, boolean visible, int width, int height) {
			super();
			// Copied on entry and on every read, so no caller can change the stored bytes.
			this.data = data.clone();
			this.x = x;
			this.y = y;
			this.visible = visible;
			this.width = width;
			this.height = height;
		}

		public byte @Nonnull [] getData() {
			return data.clone();
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public boolean isVisible() {
			return visible;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}
}
