package com.inet.report.chart.dataset;

import java.io.Serializable;

/**
 * Dataset LabelProvider interface. Generates chart title, X axis label, etc...
 */
public interface LabelProvider extends Serializable {

    /**
     * The meaning of lang is up to each provider; the providers here return an empty string for
     * kinds they do not handle.
     */
    public String getLabel(int lang);
}
