package com.inet.plugin;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.CompoundEnumeration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ClassLoader} that make sure to use all loaders of dependencies to load the classes.
 */
public class DependencyClassLoader extends URLClassLoader {

    private final HashMap<String, ClassLoader> classLoaders = new HashMap<>();
    private final String pluginId;
    private final boolean useTranslationUrl;
    private URLClassLoader translationLoader;
    private static final Object LOCK = new Object();

    /**
     * Create a new {@link ClassLoader} for the plugin.
     *
     * @param urls url for the {@link URL#openStream()} method for the loader
     * @param pluginID see {@link #getPluginId()}
     */
    public DependencyClassLoader(URL[] urls, String pluginID) {
        this(urls, pluginID, false);
    }

    /**
     * Create a new {@link ClassLoader} for the plugin.
     *
     * @param urls url for the {@link URL#openStream()} method for the loader
     * @param pluginID see {@link #getPluginId()}
     * @param useTranslationURL if this {@link DependencyClassLoader} should try to load translations as resources
     */
    DependencyClassLoader(URL[] urls, String pluginID, boolean useTranslationURL) {
        super(urls);
        this.pluginId = pluginID;
        this.useTranslationUrl = useTranslationURL;
    }

    /**
     * Create a new {@link ClassLoader} for the plugin.
     *
     * @param urls url for the {@link URL#openStream()} method for the loader
     * @param parent The parent class loader for delegation
     * @param pluginID see {@link #getPluginId()}
     * @param useTranslationURL if this {@link DependencyClassLoader} should try to load translations as resources
     */
    DependencyClassLoader(URL[] urls, ClassLoader parent, String pluginID, boolean useTranslationURL) {
        super(urls, parent);
        this.pluginId = pluginID;
        this.useTranslationUrl = useTranslationURL;
    }

    /**
     * Get the owner of this loader. This is the plugin id of the plugin.
     *
     * @return owner
     */
    public String getPluginId() {
        return pluginId;
    }

    /**
     * Add a dependency to another {@link ClassLoader} of provided packages.
     *
     * @param packageName prepackages like <code>com.inet.gui.</code>
     * @param cl the {@link ClassLoader} the package should be load from
     * @throws IllegalStateException if there is already an classloader for that prepackage
     */
    public void addClassLoader(String packageName, @Nonnull ClassLoader cl) throws IllegalStateException {
        Objects.requireNonNull(cl, "ClassLoader");
        // The new loader is stored before the check, so when this throws, the new loader has
        // already replaced the old one.
        ClassLoader old = classLoaders.put(packageName, cl);
        if (old != null && old != cl) {
            throw new IllegalStateException("Redefine classloader for package " + packageName + " of classloader " + cl
                + " and replace with " + old);
        }
    }

    /**
     * @see java.net.URLClassLoader#loadClass(String, boolean)
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // java.* and javax.* classes go to the system loader first, so plugin jars cannot shadow
        // them; if it fails, the normal search below runs.
        if (name.startsWith("java.") || name.startsWith("javax.")) {
            try {
                return systemLoader.loadClass(name);
            } catch (ClassNotFoundException e) {
                // continue with this classloader
            }
        }
        String n = name;
        ClassNotFoundException firstException = null;
        // Prefixes are tried from longest to shortest: "a.b.C" checks "a.b", then "a", then "" and
        // stops. Only an exact prefix key matches.
        while (!n.isEmpty()) {
            int indexOfDot = n.lastIndexOf('.');
            if (indexOfDot < 0) {
                indexOfDot = 0;
            }
            n = n.substring(0, indexOfDot);
            ClassLoader paraloader = classLoaders.get(n);
            if (paraloader != null) {
                try {
                    return paraloader.loadClass(name);
                } catch (ClassNotFoundException e) {
                    if (firstException == null) {
                        firstException = e;
                    }
                    // The loader description is added as suppressed only when the exception has no
                    // cause of its own.
                    if (e.getCause() == null) {
                        firstException.addSuppressed(new Exception(describeLoader(paraloader, n)));
                    }
                } catch (NoClassDefFoundError e) {
                    // continue with this classloader
                    Throwable cause = e.getCause();
                    if (cause instanceof ClassNotFoundException) {
                        firstException = (ClassNotFoundException)cause;
                        if (firstException.getCause() == null) {
                            firstException.addSuppressed(new Exception(describeLoader(paraloader, n)));
                        }
                    }
                }
            }
        }
        try {
            // The loader's own URLs and its parent are used only after every matching dependency
            // loader has failed.
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException e) {
            if (firstException == null) {
                firstException = e;
            }
        }

        // When control gets here, firstException is never null, because super.loadClass either
        // returned or set it above.
        firstException.addSuppressed(new Exception("Plugin " + pluginId + " " + Arrays.asList(getURLs()) + "\n\tdependencies: " + classLoaders.keySet()));
        throw firstException;
    }

    private String describeLoader(ClassLoader cl, String pre) {
        StringBuilder sb = new StringBuilder();
        sb.append("Plugin ").append(pluginId);
        sb.append(" for package ").append(pre);
        if (cl instanceof DependencyClassLoader) {
            sb.append(" in dependencies ").append(((DependencyClassLoader)cl).pluginId);
        }
        return sb.toString();
    }

    /**
     * Remove all url for translation.
     */
    public void clearTranslation() {
        if (useTranslationUrl) {
            URLClassLoader translationLoader;
            synchronized (LOCK) {
                translationLoader = this.translationLoader;
                // The close method of an URLClassLoader disables opening any new stream, so the next getResource call
                // will recreate this loader by calling ServerPluginManager#getTranslationsDir
                this.translationLoader = null;
            }

            if (translationLoader != null) {
                try {
                    translationLoader.close();
                } catch (IOException e) {
                    LogManager.getConfigLogger().error(e);
                }
            }
        }
    }

    /**
     * @see java.net.URLClassLoader#getResource(String)
     */
    @Override
    public URL getResource(String name) {
        if (useTranslationUrl) {
            // This is read without LOCK; a null read is checked again inside the synchronized
            // block below.
            ClassLoader translationLoader = this.translationLoader;
            if (translationLoader == null) {
                // Until the core plugin id is known, translations are skipped and only the normal
                // dependency search is done.
                if (ServerPluginManager.getInstance().getCorePluginId() == null) {
                    return findDependencyResource(name); // the server is not started fully so no translations yet
                }
                ResourceFile translationsDir = ServerPluginManager.getInstance().getTranslationsDir();
                URL[] urls;
                try {
                    ResourceFile translationZip = translationsDir.createChild(pluginId + ".translation.zip");
                    if (translationZip.exists()) {
                        LogManager.getConfigLogger().debug("Use custom translation for plugin: " + pluginId);
                    }
                    URL translationUrl = translationZip.getURL();
                    urls = new URL[]{translationUrl};
                } catch (MalformedURLException e) {
                    urls = new URL[0];
                }
                synchronized (LOCK) {
                    if (this.translationLoader == null) {
                        // The parent is null, so this loader only searches the translation zip and
                        // never falls back to other loaders.
                        this.translationLoader = new URLClassLoader(urls, null);
                    }
                    translationLoader = this.translationLoader;
                }
            }
            InputStream translationData = translationLoader.getResourceAsStream(name);
            if (translationData != null) {
                URL baseURL = null;
                if (name.endsWith(".properties")) {
                    // For .properties files the base resource is loaded first and the translation
                    // after it, so translated keys come later and override the base ones.
                    baseURL = super.getResource(name);
                }
                try {
                    FastByteArrayOutputStream fbaos = new FastByteArrayOutputStream();
                    if (baseURL != null) {
                        try (InputStream is = baseURL.openStream()) {
                            IOFunctions.copyData(is, fbaos);
                        }
                        // The newline keeps the last base line from running into the first
                        // translated line.
                        fbaos.write('\n');
                    }
                    try (InputStream is = translationData) {
                        IOFunctions.copyData(is, fbaos);
                    }
                    // The merged content is returned as an inline base64 data URL; openStream on
                    // it only works when a handler for the data protocol is installed.
                    return new URL("data", "", ";base64," + Base64.getEncoder().encodeToString(fbaos.toByteArray()));
                } catch (IOException e) {
                    LogManager.getConfigLogger().error(e);
                }
            }
        }
        // This is also reached when no translation exists or merging failed.
        return findDependencyResource(name);
    }

    private URL findDependencyResource(String name) {
        String n = name;
        while (!n.isEmpty()) {
            int indexOfSlash = n.lastIndexOf('/');
            if (indexOfSlash < 0) {
                indexOfSlash = 0;
            }
            n = n.substring(0, indexOfSlash);
            // Resource paths use '/', while the package keys use '.', so "a/b/x.txt" is looked up
            // as "a.b" and then "a".
            ClassLoader parentLoader = classLoaders.get(n.replace('/', '.'));
            if (parentLoader != null) {
                URL resource = parentLoader.getResource(name);
                if (resource != null) {
                    return resource;
                }
            }
        }
        return super.getResource(name);
    }

    /**
     * @see java.net.URLClassLoader#getResources(String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // service files are not collected from the dependency loaders
        if (name.startsWith("META-INF/services/")) {
            return super.getResources(name);
        }
        ArrayList<Enumeration<URL>> res = new ArrayList<>();
        collectResources(name, res, new HashSet<>());
        return new CompoundEnumeration<>(res.toArray(new Enumeration[res.size()]));
    }

    /**
     * Search for the {@link ClassLoader} that is used to load this resource. If it is loaded by the
     * {@link DependencyClassLoader#systemLoader} this method return <code>null</code>. For all other situations it
     * searches the hierarchy.
     *
     * @param name name of the resource
     * @return loaded that has loaded this resource. Return <code>null</code> if there is no such loader or loaded by the
     *         System {@link ClassLoader}.
     */
    @Nullable
    public ClassLoader getClassLoaderOfResource(String name) {
        URL url = findDependencyResource(name);
        if (url == null) {
            return null;
        }
        // For jar URLs the file part ("file:...!/entry") is compared against the URLs of the
        // loaders.
        String urlString = "jar".equals(url.getProtocol()) ? url.getFile() : url.toString();
        return findLoaderOfResource(name, urlString, new HashSet<>());
    }

    @Nullable
    private ClassLoader findLoaderOfResource(String name, String urlString, Set<DependencyClassLoader> visitedLoaders) {
        // The visited set stops cycles between dependency loaders that refer to each other.
        if (!visitedLoaders.add(this)) {
            return null;
        }
        String n = name;
        while (!n.isEmpty()) {
            int indexOfSlash = n.lastIndexOf('/');
            if (indexOfSlash < 0) {
                indexOfSlash = 0;
            }
            n = n.substring(0, indexOfSlash);
            ClassLoader parentLoader = classLoaders.get(n.replace('/', '.'));
            if (parentLoader != null) {
                // The exact class is compared, so subclasses of DependencyClassLoader take the
                // plain getResource branch.
                if (parentLoader.getClass() == DependencyClassLoader.class) {
                    ClassLoader loader = ((DependencyClassLoader)parentLoader).findLoaderOfResource(name, urlString, visitedLoaders);
                    if (loader != null) {
                        return loader;
                    }
                } else {
                    URL resource = parentLoader.getResource(name);
                    if (resource != null) {
                        return parentLoader;
                    }
                }
            }
        }
        URL[] urls = getURLs();
        for (URL url : urls) {
            // This is a prefix match: the resource belongs to this loader when its URL starts with
            // one of this loader's URLs.
            if (urlString.startsWith(url.toString())) {
                return this;
            }
        }
        return null;
    }

    /**
     * @see java.net.URLClassLoader#getResources(String)
     */
    @SuppressWarnings("unchecked")
    private void collectResources(String name, ArrayList<Enumeration<URL>> res, HashSet<ClassLoader> processedLoader) throws IOException {
        Collection<ClassLoader> values = classLoaders.values();
        for (ClassLoader loader : values) {
            // Each loader is collected only once, even when it is reachable through more than one
            // dependency path.
            if (!processedLoader.contains(loader)) {
                processedLoader.add(loader);
                if (loader instanceof DependencyClassLoader) {
                    ((DependencyClassLoader)loader).collectResources(name, res, processedLoader);
                } else {
                    res.add(loader.getResources(name));
                }
            }
        }
        // The loader's own resources come after those of its dependencies in the combined
        // enumeration.
        res.add(super.getResources(name));
    }

    private static Method getPermissions;
    private static boolean methodLooked;
    // the system class loader, used first for java.* and javax.* classes
    private static final ClassLoader systemLoader = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>()
    {
        public ClassLoader systemClassLoader() {
            return ClassLoader.getSystemClassLoader();
        }

        @Override
        public ClassLoader run() {
            return systemClassLoader();
        }
    });

    /**
     * {@inheritDoc}
     * <p>
     * If a security manager is present, the permissions are taken from the class loader of this class via reflection.
     */
    @Override
    protected PermissionCollection getPermissions(CodeSource codesource) {
        ClassLoader securityClassLoader = null;
        try {
            if (System.getSecurityManager() != null) {
                initGetPermissionsMethod();
                securityClassLoader = getClass().getClassLoader();
                if (getPermissions != null && securityClassLoader instanceof SecureClassLoader) {
                    // When the reflective call is possible, the permissions come from the loader
                    // of this class instead of this plugin's code source.
                    return (PermissionCollection)getPermissions.invoke(securityClassLoader, codesource);
                }
            }
            return super.getPermissions(codesource);
        } catch (Exception e) {
            LogManager.getConfigLogger().error(securityClassLoader);
            LogManager.getConfigLogger().error(e);
            return super.getPermissions(codesource);
        }
    }

    private void initGetPermissionsMethod() {
        // The flag is set before the lookup, so a failed lookup is never retried and
        // getPermissions stays null.
        if (!methodLooked) {
            methodLooked = true;
            // look up SecureClassLoader#getPermissions once and make it accessible
            Method getPermissionsMethod;
            try {
                getPermissionsMethod = SecureClassLoader.class.getDeclaredMethod("getPermissions", CodeSource.class);
                getPermissionsMethod.setAccessible(true);
            } catch (Exception e) {
                LogManager.getConfigLogger().warn(e);
                getPermissionsMethod = null;
            }
            getPermissions = getPermissionsMethod;
        }
    }

    /**
     * @param url url to add
     */
    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    @Override
    public String toString() {
        return getClass().getName() + "@" + pluginId;
    }
}
