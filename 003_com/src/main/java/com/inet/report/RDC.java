package com.inet.report;

import com.inet.lib.util.IOFunctions;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.font.FontUtil;
import com.inet.report.parser.CopyStore;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportXmlHandler;
import com.inet.report.translation.TranslationsFactory;
import com.inet.report.util.ColorUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.EventListener;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Static helpers for creating, loading and saving {@link Engine} instances.
 */
public class RDC implements Serializable {

  private static final URL defaultFileUrl;

  static {
    URL fileUrl = null;
    try {
      // Built once so loadEngine can use it when no location is given; if the URL cannot be built
      // it stays null.
      fileUrl = new URL("file://");
    } catch (MalformedURLException e) {
      BaseUtils.printStackTrace(e);
    } finally {
      defaultFileUrl = fileUrl;
    }
  }

  /**
   * The serial version of this class
   */
  private static final long serialVersionUID = -7299948145623704228L;

  public interface MsgListener {

    public static final int CANCEL = 0;
    public static final int NO = 1;
    public static final int YES = 2;

    int query(String msg);

  }

  public static class FieldsRefreshEvent {

    Field field;

    int cause;

    Engine engine;

    public static final int ADD = 0;

    public static final int DELETE = 1;

    public static final int UPDATE = 2;

    public static final int UPDATE_ALL = 3;

    FieldsRefreshEvent(Engine engine, Field field, int cause) {
      this.engine = engine;
      this.cause = cause;
      this.field = field;
    }

    private static final String[] causeNames = { "ADD", "DEL", "UPD", "ALL" };

    public Engine getEngine() {
      return engine;
    }

    public Field getField() {
      return field;
    }

    public int getCause() {
      return cause;
    }

    /**
     * @return a string identifying the event and its attributes
     */
    public String paramString() {
      // cause must be 0 to 3, otherwise the name lookup throws ArrayIndexOutOfBoundsException.
      return (getClass().getName() + '[' + getField() + ',' + causeNames[getCause()] + ']');
    }

  }

  public interface FieldsRefreshListener extends EventListener {

    void refresh(FieldsRefreshEvent e);
  }

  public interface ElementRemoveListener {

    public void remove(Element element);
  }

  private RDC() {
  }

  public static Engine createMailingLabel(Engine engine, int labW, int labH, int rowSpc,
                                          int colSpc, boolean landscape, Vector fields) throws ReportException {
    ReportRenderer ReportRenderer = engine.reportContext;
    ReportRenderer.getReportProperties().landscape = landscape;
    ReportRenderer.getReportProperties().useCustomLabel = true;
    ReportRenderer.getReportProperties().labelName = "User-Defined Label";
    ReportRenderer.getReportProperties().labelType = "User-Defined Label";
    ReportRenderer.getReportProperties().labelHeight = labH;
    ReportRenderer.getReportProperties().labelWidth = labW;
    ReportRenderer.getReportProperties().labelRows = rowSpc;
    ReportRenderer.getReportProperties().labelSpacing = colSpc;

    Area detail = ReportRenderer.getArea("D");
    Section detSection = null;

    for (int i = 0; i < fields.size(); i++) {
      Field f = (Field) fields.elementAt(i);
      // Every field gets the same height: half the column spacing is taken off the label height
      // and the rest is split evenly, e.g. labH 1440, colSpc 200, 3 fields gives (1440 - 100) / 3
      // = 446. An empty vector skips the loop and leaves the detail area unchanged.
      int h = (labH - colSpc / 2) / fields.size();

      // The first field reuses the existing first detail section; every further field gets its own
      // new section, so the detail area ends up with one section per field.
      if (i == 0) {
        detSection = detail.getSection(0);
        detSection.addFieldElement(f, 0, 0, labW, h);
        detSection.setWidth(ReportRenderer.getReportProperties().getPaperWidth());
      } else {
        detSection = detail.addSection();
        detSection.setWidth(ReportRenderer.getReportProperties().getPaperWidth());
        detSection.addFieldElement(f, 0, 0, labW, h);
      }
    }
    return engine;
  }

  public static Engine createEmptyEngine() {
    return createEmptyEngine("java");
  }

  @Deprecated
  public static URL getCrystalClearPropertyPath() throws ReportException {
    EngineUtils.refreshConfiguration();
    return null;
  }

  public final static Font getFont(String name, int style, int size) {
    return FontUtil.getFont(name, style, size);
  }

  /**
   * A permutation of the special field kinds 0 to 26; each kind appears exactly once.
   */
  static final int[] fieldKindOrder = new int[] { 0, 1, 2, 3, 4, 5, 13, 17, 14, 15, 6, 7, 8, 9, 10, 11, 12, 16,
          18, 19, 20, 21, 22, 23, 24, 25, 26 };

  // kinds of the special fields created by initSpecialFields, by index
  final static int[] specialFieldKinds = new int[] { 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 6, 8, 9, 17, 7,
          18, 19, 20, 21, 22, 23, 24, 25, 26 };

  static void initDefaultAreas(Engine engine) {
    ReportRenderer ReportRenderer1 = engine.reportContext;

    try {
      String orientation = EngineUtils.configuration.get("default_Orientation", "1");
      int paperSize = Integer.parseInt(EngineUtils.configuration.get("default_PaperSize", "9"));
      ReportRenderer1.getReportProperties().setPaperSize(Integer.parseInt(orientation), paperSize);
    } catch (Throwable ex) {
      BaseUtils.info("Could not read default paper size from the Sample Reports configuration.");
    }

    try {
      ReportRenderer1.getSummaryInfo().setCreated(new Date(System.currentTimeMillis()));

      ReportRenderer1.groupTree = null;
      // Three groups are created, each with its own area types; the third group gets a header area
      // only and no footer.
      ReportRenderer1.setGroups(new Group[3]);
      Group[] groups = engine.reportContext.getGroups();
      groups[0] = new Group(ReportRenderer1);
      groups[0].setAreaType(24);

      groups[1] = new Group(ReportRenderer1);
      groups[1].setAreaType(27);

      groups[2] = new Group(ReportRenderer1);
      groups[2].setAreaType(33);

      Area a = null;
      ReportRenderer1.groupHeader1 = new Area(25, ReportRenderer1);
      ReportRenderer1.groupFooter1 = new Area(26, ReportRenderer1);
      ReportRenderer1.groupHeader2 = new Area(28, ReportRenderer1);
      ReportRenderer1.groupFooter2 = new Area(29, ReportRenderer1);
      ReportRenderer1.groupHeader3 = new Area(34, ReportRenderer1);

      groups[0].header = ReportRenderer1.groupHeader1;
      groups[0].footer = ReportRenderer1.groupFooter1;
      groups[1].header = ReportRenderer1.groupHeader2;
      groups[1].footer = ReportRenderer1.groupFooter2;
      groups[2].header = ReportRenderer1.groupHeader3;

      // Runs after the group areas exist and before sections are added, so the special fields and
      // references are set up on the finished area layout.
      resetEngineState(engine);

      // Each area receives one section that spans the printable width between the left and right
      // margins.
      for (int i = 0; i < engine.getAreaCount(); i++) {
        a = engine.getArea(i);
        if (a != null) {
          Section s = a.addSection();
          s.x = ReportRenderer1.getReportProperties().getMarginLeft();
          s.width = ReportRenderer1.getReportProperties().getPaperWidth()
                  - ReportRenderer1.getReportProperties().getMarginRight()
                  - ReportRenderer1.getReportProperties().getMarginLeft();
        }
      }
    } catch (Throwable t) {
      BaseUtils.printStackTrace(t);
    }
  }

  /**
   * Unlike initDefaultAreas, only two groups are created and the sections get no position or
   * width; the reportRenderer argument is not used.
   */
  static void initAreas(Engine engine, ReportRenderer reportRenderer) {
    try {
      ReportRenderer ReportRenderer1 = engine.getCurrentContext();

      ReportRenderer1.groupTree = null;
      ReportRenderer1.setGroups(new Group[2]);
      Group[] groups = ReportRenderer1.getGroups();
      groups[0] = new Group(ReportRenderer1);
      groups[0].setAreaType(27);

      groups[1] = new Group(ReportRenderer1);
      groups[1].setAreaType(33);

      Area a = null;
      ReportRenderer1.groupHeader2 = new Area(28, ReportRenderer1);
      ReportRenderer1.groupFooter2 = new Area(29, ReportRenderer1);
      ReportRenderer1.groupHeader3 = new Area(34, ReportRenderer1);

      groups[0].header = ReportRenderer1.groupHeader2;
      groups[0].footer = ReportRenderer1.groupFooter2;
      groups[1].header = ReportRenderer1.groupHeader3;

      // The loop runs two indices past getAreaCount(), and null areas are skipped.
      for (int i = 0; i < engine.getAreaCount() + 2; i++) {
        a = engine.getArea(i);
        if (a != null) {
          a.addSection();
        }
      }

      resetEngineState(engine);

      // Keeps sortFields non-null for callers that iterate it, although resetEngineState has
      // already set an empty array.
      if (ReportRenderer1.sortFields == null) {
        ReportRenderer1.sortFields = new SortField[0];
      }
    } catch (Throwable t) {
      BaseUtils.printStackTrace(t);
    }
  }

  static void resetEngineState(Engine engine) throws Exception {

    engine.reportContext.getReportProperties().setFormatVersion(8);

    // Set some default properties for the actual engine. These will
    // be used when saving a newly constucted report.

    engine.reportContext.reportUrl = new URL("file://");
    engine.setErrorMsg(null);

    initSpecialFields(engine);

    // Six prompt flags and two prompt values are created, all cleared.
    engine.reportContext.getPromptState().setPromptFlags(new boolean[6]);
    for (int i = 0; i < engine.reportContext.getPromptState().getPromptFlags().length; i++) {
      engine.reportContext.getPromptState().getPromptFlags()[i] = false;
    }

    engine.reportContext.getPromptState().setPromptValues(new String[2]);
    engine.reportContext.getPromptState().getPromptValues()[0] = null;
    engine.reportContext.getPromptState().getPromptValues()[1] = null;

    engine.reportContext.sortFields = new SortField[0];

    engine.reportContext.getSummaryInfo().setLastSaved(new Date(System.currentTimeMillis()));

    // Must come last, after special fields and sort fields exist, so references point at the new
    // objects.
    engine.initReferences();
    return;
  }

  /**
   * Initializes the special fields of the engine, one for each entry of {@link #specialFieldKinds}.
   */
  static void initSpecialFields(Engine engine) {
    // Fields already built for the current table length are kept, so repeated resets do not
    // replace SpecialField instances that other objects may still hold.
    if (engine.reportContext.specialFields != null
            && engine.reportContext.specialFields.length == specialFieldKinds.length) {
      return;
    }
    int count = specialFieldKinds.length;
    engine.reportContext.specialFields = new SpecialField[count];
    for (int i = 0; i < count; i++) {
      SpecialField field = engine.reportContext.specialFields[i] = new SpecialField(
              engine.reportContext);

      field.lastValueType = i;

      // kind

      field.kind = specialFieldKinds[i];

      // value type

      setSpecialFieldType(field);
    }
  }

  static void setSpecialFieldType(SpecialField field) {
    // Kinds not listed here, such as 21, keep whatever valueType the SpecialField constructor
    // gives them.
    switch (field.kind) {
    case 0:
    case 2:
    case 4:
    case 16:
      field.valueType = 9;
      break;
    case 1:
    case 3:
    case 5:
      field.valueType = 10;
      break;
    case 6:
    case 7:
    case 8:
    case 9:
    case 18:
    case 19:
      field.valueType = 6;
      break;
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 17:
    case 20:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
      field.valueType = 11;
      break;
    }
  }

  public static Engine createEmptyEngine(String export_fmt) {
    try {
      Engine engine;
      // Null or empty format falls back to the default Engine constructor; any failure returns
      // null instead of throwing.
      if (export_fmt != null && export_fmt.length() != 0) {
        engine = new Engine(export_fmt);
      } else {
        engine = new Engine();
      }

      // Initialize the default groups and areas.
      initDefaultAreas(engine);
      return engine;
    } catch (Exception ex) {
      BaseUtils.printStackTrace(ex);
      return null;
    }
  }

  /**
   * @param engine
   *          The Engine instance to apply the parameters to.
   * @param properties
   *          A set of parameters to apply to the given Engine instance.
   * @param propertiesChecker
   *          the checker for the properties
   * @param context
   *          an additional context object
   * @throws ReportException
   *           if the parameters can't be applied
   */
  public static void setEngineParams(Engine engine, Properties properties,
                                     PropertiesChecker propertiesChecker, Object context) throws ReportException {
    EngineUtils.applyEngineParams(null, engine, properties, propertiesChecker, context, true);
  }

  public static void saveParams(String propertyString, Properties properties, boolean forDefaults) {
    EngineUtils.saveParams(propertyString, properties, forDefaults);
  }

  public static void saveEngine(File f, Engine engine) throws ReportException {
    try {
      // A directory target writes the report as a directory; anything else is written as one file.
      if (f.isDirectory()) {
        CopyStore.saveToDirectory(engine, f);
      } else {
        CopyStore.saveToFile(engine, f);
      }
    } catch (IOException e) {
      throw ReportExceptionFactory.createReportExceptionWithCause(e);
    }
    // The saved flag and version are set only after the write succeeded; an IOException leaves
    // them unchanged.
    engine.getReportProperties().setSaved(true);
    engine.getReportProperties().setSavedVersion(Engine.getMajorVersion());
  }

  public static void saveEngineToDir(File dir, Engine engine) throws ReportException {
    try {
      CopyStore.saveToDirectory(engine, dir);
    } catch (IOException e) {
      throw ReportExceptionFactory.createReportExceptionWithCause(e);
    }
    engine.getReportProperties().setSaved(true);
    engine.getReportProperties().setSavedVersion(Engine.getMajorVersion());
  }

  public static void saveEngine(OutputStream os, Engine engine) throws ReportException, IOException {
    CopyStore.saveToStream(engine, os, engine.getReportFile());
    engine.getReportProperties().setSaved(true);
    engine.getReportProperties().setSavedVersion(Engine.getMajorVersion());
  }

  public static Engine loadEngine(File f) throws ReportException {
    return loadEngineOrFallback(f, null, null, null);
  }

  public static Engine loadEngineFromDir(File dir) throws IOException, ReportException {
    return createEngineFromDir(dir, null, null);
  }

  private static Engine createEngineFromDir(File dir, Properties properties, String export_type)
          throws IOException, ReportException, IllegalArgumentException {
    Engine e = RDC.createEmptyEngine(export_type);
    loadReportFromDir(e, dir, properties);
    return e;
  }

  static void loadReportFromDir(Engine engine, File dir, Properties info) throws IOException,
          ReportException, IllegalArgumentException {
    if (dir == null || !dir.isDirectory()) {
      throw new IllegalArgumentException("parameter 'dir' is null or not a directory file");
    }
    RFReader rfReader = new RFReader(dir);
    rfReader.initSummaryInfo(engine.getSummaryInfo());
    engine.setMetaProperties(rfReader.readMetaProperties());

    ReportXmlHandler reportReader = ReportXmlHandler.create();
    reportReader.getContext().put("KEY_RF_READER", rfReader);
    // Auto field update is on only while parsing and is switched off even if parsing throws.
    engine.setFieldsAutoUpdate(true);
    try {
      reportReader.parseWith(engine, ReportElementType.Report, rfReader.getContent());
    } finally {
      engine.setFieldsAutoUpdate(false);
    }
    byte[] thumbnail = rfReader.getThumbnail();
    if (thumbnail != null) {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumbnail));
      engine.getSummaryInfo().setThumbnail(image);
    }
    // Relocation happens after parsing, so the report file points at the directory it was read
    // from.
    engine.relocateFile(dir.toURI().toURL());
    engine.reportContext.setTranslations(TranslationsFactory.createFromReader(rfReader));

    if (info != null) {
      EngineUtils.applyEngineParams(null, engine, info, null, null, true);
    }
  }

  private static Engine loadEngineOrFallback(File f, BufferedReader formulaFile,
                                             Properties properties, String exportType) throws ReportException {
    // A null file skips straight to AttributeContext.loadEngine, as loadEngine(Properties) relies
    // on.
    if (f != null) {
      try {
        if (f.isDirectory()) {
          return createEngineFromDir(f, properties, exportType);
        }
      } catch (IOException e) {
        throw ReportExceptionFactory.createReportExceptionWithCause(e);
      }

      try {
        // create a new engine and relocate it to the given file.
        URL url = f.toURL();
        // A plain file only sets the report file URL here; the content is not read in this method.
        Engine e = new Engine(exportType);
        e.setReportFile(url);

        // if a properties instance is given it will be used to apply the parameters.
        if (properties != null) {
          EngineUtils.applyEngineParams(null, e, properties, null, null, true);
        } else {
          // Reference state 0 means references are not yet set up, so they are initialized only
          // then.
          if (e.getReferenceState() == 0) {
            e.initReferences();
          }
        }
        return e;
      } catch (MalformedURLException ex) {
        BaseUtils.printStackTrace(ex);
      }
    }
    return AttributeContext.loadEngine(f, formulaFile, properties, exportType);
  }

  /**
   * Loads a report into a newly created Engine instance. The type of report is determined by the mimetype of the given
   * {@link InputStream}. The stream is not closed when this method returns. It is the responsibility of the caller to
   * close the stream.
   * 
   * @param filename
   *          The location of the report to open. If null the filename will be set to "file://".
   * @param reportStream
   *          The {@link InputStream} to read the report from.
   * @param export_fmt
   *          The export_fmt parameter of this Engine instance.
   * @param propertySet
   *          The properties to apply on the created {@link Engine} instance.
   * @return The newly created {@link Engine} instance.
   * @throws ReportException
   *           An unspecific exception thrown if something goes wrong during opening or reading the file.
   * @throws IOException
   *           If the report cant be opened or read.
   */
  public static Engine loadEngine(URL filename, InputStream reportStream, String export_fmt,
                                  Properties propertySet) throws ReportException, IOException {
    if (filename == null) {
      filename = defaultFileUrl;
    }

    boolean reportIsDirectory = false;
    BufferedInputStream bufferedStream = new BufferedInputStream(reportStream);
    Engine engine = null;
    // Zip content is read as a packed report; any other content is read fully into memory and
    // handed to Engine.loadReport.
    if (IOFunctions.isZipFile(bufferedStream)) {
      RFReader rfReader = new RFReader(bufferedStream);
      // The test is which string is a prefix of the other: the known mimetype must start with the
      // mimetype read from the archive.
      if ("application/crystalclear.report".startsWith(rfReader.getMimetype())) {
        engine = new Engine(export_fmt);
        // Default areas must exist before parsing, since the parsed report fills them.
        RDC.initDefaultAreas(engine);
        engine.relocateFile(filename);
        rfReader.initSummaryInfo(engine.getSummaryInfo());
        engine.setMetaProperties(rfReader.readMetaProperties());

        ReportXmlHandler reportReader = ReportXmlHandler.create();
        reportReader.getContext().put("KEY_RF_READER", rfReader);
        engine.setFieldsAutoUpdate(true);
        try {
          reportReader.parseWith(engine, ReportElementType.Report, rfReader.getContent());
        } finally {
          engine.setFieldsAutoUpdate(false);
        }
        byte[] thumbnail = rfReader.getThumbnail();
        if (thumbnail != null) {
          BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumbnail));
          engine.getSummaryInfo().setThumbnail(image);
        }
        if (propertySet != null) {
          EngineUtils.applyEngineParams(null, engine, propertySet, null, null, true);
        }
        engine.reportContext.setTranslations(TranslationsFactory.createFromReader(rfReader));
      } else {
        throw new ReportException("unknown mimetype: " + rfReader.getMimetype(), 0);
      }
      // Forces references to be rebuilt after parsing and applying properties.
      engine.setReferenceState(0);
      engine.initReferences();
    } else {
      byte[] fileBytes = IOFunctions.readBytes(bufferedStream);
      engine = new Engine(export_fmt);
      engine.relocateFile(filename);

      // Now actually load the report from the location we have been given.
      engine.loadReport(filename, fileBytes, reportIsDirectory);

      if (propertySet != null) {
        EngineUtils.applyEngineParams(null, engine, propertySet, null, null, true);
      }
    }

    return engine;
  }

  /**
   * Loads a report addressed by the given file. The file can either reference a single file or a directory.
   * 
   * @param reportFile
   *          the report file or directory of a report corresponding to {@link Engine#getReportFile()}
   * @param export_fmt
   *          the export format of the new engine
   */
  public static Engine loadEngine(File reportFile, String export_fmt) throws ReportException {
    return loadEngineOrFallback(reportFile, null, null, export_fmt);
  }

  /**
   * Creates and initializes a new <code>Engine</code> instance with the given properties
   * 
   * @param props
   *          a set of properties, all keys are <code>String</code>s and values are of type <code>String</code>.
   * @return a new <code>Engine</code> instance initialized with the given parameters
   * @throws ReportException
   *           if the engine can't be created
   */
  public static Engine loadEngine(Properties props) throws ReportException {
    return loadEngineOrFallback(null, null, props, props.getProperty("export_fmt"));
  }

  /**
   * Loads a report addressed by the given file. The file can either reference a single file or a directory.
   * 
   * @param reportFile
   *          the report file or directory of a report corresponding to {@link Engine#getReportFile()}
   * @param formulaReader
   *          a reader for a formula file
   */
  @Deprecated
  public static Engine loadEngine(File reportFile, BufferedReader formulaReader)
          throws ReportException {
    return loadEngineOrFallback(reportFile, formulaReader, null, null);
  }

  /**
   * Loads a report addressed by the given file. The file can either reference a single file or a directory.
   * 
   * @param reportFile
   *          the report file or directory of a report corresponding to {@link Engine#getReportFile()}
   * @param formulaReader
   *          a reader for a formula file
   * @param propertySet
   *          A set of parameters to apply on the newly created {@link Engine} instance.
   */
  @Deprecated
  public static Engine loadEngine(File reportFile, BufferedReader formulaReader,
                                  Properties propertySet) throws ReportException {
    return loadEngineOrFallback(reportFile, formulaReader, propertySet, propertySet != null
            ? propertySet.getProperty("export_fmt") : null);
  }

  /**
   * Loads a report using the given file.
   * 
   * @param reportFile
   *          the report file corresponding to {@link Engine#getReportFile()}
   * @param formulaFile
   *          a reader for a formula file
   * @param export_fmt
   *          the export format of the new engine
   */
  @Deprecated
  public static Engine loadEngine(File reportFile, BufferedReader formulaFile, String export_fmt)
          throws ReportException {
    return loadEngineOrFallback(reportFile, formulaFile, null, export_fmt);
  }

  /**
   * Sets the given Properties as the current configuration, stored as a temporary copy.
   * 
   * @param properties
   *          the {@link Configuration} properties to use.
   * @throws IllegalArgumentException
   *           if <code>null</code> is given as Properties object.
   */
  @Deprecated
  public static void setConfigurationProperties(Properties properties) {
    if (properties == null) {
      throw new IllegalArgumentException("null is not a valid properties object.");
    }
    String key = "<temp copy>";
    ConfigurationManager manager = ConfigurationManager.getInstance();
    // An older temporary copy is deleted first so the new one holds only the given properties.
    if (manager.get(4, key) != null) {
      manager.delete(4, key);
    }
    manager.create(4, key).putAll(properties, true);
    // The temporary copy is not meant to be saved, so the modified state is cleared.
    ConfigurationState.setModified(false);// the temporary copy is not saved
    Configuration current = manager.getCurrent();
    Configuration conf = manager.get(4, key);
    // The name and scope of the previous configuration are stored in the copy before it becomes
    // current.
    conf.put("originalConfigName", current.getName());
    conf.put("originalConfigScope", "" + current.getScope());
    manager.setCurrent(conf);
    EngineUtils.refreshConfiguration();
  }

  /**
   * Returns the {@link Properties} of the current configuration.
   * 
   * @return the properties of the current configuration.
   * @throws ReportException
   */
  @Deprecated
  public static Properties getConfigurationProperties() throws ReportException {
    return EngineUtils.configuration.getProperties();
  }

  /**
   * Encrypts the given password and returns it as a String.
   * 
   * @param pwd
   *          the password that should be encrypted.
   * @return the encrypted String
   */
  public static String encrypt(String pwd) {
    return BaseUtils.encrypt(pwd);
  }

  // Colors are given in BGR order (0xBBGGRR).

  public static final int COLOR_NAVY = 0x800000;
  public static final int COLOR_BLACK = 0x000000;
  public static final int COLOR_OLIVE = 0x008080;
  public static final int COLOR_GREEN = 0x008000;
  public static final int COLOR_TEAL = 0x808000;

  public static final int COLOR_BLUE = 0xFF0000;
  public static final int COLOR_PURPLE = 0x800080;
  public static final int COLOR_GRAY = 0x808080;
  public static final int COLOR_LIME = 0x00FF00;
  public static final int COLOR_AQUA = 0xFFFF00;

  public static final int COLOR_RED = 0x0000FF;
  public static final int COLOR_FUCHSIA = 0xFF00FF;
  public static final int COLOR_SILVER = 0xC0C0C0;
  public static final int COLOR_YELLOW = 0x00FFFF;
  public static final int COLOR_MAROON = 0x000080;

  public static final int COLOR_WHITE = 0xFFFFFF;

  public static final int COLOR_NO_COLOR = -1;

  public static final int COLOR_PINK = 0xCBC8FF;

  public static final int COLOR_BROWN = 0x2A2AA5;

  /**
   * converts a report color number into a Color object.
   * 
   * @param ccColor
   * @return the Java color or null if the color has no alpha
   */
  public static Color toJavaColor(int ccColor) {
    // An inverted alpha of 0 would be fully transparent Java alpha 255 inverted, i.e. report alpha
    // byte 0xFF, which includes COLOR_NO_COLOR (-1); those colors map to null.
    if (ColorUtil.getAlpha(ccColor) == 0) {
      return null;
    }
    // Invert the alpha bits and swap red and blue
    return new Color(~ccColor & ~0xffffff
            | (ccColor & 0xff) << 16 | ccColor & 0xff00
            | (ccColor & 0xff0000) >> 16, true);
  }

  /**
   * converts a Color object into a report color number.
   * 
   * @param c
   * @return the report color
   */
  public static int toCcColor(Color c) {
    // A null color maps to -1, the same value as COLOR_NO_COLOR, so toJavaColor returns null for
    // it again.
    if (c == null) {
      return -1;
    }
    int rgb = c.getRGB();
    // Invert the alpha bits and swap red and blue
    int cc = ~rgb & ~0xffffff
            | ((rgb & 0xff) << 16) + (rgb & 0xff00)
            + ((rgb & 0xff0000) >> 16);

    return cc;
  }

  /**
   * gets the updateable ClassLoader.
   * 
   * @return ClassLoader
   */
  public static ClassLoader getClassLoader() {
    return BaseUtils.getUpdateableClassLoader();
  }

  private static CertificateInfoFactory certificateFactory;

  /**
   * Sets the {@link CertificateInfoFactory} to use for the application.
   * 
   * @param certificateInfoFactory
   *          the new factory
   */

  public static void setCertificateInfoFactory(CertificateInfoFactory certificateInfoFactory) {
    certificateFactory = certificateInfoFactory;
  }

  /**
   * Returns the current {@link CertificateInfoFactory}.
   * 
   * @return An actual factory or null (if no factory was set yet).
   * @see #setCertificateInfoFactory(CertificateInfoFactory)
   */
  public static CertificateInfoFactory getCertificateFactory() {
    return certificateFactory;
  }

}
