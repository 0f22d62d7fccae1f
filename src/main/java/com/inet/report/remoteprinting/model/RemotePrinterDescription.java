package com.inet.report.remoteprinting.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

import javax.annotation.Nullable;

/**
 *
 * Stores informtion about a specific printer
 *
 */
@JsonData
public class RemotePrinterDescription {

    private String name;

    private boolean acceptingJobs;

    /**
     * Null trays are left out of the JSON. Placeholder entries for printers that are not installed
     * always pass null here.
     */
    @JsonExcludeNull
    private List<LocalizedKey> trays;

    /**
     * @param name of the printer
     * @param acceptingJobs if it accepts print jobs
     * @param trays that exist in a printer
     */
    public RemotePrinterDescription(String name, boolean acceptingJobs, @Nullable List<LocalizedKey> trays) {
        // Name is used for sorting and matching against enabled printer names, so it must not be
        // null.
        this.name = name;
        this.acceptingJobs = acceptingJobs;
        this.trays = trays;
    }

    /**
     * @return the name of the printer
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if printer accepts Jobs, otherwise false
     */
    public boolean isAcceptingJobs() {
        return acceptingJobs;
    }

}
