package com.inet.report;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds the summary information of a report.
 *
 */
public class SummaryInfo implements Serializable
{
    /**
     * All values start as null and are stored exactly as given, with no checks.
     */
    private String reportTitle;
    private String author;
    private String keywords;
    private String subject;
    private String template;
    private String comments;
    /**
     * The Date objects are stored and returned as the same instances, so changing one afterwards
     * also changes the value held here.
     */
    private Date lastSaved;
    private Date created;

    /**
     * create summary info instance
     */
    SummaryInfo()
    {
    }

    /**
     * Getter method of the author information
     *
     * @return the author of report
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * Setter method of the author information
     *
     * @param author the author of report
     */
    public void setAuthor(String author)
    {
        this.author = author;
    }

    /**
     * Getter method of keywords
     *
     * @return keyword for report
     */
    public String getKeywords()
    {
        return keywords;
    }

    /**
     * Setter method of the keywords
     *
     * @param keywords for report
     */
    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    /**
     * Getter method comments
     *
     * @return the comments for report
     */
    public String getComments()
    {
        return comments;
    }

    /**
     * Setter method of the comment
     *
     * @param comments for report
     */
    public void setComments(String comments)
    {
        this.comments = comments;
    }

    /**
     * Getter method of the report title
     *
     * @return the title of report
     */
    public String getReportTitle()
    {
        return reportTitle;
    }

    /**
     * Setter method of the title for report
     *
     * @param reportTitle for report
     */
    public void setReportTitle(String reportTitle)
    {
        this.reportTitle = reportTitle;
    }

    /**
     * Getter method of the report subject
     *
     * @return the subject of report
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * Setter method of the subject
     *
     * @param subject for report
     */
    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    /**
     * Getter method report template
     *
     * @return the name of report template
     */
    public String getTemplate()
    {
        return template;
    }

    /**
     * Setter method of the template
     *
     * @param template for report
     */
    public void setTemplate(String template)
    {
        this.template = template;
    }

    /**
     * Getter method creation date
     *
     * @return the creation date of report
     */
    public Date getCreated()
    {
        return created;
    }

    /**
     * Setter method creation date
     *
     * @param created for report
     */
    public void setCreated(Date created)
    {
        // A null value is accepted, and getCreated then returns null.
        this.created = created;
    }

    /**
     * Getter method for last save date
     *
     * @return the last save date for report
     */
    public Date getLastSaved()
    {
        return lastSaved;
    }

    /**
     * Setter method for last save date
     *
     * @param lastSaved date for report
     */
    public void setLastSaved(Date lastSaved)
    {
        // A null value is accepted, and getLastSaved then returns null.
        this.lastSaved = lastSaved;
    }

}
