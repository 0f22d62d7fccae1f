/*
 * Runs an external Python table detector as a child process and routes its asynchronous answers
 * back to callers. requestDetection renders a page at zoom 1.5, optionally crops it into a 20 px
 * white frame, and writes one JSON line with a base64 JPEG to the child's stdin, keyed by the
 * callback's identity hash. The event thread created in startProcess reads JSON responses from
 * stdout, finds and removes the matching callback, and maps every table and cell rectangle back to
 * page coordinates before calling it. A second thread logs stderr at debug level. Both public
 * entry points synchronize on the instance, while pendingRequests has its own lock because the
 * event thread also uses it.
 */
package com.inet.pdfc.filter.baselinetable.tatr;

import com.inet.annotations.JsonData;
import com.inet.error.ErrorCode;
import com.inet.lib.core.OS;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;

/**
 * Main class to access the TATR.
 */
public class TableTransformerProcess {

  /**
   * startProcess replaces this, and the event thread sets it to null once the child has died;
   * isRunning checks both cases.
   */
  private Process process;
  /**
   * Weak keys let a callback that nobody else references drop out, and its later response is then
   * logged as missing. The values are the ids sent with each request.
   */
  private WeakHashMap<TableDetectionCallback, Long> pendingRequests = new WeakHashMap<>();
  @Nullable
  private Thread errorThread;
  @Nullable
  private Thread eventThread;
  private File scriptFile;

  public boolean isRunning() {
    return process != null && process.isAlive();
  }

  /**
   * Start the table transformer python process.
   */
  @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "The command is fixed and gerated by code. There is no user interaction or configuration that may modify this command.")
  public synchronized void startProcess() throws Exception {
    // Restarting destroys the old child and interrupts its reader threads before new ones are
    // created.
    if (process != null) {
      process.destroy();
      if (errorThread != null) {
        errorThread.interrupt();
      }
      errorThread = null;

      if (eventThread != null) {
        eventThread.interrupt();
      }
      eventThread = null;
    }

    //copy script
    if (scriptFile == null) {
      // The script is copied only once per instance and the same temp file is reused on every
      // restart.
      scriptFile = File.createTempFile("TATR", "py");
      try (InputStream inputStream = getClass().getResourceAsStream("tatr.py")) {
        try (OutputStream output = new FileOutputStream(scriptFile)) {
          IOFunctions.copyData(inputStream, output);
        }
      }
    }
    String command = OS.isWindows() ? "python.exe" : "python";
    // The -u flag keeps Python's output unbuffered, so each response reaches the event thread
    // without waiting for a buffer to fill.
    process = new ProcessBuilder(command, "-u", scriptFile.getPath(), "0.7").start();
    // The threads keep a local reference so they stay bound to this child even after the field is
    // replaced or cleared.
    Process proc = process;

    errorThread = new Thread(() -> {
      Thread.currentThread().setName("Table AI Error Logger");
      int i;
      try (InputStream response = proc.getErrorStream()) {
        StringBuilder builder = new StringBuilder();
        // Bytes are read one at a time and cast straight to char, so multibyte characters are not
        // decoded. Each completed line is logged, and a final line without a newline is not.
        while ((i = response.read()) >= 0) {
          builder.append((char)i);
          if (i == '\n') {
            PDFCCore.LOGGER_COMPARE.debug(builder.toString());
            builder.setLength(0);
          }
        }
      } catch (IOException ex) {
        PDFCCore.LOGGER_COMPARE.error(ex);
      }
    });
    errorThread.start();

    eventThread = new Thread(() -> {
      Thread.currentThread().setName("Table AI Event Receiver");
      try (InputStream response = proc.getInputStream()) {
        InputStreamReader inputReader = new InputStreamReader(response);
        TransformerResponse result = null;
        while (true) {
          // Collects the field-level problems the Json parser reports for this one object, fresh
          // on each pass.
          Map<Object, Map<String, String>> errors = new HashMap<>();
          try {
            // Each call takes the next JSON object from the same reader, so several responses can
            // follow one another on the stream.
            result = new Json().fromJson(inputReader, TransformerResponse.class, errors);
          } catch (Exception ex) {
            PDFCCore.LOGGER_COMPARE.error(ex);
            // While the child is still alive, a parse failure is only logged and the loop reads
            // again. After exit, process is cleared only if it still refers to this child, so a
            // newer process started meanwhile survives.
            if (!proc.isAlive()) {
              PDFCCore.LOGGER_COMPARE.error("Table detection process was terminated.");
              synchronized (TableTransformerProcess.this) {
                if (process == proc) {
                  process = null;
                }
              }
              break;
            }
          }
          if (result == null) {
            continue;
          }

          // Field errors are logged, but the response is still delivered.
          if (!errors.isEmpty()) {
            PDFCCore.LOGGER_COMPARE.error("Error while executing the table transformer for page " + result.pageIndex);
            for (Map<String, String> map : errors.values()) {
              for (Map.Entry<String, String> entry : map.entrySet()) {
                PDFCCore.LOGGER_COMPARE.error(entry.getKey() + ": " + entry.getValue());
              }
            }
          }

          Long id = result.id;
          TableDetectionCallback callback;
          synchronized (pendingRequests) {
            // Linear scan for the entry whose value equals the id; the first match wins. Removing
            // a null key from a WeakHashMap does nothing.
            callback = pendingRequests.entrySet().stream().filter(p -> p.getValue().equals(id)).map(p -> p.getKey()).findFirst().orElse(null);
            pendingRequests.remove(callback);
          }
          if (callback == null) {
            PDFCCore.LOGGER_COMPARE.warn("Callback ID " + id + " for table detection is missing. AI table detection for page " + result.pageIndex + " is void.");
            continue;
          }
          if (PDFCCore.LOGGER_COMPARE.isDebug()) {
            PDFCCore.LOGGER_COMPARE.debug("Response TATR for " + Thread.currentThread().getName() + ", page #" + result.pageIndex + ", " + (result.first ? "first" : "second") + " with ID " + id);
          }

          //remove the 20 px border and scale back to the page coordinates
          for (TableData tModel : result.tables) {
            // Reverses the request transform: subtract the 20 px frame, then divide by the zoom
            // 1.5. E.g. image x=170 becomes 150, then 100. For a cropped request the result stays
            // relative to the crop's top-left corner, because the crop offset is not added back
            // here.
            tModel.x -= 20;
            tModel.y -= 20;
            scaleRectangle(1 / 1.5d, tModel);
            for (CellData cModel : tModel.cells) {
              cModel.x -= 20;
              cModel.y -= 20;
              scaleRectangle(1 / 1.5d, cModel);
            }
          }
          callback.onDetectionFinished(result.pageIndex, result.first, result.tables);
        }
      } catch (IOException ex) {
        PDFCCore.LOGGER_COMPARE.error(ex);
      }
    });
    eventThread.start();
  }

  //scales the rectangle by the given factor
  public static void scaleRectangle(double scale, Rectangle r) {
    // A null rectangle or a scale of 1 leaves the input untouched. Each field is rounded on its
    // own, e.g. x=151, width=3 at 1/1.5 gives x=101, width=2.
    if (r == null || scale == 1.0d) {
      return;
    }

    r.x = (int)Math.round(r.x * scale);
    r.y = (int)Math.round(r.y * scale);
    r.width = (int)Math.round(r.width * scale);
    r.height = (int)Math.round(r.height * scale);
  }

  /**
   * Extract the tables of this page from the new Table Transformer.
   *
   * @param pageIndex the page index of the detection
   * @param first true for the first document, false for the second
   * @param bounds optional bounds to detect only a crop region, only used for
   * nested table detection
   * @param callback the callback that is executed when table detection is
   * finished.
   * @throws IOException if the request can't be written
   */
  public synchronized void requestDetection(int pageIndex, boolean first, @Nullable Rectangle bounds, @Nonnull TableDetectionCallback callback) throws IOException {
    // Starts the child lazily, or restarts it if it has died. Any start failure is rethrown
    // through ErrorCode.throwAny.
    if (process == null || !process.isAlive()) {
      try {
        startProcess();
      } catch (Exception ex) {
        ErrorCode.throwAny(ex);
      }
    }
    // The event thread divides by this same factor, so the two must stay in step.
    double zoom = 1.5d;

    BufferedImage img = PdfcSession.getSession().getStoreMap().getPageImage(first, pageIndex, zoom, zoom);
    if (img == null) {
      // With no page image the callback runs synchronously with an empty list, and nothing is
      // sent.
      callback.onDetectionFinished(pageIndex, first, new ArrayList<>());
      return;
    }

    //if this a restricted detection, we create a crop of the image before sending it to the tatr
    //we add a white border of 20 px to each side
    if (bounds != null) {
      //scale the bounds to the image resolution
      bounds = LocationUtils.scaleRect(zoom, bounds);
      Rectangle.intersect(bounds, new Rectangle(img.getWidth(), img.getHeight()), bounds);

      int width = bounds.width;
      int height = bounds.height;
      // The canvas is 40 px larger in each dimension and filled white, and the region is drawn at
      // offset 20,20.
      BufferedImage cropedImage = new BufferedImage(width + 40, height + 40, BufferedImage.TYPE_INT_RGB);
      Graphics graph = cropedImage.getGraphics();
      graph.setColor(Color.WHITE);
      graph.fillRect(0, 0, cropedImage.getWidth(), cropedImage.getHeight());

      //copy the cropped region to the image with a 20px border
      graph.drawImage(img, 20, 20, 20 + width, 20 + height, bounds.x, bounds.y, bounds.x + width, bounds.y + height, null);
      img = cropedImage;
    }

    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
    ImageIO.write(img, "jpg", baos);

    // The id is registered before the write, so the event thread can find the callback even if the
    // answer comes back at once.
    int id = System.identityHashCode(callback);
    synchronized (pendingRequests) {
      pendingRequests.put(callback, (long)id);
    }

    // Wire format is one JSON object per line; the trailing newline ends the request for the
    // script.
    String message = new Json().toJson(new TransformerCall(pageIndex, first, id, Base64.getEncoder().encodeToString(baos.toByteArray())));
    OutputStream outputStream = process.getOutputStream();
    outputStream.write(message.getBytes());
    outputStream.write("\n".getBytes());
    outputStream.flush();
    if (PDFCCore.LOGGER_COMPARE.isDebug()) {
      PDFCCore.LOGGER_COMPARE.debug("Request TATR for " + Thread.currentThread().getName() + ", page #" + pageIndex + ", " + (first ? "first" : "second") + " with ID " + id);
    }
  }

  /**
   * JSON object to send the image to the TATR
   */
  @JsonData
  private static class TransformerCall {

    private int pageIndex;
    private boolean first;
    private long id;
    private String imageData;

    public TransformerCall(int pageIndex, boolean first, long id, String imageData) {
      this.pageIndex = pageIndex;
      this.first = first;
      this.id = id;
      this.imageData = imageData;
    }
  }

  /**
   * Response from the Transformer is a list with all found content
   */
  @JsonData
  private static class TransformerResponse {

    public long id;
    public int pageIndex;
    public boolean first;
    public List<TableData> tables;
  }

  /**
   * Description of a table
   */
  @JsonData
  public static class TableData extends Rectangle {

    /**
     * The table's bounds are the inherited Rectangle fields, which the event thread shifts and
     * scales in place.
     */
    private double score;
    private String label;
    private List<CellData> cells;

    @SuppressWarnings("unused")
    private TableData() {
    }

    public TableData(@Nonnull Rectangle bounds, double score, @Nullable String label, @Nullable List<CellData> cells) {
      super(bounds);
      this.score = score;
      this.label = label;
      this.cells = cells;
    }

    /**
     * The score of the transformer.
     *
     * @return the score of the table detection
     */
    public double getScore() {
      return score;
    }

    /**
     * The label of the found object.
     *
     * @return the label
     */
    @Nullable
    public String getLabel() {
      return label;
    }

    /**
     * The cell list.
     *
     * @return the cell list
     */
    @Nullable
    public List<CellData> getCells() {
      return cells;
    }
  }

  /**
   * Cell of a table
   */
  @JsonData
  public static class CellData extends Rectangle {

    private double score;
    private String label;

    public double getScore() {
      return score;
    }

    public String getLabel() {
      return label;
    }

    @Override
    public String toString() {
      // The output format depends on the label text: labels containing row print the Y range, and
      // labels containing column print the X range.
      if (label.contains("row")) {
        return "Row: " + (int)getMinY() + " : " + (int)getMaxY() + " conf: " + score;
      }
      if (label.contains("column")) {
        return "Col: " + (int)getMinX() + " : " + (int)getMaxX() + " conf: " + score;
      }
      // substring(18) drops the java.awt.Rectangle prefix from Rectangle.toString, which leaves
      // only the bracketed fields.
      return label + ": " + getBounds().toString().substring(18) + " conf: " + score;
    }
  }

}
