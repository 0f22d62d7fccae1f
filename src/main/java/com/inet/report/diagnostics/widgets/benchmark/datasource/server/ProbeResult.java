package com.inet.report.diagnostics.widgets.benchmark.datasource.server;

/**
 * Result of probing a datasource.
 */
public class ProbeResult {

    /**
     * Name of the probed data source, returned so results can be matched after completion in any
     * order.
     */
    private String name;

    /** is usable state */
    private boolean usable;

    /**
     * Creates a result.
     *
     * @param name of the datasource
     * @param usable state
     */
    public ProbeResult(String name, boolean usable) {
        this.name = name;
        this.usable = usable;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the usable state
     */
    public boolean isUsable() {
        return usable;
    }
}
