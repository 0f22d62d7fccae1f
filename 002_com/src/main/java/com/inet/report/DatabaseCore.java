package com.inet.report;

import com.inet.report.database.ResultSetReader;
import com.inet.report.formula.number.NumberOps;
import com.inet.report.list.JoinOrder;
import com.inet.report.list.QueryLog;
import com.inet.report.rowsource.RowSource;
import com.inet.report.util.MemoryStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Handle the 'pure' data-core file.
 */
public class DatabaseCore extends Database {

    /**
     * Container object for the data read from a core file.
     */
    private static class CoreFileData {

        String[] columnNames;

        Object[][] rows;

        int flags;

    }

    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    @Override
    public boolean useJdbcDriver() {
        return false;
    }

    /**
     * Get the data from a core file and store them in the engine.
     *
     * @param engine the engine for the report
     * @param reportName the name of the report
     * @throws ReportException in case of any problem
     */
    @Override
    public void getReportData(Engine engine, String reportName) throws ReportException {
        prepareContext(engine.context);
        // First try: search for 'new' file using param
        ReportContext context = engine.context;
        String fileName = getCoreFileKey(context, true);

        File file;
        if (engine.context.id == 0) {
            file = findCoreFile(engine, 0, fileName); // full Report
        } else {
            file = findCoreFile(engine.context.getParentContext().getEngine(), engine.context.id, fileName); // subreport
        }

        // 2. try: search for old file using param
        if (file == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("core file: " + fileName + " not found. Try old core names");
            }
            fileName = getCoreFileKey(context, false);
            if (engine.context.id == 0) {
                file = findCoreFile(engine, 0, fileName); // full Report
            } else {
                file = findCoreFile(engine.context.getParentContext().getEngine(), engine.context.id, fileName); // subreport
            }
        }

        if (file == null) {
            throw ReportExceptionFactory.createReportExceptionWithCause(new FileNotFoundException("core file: " + fileName));
        }
        try {
            loadCoreFile(engine, file);
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Test if the given absolute path points to an existing file.
     */
    private static File resolveFile(final String fullName) {
        File file = new File(fullName);
        if (!file.exists() || !file.isFile()) {
            try {
                URI uri = new URI("file:///" + fullName);
                file = new File(uri);
            } catch (URISyntaxException e) {
                // ignore as already two alternatives are tested
            } catch (IllegalArgumentException e) {
                // ignore as already two alternatives are tested
            }
        }
        if (file != null && file.exists() && file.isFile()) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("using file: " + file);
            }
            return file;
        } else {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("not found: " + file);
            }
            return null;
        }
    }

    /**
     * Search the matching core file for the report.
     *
     * 1. search in coreFileName 2. search in path of rpt-file with name
     *
     * @param engine the engine
     * @param reportId the id of the report context
     * @param fileName the fileName to search
     * @return The file or null
     */
    private static File findCoreFile(Engine engine, int reportId, String fileName) {
        File file = null;
        // 1. search in coreFileName
        file = resolveFile(com.inet.report.util.CoreDump.getCoreFilePrefix() + reportId + "." + fileName);

        // 2. search in path of rpt-file with name
        if (file == null) {
            String pathName = engine.context.reportUrl.getPath();
            try {
                pathName = URLDecoder.decode(pathName.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                BaseUtils.printStackTrace(e);
            }
            int lastIndexOfslash = pathName.lastIndexOf('/');
            if (lastIndexOfslash != -1) {
                pathName = pathName.substring(0, lastIndexOfslash);
            }
            file = resolveFile(pathName + "/" + reportId + "." + fileName);
        }

        // 3. search in path of rpt-file with CCCore
        if (file == null) {
            String pathName = engine.context.reportUrl.getPath();
            int lastIndexOfslash = pathName.lastIndexOf('/');
            if (lastIndexOfslash != -1) {
                pathName = pathName.substring(0, lastIndexOfslash);
            }
            file = resolveFile(pathName + "/CCcore." + reportId + "." + fileName);
        }

        // 4. search in "core" subdir of rpt-file path
        if (file == null) {
            String pathName = engine.context.reportUrl.getPath();
            int lastIndexOfslash = pathName.lastIndexOf('/');
            if (lastIndexOfslash != -1) {
                pathName = pathName.substring(0, lastIndexOfslash);
            }
            file = resolveFile(pathName + "/core/CCcore." + reportId + "." + fileName);
        }
        return file;
    }

    /**
     * Try to load the given core file stored in a real file.
     *
     * @param engine the report engine
     * @param file the file holding a cores file
     * @throws IOException when reading or parsing fails
     * @throws ReportException on any errors
     */
    private void loadCoreFile(final Engine engine, final File file) throws IOException, ReportException {
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        dis.mark(8);
        int firstbyte = dis.read();
        int type = 0;
        switch (firstbyte) {
            case 0x00:
                type = 2;
                dis.reset();
                break;
            case 0xac:
                type = 1;
                dis.reset();
                break;
            case 'C':
                if (dis.read() == 'O' && dis.read() == 'R' && dis.read() == 'E') {
                    type = dis.readInt();
                } else {
                    type = 0;
                    dis.reset(); // read at least the 'C!
                }
                break;
            default:
                type = 0;
                dis.reset(); // read at least the first bytes
                break;
        }
        switch (type) {
            case 0:
                throw new IOException("Invalid Core File");
            case 1:
                // Legacy format
                loadSerializedCore(engine, dis);
                break;
            case 2: // own format
                loadBinaryCore(engine, dis);
                break;
            default:
                throw new IOException("Unknown Core File format (version " + type + ")");
        }
        dis.close();
    }

    /**
     * Load a core file and store the data within the engine.
     *
     * @param engine the engine
     * @param dis the data input stream for the core file
     * @throws IOException on any problems
     * @throws ReportException on any errors
     */
    private void loadSerializedCore(final Engine engine, final InputStream dis) throws IOException, ReportException {
        ObjectInputStream ois = new ObjectInputStream(dis);
        try {
            String[] names = (String[])ois.readObject();
            Object[][] data = (Object[][])ois.readObject();
            boolean hasJDBCTypes = (ois.readInt() & 0x10) == 16;
            engine.setData(names, data, hasJDBCTypes);
            engine.context.getRowCursor().setDataFetched(true);
        } catch (ClassNotFoundException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        } catch (OutOfMemoryError e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        } finally {
            ois.close();
        }
    }

    /**
     * Load a core file and store the data within the engine.
     *
     * @param engine
     *            the engine
     * @param dis
     *            the data input stream for the core file
     * @throws IOException
     *             on any problems
     * @throws ReportException on any errors
     */
    private void loadBinaryCore(final Engine engine, final DataInputStream dis) throws IOException, ReportException {
        try {
            CoreFileData coreData = readCoreData(dis);
            boolean hasJDBCTypes = (coreData.flags & 0x10) == 16;
            engine.setData(coreData.columnNames, coreData.rows, hasJDBCTypes);
            engine.context.getRowCursor().setDataFetched(true);
        } catch (OutOfMemoryError e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Read the data block form a core file read by the given DataInputStream.
     * @param dis the data stream to read
     * @return the read data
     * @throws IOException on any errors
     */
    private CoreFileData readCoreData(DataInputStream dis) throws IOException {
        CoreFileData coreData = new CoreFileData();
        // format is:
        // col:int (name:utf)^col
        // rows:int col:int ( (Type:Byte (Data:?) )^(rows*col)
        // flags:int
        int cols = dis.readInt();
        coreData.columnNames = new String[cols];
        for (int i = 0; i < cols; i++) {
            coreData.columnNames[i] = dis.readUTF();
        }
        int rowCount = dis.readInt();
        int colCount = dis.readInt();
        coreData.rows = new Object[rowCount][colCount];
        for (int i = 0; i < coreData.rows.length; i++) {
            for (int j = 0; j < coreData.rows[0].length; j++) {
                coreData.rows[i][j] = readObject(dis);
            }
        }
        coreData.flags = dis.readInt();
        return coreData;
    }

    /**
     * Utility method to read a element from a stream.
     * @param dis the stream to read
     * @return the objects
     * @throws IOException on read erros
     */
    public static Object readObject(DataInputStream dis) throws IOException {
        int id = dis.read();
        switch (id) {
            case 1: // bool
                return Boolean.valueOf(dis.readBoolean());
            case 16: // Formula Number
                return NumberOps.create(dis.readDouble(), true);
            case 13: // BigDecimal
                return new BigDecimal(dis.readDouble());
            case 14: // BigDecimal: scale and unscaled bytes
                int scale = dis.readInt();
                byte[] buf = new byte[dis.readInt()];
                dis.read(buf);
                return new BigDecimal(new BigInteger(buf), scale);
            case 2: // float
                return Float.valueOf(dis.readFloat());
            case 3: // double
                return Double.valueOf(dis.readDouble());
            case 4: // byte
                return Byte.valueOf(dis.readByte());
            case 5: // short
                return Short.valueOf(dis.readShort());
            case 6: // integer
                return Integer.valueOf(dis.readInt());
            case 7: // long
                return Long.valueOf(dis.readLong());
            case 8: // string
                return dis.readUTF();
            case 9: // time
                return new java.sql.Time(dis.readLong());
            case 10: // datetime
                return new java.sql.Timestamp(dis.readLong());
            case 11: // date
                return new java.util.Date(dis.readLong());
            case 12: // raw
                byte[] bytes = new byte[dis.readInt()];
                dis.read(bytes);
                return bytes;
            case 32: // Range
                Object from = readObject(dis);
                Object till = readObject(dis);
                return new FormulaRange(from, till);
            case 0: // null
                return null;
            default:
                throw new IOException("Datatype not supported! :" + id);
        }
    }

    /**
     * Utility method to write an element to a stream.
     * @param data the stream
     * @param o the object
     */
    public static void writeObject(MemoryStream data, Object o) {
        if (o == null) {
            data.write(0);
        } else if (o instanceof Boolean) {
            data.write(1);
            data.writeBoolean(((Boolean)o).booleanValue());
        } else if (o instanceof Float) {
            data.write(2);
            data.writeFloat(((Float)o).floatValue());
        } else if (o instanceof Double) {
            data.write(3);
            data.writeDouble(((Double)o).doubleValue());
        } else if (o instanceof Byte) {
            data.write(4);
            data.writeByte(((Byte)o).intValue());
        } else if (o instanceof Short) {
            data.write(5);
            data.writeShort(((Short)o).shortValue());
        } else if (o instanceof Integer) {
            data.write(6);
            data.writeInt(((Integer)o).intValue());
        } else if (o instanceof Long) {
            data.write(7);
            data.writeLong(((Long)o).longValue());
        } else if (o instanceof String) {
            data.write(8);
            data.writeUTF((String)o);
        } else if (o instanceof java.sql.Time) {
            data.write(9);
            data.writeLong(((java.sql.Time)o).getTime());
        } else if (o instanceof java.sql.Timestamp) {
            data.write(10);
            data.writeLong(((java.sql.Timestamp)o).getTime());
        } else if (o instanceof java.util.Date) {
            data.write(11);
            data.writeLong(((java.util.Date)o).getTime());
        } else if (o instanceof byte[]) {
            data.write(12);
            byte[] b = (byte[])o;
            data.writeInt(b.length);
            data.write(b);
        } else if (o instanceof BigDecimal) {
            data.write(14);
            BigDecimal bd = (BigDecimal)o;
            data.writeInt(bd.scale());
            byte[] b = bd.unscaledValue().toByteArray();
            data.writeInt(b.length);
            data.write(b);
        } else if (NumberOps.isFormulaNumber(o)) {
            data.write(16);
            data.writeDouble(((NumberOps)o).doubleValue());
        } else if (o instanceof FormulaRange) {
            data.write(32);
            writeObject(data, ((FormulaRange)o).getFrom());
            writeObject(data, ((FormulaRange)o).getTo());
        } else if (o instanceof Number) {
            data.write(3);
            data.writeDouble(((Number)o).doubleValue());
        } else {
            data.write(8);
            data.writeUTF(o.toString());
            BaseUtils.error("[WriteCoreFile] Unknown datatype: " + o.getClass());
        }
    }

    /**
     * Write the header of a core
     * @param version the version of the format
     * @param data the stream to write
     */
    private static void writeCoreHeader(int version, MemoryStream data) {
        // Header 4 Bytes CORE
        data.writeString("CORE");
        // Format version
        data.writeInt(version);
    }

    /**
     * Store data in a binary file.
     */
    static void writeCoreFile(ReportContext context) {
        try {
            String aname = getCoreFileKey(context, true);
            if (BaseUtils.isInfo()) {
                BaseUtils.info("write binary core called: " + aname + " file: " + com.inet.report.util.CoreDump.getCoreFilePrefix() + context.id + "." + aname);
            }

            QueryLog ql = context.getDatabaseTables().getQueryLog();
            if (ql == null) {
                if (BaseUtils.isInfo()) {
                    BaseUtils.info("writing core file failed because of no received data");
                }
                return;
            }
            File file = new File(com.inet.report.util.CoreDump.getCoreFilePrefix() + context.id + "." + aname);
            String  folder= file.getParent();
            
            if(folder == null)
            {
            	if(BaseUtils.isError())
            	{
            		BaseUtils.error("The core file prefix is invalid and contains no path info: \"" + com.inet.report.util.CoreDump.getCoreFilePrefix() + "\".");
            	}
            	
            	if(BaseUtils.isInfo())
            	{
            		BaseUtils.info("Could not capture data.");
            	}
            	
            	return;
            }
            
            new File(folder).mkdirs();
            
            FileOutputStream fos = new FileOutputStream(file);
            MemoryStream data = new MemoryStream();
            writeCoreHeader(2, data);
            writeCoreData(context, data);
            fos.write(data.getBuffer());
            data.close();
            fos.close();
        } catch (Throwable e) {
        	if(BaseUtils.isInfo())
        	{
        		BaseUtils.info("Could not capture data:");
        	}
        	
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Create a key for core file storing and loading. We have to be alble to
     * get a exact name for the file, which is unique for the report
     *
     * @param context the report context to be used for the key
     * @param usePromptHashCode if true use also a hash cose for the prompt array.
     * @return a unique key for the core file name
     */
    public static final String getCoreFileKey(ReportContext context, boolean usePromptHashCode) {
        Properties props = new Properties();
        int PROMPTHASH = "CCEmptyPrompt".hashCode();
        if (context.id == 0) {
            try {
                props.put("r", new File(context.reportUrl.getFile()).getName());
            } catch (Throwable e) {
                BaseUtils.printStackTrace(e);
                props.put("r", context.reportUrl.getFile());
            }

            if (context.isOnDemand()) {
                for (int i = 0; i < context.getPromptFields().length; i++) {
                    PromptField prompt = context.getPromptFields()[i];
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Prompt[" + i + "]=" + prompt.getValue());
                    }
                    props.put(usePromptHashCode && i > 0 ? "p" + i : "p", String.valueOf(prompt.getValue()));
                }
            }
        } else {
            try {
                props.put("r", context.getSummaryInfo().getReportTitle() + new File(context.getParentContext().reportUrl.getFile()).getName());
            } catch (Throwable e) {
                BaseUtils.printStackTrace(e);
                props.put("r", context.getSummaryInfo().getReportTitle() + context.getParentContext().reportUrl.getFile());
            }
            if (usePromptHashCode) {
                int hash = 0;
                for (int i = 0; i < context.getPromptFields().length; i++) {
                    PromptField prompt = context.getPromptFields()[i];
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("[CCcore] Prompt[" + i + "]=" + prompt.getValue());
                    }
                    Object value = prompt.value;
                    if (value instanceof Object[]) {
                        Object[] array = (Object[]) value;
                        for (int j = 0; j < array.length; j++) {
                            if (array[j] == null) {
                                hash += PROMPTHASH;
                            } else {
                                hash += array[j].hashCode();
                            }
                        }
                    } else {
                        if (value == null) {
                            hash += PROMPTHASH;
                        } else {
                            hash += value.hashCode();
                        }
                    }
                }
                props.put("h", Integer.toHexString(hash));
            } else {
                for (int i = 0; i < context.getPromptFields().length; i++) {
                    props.put("p", String.valueOf(context.getPromptFields()[i].getValue()));
                }
            }
        }
        String aname = ReportKeyFactory.encode(ReportKeyFactory.concatParams(props).toString()).replace('*', 'A');
        if (BaseUtils.isInfo()) {
            BaseUtils.info("get binary core called: " + aname);
        }
        return aname;
    }

    /**
     * Store the recived data in a stream.
     * @param context the context to get the data
     * @param data the stream
     * @throws Exception on any problems
     */
    private static void writeCoreData(ReportContext context, MemoryStream data) throws Exception {
        QueryLog queryFields = context.getDatabaseTables().getQueryLog();
        RowSource rs = context.getRowCursor().getRowSource();
        JoinOrder order = rs.getJoinOrder();
        QueryLog exportableFields = new QueryLog();
        for (int i = 0; i < queryFields.size(); i++) {
            Field field = queryFields.getField(i);
            if (isExportableField(order, field, context)) {
                if (field.getName() == null) {
                    field.setName("null");
                }
                exportableFields.addField(field);
            }
        }
        data.writeInt(exportableFields.size());
        for (int i = 0; i < exportableFields.size(); i++) {
            data.writeUTF(((Field) exportableFields.getObjectAt(i)).getName());
        }
        data.writeInt(rs.getRowCount());
        data.writeInt(exportableFields.size());
        for (int i = 0; i < rs.getRowCount(); i++) {
            rs.setRow(i);
            DatabaseTables tables = context.getDatabaseTables();
            for (int fieldIndex = 0; fieldIndex < rs.getColumnCount(); fieldIndex++) {
                Field f = (Field) tables.getQueryLog().getObjectAt(fieldIndex);
                if (exportableFields.containsField(f)) {
                    writeObject(data, rs.getObject(fieldIndex));
                }
            }
        }
        data.writeInt(0);
    }

    /**
     * Test if only field data whould be stored in a core file.
     *
     * @param order the field order, this is the reduced field list matching the stored data
     * @param field the field to test
     * @param context the context to test for record selection
     * @return true if the data should be stored
     */
    private static boolean isExportableField(JoinOrder order, Field field, ReportContext context) {
        if (field instanceof SQLField) {
            return true;
        } else if (field instanceof DatabaseField) {
            if (order == null) {
                return true;
            } else {
                return order.containsField((DatabaseField) field);
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getColumns(Datasource ds, String catalog, String schema, String table) throws SQLException,
            ReportException {
        return new ResultSetReader();
    }
}
