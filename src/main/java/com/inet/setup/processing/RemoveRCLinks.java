/*
 * Removes init script links left behind for two services at boot time. It checks a fixed list of
 * paths and deletes each one that exists. main runs deleteCCLinks and then deleteCRLinks on one
 * instance; the two methods share no state, so their order does not matter. Each name is checked
 * in two trees: the runlevel directories directly under /etc and the same directories under
 * /etc/init.d. Deletion launches an external rm process for each path rather than calling
 * File.delete.
 */
package com.inet.setup.processing;

import java.io.File;

/**
 * This class should remove all the init script links for crystal clear and clear reports
 */
public class RemoveRCLinks {
    
    /**
     * Takes no arguments, and args is ignored. Deleting under /etc needs suitable permissions. A
     * failed rm is not reported here, because the exit status of the launched processes is never
     * read.
     */
    public static void main(String[] args) {
        RemoveRCLinks rrcl = new RemoveRCLinks();
        rrcl.deleteCCLinks();
        rrcl.deleteCRLinks();
    }
    
    /**
     * Handles the clearreports.start links. The K04 names are in rc0, rc1, rc2, rc5 and rc6, and
     * the S85 names are in rc1, rc2 and rc5, first under /etc and then under /etc/init.d.
     */
    private void deleteCRLinks() {
        try {
            // The exists check only decides whether to launch rm. exec starts the process and
            // returns at once, so the file may still be present when the next line runs or when
            // the method returns.
            if(new File("/etc/rc0.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc0.d/K04clearreports.start");
            if(new File("/etc/rc1.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc1.d/K04clearreports.start");
            if(new File("/etc/rc1.d/S85clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc1.d/S85clearreports.start");
            if(new File("/etc/rc2.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc2.d/K04clearreports.start");
            if(new File("/etc/rc2.d/S85clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc2.d/S85clearreports.start");
            if(new File("/etc/rc5.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc5.d/K04clearreports.start");
            if(new File("/etc/rc5.d/S85clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc5.d/S85clearreports.start");
            if(new File("/etc/rc6.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc6.d/K04clearreports.start");
            
            // These are the same eight names again, under the /etc/init.d tree.
            if(new File("/etc/init.d/rc0.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc0.d/K04clearreports.start");
            if(new File("/etc/init.d/rc1.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc1.d/K04clearreports.start");
            if(new File("/etc/init.d/rc1.d/S85clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc1.d/S85clearreports.start");
            if(new File("/etc/init.d/rc2.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc2.d/K04clearreports.start");
            if(new File("/etc/init.d/rc2.d/S85clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc2.d/S85clearreports.start");
            if(new File("/etc/init.d/rc5.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc5.d/K04clearreports.start");
            if(new File("/etc/init.d/rc5.d/S85clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc5.d/S85clearreports.start");
            if(new File("/etc/init.d/rc6.d/K04clearreports.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc6.d/K04clearreports.start");
        } catch (Exception e) {
            // An exception from any check or exec lands here, and the remaining paths in this
            // method are skipped. main still goes on to call the other method, because each method
            // catches its own exceptions.
            e.printStackTrace();
        }
    }
    
    /**
     * Mirrors deleteCRLinks for the crystalclear.start link names, with the same runlevels,
     * prefixes and two directory trees. Keep both lists in step when adding or removing a path.
     */
    private void deleteCCLinks() {
        try {
            if(new File("/etc/rc0.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc0.d/K04crystalclear.start");
            if(new File("/etc/rc1.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc1.d/K04crystalclear.start");
            if(new File("/etc/rc1.d/S85crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc1.d/S85crystalclear.start");
            if(new File("/etc/rc2.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc2.d/K04crystalclear.start");
            if(new File("/etc/rc2.d/S85crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc2.d/S85crystalclear.start");
            if(new File("/etc/rc5.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc5.d/K04crystalclear.start");
            if(new File("/etc/rc5.d/S85crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc5.d/S85crystalclear.start");
            if(new File("/etc/rc6.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/rc6.d/K04crystalclear.start");
            
            if(new File("/etc/init.d/rc0.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc0.d/K04crystalclear.start");
            if(new File("/etc/init.d/rc1.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc1.d/K04crystalclear.start");
            if(new File("/etc/init.d/rc1.d/S85crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc1.d/S85crystalclear.start");
            if(new File("/etc/init.d/rc2.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc2.d/K04crystalclear.start");
            if(new File("/etc/init.d/rc2.d/S85crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc2.d/S85crystalclear.start");
            if(new File("/etc/init.d/rc5.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc5.d/K04crystalclear.start");
            if(new File("/etc/init.d/rc5.d/S85crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc5.d/S85crystalclear.start");
            if(new File("/etc/init.d/rc6.d/K04crystalclear.start").exists())
                Runtime.getRuntime().exec("rm /etc/init.d/rc6.d/K04crystalclear.start");
        } catch (Exception e) {
            // As in the other method, the first failure skips the rest of this method's paths.
            e.printStackTrace();
        }
    }
}
