package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.Registrator;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.repository.file.FileRepository;
import com.inet.report.repository.file.PermissionContext;
import com.inet.report.repository.i18n.Messages;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Registry of all available or open repositories. This class does not copy from
 * or to the repositories.
 */
public class CcRepositoryRegistry implements ConfigurationChangeListener {

  private String lastPathList = "";

  private String lastPermission = "";

  /**
   * List of available repositories
   */
  private ArrayList<Repository> locations = new ArrayList<Repository>();

  /**
   * Active repository
   */
  private Repository activeLocation;

  /**
   * Singleton instance
   */
  private static CcRepositoryRegistry instance = new CcRepositoryRegistry();

  /**
   * Runs while the static field is still being initialised, so instance is null here and this
   * object becomes the singleton. A second instance built in the package does not replace it but
   * still loads the configuration and registers itself as a listener.
   */
  CcRepositoryRegistry() {
    if (instance == null) {
      instance = this;
    }
    // Loading comes before listener registration, so no change event can arrive before the
    // location list and lastPathList are set.
    loadFromConfiguration();
    ConfigurationManager.getInstance().addConfigurationChangeListener(this);
  }

  /**
   * Singleton. Default implementation is file based. To change it in the
   * application, call the activate() method with another repository.
   *
   * @return singleton instance
   */
  public static CcRepositoryRegistry getInstance() {
    return instance;
  }

  /**
   * Check if the location is a valid repository location
   *
   * @param uri
   *          location
   * @return true if uri is in list of locations
   */
  public boolean isRegistered(URI uri) {
    return findLocation(uri) != null;
  }

  /**
   * Find the {@link Repository instance} with methods to open storages for a
   * given URI.
   *
   * @param uri
   *          the location for the repository
   * @return a repository or null, if not available
   */
  public Repository findLocation(URI uri) {
    // Linear search. Paths are compared with separators normalised, so "/a/b" and "\a\b/" find the
    // same repository.
    for (Repository location : locations) {
      String uriLocation = location.getUri().toString();
      if (PathUtils.isSamePath(uri.toString(), uriLocation)) {
        return location;
      }
    }
    return null;
  }

  /**
   * Get list of all registered repositories
   *
   * @return clone of the list of locations
   */
  public List getLocations() {
    // Returns a shallow copy, so callers can't change the registry's list, but they share the
    // Repository objects.
    if (locations == null) {
      locations = new ArrayList<Repository>();
    }
    return (ArrayList<Repository>)locations.clone();
  }

  /**
   * Activate a repository.
   *
   * @param newLocation
   *          activate this location, or null to deactivate the active one
   * @return true if location was successfully activated.
   */
  public boolean activate(Repository newLocation) {
    // Without a plus licence, or once expired, any request becomes a deactivation. The method then
    // returns false and logs an error.
    if (!Registrator.hasPlusLicense()) {
      BaseUtils.error(Messages.getMsg("error.cclog.activate.noplus"));
      newLocation = null;
    }
    if (Registrator.isExpired((short) 0)) {
      BaseUtils.error(Messages.getMsg("error.cclog.activate.expired"));
      newLocation = null;
    }

    if (newLocation == null) {
      if (activeLocation != null) {
        // The old location is reloaded before the reference is dropped, whether deactivating or
        // switching.
        activeLocation.reload();
      }
      // deactivate repository
      activeLocation = newLocation;
      BaseUtils.error(Messages.getMsg("error.cclog.activate.deactivate"));
      return false;
    }

    // An unregistered repository is added to the list on activation, so it is found by later
    // lookups.
    if (!isRegistered(newLocation.getUri())) {
      locations.add(newLocation);
    }

    if (activeLocation != null) {
      activeLocation.reload();
    }
    activeLocation = newLocation;
    // close() runs on the new location right after it becomes active.
    activeLocation.close();
    BaseUtils.info(Messages.getMsg("error.cclog.activate.location", activeLocation.getUri()));

    return true;
  }

  /**
   * @return the activeLocation or null
   */
  public Repository getActiveLocation() {
    // Licence state is checked on every call, so this may return null while activeLocation is
    // still set.
    if (!Registrator.hasPlusLicense() || Registrator.isExpired((short) 0)) {
      return null;
    }
    return activeLocation;
  }

  /**
   * Remove a repository from the locations.
   *
   * @param location
   *          the location to remove
   * @return true if the location was found.
   */
  public boolean removeLocation(URI location) {
    if (location == null) {
      return false;
    }
    int index = indexOfLocation(location);
    if (index != -1) {
      int activeIndex = -1;
      if (activeLocation != null) {
        // Indices are compared rather than objects, because the active location matches the
        // removed entry by path only.
        activeIndex = indexOfLocation(activeLocation.getUri());
      }
      boolean activeIsDeleted = activeIndex == index;

      // When the removed entry is the active one, it is dropped without reload(), unlike in
      // activate.
      locations.remove(index);

      if (activeIsDeleted) {
        activeLocation = null;
      }
      return true;
    }
    return false;
  }

  /**
   * Load location list and active repository from the current configuration
   */
  private void loadFromConfiguration() {
    Configuration configuration = ConfigurationManager.getInstance().getCurrent();

    @SuppressWarnings("null")
    String pathList = configuration.get("ccrepository.pathlist", "");
    // Stored before parsing, so applyConfiguration sees this list as applied even if no entry is
    // usable.
    lastPathList = pathList;

    String activeFactory = null;
    // Clearing throws away every Repository object. Entries are created again from the path list,
    // but activeLocation still points to the old object.
    locations.clear();
    if (pathList == null || pathList.length() == 0) {
      if (getActiveLocation() != null) {
        activate((Repository)null);
      }
      BaseUtils.error(Messages.getMsg("error.cclog.restore.notexist"));
      return;
    }

    // Entries are separated by '|'. Each entry is "path;flag", for example
    // "file:/r1/;true|file:/r2/;false".
    String[] parts = pathList.split(Pattern.quote("|"));

    for (int index = 0; index < parts.length; index++) {
      String part = parts[index].trim();
      if (part.indexOf(";") == -1) {
        // entries have the form path;active, skip all others
        continue;
      }
      // Splits at the last ';', so a path that itself contains ';' is kept whole.
      int i = part.lastIndexOf(";");
      String path = part.substring(0, i);
      String activeString = part.substring(i + 1);
      boolean active = activeString.equalsIgnoreCase("true");
      if (active) {
        // If several entries are marked true, the last one wins.
        activeFactory = path;
      }

      boolean isJDBC = false;
      if (path.startsWith("jdbc")) {
        isJDBC = true;
      }

      // Entries that fail to open are skipped. A path starting with "jdbc" throws and aborts the
      // whole load.
      Repository location = createLocation(path, isJDBC);
        if (location != null) {
          locations.add(location);
        }
    }

    // When no active entry is configured but licensing would report one, it is deactivated. When
    // licensing already hides it, the code falls through and isSamePath(newUri, curUri) decides.
    if ((activeFactory == null || activeFactory.trim().length() == 0) && getActiveLocation() != null) {
      activate((Repository)null);
      return;
    }

    Repository newActiveLocation = null;
    for (Repository location : locations) {
      if (PathUtils.isSamePath(location.getUri().toString(), activeFactory)) {
        newActiveLocation = location;
      }
    }

    String curUri = activeLocation == null ? null : activeLocation.getUri().toString();
    String newUri = newActiveLocation == null ? null : newActiveLocation.getUri().toString();
    // activate is called only when the active path really changes, so reloading an unchanged
    // configuration does not reload or close the current repository.
    if (!PathUtils.isSamePath(newUri, curUri)) {
      activate(newActiveLocation);
    }
  }

  /**
   * Get index of location.
   * <p>
   *
   * @param uri
   *          to search
   * @return index of string or -1 if not found.
   */
  private int indexOfLocation(URI uri) {
    String location = uri.toString();

    for (int i = 0; i < locations.size(); i++) {
      // a "/" at the end is ignored by the comparison
      if (PathUtils.isSamePath(location, locations.get(i).getUri().toString())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Create the corresponding repository
   *
   * @param uriString
   *          as string
   * @param isJDBC
   *          true if the location is a JDBC location
   * @return a repository corresponding to the uriString or null
   */
  private Repository createLocation(String uriString, boolean isJDBC) {
    Repository ret = null;
    if (uriString != null) {
      uriString = uriString.trim();
      if (isJDBC) {
        // JDBC repositories are not supported
        throw new IllegalArgumentException(Messages.getMsg("error.cclog.list.impl"));
      }

      try {
        URI uri = new URI(uriString);
        // Any failure to parse or open the URI is logged, and null is returned so the caller skips
        // the entry.
        ret = FileRepository.open(uri);
      } catch (Throwable e) {
        BaseUtils.error(e);
      }
    }

    return ret;
  }

  /**
   * Called whenever the configuration is changed. Reads the relevant configuration data
   * if the configuration was changed.
   *
   * @see com.inet.report.config.ConfigurationChangeListener#configurationChanged(ConfigurationChangeEvent)
   */
  @Override
  public void configurationChanged(ConfigurationChangeEvent e) {
    try {
      // Reacts to changes of the current configuration or to events of type 0.
      if (e.isCurrentConfiguration() || e.getType() == 0) {
        Configuration configuration = ConfigurationManager.getInstance().get(e.getChangedConfigurationScope(), e.getChangedConfigurationName());
        applyConfiguration(configuration);
      }
    } catch (Throwable ex) {
        ex.printStackTrace();
    }
  }

  /**
   * Use a modified configuration to take new settings.
   *
   * @param configuration the new Configuration to apply
   */
  public void applyConfiguration(Configuration configuration) {
    if (configuration == null) {
      return;
    }

    String pathList = configuration.get( "ccrepository.pathlist", "");
    // Reloads only when the path list text differs from the last one loaded.
    if ((pathList == null && lastPathList != null) || (pathList != null && lastPathList == null) ||
        (pathList != null && lastPathList != null && !pathList.equals(lastPathList) ) ) {
        loadFromConfiguration();
    }

    // permissions changed
    String perm = configuration.get("permission", "");
    // This compares references, not contents. A get that returns a new String every time clears
    // the caches on every event.
    if (perm != lastPermission) {
      // reset the cached permissions
      if (activeLocation != null) {
         PermissionContext context = activeLocation.getTracker();
         if (context != null) {
             // Clearing to null makes the permission context fetch its permissions again on next
             // use.
             context.setPermissions(null);
         }
         context = activeLocation.getRoot().getPermissions().getRepository();
         if (context != null) {
             context.setPermissions(null);
         }
      }
      lastPermission = perm;
    }
  }

  /**
   * @return a thread or null
   */
  public Thread getActiveThread() {
    if (activeLocation == null) {
      return null;
    }
    return activeLocation.getWorkerThread();
  }

}
