package com.inet.shared.diagnostics.shared;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Shared values of the diagnostics.
 */
public class DiagnosticsUtils
{
    /**
     * The logger of the diagnostics.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Diagnostics" );
}
