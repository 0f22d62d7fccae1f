package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;
import com.inet.report.exportwebui.data.ExportFormatDescription;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Update to reflect the rendered report or changes thereof.
 */
@JsonData
public class ReportRenderingUpdate {

	/**
	 * True means this update replaces everything on the client; false means it holds only the
	 * changed pages.
	 */
	private boolean fullResult;

	@Nonnull
	private List<@Nonnull PageRenderingUpdate> pageUpdates;

	/**
	 * Not checked for null; it is stored exactly as given.
	 */
	private DesignerElement reportRoot;

	private DesignerFieldsNode fieldsRoot;

	@Nullable
	private List<ExportFormatDescription> exportFormats;

	/**
	 * @param fullResult <code>true</code> if all data necessary to display the report is transferred; <code>false</code>
	 *            if only changes are transferred
	 * @param pageUpdates the list of changed pages
	 * @param reportRoot the report structure
	 * @param fieldsRoot the field structure for the current report.
	 * @param exportFormats A list of export formats. Can be <code>null</code>.
	 */
	public ReportRenderingUpdate(boolean fullResult, @Nonnull List<@Nonnull PageRenderingUpdate> pageUpdates, DesignerElement reportRoot, DesignerFieldsNode fieldsRoot,
								 @Nullable List<ExportFormatDescription> exportFormats) {
		this.fullResult = fullResult;
		// Copied so that later changes to the caller's list do not alter this update.
		this.pageUpdates = new ArrayList<>(pageUpdates);
		this.reportRoot = reportRoot;
		this.fieldsRoot = fieldsRoot;
		// Stored without a copy; null is allowed and is passed on as null.
		this.exportFormats = exportFormats;
	}

	public @Nonnull List<@Nonnull PageRenderingUpdate> getPageUpdates() {
		return pageUpdates;
	}

	/**
	 * Counts only the pages in this update, so for a partial update it can be lower than the
	 * report's total page count.
	 */
	public int getPageCount() {
		return pageUpdates.size();
	}

	public boolean isFullResult() {
		return fullResult;
	}

	/**
	 * @return The report structure.
	 */
	public DesignerElement getReportRoot() {
		return reportRoot;
	}

	/**
	 * @return The field structure for the current report.
	 */
	public DesignerFieldsNode getFieldsRoot() {
		return fieldsRoot;
	}

	/**
	 * @return A list of export formats. Can be <code>null</code>.
	 */
	public @Nullable List<ExportFormatDescription> getExportFormats() {
		return exportFormats;
	}
}
