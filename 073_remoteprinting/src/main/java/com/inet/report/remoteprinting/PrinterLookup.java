/*
 * Builds the list of printers known to the Java print service lookup and narrows it to the
 * printers the current user's groups allow. getPrinters first calls lookupPrinters, then returns
 * an empty list when no user account is current. Administrators get the full list. For other
 * users, the result is the union of printer names enabled by their groups, unless one group's
 * value turns restriction off, in which case they also get everything.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;

/**
 * Class to lookup printer
 */
public class PrinterLookup
{

    /**
     * Get a list of all printers that are available to the user
     * 
     * @return List of {@link PrinterInfo}
     */
    @Nonnull
    public List<PrinterInfo> getPrinters()
    {
        // The lookup runs before the user check, so it is paid even when the anonymous case
        // returns an empty list.
        List<PrinterInfo> services = lookupPrinters();
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
        // A caller without a current user account gets no printers rather than an error.
        if( userId == null )
        {
            return new ArrayList<PrinterInfo>();
        }
        boolean isrestricted = !SystemPermissionChecker.isAdministrator();
        if( isrestricted )
        {
            //check for group permissions
            Set<String> enabledPrinter = new HashSet<>();
            // Permissions add up across groups: if group A enables "P1" and group B enables "P2",
            // the user sees P1 and P2. If a third group has restriction off, the user sees all
            // printers.
            Set<UserGroupInfo> groupsForUser = userGroupManager.getGroupsForUser( userId );
            for( UserGroupInfo group : groupsForUser )
            {
                PrinterFieldValueData fieldValue = (PrinterFieldValueData)group.getValue( RemotePrintingPlugin.REMOTEPRINTING_FIELD );
                // If none of the user's groups has a value, the set stays empty and the filter
                // below returns no printers.
                if( fieldValue == null )
                {
                    // groups without a value are skipped
                    continue;
                }
                if( !fieldValue.isRestrictPrinter() )
                {
                    //if one group allows everything - abort
                    isrestricted = false;
                    // Leaving the loop early is enough, since the collected names are no longer
                    // needed once everything is allowed.
                    break;
                }
                enabledPrinter.addAll( fieldValue.getEnabledPrinter() );
            }
            if( !isrestricted )
            {
                // user is allowed to print everything
                return services;
            }
            // Names are compared as exact, case-sensitive strings against the description name,
            // which lookupPrinters takes from PrintService.getName().
            return services.stream().filter( printerInfo -> enabledPrinter.contains( printerInfo.getDescription().getName() ) )
                           .collect( Collectors.toList() );
        }
        return services;
    }

    /**
     * Get a list of all available printer
     * 
     * @return List of {@link PrinterInfo}
     */
    public List<PrinterInfo> lookupPrinters()
    {
        List<PrinterInfo> services = new ArrayList<>();
        // Null flavor and null attributes ask for every print service the JVM knows. A new list is
        // built on each call, with nothing cached.
        for( PrintService printService : PrintServiceLookup.lookupPrintServices( null, null ) )
        {
            PrintServiceAttributeSet attributeSet = printService.getAttributes();
            // When the service does not report the attribute, get returns null and equals is
            // false, so the printer is described as not accepting jobs.
            boolean isAcceptingJobs = PrinterIsAcceptingJobs.ACCEPTING_JOBS.equals( attributeSet.get( PrinterIsAcceptingJobs.class ) );
            String printerName = printService.getName();
            services.add( new PrinterInfo( printService, new RemotePrinterDescription( printerName, isAcceptingJobs ) ) );
        }
        return services;
    }

}
