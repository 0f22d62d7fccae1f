package com.inet.shared.utils;

/**
 * This class checks the current environment of the application to determine if it is in a production state.
 */
public class ProductionEnvironmentCheck
{

    private static boolean production = true;

    /**
     * Checks if the application is running in the production state.
     * At the moment we assume that we are always in production.
     * 
     * @return true if the application is running in a production state false otherwise.
     */
    public static boolean inProduction()
    {
        return production;
    }
}
