package com.inet.report.remoteprinting;

import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.remoteprinting.model.PrinterFieldValueData;
import com.inet.report.remoteprinting.model.PrinterServiceInfo;
import com.inet.report.remoteprinting.model.RemotePrinterDescription;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;

/**
 * Class to manage the related {@link PrintJob}s from current server session.
 */
public class PrintJobManager {

  /**
   * All access to this list goes through withJobs, which locks on the list itself. Callers must
   * not hold on to it outside the callback.
   */
  private ArrayList<PrintJob> jobs = new ArrayList<>();

  /**
   * Replaced as a whole by the background lookup. Readers get the last finished snapshot, which
   * stays empty until the first lookup completes.
   */
  private static List<PrinterServiceInfo> cachedPrinters = Collections.emptyList();

  public static final AtomicBoolean loading = new AtomicBoolean(false);

  static {
    // Starts the first background lookup when the class loads, so the cache fills before the first
    // request needs it.
    loadPrinters();
  }

  /**
   * Get a list with all accessible printer of the current user.
   *
   * @return the list
   */
  public @Nonnull List<PrinterServiceInfo> getAccessiblePrinters() {
    // Returns the current snapshot right away. It also schedules a refresh, so a printer that was
    // just added can show up only on a later call.
    List<PrinterServiceInfo> printers = loadPrinters();
    Predicate<String> filter = getPrinterFilter();
    return printers.stream().filter(p -> filter.test(p.getDescription().getName())).collect(Collectors.toList());
  }

  /**
   * Call this method to work directly with the job list inside the callback. The callback is called when the lock was
   * acquired. The callback get the job array list as parameter. <br>
   * Note: The lock can only be acquired for a short period (because the list can be accessed by the webservice!).
   *
   * @param callBack
   *          the realization of the job list access
   */
  public void withJobs( Consumer<ArrayList<PrintJob>> callBack ) {
    // The lock is held for the whole callback. Keep callbacks short, because web service requests
    // wait on the same lock.
    synchronized (jobs) {
      callBack.accept(jobs);
    }
  }

  /**
   * Remove all Jobs with completed progress from the list. The list will be sorted to have the latest started job at
   * index 0.
   *
   * @return true if any job was removed
   */
  public boolean removeFinishedJobs() {
    final AtomicBoolean result = new AtomicBoolean(false);
    withJobs(list -> {
      Iterator<PrintJob> it = list.iterator();
      while (it.hasNext()) {
        PrintJob j = it.next();
        if (j.isFinished()) {
          it.remove();
          result.set(true);
        }
      }
      // Unfinished jobs come first, because false sorts before true. Within each group the newest
      // start time comes first, so a job started at 200 sorts before one started at 100.
      Collections.sort(list, new Comparator<PrintJob>() {

        @Override
        public int compare( PrintJob j1, PrintJob j2 ) {
          int r = Boolean.compare(j1.isFinished(), j2.isFinished());
          //a false should be indexed first
          if (r != 0) {
            return r;
          }
          //then order by starttime (we want have the latest on top)
          return (int)(j2.getStartTime() - j1.getStartTime());
        }
      });
    });
    return result.get();
  }

  /**
   * Get a filter in which all accessible printers are stored.
   *
   * @return a predicate filter with all allowed printerNames.
   */
  public static @Nonnull Predicate<String> getPrinterFilter() {

    GUID guid = UserManager.getInstance().getCurrentUserAccountID();
    UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();

    // Without a current user account, every printer name is rejected.
    if (guid == null) {
      return name -> false;
    }

    // Administrators get a filter that accepts every printer.
    boolean limit = !SystemPermissionChecker.isAdministrator();
    final Set<String> enabledPrinter = new HashSet<>();
    if (limit) {
      Set<UserGroupInfo> groups = manager.getGroupsForUser(guid);
      // Groups with no remote printing value are ignored. A single group without the printer
      // restriction lifts the limit entirely. Otherwise the allowed set is the union of every
      // group's enabled printers.
      for (UserGroupInfo info : groups) {
        PrinterFieldValueData value = info.getValue(RemotePrintingPlugin.REMOTEPRINTING_FIELD);
        if (value == null) {
          continue;
        }
        if (!value.isRestrictPrinter()) {
          limit = false;
          break;
        }
        enabledPrinter.addAll(value.getEnabledPrinter());
      }
      // Still limited here means the user has no unrestricted group. If no group has a value at
      // all, the set is empty and no printer is allowed.
      if (limit) {
        return enabledPrinter::contains;
      }
    }
    return name -> true;
  }

  /**
   * Load all system printer.
   *
   * @return list of PrinterServiceInfo
   */
  public static List<PrinterServiceInfo> loadPrinters() {
    // A new lookup is scheduled only when none is running. The method never waits and always
    // returns the previous cache.
    if (!loading.get()) {
      ForkJoinPool.commonPool().execute(() -> {
        loading.set(true);
        List<PrinterServiceInfo> printerServiceInfos = new ArrayList<>();
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService service : services) {
          PrinterDescription description = new PrinterDescription(service);
          if (description.isExcluded()) {
            continue;
          }
          PrintServiceAttributeSet stuff = service.getAttributes();
          // A printer counts as accepting only when it reports ACCEPTING_JOBS explicitly. A
          // missing attribute gives false.
          boolean accept = PrinterIsAcceptingJobs.ACCEPTING_JOBS.equals(stuff.get(PrinterIsAcceptingJobs.class));

          String serverName = service.getName();
          printerServiceInfos.add(new PrinterServiceInfo(service,
                                                         new RemotePrinterDescription(serverName, accept, description.getDetails()),
                                                         description.getTrays()));
        }
        // The reference is assigned only after the full list is built, so readers never see a
        // partly filled list.
        cachedPrinters = printerServiceInfos;
        loading.set(false);
      });
    }
    return cachedPrinters;
  }
}
