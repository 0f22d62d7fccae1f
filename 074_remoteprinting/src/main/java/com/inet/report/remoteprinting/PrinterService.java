/*
 * Keeps a process-wide cache of the print services the JVM can see and hands out the part of it
 * the current user may use. loadPrinters schedules a fresh lookup on the common fork-join pool and
 * at once returns whatever list is cached, so a caller sees the result of an earlier lookup, and
 * the very first call returns the empty list. getPrinters runs such a refresh on every call, then
 * lets administrators see every printer and filters everyone else by the remote printing settings
 * of their user groups.
 */
package com.inet.report.remoteprinting;

import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.remoteprinting.model.PrinterFieldValueData;
import com.inet.report.remoteprinting.model.PrinterInfo;
import com.inet.report.remoteprinting.model.RemotePrinterDescription;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;

/**
 * A service class that provides a list of currently available printers
 *
 */
public class PrinterService
{
    /**
     * Replaced as a whole by each finished background lookup and never changed in place, so a
     * reader always holds one complete list.
     */
    private static List<PrinterInfo> printers = Collections.emptyList();

    static
    {
        // Starts the first lookup when the class loads, so the cache is usually filled before the
        // first request reads it.
        loadPrinters();
    }

    /**
     * Gets a list of {@link PrinterInfo} of available printers the current user is allowed to use.
     * 
     * @return all available and allowed printers
     */
    @Nonnull
    public List<PrinterInfo> getPrinters()
    {

        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        
        // Without a logged-in account no printer is offered and no refresh is scheduled.
        if( currentUserAccountID == null ) return new ArrayList<>();
        
        // Uses the cache as it stands now; this call's own lookup only shows up in a later call.
        List<PrinterInfo> ps = loadPrinters();

        // Administrators skip the group check and get every cached printer.
        boolean isGlobalRestrict = SystemPermissionChecker.isAdministrator()? false:  true;
        
        if(isGlobalRestrict)
        {
            Set<String> allowed = new HashSet<>();
            Set<UserGroupInfo> userGroups = groupManager.getGroupsForUser(currentUserAccountID );
            for (UserGroupInfo userGroupInfo : userGroups)
            {
                PrinterFieldValueData value = (PrinterFieldValueData) userGroupInfo.getValue(RemotePrintingPlugin.REMOTEPRINTING_FIELD);
                // A group without remote printing settings neither grants nor lifts anything.
                if(value==null)
                {
                    continue;
                }
                else if(!value.isRestrictPrinter())
                {
                    // One unrestricted group lifts the restriction outright: with group A limited
                    // to P1 and group B unrestricted, the user sees every printer.
                    isGlobalRestrict = false;
                    break;
                }
                else
                {
                    allowed.addAll(value.getEnabledPrinter());
                }
            }
            // Matches by the printer name kept in the description; a user whose groups all lack
            // the setting ends with an empty allowed set and gets an empty list.
            return isGlobalRestrict ? ps.stream().filter(p->allowed.contains(p.getDescription().getName())).collect(Collectors.toList()) : ps;
        }

        return ps;
    }

    /**
     * Starts reloading all available printers in the background.
     * <p>
     * The local cache of printers is replaced when the reload has finished.
     *
     * @return the currently cached list of {@link PrinterInfo} objects
     */
    public static List<PrinterInfo> loadPrinters()
    {
        ForkJoinPool.commonPool().execute(() -> {
            List<PrinterInfo> p = new ArrayList<>();
            for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null))
            {
                PrintServiceAttributeSet attr = printService.getAttributes();
                // The accepting flag is true only when the attribute equals ACCEPTING_JOBS, so a
                // service that does not report the attribute counts as not accepting.
                p.add(new PrinterInfo(printService, new RemotePrinterDescription(printService.getName(), PrinterIsAcceptingJobs.ACCEPTING_JOBS.equals(attr.get( PrinterIsAcceptingJobs.class )))));
            }
            printers = p;
        });
        
        // Returns before the lookup above has finished, so this is the previous result.
        return printers;
    }
}
