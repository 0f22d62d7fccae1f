/*
 * Reads report data from core files and writes such files. getReportData builds a key from the
 * report name and prompt values with buildCoreKey, searches up to three locations through
 * findCoreFile, retries with an older key form, and hands the file to readCoreFile. readCoreFile
 * checks the first bytes to choose between a Java serialized stream and a binary layout. Both
 * readers pass column names, rows and a flag to Engine.setData and mark the data as loaded.
 * writeCore writes the binary form: a "CORE" header with version 2, then the layout that
 * writeColumns produces and readMatrix reads back.
 */
package com.inet.report;

import com.inet.report.list.FieldList;
import com.inet.report.rowsource.RowSource;
import com.inet.report.util.ByteWriter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Properties;

public class DatabaseCore extends Database {

    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }
    
    @Override
    public boolean useJdbcDriver() {
        return false;
    }
    
    @Override
    public void getReportData(Engine reportEngine, String preview_connectstring) throws ReportException{
        ReportState r = reportEngine.reportState;

        // Prepares the report state before the key is built, since the key reads the state's
        // prompt values.
        prepareReportData(r);
        
        String appendix = buildCoreKey(r, true);

        File file = null;
        // Subreports search with the main report's engine, because findCoreFile takes the fallback
        // directory from that engine's report URL. The subreport index is part of every file name.
        file = findCoreFile(r.subreportIndex == 0 ? reportEngine : reportEngine.reportState.getMainReportState().getEngine() , r.subreportIndex, appendix);
        if (file == null) {
            if (ReportLogger.isDebug()) {
                ReportLogger.debug("core file: " + appendix + " not found. Try old core names");
            }
            // With includeVariable false, a subreport key uses the prompt value strings instead of
            // their hash. For the main report it uses only the last prompt value.
            appendix = buildCoreKey(r, false);
            file = findCoreFile(r.subreportIndex == 0 ? reportEngine : reportEngine.reportState.getMainReportState().getEngine() , r.subreportIndex, appendix);
	}
        if (file == null) {
            // Neither key form matched a file in any location; the message names the last key
            // tried.
            throw ReportExceptionFactory.createWrapException(reportEngine, new FileNotFoundException("core file: " + appendix));
        }

        try {
            readCoreFile(reportEngine, file);

        } catch (IOException acc) {
            throw ReportExceptionFactory.createWrapException(reportEngine, acc);
        }

    }
    
    
    /**
	 * Checks if a core file exists.
	 */ 
    public static boolean coreFileExists(String filePrefix, Engine r) {
        // Checks only the prefix location, using the current key form; the path is filePrefix
        // directly followed by the subreport index, a dot and the key.
        String appendix = buildCoreKey(r.reportState, true);
        final String fileString = filePrefix + r.reportState.subreportIndex + "." + appendix;
        final File file = new File(fileString);
        return file.exists();
    }

    /**
     * Returns the file only if it exists and is a regular file, so a directory with the same name
     * counts as not found.
     */
    private static File findExistingFile(String fileName){
        File file = new File(fileName);
        if (file.exists() && file.isFile()) {
            if (ReportLogger.isDebug()) {
                ReportLogger.debug("using file: " + file);
            }
            return file;
        } else {
            if (ReportLogger.isDebug()) {
                ReportLogger.debug("not found: " + file);
            }
            return null;
        }
    }

    /**
     * Tries three paths in order and returns the first hit, or null. For a report path
     * "/a/b/r.rpt" with index 0 and key K, the paths are the prefix + ".0.K", then
     * "/a/b/CCcore.0.K", then "/a/b/core/CCcore.0.K".
     */
    static File findCoreFile(Engine re, int hashInt, String appendix) {

        File file = null;
        file = findExistingFile(com.inet.report.ReportLogger.getCoreFilePrefix() + "." + hashInt + "." + appendix);

        if (file == null) { //another try
            String name = re.reportState.reportUrl.getPath();
            // Without a slash, the whole path is used as the directory name.
            int i = name.lastIndexOf('/');
            if (i != -1) {
                name = name.substring(0, i);
            }
            file = findExistingFile(name + "/CCcore." + hashInt + "." + appendix);
        }

        if (file == null) { //another try
            String name = re.reportState.reportUrl.getPath();
            int i = name.lastIndexOf('/');
            if (i != -1) {
                name = name.substring(0, i);
            }
            file = findExistingFile(name + "/core/CCcore." + hashInt + "." + appendix);
        }

        return file;
    }


    private void readCoreFile(Engine r, File file) throws IOException, ReportException {

        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        // Eight bytes of mark cover the four bytes read below, so reset returns to the start of
        // the file.
        dis.mark(8);

        int magic = 0;

        switch (dis.read()) {
            case 'C': //'C' 'O' 'R' 'E' followed by the format version
                if (dis.read() == 'O' && dis.read() == 'R' && dis.read() == 'E')
                {
                  // After "CORE", the next int is the format version, which decides the reader;
                  // the stream stays after the header. A version-2 file from writeCore goes on to
                  // readBinaryCore.
                  magic = dis.readInt();
                  break;
                }
                magic = 0;
                dis.reset();
                break;
            // 0xac is the first byte of the Java serialization stream header. The reset leaves
            // that header for ObjectInputStream to read.
            case 0xac: //serialized object stream
                magic = 1;
                dis.reset();
                break;

            // A zero first byte is taken as the binary layout without a header; the reset keeps
            // that byte for readMatrix.
            case 0: //binary data without header
                magic = 2;
                dis.reset();
                break;

            default:
                magic = 0;
                dis.reset();
        }

        switch (magic) {

            // Magic 0 covers unknown first bytes, a "C" not followed by "ORE", and a header with
            // version 0.
            case 0:
                throw new IOException("Invalid Core File");

            case 1:
                readObjectCore(r, (InputStream) dis); break;

            case 2:
                readBinaryCore(r, dis); break;

            default:
                throw new IOException("Unknown Core File format (version " + magic + ")");

        }

        dis.close();
    }
    

    private static void readObjectCore(Engine r, InputStream f) throws IOException, ReportException {

        ObjectInputStream ois = new ObjectInputStream(f) {
            // Resolves each class, unwraps array types to their component type, and rejects any
            // class that is neither primitive nor in the packages accepted by isCoreValueClass.
            // For example, Object[][] passes through its component Object in java.lang.
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> c = super.resolveClass(desc);
                Class<?> t = c;
                while (t.isArray()) {
                    t = t.getComponentType();
                }
                if (!t.isPrimitive() && !isCoreValueClass(t.getName())) {
                    throw new InvalidClassException(desc.getName(), "class not supported in core file");
                }
                return c;
            }
        };

        try {
            // The stream must hold, in order, the column names, the data matrix and an int flag
            // word.
            String[] cstV = (String[]) ois.readObject();
            Object[][] dataMatrix = (Object[][]) ois.readObject();
            int max_records = ois.readInt();
            
            // Bit 0x10 of the flag word selects the third setData argument. For example, 0x11
            // gives true, while 0, which writeCore always writes, gives false.
            r.setData(cstV, dataMatrix, (max_records & 0x10) == 16 );
            r.reportState.dataLoaded = true;

        } catch (ClassNotFoundException acc) {
            throw ReportExceptionFactory.createWrapException(r, acc);
        }
        catch (OutOfMemoryError oome)
        {
              // re-throw as ReportException.
              throw ReportExceptionFactory.createReportExceptionCause(r, "readCoreData1", oome);
        } finally {

            ois.close();
        }
    }

    /**
     * Returns whether the class belongs to the Java packages of column names and database values.
     */
    private static boolean isCoreValueClass(String className) {
        return className.startsWith("java.lang.") || className.startsWith("java.math.")
            || className.startsWith("java.sql.") || className.startsWith("java.util.");
    }

    /**
     * Small utility structure.
     */
    static final class Matrix {
        /**
         * Column names in the order they were written.
         */
        String[] columnNames;
        /**
         * Rows, each holding one value per column.
         */
        Object[][] data;
        /**
         * Flag word; only bit 0x10 is read.
         */
        int flags;
    }

    private void readBinaryCore(Engine r, DataInputStream dis) throws IOException, ReportException 
    {
        try
        {
          Matrix matrix = readMatrix(dis);
          r.setData(matrix.columnNames, matrix.data, (matrix.flags & 0x10) == 16 );
          r.reportState.dataLoaded = true;
        }
        catch (OutOfMemoryError oome)
        {
          // re-throw as ReportException.
          throw ReportExceptionFactory.createReportExceptionCause(r, "readCoreData2", oome);
        }
    }

    /**
     * Reads the layout that writeColumns writes: name count and UTF names, then row count, column
     * count, the values row by row, and a final flag int.
     */
    private static Matrix readMatrix(DataInputStream dis) throws IOException {
        final Matrix ret = new Matrix();
        int cstVSize = dis.readInt();
        ret.columnNames = new String[cstVSize];
        for (int i = 0; i < ret.columnNames.length; i++) {
            ret.columnNames[i] = dis.readUTF();
        }

        int rowCount = dis.readInt();
        int colCount = dis.readInt();

        ret.data = new Object[rowCount][colCount];
        for (int i = 0; i < ret.data.length; i++) {
            // Every row was allocated with colCount entries, so the first row's length applies to
            // all; this line runs only when rowCount is above zero.
            for (int j = 0; j < ret.data[0].length; j++) {
                ret.data[i][j] = ReportLogger.readValue(dis);
            }
        }
        ret.flags = dis.readInt();
        return ret;
    }
    

    private static void writeCoreHeader(int version, ByteWriter bw) {
        bw.writeBytes("CORE");
        bw.writeInt(version);
    }
    
    
    /**
     * Captures the current data under the same key that getReportData tries first. Failures are
     * logged and never propagated to the caller.
     */
    static
    void writeCore(ReportState reportHandle) {
       try {
        String key = buildCoreKey(reportHandle, true);
       if (ReportLogger.isInfo()) { ReportLogger.info("write binary core called: " + key + " file: " + com.inet.report.ReportLogger.getCoreFilePrefix() + "." + reportHandle.subreportIndex + "." + key); }
        if (reportHandle.getFieldList() == null) {
            if (ReportLogger.isInfo()) { ReportLogger.info("writing core file failed because of no received data"); }
            return;
        }
        final File file = new File(com.inet.report.ReportLogger.getCoreFilePrefix() + "." + reportHandle.subreportIndex + "." + key);
        final String parent = file.getParent();
        // The parent is null when the prefix contains no directory part, for example "core"
        // yielding "core.0.KEY"; then nothing is written.
        if (parent == null) {
            if (com.inet.report.ReportLogger.isWarning()) {
                com.inet.report.ReportLogger.warning("The core file prefix is invalid and contains no path info: \"" + com.inet.report.ReportLogger.getCoreFilePrefix() + "\".");
            }
            if (ReportLogger.isInfo()) { ReportLogger.info("Could not capture data."); }
            return;
        }
        new File(parent).mkdirs();
        FileOutputStream fos = new FileOutputStream(file);

        ByteWriter bw = new ByteWriter();

        // Version 2 makes readCoreFile send the file to readBinaryCore.
        writeCoreHeader(2, bw);  // format version


        // maxRecord is passed as 0, so the stored flag has bit 0x10 clear.
        writeColumns(reportHandle.getFieldList(), reportHandle.unparsedRows, 0, bw);

        fos.write(bw.toByteArray());
        bw.close();
        fos.close();
       } catch (Throwable th) {
           if (ReportLogger.isInfo()) { ReportLogger.info("Could not capture data:"); } 
           ReportLogger.error(th);
       }
    }


    /**
     * Returns a key used for file name generation.
     */
    static final String buildCoreKey(ReportState r, boolean includeVariable) {
        final Properties p = new Properties();
        // Hash of a fixed string, added in place of each null prompt value so that nulls still
        // change the sum.
        final int hash2 = 		 "CCEmptyPrompt".hashCode();

        int hash = 0;

        // For the main report, includeVariable adds every prompt value to the key.
        if (r.subreportIndex == 0) { // mainReport

          // just use the final part of the report filename
          // so the core files can still be found after
          // OS conversion
          try
          {
             // Keeps only the file name part, so "/x/y/r.rpt" contributes "r.rpt".
             java.io.File rep = new java.io.File(r.reportUrl.getFile());
             p.put ("r", rep.getName() );
          }
          catch (Throwable t)
          {
             ReportLogger.error(t);
             p.put ("r", r.reportUrl.getFile()); // can't get abstract pathname for this
          }

	    if (r.hasPrompts()) {
	        for (int i = 0; i < r.promptFields.length; i++) {
                    PromptField prom = r.promptFields [i];

                    if (com.inet.report.ReportLogger.isDebug())
                        com.inet.report.ReportLogger.debug("Prompt[" + i +"]=" + prom.getValue());

                    // With includeVariable, the first prompt's value is kept under "p" and each
                    // later one under its own key; without it, "p" holds the last prompt's value.
                    p.put (includeVariable && i > 0 ? "p" + i : "p", String.valueOf (prom.getValue()));
	        }
	    }
        }

        else { // SUB REPORT

            // just use the final part of the report filename
            // so the core files can still be found after
            // OS conversion
            try
            {
               // The key combines the subreport's title with the main report's file name, so
               // subreports with different titles get different keys.
               p.put ("r", r.reportInfo.getReportTitle() + (new java.io.File(r.getMainReportState().reportUrl.getFile())).getName() );
            }
            catch (Throwable t)
            {
                ReportLogger.error(t);
                p.put ("r", r.reportInfo.getReportTitle() + r.getMainReportState().reportUrl.getFile());
            }

            if (includeVariable) {
                // Sums the hash codes of all prompt values, with array values adding each element.
                // The int sum wraps on overflow. For example, hash codes 5 and 10 give 15, stored
                // as "f".
                int idsum = 0;
                for (int i = 0; i < r.promptFields.length; i++) {
                    PromptField prom = r.promptFields [i];
                    if (ReportLogger.isDebug()) { ReportLogger.debug("[CCcore] Prompt[" + i +"]=" + prom.getValue()); }

                    Object o = prom.promptValue;

                    // hash the prompt values
                    if (o instanceof Object[]) {
                        Object[] obu = (Object[]) o;
                        for (int j = 0; j < obu.length; j++) {
                            if (obu[j] == null) {
                                idsum += hash2;
                            } else {
                                idsum += obu[j].hashCode();
                            }
                        }
                    }
                    else {
                        if (o == null) {
                            idsum += hash2;
                        } else {
                            idsum += o.hashCode();
                        }
                    }
                }
                hash = idsum;
                p.put("h", Integer.toHexString(hash));
            }
            else { //prompt preselection
                for (int i = 0; i < r.promptFields.length; i++) {
                    PromptField prom = r.promptFields [i];
                    // Each pass overwrites "p", so only the last prompt's value stays.
                    p.put ("p", String.valueOf (prom.getValue()));
                }
            }
        }

        final String key = ReportKeyFactory.createKey(p).toString();
        final String ret = ReportKeyFactory.encode(key);
        // replace '*' so the key can be used in a file name
        final String asterisk = ret.replace('*', 'A');
        if (ReportLogger.isInfo()) { ReportLogger.info("get binary core called: " + asterisk); }
        return asterisk;
    }

    /**
     *  Simple helper method to writeObjects the names of the field list and
     *  the elements of the RowSource to a ByteWriter.
     * 
     * @param fl        the field list
     * @param unparsed  the unparsed rows
     * @param maxRecord the value written after the rows
     * @param bwd       the target writer
     * @throws Exception
     */
    static void writeColumns(FieldList fl, RowSource unparsed, int maxRecord, ByteWriter bwd) throws Exception
    {
    	  bwd.writeInt(fl.size());
   		
    	  for (int i=0; i < fl.size(); i++)
    	  {
    		 String aFieldName = fl.get(i).getName();
    		 bwd.writeUTF(aFieldName);
    	  } 	
    		
    	  bwd.writeInt(unparsed.getRowCount());
    	  // With no rows the column count is written as 0, so the reader allocates an empty
    	  // matrix.
    	  bwd.writeInt(unparsed.getRowCount() == 0 ? 0 : unparsed.getColumnCount());
          
          for (int i=0; i < unparsed.getRowCount(); i++)
          {
          	// The row must be set before getValue is called, because getValue takes only a column
          	// index.
          	unparsed.setRow(i);
          	
         	for (int j=0; j < unparsed.getColumnCount(); j++)
         	{
         		Object aValue = unparsed.getValue(j, false);
         		ReportLogger.writeValue(bwd, aValue);
         	}
          }
    	  
    	  bwd.writeInt(maxRecord);
    		
    }
}
