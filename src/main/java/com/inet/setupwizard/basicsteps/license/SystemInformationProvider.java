package com.inet.setupwizard.basicsteps.license;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Gathers the facts about this system that a request for a trial licence carries, for example the addresses and
 * the processors.
 */
public interface SystemInformationProvider
{
    /**
     * @return the facts, keyed by their translated label
     */
    @Nonnull
    Map<String, String> getSystemInformations();
}
