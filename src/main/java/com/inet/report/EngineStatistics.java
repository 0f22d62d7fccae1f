package com.inet.report;

/**
 * This interface offers different statistics and timings of processes.
 */
public interface EngineStatistics{
    
    /**
     * The millisecond on which the rendering of the output starts.
     * 
     * @return the date of start in ms.
     */
    long getRenderStartDate();

    /**
     * The duration the loading of the report template took.
     * 
     * @return the CPU time
     */
    long getLoadingCpuTime();

    /**
     * The duration the fetching of the report data took.
     * 
     * @return the CPU time
     */
    long getDataFetchingCpuTime();

    /**
     * The duration the complete execution of the report (data reading and print out) took.
     * 
     * @return the CPU time
     */
    long getMainExecutionCpuTime();

    /**
     * The duration the complete execution of all sub-reports (data reading and print out) took.
     * 
     * @return the CPU time
     */
    long getSubExecutionCpuTime();

    /**
     * The duration the complete preparing of the report took. This contains all times of template loading, data fetching and
     * report execution for the main report.
     * <p><i>Sub reports are not included.</i></p>
     * 
     * @return the CPU time
     * @see #getLoadingCpuTime()
     * @see #getDataFetchingCpuTime()
     * @see #getMainExecutionCpuTime()
     */
    long getTotalCpuTime();

    /**
     * The duration the loading of the report template took.
     * 
     * @return the system time
     */
    long getLoadingSystemTime();

    /**
     * The duration the fetching of the report data took.
     * 
     * @return the system time
     */
    long getDataFetchingSystemTime();

    /**
     * The duration the execution of the report (data reading and print out) took.
     * 
     * @return the system time
     */
    long getExecutionSystemTime();

    /**
     * The duration the complete preparing of the report took. This contains all times of template loading, data fetching and
     * report execution for the main report.
     * <p><i>Sub reports are not included.</i></p>
     * 
     * @return the system time
     * @see #getLoadingSystemTime()
     * @see #getDataFetchingSystemTime()
     * @see #getExecutionSystemTime()
     */
    long getTotalSystemTime();
}
