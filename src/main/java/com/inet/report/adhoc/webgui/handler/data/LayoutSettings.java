package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 *  Contains layout information for the frontend.
 */
@JsonData
public class LayoutSettings {

    private int groupNumber;
    private String groupName;
    private String key;
    private String label;
    /**
     * Width, height and border are only written to the JSON output; no getters exist for them.
     */
    private double width; // in cm
    private double height; // in cm
    private double border; // in cm
    private boolean paperFormat;
    /**
     * Set by the caller for paper formats; always 1 for the free-size constructor.
     */
    private int maxPages;
    private int maxComponentsPerPage;

    /**
     * A {@link LayoutSettings} of a fixed paper size and border distance.
     */
    public LayoutSettings(int groupNumber, String groupName, String key, String label, int maxPages,
                          int maxComponentsPerPage, double width, double height, boolean paperFormat ) {
        this.groupNumber = groupNumber;
        this.groupName = groupName;
        this.key = key;
        this.label = label;
        this.maxPages = maxPages;
        this.maxComponentsPerPage = maxComponentsPerPage;

        this.width = width;
        this.height = height;
        // Every layout starts with a 1.5 cm border on each side; only paper formats below 18 cm or
        // 14 cm in width or height get a smaller one.
        this.border = 1.5; // 1.5cm sided border

        // Free-size layouts pass -1 for width and height; this guard keeps them at 1.5 cm, since
        // -1 would otherwise fall below both thresholds.
        if ( paperFormat ) {
            // smaller papers get a smaller border
            if ( this.width < 18 || this.height < 18 ) {
                this.border = 1; // 1cm sided border
            }
            // This check runs after the 18 cm one, so it wins for very small papers: an 21 x 10 cm
            // paper passes both and ends with 0.75 cm, not 1 cm.
            if ( this.width < 14 || this.height < 14 ) {
                this.border = 0.75; // 0.75cm sided border
            }
        }

        this.paperFormat = paperFormat;
    }

    /**
     * A {@link LayoutSettings} of a free changeable paper size and border distance.
     */
    public LayoutSettings(int groupNumber, String groupName, String key, String label, int maxComponentsPerPage){
        // Free-size layouts are limited to one page and get -1 as width and height, meaning the
        // size is not fixed here.
        this(groupNumber, groupName, key, label, 1, maxComponentsPerPage, -1, -1, false);
    }

    /**
     * @return The GroupNumber of the layout to identify the inner group for different layouts with the same view.
     */
    public int getGroupNumber() {
        return groupNumber;
    }

    /**
     * @return The GroupName of the layout to identify the outer group for a grouping like A(A3,...), B(B3,...)
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return The maximum number of given pages.
     */
    public int getMaxPages(){
        return this.maxPages;
    }

    /**
     * @return How many components can be added to each page?
     */
    public int getMaxComponentsPerPage() {
        return maxComponentsPerPage;
    }

    /**
     * @return In the frontend used the paper format?
     */
    public boolean isPaperFormat() {
        return paperFormat;
    }

    /**
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return label
     */
    public String getLabel() {
        return label;
    }
}
