/*
 * Schedule action that renders an executed task through ScheduleUtils.renderTask, passing 4 when
 * renderAllFormats is set and 0 otherwise; the flag starts false and is its only state.
 */
package com.inet.report.schedule;

public class CacheAction extends ScheduleAction
{
    private boolean renderAllFormats;
    
    public CacheAction() {
        super();
        this.renderAllFormats = false;
    }
    
    /**
     * Each branch logs its debug message only when debug output is enabled.
     */
    public void action(final ExecutedTask executedTask) {
        if (this.isRenderAllFormats()) {
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.debug(ScheduleUtils.getString("debug.cacheaction.render_all_formats"));
            }
            ScheduleUtils.renderTask(executedTask, 4);
        }
        else {
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.debug(ScheduleUtils.getString("debug.cacheaction.render_format"));
            }
            ScheduleUtils.renderTask(executedTask, 0);
        }
    }
    
    public boolean isRenderAllFormats() {
        return this.renderAllFormats;
    }
    
    public void setRenderAllFormats(final boolean renderAllFormats) {
        this.renderAllFormats = renderAllFormats;
    }
    
    /**
     * The base class text is appended on a new line only when it is non-empty, so an empty base
     * text leaves no trailing line break.
     */
    public String toString() {
        final boolean hasSuperText = super.toString().length() > 0;
        final StringBuffer sb;
        (sb = new StringBuffer()).append("[CacheAction] ");
        sb.append("renderAllFormats=").append(this.renderAllFormats);
        sb.append(hasSuperText ? ("\n" + super.toString()) : "");
        return sb.toString();
    }
}
