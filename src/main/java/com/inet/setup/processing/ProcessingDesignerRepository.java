package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Starts Designer.jar in a separate JVM to create the designer repository, reading both jars from
 * the install directory.
 */
public class ProcessingDesignerRepository {

    /** The logger. */
    private ProcessingLogger      logger;
    
    /**
     * Run Designer.jar to create repository.
     *
     * @param handler the process handler of the setup
     * @param args these args shouldn't be null
     */
    public void run(AbstractUIProcessHandler handler, String[] args)
    {
        String installDir = args[0];
        logger = new ProcessingLogger(handler);
        try {
            File ccSetup = new File(new File(installDir, "setup_tmp"), "ccsetup.jar");
            File designJar = new File(new File(installDir, "core"), "Designer.jar");
            // Each jar gets up to about one second to appear, which allows for files that are
            // still being written by the installer.
            boolean ccsetupJarNotAvailable=!isExsiting(ccSetup, 0);
            if (ccsetupJarNotAvailable) {
                throw new FileNotFoundException("ccsetup.jar not found");
            }
            boolean designJarNotAvailable=!isExsiting(designJar, 0);
            if (designJarNotAvailable) {
                throw new FileNotFoundException("Designer.jar not found");
            }
            // Always false here, since each missing jar already threw above.
            if (ccsetupJarNotAvailable||designJarNotAvailable) {
                return;
            }
            String buf="";

            buf="java -cp .";
            buf+=File.pathSeparatorChar + "core" + File.separatorChar + "Designer.jar";
            // The trailing space separates the class path from the main class name.
            buf+=File.pathSeparatorChar + "setup_tmp" + File.separatorChar + "ccsetup.jar ";
            buf+="com.inet.setup.processing.CreateDesignerRepository";
            Debug.log("[CONFIG_CMD] "+buf);

            // The command is split on whitespace, so an install path containing spaces still works
            // only because the class path is relative to the working directory given here.
            Process process = Runtime.getRuntime().exec(buf, null, new File(installDir));
            
            InputStream processErrorStream = process.getErrorStream();  
            InputStream processOutStream = process.getInputStream(); 
            // Both streams are drained so that the child process does not block on a full pipe;
            // the method does not wait for the process to finish.
            logger.getLogThread("Process error stream", processErrorStream).start();
            logger.getLogThread("Process output stream", processOutStream).start();

        } catch (Exception e) {
            logger.printTrace(e);
        }
    }
    
    /**
     * Checks repeatedly whether a file exists, waiting a short time between the tries.
     * @param file the file to check
     * @param tries number of tries already done
     * @return true if the file exists
     * @throws InterruptedException 
     */
    protected static boolean isExsiting(File file, int tries) throws InterruptedException {
        if (file.exists()) {
            return true;
        }
        // tries counts from 0, so the file is checked 11 times with 10 pauses of 100 ms, about one
        // second in total.
        if (tries > 9) {
            return false;
        }
        Thread.sleep(100);
        return isExsiting(file, tries+1);
    }
}
