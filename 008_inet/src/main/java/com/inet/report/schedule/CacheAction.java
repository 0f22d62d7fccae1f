package com.inet.report.schedule;

/**
 * A schedule triggered action which renders the reports of an executed task into the cache.
 *
 */
public class CacheAction extends ScheduleAction {

	/**
	 * Flag which indicates if the action renders the reports in all
	 * formats (or only in the format the report is rendered).<br>
	 * <b>Default value: false</b>
	 */
	private boolean renderAllFormats = false;

	/**
	 *
	 * @see com.inet.report.schedule.ScheduleAction#action(com.inet.report.schedule.ExecutedTask)
	 */
	@Override
	public void action(ExecutedTask executedTask) {

		// if renderAllFormats is set, render all formats
		if (isRenderAllFormats()) {
			if (ScheduleUtils.isDebug()) {
				ScheduleUtils.debug(ScheduleUtils.localize("debug.cacheaction.render_all_formats"));
			}
			// The value 4 selects rendering in all formats; 0 below renders only the report's own
			// format.
			ScheduleUtils.renderToCache(executedTask, 4);
		} else {
			if (ScheduleUtils.isDebug()) {
				ScheduleUtils.debug(ScheduleUtils.localize("debug.cacheaction.render_format"));
			}
			ScheduleUtils.renderToCache(executedTask, 0);
		}
	}

	/**
	 * Returns the "Render All Formats" property.
	 */
	public boolean isRenderAllFormats() {
		return renderAllFormats;
	}

	/**
	 * Set this property to true if the action renders the reports in
	 * all formats. Otherwise only the format that is rendered will be used.<br>
	 * <b>Default value: false</b>
	 */
	public void setRenderAllFormats(boolean renderAllFormats) {
		this.renderAllFormats = renderAllFormats;
	}

	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String superProps = super.toString();
		// An empty parent string adds nothing, so no trailing newline is appended.
		boolean has_super = (superProps.length() > 0);
		StringBuffer sb = new StringBuffer();
		sb.append("[CacheAction] ");
		sb.append("renderAllFormats=");
		sb.append(renderAllFormats);
		sb.append((has_super) ? "\n" + super.toString() : "");
		return sb.toString();
	}

}
