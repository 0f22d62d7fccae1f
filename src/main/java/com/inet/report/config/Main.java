/*
 * Loads a Java-style properties file into shared in-memory tables, lets AWT dialogs edit them, and
 * writes the file back in its original layout. A read pass of loadProperties fills properties,
 * keyIndex (key to slot number) and valueList, whose slots all start as "###", meaning unchanged.
 * The option dialogs receive these same tables and store edits in the slots; "---" in a slot marks
 * a removal. A write pass re-parses the original bytes kept in configBytes and builds outputText:
 * keyOrder keys first, then the file's lines with edited values, then leftover dll and font alias
 * blocks. Save writes outputText to a "_temp" file, deletes the original and renames the temp file
 * over it.
 */
package com.inet.report.config;

import com.inet.report.Engine;
import com.inet.report.License;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.list.ObjectList;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Main class for the configuration tool<br>
 * Buttons: General Options -> Font/Layout options -> Logging settings <br>
 */
public class Main extends Frame implements ActionListener, KeyListener, WindowListener {
    /**
     * Path of the jar, read only to get the window icon; null when no jar was found, and set to
     * the config path by the two-argument constructor.
     */
    private String jarPath;
    /**
     * Properties file that is both read and rewritten; set by locateConfig or by a constructor
     * argument.
     */
    private String configPath;
    private String jarName = "CrystalClear.jar";
    private String propertiesName = "crystalclear.properties";
    private String iconName = "cc_16.gif";
    private Image iconImage;
    /**
     * Shared by loadIconFromJar (the jar) and readConfigFile (the properties file), so only one of
     * them may use it at a time.
     */
    private FileInputStream configInput = null;
    private FileOutputStream configOutput;
    /**
     * Key to value as read from the file; for dll and font alias keys the value is copied in only
     * at the end of the read pass.
     */
    private HashMap properties;
    /**
     * Keys built from dll alias lists (alias + "." + suffix) mapped to their value; "***" stands
     * in until the key's own line is read.
     */
    private HashMap aliasValues;
    /**
     * Key to slot in valueList; the write pass removes each entry as it writes it, so whatever is
     * left afterwards has not been written yet.
     */
    private HashMap keyIndex;
    /**
     * The ".dll" keys in file order; the write pass removes each one as it meets it, and an empty
     * list starts the flush of remaining dll keys.
     */
    private ObjectList dllList;
    /**
     * Same role as aliasValues, but for keys built from font alias lists with fontSuffixes.
     */
    private HashMap fontAliasValues;
    private ObjectList fontList;
    /**
     * Keys written at the very top of the output, before any line from the file; setLicenseKey
     * appends here when the key is new.
     */
    private ObjectList keyOrder;
    /**
     * One value per slot of keyIndex: "###" keeps the file's value, "---" drops the key, and any
     * other string replaces it.
     */
    private ObjectList valueList;
    /**
     * Raw file contents; both passes parse from these bytes, so a save compares edits against the
     * file as it was first read.
     */
    private byte configBytes[] = new byte[0];
    private byte[] iconBytes = new byte[0];
    private byte outputBytes[];
    /**
     * Output of the write pass; most lines end in "\r\n".
     */
    private StringBuffer outputText;
    /**
     * Each font alias expands to one key per suffix, e.g. alias "Arial" gives "Arial.fontname" and
     * "Arial.url0" through "Arial.url3".
     */
    private final String fontSuffixes[] = new String[]{"fontname", "url0", "url1", "url2", "url3"};
    /**
     * Each dll alias expands to one key per suffix here (eleven keys per alias), e.g. alias "x"
     * gives "x.driver", "x.url" and so on.
     */
    private final String dllSuffixes[] = new String[]{"driver", "driverLibrary", "url", "class", "properties", "alias",
            "supportsSQL92syntax", "supportsParenthesiseInJoin", "supportsWhere", "supportsOrderBy",
            "quoteLowerCase"};
    /**
     * Property name under which the license key is stored; public so callers can name the same
     * key.
     */
    public static final String LICENSEKEY = new String(new char[]{'l', 'i', 'c', 'e', 'n', 's', 'e', 'k', 'e', 'y'});

    // keys known to the configuration tool (no dlls or fonts)
    private String knownKeys[] = new String[]{LICENSEKEY, "listener.port", "MaxCacheSize", "MaxConcurrentRequests",
            "MaxActiveRequests", "MaxConnections", "ConnectionPoolTimeout", "PromptBehavior",
            "OnError_ExecuteSQL_WithoutSF", "EngineCacheTimeout", "LoginTimeout", "QueryTimeout",
            "formulaExpanderClass", "PropertyChecker", "requesthandler", "libDirectory", "LanguageResource",
            "DefaultFont.Name", "FontPath", "PdfAsianFontEncoding", "CompressedPDF", "hasGroupTree",
            "ReloadOnNewRequest", "default_Orientation", "default_PaperSize", "UseNativeFonts", "FontAutoScaling",
            "useClientLocale", "log.driver", "log.engine", "log.level", "log.file", "logData", "coreFile", "logData",
            "coreFile", "cache.type", "cache.db.url", "cache.db.username", "cache.db.password", "cache.db.driverclass",
            "cache.hd.root_directory", "cache.hd.sub_directory", "cluster.enabled", "cluster.port",
            "cluster.load_balancing_enabled", "cluster.load_reduction", "scheduler_config.enabled",
            "scheduler_config.addressfilter", "scheduler_cachefilter.enabled"
    };
    /**
     * Defaults shown in the About dialog when a system property cannot be read; replaced only in
     * the two-argument window constructor.
     */
    String javaVendor = "?";
    String javaVersion = "?";
    String javaVmInfo = "?";
    String javaCompiler = "?";
    String osName = "windows";
    /**
     * Selects the "fixed" font instead of "Arial" for every window and dialog.
     */
    boolean isUnixOs = false;
    /**
     * When true, Save, Cancel, exit messages and window closing only dispose windows instead of
     * calling System.exit.
     */
    boolean noExit = false;
    /**
     * Reused for every component; a fresh instance is created before each add so no earlier
     * setting carries over.
     */
    private GridBagConstraints layoutConstraints;
    /**
     * Buttons are matched by identity against the event source in actionPerformed and keyPressed.
     */
    private Button generalButton;
    private Button fontsButton;
    private Button loggingButton;
    private Button dataSourceButton;
    private Button cacheButton;
    private Button aboutButton;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Recreated on every showAboutDialog call.
     */
    private Dialog aboutDialog;
    private Button aboutOkButton;
    private Label versionLabel = new Label("Acme Crystal-Clear   Version:  " + Engine.getVersion());
    private Label copyrightLabel = new Label("Copyright(C) 2000-2006, Acme Corp");
    private Label websiteLabel = new Label("Website: http://www.acme.example/products/crystalclear");
    private Label supportLabel = new Label("Support:  support@acme.example");
    private Label vendorLabel;
    private Label versionNumberLabel;
    private Label compilerLabel;
    private Label vmInfoLabel;
    /**
     * Holds only the most recent message dialog; exitMode decides which of the two OK button
     * fields belongs to it.
     */
    private Dialog messageDialog;
    private Button messageCloseButton;
    private Button messageExitButton;
    /**
     * Shown by locateConfig when none of its search locations holds the properties file.
     */
    private Label fileNotFoundLabel = new Label("crystalclear.properties:  file not found !");
    private Label classPathLabel = new Label("Check your CLASSPATH !");
    /**
     * Write-pass phase flag: false while ".dll" keys are still expected in the file, true once the
     * last one is written and dll alias lines are being grouped; reset when dllAliases runs empty.
     */
    private boolean dllListDone = false;
    /**
     * Alias lists of the ".dll" keys written so far whose alias blocks have not yet been written.
     */
    private ObjectList dllAliases;
    private ObjectList fontAliases;
    /**
     * Alias lists of ".dll" keys written in the flush after the last file ".dll" line; their
     * blocks go to the end of the output.
     */
    private ObjectList removedDllAliases;
    /**
     * Values of ".fnt" keys written by collectFontEntries; an empty list at the end of the write
     * pass triggers another collection.
     */
    private ObjectList removedFontAliases;
    // das ist der Wert der aus dem Feld in der Maske geholt wird
    private String currentValue;

    /**
     * Reads the properties file without showing the dialog.
     */
    public Main() {
        // Runs the read pass only, with no window built, for callers that just query or set
        // values.
        locateConfig();
        try {
            boolean isConfigFileRead = readConfigFile();
            // Loading the empty byte array still creates empty tables, so getLicenseKey, getDll
            // and setLicenseKey work without a file; the IOException is then only logged by the
            // catch below.
            if( !isConfigFileRead ) {
                configBytes = new byte[0];
                loadProperties(new DataInputStream(new ByteArrayInputStream(configBytes)), true);
                throw new IOException( configPath + ": " + "file not found");
            }
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(configBytes));
            loadProperties(inStream, true);
        } catch( RuntimeException e1 ) {
            BaseUtils.printStackTrace(e1);
        } catch( IOException e1 ) {
            BaseUtils.printStackTrace(e1);
        }
    }

    /**
     * Reads the given properties file without showing the dialog.
     * @param configPath Pfad zur properties-Datei
     */
    public Main( String configPath ) {
        // Same as the no-argument constructor but skips locateConfig and reads the given path
        // directly.
        this.configPath = configPath;
        try {
            boolean isConfigFileRead = readConfigFile();
            if( !isConfigFileRead ) {
                configBytes = new byte[0];
                loadProperties(new DataInputStream(new ByteArrayInputStream(configBytes)), true);
                throw new IOException( this.configPath + ": " + "file not found");
            }
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(configBytes));
            loadProperties(inStream, true);
        } catch( RuntimeException e1 ) {
            BaseUtils.printStackTrace(e1);
        } catch( IOException e1 ) {
            BaseUtils.printStackTrace(e1);
        }
    }

    /**
     * Trage LicenseKey in properties ein und speichere die properties-Datei
     * @param licenseKey
     */
    public void setLicenseKey( String licenseKey  ) {
        // Forcing noExit means the check at the end returns, so this method never exits the VM.
        noExit = true;
        // setzen in properties
        int index;
        // An existing key keeps its place in the file: only its slot changes, and the write pass
        // writes the new value where the line stands.
        if( properties.containsKey(LICENSEKEY) ) {
            //ersetzen in valueList-eintrag
            index = ((Integer)keyIndex.get(LICENSEKEY)).intValue();
            valueList.set( licenseKey, index);
        } else {
            // z.B. bei neuer crystalclear.properties
            properties.put(LICENSEKEY, licenseKey);
            keyIndex.put(LICENSEKEY, new Integer(valueList.size()));
            valueList.add(licenseKey);
            keyOrder.add(LICENSEKEY);
        }
        try {
            // in eine Datei schreiben
            DataInputStream inStream2 = new DataInputStream(new ByteArrayInputStream(configBytes));
            // Write pass over the original bytes fills outputText with all current edits,
            // including any made through the dialogs.
            loadProperties(inStream2, false);

            // speichern der neuen Inhalt in crystalclear.properties
            outputBytes = outputText.toString().getBytes();

            // Writing to a temp file first means the original is deleted only after the new
            // contents are fully on disk.
            configOutput = new FileOutputStream(configPath + "_temp");
            configOutput.write(outputBytes);
            configOutput.flush();
            configOutput.close();
            // zurueckkopieren der temp-datei
            File origConfigFile = new File(configPath);
            origConfigFile.delete();
            File saveConfigFile = new File(configPath + "_temp");
            saveConfigFile.renameTo(new File(configPath) );
        } catch( RuntimeException e1 ) {
            BaseUtils.printStackTrace(e1);
        } catch( FileNotFoundException e1 ) {
            BaseUtils.printStackTrace(e1);
        } catch( IOException e1 ) {
            BaseUtils.printStackTrace(e1);
        }
        if( noExit ) {
            return;
        }
        System.exit(0);
    }

    /**
     * Holt LicenseKey aus properties
     * @return licenseKey
     */
    public String getLicenseKey() {
        // Returns the value as read, untrimmed; null when the file has no such key.
        if( properties.containsKey( LICENSEKEY ) ) {
            return (String) properties.get( LICENSEKEY );
        }
        return null;
    }

    /**
     * holt alle DllKeys aus properties
     * @return Vector
     */
    public Vector getDll() {
        // Reflects the last read pass; a write pass (save or setLicenseKey) removes entries from
        // dllList as it writes them, so call this before saving.
        return dllList.toVector();
    }

    /**
     * holt alle FontKeys aus properties
     * @return Vector
     */
    public Vector getFonts() {
        // Like getDll, the write pass empties fontList as it goes.
        return fontList.toVector();
    }

    /**
     * Constructor for Main Dialog
     * @param noExit if true, the tool does not exit the VM when closed
     */
    public Main( boolean noExit ) {
        // A null path makes the other constructor search for the file with locateConfig.
        this(noExit, null);
    }

    /**
     * Constructor for Main Dialog
     */
    public Main( boolean noExit, String configPath ) {
        // Collects platform details for the About dialog, finds and reads the file, then builds
        // and shows the main window.
        super("   Configuration");
        this.noExit = noExit;
        // System.getProperty can throw, for example a SecurityException; any failure leaves "?" in
        // the label instead.
        try {
            javaVendor = System.getProperty("java.vendor");
        } catch( Exception e1 ) {
            javaVendor = "?";
        }
        try {
            javaVersion = System.getProperty("java.version");
        } catch( Exception e1 ) {
            javaVersion = "?";
        }
        try {
            javaVmInfo = System.getProperty("java.vm.info");
        } catch( Exception e1 ) {
            javaVmInfo = "?";
        }
        try {
            javaCompiler = System.getProperty("java.compiler");
        } catch( Exception e1 ) {
            javaCompiler = "?";
        }
        try {
            // The lowercased name is matched by prefix, e.g. "Linux" becomes "linux" and matches
            // "lin"; a missing os.name throws and falls back to false.
            osName = System.getProperty("os.name").toLowerCase();
            // Linux, Unix, Solaris, AIX, HP-UX, Irix, OSF
            if( osName.startsWith("lin")
                || osName.startsWith("uni")
                || osName.startsWith("iri")
                || osName.startsWith("ai")
                || osName.startsWith("hp")
                || osName.startsWith("osf")
                || osName.startsWith("suno")) {
                isUnixOs = true;
            } else {
                isUnixOs = false;
            }
        } catch( Exception e1 ) {
            isUnixOs = false;
        }

        if( configPath == null ) {
            locateConfig();//(versucht die Datei crystalclear.properties im gleichen verzeichnis zu finden, in dem crystalclear.jar liegt)
        } else {
            this.configPath = configPath;
            // With an explicit path the icon lookup below reads that same file.
            this.jarPath = configPath;
        }
        try {
            // The icon is loaded only when a jar was found; otherwise the window keeps the default
            // icon.
            if( jarPath != null ) {
                configInput = new FileInputStream( jarPath );
                loadIconFromJar();
            }
            boolean isConfigFileRead = readConfigFile();
            // A missing or unreadable file skips buildUi, so no window appears and the exception
            // is only logged.
            if( !isConfigFileRead ) {
                throw new IOException( this.configPath + ": " + "file not found");
            }
            buildUi();
        } catch( RuntimeException e1 ) {
            BaseUtils.printStackTrace(e1);
        } catch( FileNotFoundException e1 ) {
            BaseUtils.printStackTrace(e1);
        } catch( IOException e1 ) {
            BaseUtils.printStackTrace(e1);
        }
    }

    /**
     * Sucht crystalclear.properties neben der jar-Datei, im Arbeitsverzeichnis
     * und im Classpath
     */
    private void locateConfig() {
        // Tries three places in order and stops at the first existing file: next to the jar
        // holding this class, the working directory, then each class path entry. Ends with an
        // exit-mode error message when all fail.
        File file = null;
        try {
            Class thisClass = getClass();
            String className = thisClass.getName();
            String classResourceName = className.replace('.', '/');
            classResourceName += ".class";
            // The class is looked up as a resource, e.g. "com/inet/report/config/Main.class", to
            // learn whether it was loaded from a jar.
            String classUrlString = ClassLoader.getSystemResource(classResourceName).toExternalForm();
            /* Check for Java 2 */
            int indexJava2 = -1;
            // Only these version prefixes enable the jar lookup; for any other value indexJava2
            // stays -1 and the first attempt is skipped.
            if( javaVersion.startsWith("1.2")
                    || javaVersion.startsWith("1.3")
                    || javaVersion.startsWith("1.4")
                    || javaVersion.startsWith("1.5")
                    ) {
                // can be -1 if running from IDE without jar-File
                indexJava2 = classUrlString.indexOf(".jar");
            }
            if( indexJava2 != -1 ) {
                // will remove the URL prefix up to the first '/'
                int idx1 = classUrlString.indexOf("/");
                jarPath = classUrlString.substring((idx1 + 1), classUrlString.length() );
                // will remove '!/com/inet/report/config/Main.class'
                int idx2 = jarPath.indexOf(".jar");
                jarPath = jarPath.substring(0, idx2 + 4);
                // ersten Versuch im gleichen Verzeichnis wie CrystalClear.jar
                String strippedJarPath = new File(jarPath).getAbsolutePath();
                // Cutting at the start of the file name leaves the jar's directory with its
                // trailing separator, to which the properties name is appended.
                String pathWithoutJarName = strippedJarPath.substring( 0, strippedJarPath.indexOf(new File(jarPath).getName() ) );
                configPath = pathWithoutJarName + propertiesName;
                file = new File( configPath );
                if( !file.exists() ) {
                    file = null;
                }
            }
        } catch( Exception e ) {
            file = null;
        }
        // zweiter versuch  im gleichen Verzeichnis
        if( file == null ) {
            String workingDirectory = System.getProperty("user.dir");
            String pathSeparator = File.separator;
            // Avoids a doubled separator when the working directory already ends in one, e.g. a
            // root directory.
            if( workingDirectory.endsWith( File.separator ) ) {
                pathSeparator = "";
            }
            // Suchpfad der crystalclear.jar (wird spaeter fuer das Fenstersymbol benoetigt)
            jarPath =  workingDirectory + pathSeparator + jarName;
            //testen auf existenz
            if( !new File(jarPath).exists() ) {
                jarPath = null;
            }
            // Suchpfad der crystalclear.properties
            configPath =  workingDirectory + pathSeparator + propertiesName;
            //testen auf existenz
            file = new File( configPath );
            if( !file.exists() ) {
                file = null;
            }
        }
        // dritter Versuch: suche im Classpath, z.B. wenn im IDE ausgefuehrt
        // wird
        if( file == null ) {
            String classPath = System.getProperty("java.class.path");
            if( classPath != null ) {
                String javaPathSeparator = System.getProperty("path.separator");
                String pathSeparator = File.separator;
                StringTokenizer classPathTokenizer = new StringTokenizer(classPath, javaPathSeparator, false);
                while( classPathTokenizer.hasMoreTokens() ) {
                    String token = classPathTokenizer.nextToken();
                    // token kann ein gesamter Pfad enthalten (->cut), oder z.B.
                    // '.' (Pwd)
                    if( token.endsWith(".zip") || token.endsWith(".jar") ) {
                        token = token.substring(0, token.lastIndexOf(pathSeparator) + 1);
                    }
                    if( token.endsWith(pathSeparator) ) {
                        configPath = token + propertiesName;
                    } else {
                        configPath = token + pathSeparator + propertiesName;
                    }
                    file = new File( configPath );
                    if( !file.exists() ) {
                        file = null;
                        continue;
                    }
                    // caution, is only necessary to check icon
                    jarPath = token + jarName;
                    if( !new File(jarPath).exists() ) {
                        jarPath = null;
                    }
                    break;
                }
            }
        }
        /* error (if not found) !!!*/
        if( file == null ) {
            // In exit mode, OK on this message calls System.exit unless noExit is set.
            showMessage( null, fileNotFoundLabel, classPathLabel, true);
            return;
        }
    }

    /**
     * Scans the jar's entries for the icon, appends its bytes in 512-byte chunks and rebuilds the
     * window icon after each chunk, so the last image holds the full data. Entry names are
     * converted to the platform separator before the suffix test. loadedIcons counts chunks read;
     * the scan stops after the entry only when exactly one chunk was read, otherwise it continues
     * through the remaining entries.
     */
    private void loadIconFromJar() throws IOException {
        ZipInputStream in = new ZipInputStream( configInput );
        int loadedIcons = 0;
        ZipEntry entry;
        while( ( entry = in.getNextEntry() ) != null ) {
            String entryName = entry.getName();
            String localizedEntryName = entryName.replace('/', File.separatorChar);
            //...suche nach eigentlichem Eintrag in der Zip-Datei
            if( localizedEntryName.endsWith(configPath) || localizedEntryName.endsWith(iconName) ) {
                byte[] buffer = new byte[512];
                int bytesRead;
                while( (bytesRead = in.read(buffer, 0, buffer.length)) != -1 ) {
                    if( localizedEntryName.endsWith(iconName) ) {
                        iconBytes = appendBytes( iconBytes, buffer, bytesRead);
                        iconImage = getToolkit().createImage(iconBytes);
                        if( iconImage != null ) {
                            setIconImage( iconImage );
                        }
                        ++loadedIcons;
                    }
                }
                in.closeEntry();
                if( loadedIcons == 1 ) {
                    break;
                }
            } else {
                in.closeEntry();
            }
        }
        in.close();
        configInput.close();
    }

    /**
     * Liest den Inhalt der angegebenen Propertie-File in den ByteArray<br>
     * um ihn spaeter in Stream umzuwandeln<br>
     */
    private boolean readConfigFile() throws IOException {
        // Reads the whole file into configBytes and reports failure by returning false, after
        // logging, instead of throwing; the callers raise their own IOException.
        try {
            File file = new File(configPath);
            configInput = new FileInputStream( file );
            int fileLength = (int) file.length();
            configBytes = new byte[ fileLength ];

            if( fileLength > 0 ) {
                int offset = 0, lengthRead = 0;
                // Reads until read returns 0 or -1, e.g. a 1000-byte file read as 600 then 400
                // bytes, then a read of length 0 returns 0 and ends the loop.
                do {
                    offset += lengthRead;
                    lengthRead = configInput.read( configBytes , offset, fileLength - offset );
                } while( lengthRead > 0 );
            }
            configInput.close();
        } catch( RuntimeException e1 ) {
            BaseUtils.printStackTrace(e1);
            return false;
        } catch( FileNotFoundException e1 ) {
            BaseUtils.printStackTrace(e1);
            return false;
        } catch( IOException e1 ) {
            BaseUtils.printStackTrace(e1);
            return false;
        }
        return true;
    }

    /**
     * Baut das Hauptfenster auf und zeigt es an
     */
    private void buildUi() {

        // Dialog als ganzes
        this.setBounds( 0, 0, 230, 470 );
        // Six option buttons fill column 1 in rows 0 to 5; Save and Cancel share a panel placed in
        // row 6.
        this.setResizable(false);
        this.setBackground( Color.lightGray );
        setLayout( new GridBagLayout() );
        if( isUnixOs ) {
            this.setFont( new Font("fixed", Font.PLAIN, 12 ) );
        } else {
            this.setFont( new Font("Arial", Font.PLAIN, 12 ) );
        }

        //"General Options"-Button
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 1;
        layoutConstraints.gridy = 0;
        layoutConstraints.weightx = 0.9;
        layoutConstraints.insets = new Insets(10, 25, 20, 25);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        generalButton = new Button("General Options");
        generalButton.addActionListener( this );
        // The key listener lets Enter trigger the button through keyPressed as well as a click.
        generalButton.addKeyListener( this );
        add( generalButton, layoutConstraints );
        //"Font/Layout"-Button
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 1;
        layoutConstraints.gridy = 1;
        layoutConstraints.insets = new Insets(15, 25, 20, 25);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        fontsButton = new Button("Fonts/Layout");
        fontsButton.addActionListener( this );
        fontsButton.addKeyListener( this );
        add( fontsButton, layoutConstraints );
        //"Logging"-Button
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 1;
        layoutConstraints.gridy = 2;
        layoutConstraints.insets = new Insets(15, 25, 20, 25);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        loggingButton = new Button("Logging");
        loggingButton.addActionListener( this );
        loggingButton.addKeyListener( this );
        add( loggingButton, layoutConstraints );
        //"Data Source Manager"-Button
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 1;
        layoutConstraints.gridy = 3;
        layoutConstraints.insets = new Insets(15, 25, 20, 25);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        dataSourceButton = new Button("Data Source Manager");
        dataSourceButton.addActionListener( this );
        dataSourceButton.addKeyListener( this );
        add( dataSourceButton, layoutConstraints );
        //"Cache"-Button
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 1;
        layoutConstraints.gridy = 4;
        layoutConstraints.insets = new Insets(15, 25, 20, 25);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        cacheButton = new Button("Cache / Cluster / Scheduler");
        cacheButton.addActionListener( this );
        cacheButton.addKeyListener( this );
        add( cacheButton, layoutConstraints );
        //"About"-Button
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 1;
        layoutConstraints.gridy = 5;
        layoutConstraints.insets = new Insets(15, 25, 20, 25);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        aboutButton = new Button("About");
        aboutButton.addActionListener( this );
        aboutButton.addKeyListener( this );
        add( aboutButton, layoutConstraints );

        // extra panel for bottom buttons
        Panel buttonPanel = new Panel();
        buttonPanel.setLayout( new GridBagLayout() );
        //"Save"-Button
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 1;
        layoutConstraints.weightx = 0.5;
        layoutConstraints.insets = new Insets(0, 20, 0, 10);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        saveButton = new Button("  Save  ");
        saveButton.addActionListener( this );
        buttonPanel.add( saveButton, layoutConstraints );
        //"Cancel"-Button
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 2;
        layoutConstraints.weightx = 0.5;
        layoutConstraints.insets = new Insets(0, 10, 0, 20);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        cancelButton = new Button("Cancel");
        cancelButton.addActionListener( this );
        buttonPanel.add( cancelButton, layoutConstraints );
        //add buttonpanel
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 1;
        layoutConstraints.gridy = 6;
        layoutConstraints.insets = new Insets(25, 25, 0, 25);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        add( buttonPanel, layoutConstraints );

        try {
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(configBytes));
            // The read pass runs here, after the buttons exist, so the tables are filled before
            // any option dialog can be opened.
            loadProperties( inStream, true );
            if( properties.containsKey(LICENSEKEY)) {
                String licenseKey = ((String) properties.get(LICENSEKEY)).trim();
                if( licenseKey.length() != 0 ) {
                    // A non-empty license key is passed to License.loadKeys before any dialog is
                    // shown.
                    License.loadKeys(licenseKey);
                }
            }
            cacheButton.setEnabled(true);
            if( noExit ) {
                // The cache dialog is offered only when the tool may exit the VM.
                cacheButton.setEnabled(false);
            }
        } catch( Exception e1 ) {
            BaseUtils.printStackTrace(e1);
        }
        addWindowListener( this );
        // The window listener added above routes closing through windowClosing.
        this.show();
    }

    /**
     * About-Dialog (on top of mainwindow)
     */
    private void showAboutDialog() {
        // About-Dialog
        aboutDialog = new Dialog( this, " About", true);
        aboutDialog.setBounds( 0, 0, 450, 350);
        aboutDialog.setResizable(false);
        aboutDialog.setBackground( Color.lightGray );
        aboutDialog.setLayout( new GridBagLayout() );
        if( isUnixOs ) {
            aboutDialog.setFont( new Font("fixed", Font.PLAIN, 12 ) );
        } else {
            aboutDialog.setFont( new Font("Arial", Font.PLAIN, 12 ) );
        }
        //"Version"-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 1;
        layoutConstraints.insets = new Insets(10, 0, 0, 0);
        aboutDialog.add( versionLabel, layoutConstraints );
        //Copyright-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 2;
        layoutConstraints.insets = new Insets(10, 0, 0, 0);
        aboutDialog.add( copyrightLabel, layoutConstraints );
        //Website-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 3;
        layoutConstraints.insets = new Insets(10, 0, 0, 0);
        aboutDialog.add( websiteLabel, layoutConstraints );
        //Support-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 4;
        layoutConstraints.insets = new Insets(10, 0, 0, 0);
        aboutDialog.add( supportLabel, layoutConstraints );

        //Java vendor-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 5;
        layoutConstraints.insets = new Insets(20, 0, 0, 0);
        // Platform labels are created anew each time, with the values gathered in the constructor.
        vendorLabel = new Label("Java vendor:  " + javaVendor );
        aboutDialog.add( vendorLabel, layoutConstraints );
        //Java version number-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 6;
        layoutConstraints.insets = new Insets(5, 0, 0, 0);
        versionNumberLabel = new Label("Java version number:  " + javaVersion );
        aboutDialog.add( versionNumberLabel, layoutConstraints );
        //Java compiler-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 7;
        layoutConstraints.insets = new Insets(5, 0, 0, 0);
        compilerLabel = new Label("Java compiler:  " + javaCompiler );
        aboutDialog.add( compilerLabel, layoutConstraints );
        //Java vm info-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 8;
        layoutConstraints.insets = new Insets(5, 0, 0, 0);
        vmInfoLabel = new Label("Java vm info:  " + javaVmInfo );
        aboutDialog.add( vmInfoLabel, layoutConstraints );

        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 10;
        layoutConstraints.insets = new Insets(20, 50, 20, 50);
        aboutOkButton = new Button("   OK   ");
        aboutOkButton.addActionListener( this );
        aboutOkButton.addKeyListener( this );
        aboutDialog.add( aboutOkButton, layoutConstraints );

        aboutDialog.addWindowListener( this );
        aboutDialog.setLocation( 50, 50 );
        aboutDialog.show();
    }


    /**
     * Message-Dialog (on top of main window)
     * @param title String
     * @param msg1 Label
     * @param msg2 Label
     * @param exitMode if true, the OK button exits the application
     */
    final void showMessage( String title, Label msg1, Label msg2, boolean exitMode ){
        // Null arguments fall back to an " Error" title, an "Error !" first line and an empty
        // second line.
        if( title == null ) {
            title = " Error";
        }// error = default
        // wenn kein Parameter angegeben wurde, werden Standardlables mit default-nachrichten gesetzt
        if( msg1 == null ) {
            msg1 = new Label( "Error !" );
        }
        if( msg2 == null ) {
            msg2 = new Label( );
        }
        getToolkit().beep();
        // message-Dialog
        messageDialog = new Dialog( this, title, true);
        messageDialog.setBounds( 0, 0, 280, 180);
        messageDialog.setResizable(false);
        messageDialog.setBackground( Color.lightGray );
        messageDialog.setLayout( new GridBagLayout() );
        if( isUnixOs ) {
            messageDialog.setFont( new Font("fixed", Font.PLAIN, 12 ) );
        } else {
            messageDialog.setFont( new Font("Arial", Font.PLAIN, 12 ) );
        }
        //Message-(1)-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 1;
        layoutConstraints.insets = new Insets(10, 0, 0, 0);
        messageDialog.add( msg1, layoutConstraints );
        //Message-(2)-Label
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 2;
        layoutConstraints.insets = new Insets(10, 0, 0, 0);
        messageDialog.add( msg2, layoutConstraints );
        // OK-Button
        layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 6;
        layoutConstraints.insets = new Insets(20, 50, 0, 50);
        // exitMode decides which field holds the button, and that field is what actionPerformed
        // and keyPressed test to decide whether to exit.
        if( exitMode == true ) {
            messageExitButton = new Button("   OK   ");
            messageExitButton.addActionListener( this );
            messageExitButton.addKeyListener( this );
            messageDialog.add( messageExitButton, layoutConstraints );
        } else {
            messageCloseButton = new Button("   OK   ");
            messageCloseButton.addActionListener( this );
            messageCloseButton.addKeyListener( this );
            messageDialog.add( messageCloseButton, layoutConstraints );
        }
        messageDialog.addWindowListener( this );
        messageDialog.setLocation( 50, 50 );
        messageDialog.show();
    }

    /**
     * Only keyPressed acts; release and typed events need nothing.
     */
    public void keyReleased( KeyEvent e ) {}

    public void keyTyped( KeyEvent e ) {}

    /**
     * Behandelt die Enter-Taste auf den Buttons
     */
    public void keyPressed( KeyEvent e ) {
        // Mirrors the click handling in actionPerformed for Enter on the focused button.
        Object srcObj = e.getSource();

        if( ( e.getKeyCode() == KeyEvent.VK_ENTER ) && (srcObj == aboutOkButton) ) {
            aboutDialog.dispose();
        } else if( ( e.getKeyCode() == KeyEvent.VK_ENTER ) && (srcObj == messageExitButton) ) {
            messageDialog.dispose();
            if( noExit ) {
                return;
            }
            System.exit(0);
        } else if( ( e.getKeyCode() == KeyEvent.VK_ENTER ) && (srcObj == messageCloseButton) ) {
            messageDialog.dispose();
        } else if( ( e.getKeyCode() == KeyEvent.VK_ENTER ) && (srcObj == aboutButton) ) {
            showAboutDialog();
        } else if( ( e.getKeyCode() == KeyEvent.VK_ENTER ) && (srcObj == generalButton) ) {
            // Maske im extra dialog fuer Generelle Optionen
            new GeneralOptionsDialog( this, properties, keyIndex, valueList, keyOrder, isUnixOs );
        } else if( ( e.getKeyCode() == KeyEvent.VK_ENTER ) && (srcObj == loggingButton) ) {
            // Maske im extra dialog fuer Logging
            new LoggingSettingsDialog( this, properties, keyIndex, valueList, keyOrder, isUnixOs );
        } else if( ( e.getKeyCode() == KeyEvent.VK_ENTER ) && (srcObj == dataSourceButton) ) {
            DataSourceConfigurationManager.openDataSourceManagerDialog( this, null );
        }
    }

    /**
     * ActionListener for Buttons
     */
    public void actionPerformed( ActionEvent e ) {
        // Every branch runs inside one catch, so a failing save or dialog is logged and the window
        // stays as it is.
        try {
            Object eventSource;
            // Save Button on first Window
            if( ( eventSource = e.getSource() ) == saveButton ) {
                // The window is disposed first; then the write pass rebuilds the file from the
                // original bytes plus the edits.
                dispose();
                DataInputStream inStream2 = new DataInputStream(new ByteArrayInputStream(configBytes));

                // outputText mit dem neuen Inhalt fuellen
                loadProperties( inStream2, false);

                // speichern der neuen Inhalt in crystalclear.properties
                outputBytes = outputText.toString().getBytes();

                configOutput = new FileOutputStream(configPath + "_temp");
                configOutput.write(outputBytes);
                configOutput.flush();
                configOutput.close();
                // zurueckkopieren der temp-datei
                File origConfigFile = new File(configPath);
                // A failed delete only logs a warning, and the rename is still attempted.
                boolean isOrigDeleted = origConfigFile.delete();
                if( !isOrigDeleted ) {
                    BaseUtils.warning( "update crystalclear.properties");
                }
                File saveConfigFile = new File(configPath + "_temp");
                saveConfigFile.renameTo(new File(configPath) );
                if( noExit ) {
                    return;
                }
                System.exit(0);

            // Cancel Button on first Window
            } else if( eventSource == cancelButton ) {
                // Cancel discards all edits; nothing is written.
                dispose();
                if( noExit ) {
                    return;
                }
                System.exit(0);
            // General Options Button on main Window
            } else if( eventSource == generalButton ) {
               // Maske im extra dialog fuer Generelle Optionen
               new GeneralOptionsDialog( this, properties, keyIndex, valueList, keyOrder, isUnixOs );

               // FontLayout Button on main Window
           } else if( eventSource == fontsButton ) {
               // Maske im extra dialog fuer Fonts/Layout
               new FontLayoutDialog( this, properties, keyIndex, valueList, keyOrder, isUnixOs );

            // logging on main Window
            } else if( eventSource == loggingButton ) {
                // Maske im extra dialog fuer Logging
                new LoggingSettingsDialog( this, properties, keyIndex, valueList, keyOrder, isUnixOs );

            // data source manager on main Window
            } else if( eventSource == dataSourceButton ) {
                DataSourceConfigurationManager.openDataSourceManagerDialog( this, null );

            // Cache Button on main Window
            } else if( eventSource == cacheButton ) {
               // Maske im extra dialog fuer Cache
               new ClusterCacheDialog( this, License.getClusterMode(), properties, keyIndex, valueList, keyOrder, isUnixOs );

            // About Button on main Window
            } else if( eventSource == aboutButton ) {
                showAboutDialog();

            // OK Button on about-dialog
            } else if( eventSource == aboutOkButton ) {
                aboutDialog.dispose();

            } else if( eventSource == messageExitButton ) {
                messageDialog.dispose();
                if( noExit ) {
                    return;
                }
                System.exit(0);
            // Close Button on message-dialog
            } else if( eventSource == messageCloseButton ) {
                messageDialog.dispose();
            }
        } catch( Exception e1 ) {
            BaseUtils.printStackTrace(e1);
        }
    }

    /**
     * Returns a new array holding all of first followed by the first sizeOfSecondArray bytes of
     * second, e.g. 512 + 100 bytes gives 612.
     */
    private static byte[] appendBytes( byte first[], byte second[],int sizeOfSecondArray ) {
        byte third[] = new byte[first.length + sizeOfSecondArray ];
        // erst first, dann die gelesenen Bytes aus second kopieren
        System.arraycopy(first, 0, third, 0, first.length);
        System.arraycopy(second, 0, third, first.length, sizeOfSecondArray);
        byte fourth[] = new byte[third.length];
        System.arraycopy(third, 0, fourth, 0, third.length);

       return fourth;
    }


    /**
     * readData true parses the bytes into fresh tables; false rebuilds outputText from the same
     * bytes plus the edits in valueList. A write pass empties keyIndex, dllList and fontList as it
     * goes, so a read pass must come before each write pass.
     */
    private synchronized void loadProperties( InputStream inStream, boolean readData ) throws IOException {
        // if true, read
        // if false, write/append
        if( readData == true ) {
            properties = new HashMap();
            aliasValues = new HashMap();
            fontAliasValues = new HashMap();
            keyIndex = new HashMap();
            dllList = new ObjectList();
            fontList = new ObjectList();
            removedFontAliases = new ObjectList();
            keyOrder = new ObjectList();
        } else {
            outputText = new StringBuffer();
            removedDllAliases = new ObjectList();
            dllListDone = false;
            dllAliases = new ObjectList();
            fontAliases = new ObjectList();
        }
        int keyValueIndex = 0;
        // ISO-8859-1 is the encoding that properties files use.
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "8859_1"));

        // zuerst die neu hinzugefuegten keys schreiben
        if( readData == false ) {
            // keyOrder keys leave keyIndex once written, so a later line with the same key is
            // dropped by the keyIndex check further down.
            for( int j = 0; j < keyOrder.size(); ++j) {
                String key = (String) keyOrder.get(j);
                int index = ((Number) keyIndex.get(key)).intValue();
                keyIndex.remove(key);
                currentValue = (String) valueList.get(index);
                outputText.append(key + "=" + currentValue + "\r\n");
            }
        }
        lines:
        while( true ) {// zeile fuer zeile
            String line = in.readLine();
            if( line == null ) {
                break;
            }
            // Blank lines are kept in the output so the file keeps its layout.
            if( line.length() == 0 && readData == false ) {// wenn Zeile leer, dann einfuegen einer Leerzeile
                outputText.append("\r\n");
            }
            if( line.length() > 0 ) {
                char firstChar = line.charAt(0);
                // Comment lines starting with '#' or '!' are copied in write mode and never
                // parsed.
                if( firstChar == '#' || firstChar == '!' ) {// Kommentarzeile
                    if( readData == false ) {
                        outputText.append(line + "\r\n");
                    }
                    continue;
                }
                // Joins continued lines: the trailing backslash is dropped and the next line's
                // leading whitespace removed, e.g. "a=1,\" followed by "   2" becomes "a=1,2"; end
                // of input appends nothing.
                while( isLineContinued(line) ) {// fortgesetzte Zeilen zusammensetzen
                    String nextLine = in.readLine();
                    if( nextLine == null ) {
                        nextLine = new String("");
                    }
                    String loppedLine = line.substring(0, line.length() - 1);// abschliessenden '\' entfernen
                    int startIndex = 0;
                    for( ; startIndex < nextLine.length(); ++startIndex ) {// fuehrende Leerzeichen der Folgezeile ueberspringen
                        if( " \t\r\n\f".indexOf(nextLine.charAt(startIndex)) == -1 ) {
                            break;
                        }
                    }
                    nextLine = nextLine.substring(startIndex, nextLine.length());
                    line = new String(loppedLine + nextLine);
                }
                int len = line.length();
                int keyStart;
                for( keyStart = 0; keyStart < len; ++keyStart ) {// Anfang des keys suchen
                    if( " \t\r\n\f".indexOf(line.charAt(keyStart)) == -1 ) {
                        break;
                    }
                }
                // A line of whitespace only is copied as is in write mode.
                if( keyStart == len ) {// nur Leerzeichen in der Zeile
                    if( readData == false ) {
                        outputText.append(line + "\n");
                    }
                    continue;
                }
                int valueStart;
                // The key ends at the first unescaped '=', ':' or whitespace; a backslash skips
                // the next character, so "a\=b=c" gives key "a\=b" with the escape kept.
                for( valueStart = keyStart; valueStart < len; ++valueStart ) {// Ende des keys suchen
                    char c = line.charAt(valueStart);
                    if( c == '\\' ) {// escapetes Zeichen ueberspringen
                        ++valueStart;
                    } else if( "=: \t\r\n\f".indexOf(c) != -1 ) {
                        break;
                    }
                }
                int keyEnd = valueStart;
                // Skips whitespace, at most one '=' or ':', then whitespace again, so "k = v",
                // "k:v" and "k v" all give key "k" and value "v".
                for( ; valueStart < len; ++valueStart ) {// Leerzeichen vor dem Trenner ueberspringen
                    if( " \t\r\n\f".indexOf(line.charAt(valueStart)) == -1 ) {
                        break;
                    }
                }
                if( valueStart < len ) {
                    if( "=:".indexOf(line.charAt(valueStart)) != -1 ) {// Trenner ueberspringen
                        valueStart = valueStart + 1;
                    }
                }
                for( ; valueStart < len; ++valueStart ) {// Leerzeichen vor dem value ueberspringen
                    if( " \t\r\n\f".indexOf(line.charAt(valueStart)) == -1 ) {
                        break;
                    }
                }
                String key = line.substring(keyStart, keyEnd);
                // A line holding only a key gets an empty value; trailing spaces of the value are
                // kept.
                String value = ( keyEnd < len ) ? line.substring(valueStart, len) : "";

                if( readData == true ) {
                    // Plain keys are not stored on reading; the write pass copies their lines
                    // verbatim.
                    if( isPlainKey(key) ) {
                        continue;
                    } else if( aliasValues.containsKey(key)) {
                        aliasValues.remove(key);
                        aliasValues.put(key, value);
                        continue;
                    } else if( fontAliasValues.containsKey(key)) {
                        fontAliasValues.remove(key);
                        fontAliasValues.put(key, value);
                        continue;
                    }
                    // A duplicate key shows an exit-mode message; if the tool does not exit, the
                    // later value overwrites the earlier one and gets a new slot.
                    if( properties.containsKey(key) ) {
                        String infoText = "key:  '" + key + "' multiple EXISTs !";
                        showMessage(null, new Label(infoText), new Label("REMOVE key in crystalclear.properties !"), true);
                    }
                    properties.put(key, value);
                    // Slots are numbered in reading order across ordinary and alias keys, e.g.
                    // "a.dll=x" gets slot 0, x.driver to x.quoteLowerCase get slots 1 to 11, and
                    // the next key gets 12.
                    keyIndex.put(key, new Integer(keyValueIndex++));

                    if( key.endsWith(".dll") ) {
                        dllList.add( key );
                        // The list is split at commas without trimming, so "x, y" yields the
                        // aliases "x" and " y".
                        String dllBlock[] = splitList(value);
                        dllBlocks:
                        for( int i = 0; i < dllBlock.length; i++ ) {
                            for( int j = 0; j < dllSuffixes.length ; j++ ) {
                                // key is reused for the generated names, so after a ".dll" line it
                                // no longer ends in ".fnt" and the font branch below is skipped.
                                key = (dllBlock[i] + "." + dllSuffixes[j]);
                                if( aliasValues.containsKey(key) ) {
                                    String infoText = "alias:  '" + dllBlock[i] + "' multiple EXISTs !";
                                    showMessage(null, new Label(infoText), new Label("CHANGE alias in crystalclear.properties !"), true);
                                    // A clash stops expanding the rest of this line's aliases; the
                                    // font branch instead abandons the whole line.
                                    break dllBlocks;
                                }
                                aliasValues.put(key, "***");// Platzhalter, bis der Wert des Aliases gelesen wird
                                keyIndex.put(key, new Integer(keyValueIndex++));
                            }
                        }
                    }
                    if( key.endsWith(".fnt") ) {
                        fontList.add( key );
                        String fontBlock[] = splitList(value);
                        for( int i = 0; i < fontBlock.length; i++ ) {
                            for( int j = 0; j < fontSuffixes.length ; j++ ) {
                                key = (fontBlock[i] + "." + fontSuffixes[j]);
                                if( fontAliasValues.containsKey(key) ) {
                                    String infoText = "alias:  '" + fontBlock[i] + "' multiple EXISTs !";
                                    showMessage(null, new Label(infoText), new Label("CHANGE alias in crystalclear.properties !"), true);
                                    continue lines;
                                }
                                fontAliasValues.put(key, "***");// Platzhalter, bis der Wert des Aliases gelesen wird
                                keyIndex.put(key, new Integer(keyValueIndex++));
                            }
                        }
                    }
                } else {
                    // Unmanaged keys keep their exact original line, spacing and escapes included.
                    if( isPlainKey(key) ) {
                        outputText.append(line + "\r\n");
                        continue;
                    }
                    // A key missing from keyIndex was either already written or never recorded, so
                    // its line is dropped.
                    if( !keyIndex.containsKey(key) ) {
                        continue;
                    }
                    keyValueIndex = ((Number) keyIndex.get(key)).intValue();
                    currentValue = (String) valueList.get(keyValueIndex);
                    // wenn aus der Config entfernt wurden, duerfen diese nicht
                    // in die Textausgabe uebernommen werden
                    if( currentValue.equals("---") && !key.endsWith(".dll") && !key.endsWith(".fnt") ) {
                        keyIndex.remove(key);
                        continue;
                    }
                    boolean doNextKey = false;
                    // Before the last file ".dll" line every managed key is written here, which is
                    // why the font branch below writes its key only when dllListDone is set.
                    if( !dllListDone ) {
                        if( !currentValue.equals("---")) {
                            if( currentValue.equals("###") ) {
                                outputText.append(key + "=" + value + "\r\n");
                            } else {
                                outputText.append(key + "=" + currentValue + "\r\n");
                            }
                        }
                        // #################################
                        // BEHAND DLL-KEYS
                        // #################################
                        if( key.endsWith(".dll") ) {
                            if( !currentValue.equals("---") ) {
                                if( currentValue.equals("###") ) {
                                    dllAliases.add(value);
                                } else {
                                    dllAliases.add(currentValue);
                                }
                            }
                            // value wird zum alias, sprich Dll-Entry kann entfernt werden
                            dllList.removeElement(key);
                            keyIndex.remove(key);
                            doNextKey = true;
                            // After the last ".dll" line in the file, any ".dll" keys still in
                            // keyIndex are written here and their alias lists saved for blocks at
                            // the end of the output.
                            if( dllList.isEmpty() ) {
                                removedDllAliases = new ObjectList();
                                // restliche dll-keys schreiben
                                synchronized (keyIndex) {
                                    Iterator i = keyIndex.keySet().iterator();
                                    while( i.hasNext() ) {
                                        key = (String) i.next();
                                        if( key.endsWith(".dll") ) {
                                            keyValueIndex = ((Number) keyIndex.get(key)).intValue();
                                            i.remove();
                                            currentValue = (String) valueList.get(keyValueIndex);
                                            if( currentValue.equals("###") || currentValue.equals("---") ) {
                                                continue;
                                            }
                                            removedDllAliases.add(currentValue);
                                            outputText.append(key + "=" + currentValue + "\r\n");
                                        }
                                    }
                                }
                                dllListDone = true;
                            }
                        }
                    }

                    if( doNextKey ) {
                        continue;
                    }
                    // In the alias phase a key without a dot cannot be an alias entry and is
                    // written directly.
                    if( dllListDone && !key.endsWith(".fnt") && key.indexOf(".") == -1 ) {
                        outputText.append(key + "=" + ( currentValue.equals("###") ? value : currentValue ) + "\r\n");
                        continue;
                    }
                    // #################################
                    // BEHAND ALIAS-KEYS DER DLLS
                    // #################################
                    int keyPos = -1;
                    // The text before the first dot is matched against each pending alias list,
                    // e.g. "x.driver" against "x,y"; a match removes "x,y" from dllAliases and
                    // writes every suffix key of both x and y at this point.
                    if( dllListDone && !key.endsWith(".fnt") && (keyPos = key.indexOf(".")) != -1 ) {
                        String config = key.substring(0, keyPos);
                        String alias = "";
                        for (int j = 0; j < dllAliases.size(); j++) {
                            String candidate = (String) dllAliases.get(j);
                            String[] blocks = splitList( candidate );
                            for (int i = 0; i < blocks.length; i++) {
                                if( config.equals( blocks[i] ) ) {
                                    alias = candidate;
                                    break;
                                }
                            }
                            if( alias.length() != 0 ) {
                                break;// alias gefunden, aussprung aus der schleife
                            }
                        }
                        if( alias.length() != 0 ) {
                            dllAliases.removeElement(alias);
                        }
                        // Once all pending alias lists are used up, the pass returns to the first
                        // phase for the remaining lines.
                        if( dllAliases.isEmpty() ) {
                            dllListDone = false;
                        }
                        // Without a match the key is no dll alias entry, so it is written on its own.
                        if( alias.length() == 0 ) {
                            outputText.append(key + "=" + ( currentValue.equals("###") ? value : currentValue ) + "\r\n");
                            continue;
                        }
                        String aliasList[] = splitList( alias );
                        for( int i = 0; i < aliasList.length; i++ ) {
                            for( int j = 0; j < dllSuffixes.length ; j++ ) {
                                key = (aliasList[i] + "." + dllSuffixes[j]);
                                if( keyIndex.containsKey(key) ) {
                                    keyValueIndex = ((Number) keyIndex.get(key)).intValue();
                                    keyIndex.remove(key);
                                    currentValue = (String) valueList.get(keyValueIndex);
                                    // An unchanged entry takes its value from the file; a "***"
                                    // there means no line for it was read, so it is skipped.
                                    if( currentValue.equals("###") ) {// nicht veraendert, Wert aus der Datei nehmen
                                        if( aliasValues.containsKey(key) ) {
                                            currentValue = (String) aliasValues.get(key);
                                            if( currentValue.equals("***") ) {
                                                continue;
                                            }
                                        }
                                    } else if( currentValue.length() == 0 ) {
                                        continue;
                                    } else if( currentValue.equals("---") ) {
                                        continue;
                                    } else if( currentValue.equals("***") ) {
                                        continue;
                                    }
                                    outputText.append(key + "=" + currentValue + "\r\n");
                                }
                            }
                        }
                    }

                    // #################################
                    // BEHAND FONT-KEYS
                    // #################################
                    if( key.endsWith(".fnt") ) {
                        if( currentValue.equals("---") ) {
                            writeFontEntries(value);
                        } else if( currentValue.equals("###") ) {
                            if( dllListDone ) {
                                outputText.append(key + "=" + value + "\r\n");
                            }
                            writeFontEntries(value);
                        } else {
                            if( dllListDone ) {
                                outputText.append(key + "=" + currentValue + "\r\n");
                            }
                            writeFontEntries(currentValue);
                        }
                        if( keyIndex.containsKey(key) ) {
                            keyIndex.remove(key);
                        }
                        fontList.removeElement(key);
                        // After the last file ".fnt" line, collectFontEntries writes any remaining
                        // ".fnt" keys.
                        if( fontList.isEmpty() ) {
                            collectFontEntries();
                        }
                    }
                    continue;
                }
            }
        }

        in.close();
        if( readData == true ) {
            // Werte der Aliases in die properties uebernehmen
            synchronized(keyIndex) {
                for( String aliasKey : (Set<String>) keyIndex.keySet() ) {
                    if( aliasValues.containsKey(aliasKey) ) {
                        String aliasValue = (String) aliasValues.get(aliasKey);
                        properties.put(aliasKey, aliasValue);
                    }
                    if( fontAliasValues.containsKey(aliasKey) ) {
                        String aliasValue = (String) fontAliasValues.get(aliasKey);
                        properties.put(aliasKey, aliasValue);
                    }
                }
            }
            // alle Werte mit "###" (unveraendert) vorbelegen
            valueList = new ObjectList(keyValueIndex);
            for (int k = 0; k < keyValueIndex; k++) {
                valueList.add("###");
            }
        } else {
            //aliases der dlls und fonts
            for (int j = 0; j < dllAliases.size(); j++) {
                writeDllAliasEntries( (String) dllAliases.get(j) );
            }
            for (int j = 0; j < removedDllAliases.size(); j++) {
                writeDllAliasEntries( (String) removedDllAliases.get(j) );
            }
            // Runs the font collection if it has not produced aliases yet; running it again writes
            // nothing new, because it removes each ".fnt" key it visits.
            if( removedFontAliases.isEmpty() ) {
                collectFontEntries();
            }
            for (int j = 0; j < fontAliases.size(); j++) {
                writeFontAliasEntries( (String) fontAliases.get(j) );
            }
            for (int j = 0; j < removedFontAliases.size(); j++) {
                writeFontAliasEntries( (String) removedFontAliases.get(j) );
            }
        }
    }

    /**
     * Counts trailing backslashes: an odd count continues the line, e.g. "a\" gives 1 and true,
     * "a\\" gives 2 and false because the pair is an escaped backslash; an empty line gives 0 and
     * false.
     */
    private static boolean isLineContinued( String line ) {
        int slashCount = 0;
        int index = line.length() - 1;
        while( index >= 0 && line.charAt(index--) == '\\' ) {
            slashCount++;
        }
        if( slashCount % 2 == 1) {
            return true;// ungerade Anzahl: die Zeile wird fortgesetzt
        }
        return false;
    }

    /**
     * Writes one block for a dll alias list, starting with a blank line; each suffix key still in
     * keyIndex is removed, and only edited, non-empty values are written.
     */
    private void writeDllAliasEntries(String alias) {
        outputText.append("\r\n");
        String dllBlock[] = splitList(alias);
        for( int i = 0; i < dllBlock.length; i++ ) {
            for( int j = 0; j < dllSuffixes.length; j++ ) {
                String key = (dllBlock[i] + "." + dllSuffixes[j]);
                if( keyIndex.containsKey(key) ) {
                    int keyValueIndex = ((Number) keyIndex.get(key)).intValue();
                    keyIndex.remove(key);
                    currentValue = (String) valueList.get(keyValueIndex);
                    if( currentValue.equals("###") || currentValue.equals("---") ) {
                        // fuer den alias nicht uebernehmen
                    } else if( currentValue.equals("***") ) {
                        // fuer den alias nicht uebernehmen (der hat sich nur
                        // beim parsen aufgespannt)
                    } else if( currentValue.length() == 0 ) {
                        // kann bei partiellem alias loeschen vorkommen
                    } else {
                        outputText.append(key + "=" + currentValue + "\r\n");
                    }
                }
            }
        }
    }

    /**
     * Writes the suffix keys of a single font name; unchanged entries take the file's value unless
     * it is still the "***" placeholder.
     */
    private void writeFontEntries(String alias) {
        String key;
        String fontName = alias;
        for( int j = 0; j < fontSuffixes.length; j++ ) {
            key = (fontName + "." + fontSuffixes[j]);
            if( keyIndex.containsKey(key)) {
                int keyValueIndex = ((Number) keyIndex.get(key)).intValue();
                keyIndex.remove(key);
                currentValue = (String) valueList.get(keyValueIndex);
                if( currentValue.equals("###") ) {
                    // nicht veraendert, Wert aus der Datei nehmen
                    if( fontAliasValues.containsKey(key)) {
                        currentValue = (String) fontAliasValues.get(key);
                        if( currentValue.equals("***") ) {
                            continue;
                        }
                    }
                } else if( currentValue.equals("---") ) {
                    continue;
                } else if( currentValue.equals("***") ) {
                    continue;
                } else if( currentValue.length() == 0 ) {
                    continue;
                }
                // Backslashes become forward slashes, e.g. "C:\fonts\a.ttf" is written as
                // "C:/fonts/a.ttf".
                currentValue = currentValue.replace('\\', '/');
                outputText.append(key + "=" + currentValue + "\r\n");
            }
        }
    }
    /**
     * Like writeDllAliasEntries for font lists, with a blank line after each alias and backslashes
     * turned into forward slashes.
     */
    private void writeFontAliasEntries(String alias) {
        outputText.append("\r\n");
        String fontBlock[] = splitList(alias);
        String key = "";
        for( int i = 0; i < fontBlock.length; i++ ) {
            for( int j = 0; j < fontSuffixes.length; j++ ) {
                key = (fontBlock[i] + "." + fontSuffixes[j]);
                if( keyIndex.containsKey(key)) {
                    int keyValueIndex = ((Number) keyIndex.get(key)).intValue();
                    keyIndex.remove(key);
                    currentValue = (String) valueList.get(keyValueIndex);
                    if( currentValue.equals("###") || currentValue.equals("---") ) {
                        // fuer den alias nicht uebernehmen
                    } else if( currentValue.equals("***") ) {
                        // fuer den alias nicht uebernehmen (der hat sich nur
                        // beim parsen aufgespannt)
                    } else if( currentValue.length() == 0 ) {
                        // kann bei partiellem alias loeschen vorkommen
                    } else {
                        currentValue = currentValue.replace('\\', '/');
                        outputText.append(key + "=" + currentValue + "\r\n");
                    }
                }
            }
            outputText.append("\r\n");
        }
    }

    /**
     * Prueft, ob der key von diesem Tool nicht verwaltet wird und
     * unveraendert uebernommen werden muss
     * @param key
     * @return true fuer unbekannte keys
     */
    private boolean isPlainKey( String key ) {
        // The tests are plain suffix matches, so "proxy.url" or a key ending in "dll" without a
        // dot also count as managed.
        if( key.endsWith("dll") || key.endsWith("fnt") ) {
            return false;
        }
        for( int i = 0; i < dllSuffixes.length; i++ ) {
            if( key.endsWith(dllSuffixes[i]) ) {
                return false;
            }
        }
        for( int i = 0; i < fontSuffixes.length; i++ ) {
            if( key.endsWith(fontSuffixes[i]) ) {
                return false;
            }
        }
        for( int i = 0; i < knownKeys.length; i++ ) {
            if( key.equals(knownKeys[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     *  Teilt einen String an den Kommas in ein Array auf.
     *
     * @param       list String, zu teilender String
     * @return      Array mit zugeschnittenen Feldern
     */
    static String[] splitList(String list) {
        // Splits at every comma without trimming, e.g. "a,b,,c" gives ["a","b","","c"] and ""
        // gives [""].
        String seperator = ",";                  // trennzeichen.
        int ii = 0;
        int jj = 0;
        ObjectList strList = new ObjectList();
        while (0 <= (jj = list.indexOf(seperator, ii))) {                 // solange noch vorkommen des zeichens.
            strList.add(list.substring(ii, jj));
            ii = jj + 1;
        }
        strList.add(list.substring(ii));                // rest hinzufuegen.
        String[] result = new String[strList.size()];
        strList.toArray(result);
        return result;
    }

    /**
     * Schreibt die restlichen font-keys und merkt sich deren Werte als Aliases
     */
    private void collectFontEntries() {
        // Writes every ".fnt" key still in keyIndex whose value was edited, and records that value
        // so writeFontAliasEntries can write its block at the end.
        removedFontAliases  = new ObjectList();
        synchronized (keyIndex) {
            // Entries are removed through the iterator, so the key set may change while it is
            // walked.
            Iterator i = keyIndex.keySet().iterator();
            while( i.hasNext() ) {
                String key = (String) i.next();
                if( !key.endsWith(".fnt") ) {
                    continue;
                }
                int keyValueIndex = ((Number) keyIndex.get(key)).intValue();
                i.remove();
                currentValue = (String) valueList.get(keyValueIndex);
                if( currentValue.equals("###") || currentValue.equals("---") ) {
                    continue;
                }
                currentValue = currentValue.replace('\\', '/');
                removedFontAliases.add(currentValue);
                outputText.append(key + "=" + currentValue + "\r\n");
            }
        }
    }

    /**
     * Disposes whichever window is closing; only the main window or an exit-mode message goes on
     * to exit the VM, and then only when noExit is false.
     */
    public void windowClosing( WindowEvent e ) {
        Window window  = (Window)e.getSource();
        window.dispose();
        // Closing the message window counts as exit when messageExitButton has been set by an
        // exit-mode message.
        if( window.equals(messageDialog) && messageExitButton != null ) {
            if( noExit ) {
                return;
            }
            System.exit(0);
        }
        // Hauptfenster geschlossen: Anwendung beenden
        if( window instanceof Main ) {
            if( noExit ) {
                return;
            }
            System.exit(0);
        }
    }

    /**
     * Other window events need no handling.
     */
    public void windowActivated( WindowEvent e ) {}
    public void windowDeactivated( WindowEvent e ) {}

    public void windowOpened( WindowEvent e ) {} public void windowClosed( WindowEvent e ) {} public void windowIconified( WindowEvent e ) {} public void windowDeiconified( WindowEvent e ) {}

    public static void main(String[] args) throws Exception {
        // Started from the command line with noExit false, so Save, Cancel and closing the window
        // end the VM.
        new Main(false);
    }
}
