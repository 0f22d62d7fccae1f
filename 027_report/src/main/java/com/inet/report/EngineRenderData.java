package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.svg.SvgExporter;
import com.inet.viewer.PromptData;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * RenderData implementation that renders the report with a local, cached Engine.
 */
public class EngineRenderData implements RenderData {

	private final Properties properties = new Properties();
	private Properties exportProperties;
	/**
	 * The key is the string from ReportKeyFactory.createKey, so property sets that produce the
	 * same key share one executed engine.
	 */
	private final Hashtable engineCache = new Hashtable();

	private String reportLocation = null;

	private boolean promptOnRefresh;
	protected boolean isRefresh = true;

	private String reportTitle;

	/**
	 * The default is 1 because page numbers start at 1; 0 means the next chunk is the SVG title
	 * page.
	 */
	private int chunkIndex = 1;

	private PropertiesChecker propertiesChecker;

	public EngineRenderData(String reportLocation) {
		if (!ReportViewerSupport.isInitialized()) {
			ReportViewerSupport.initialize();
		}
		setReportLocation(reportLocation);
		// This default checker accepts every property set; setPropertiesChecker replaces it and
		// rejects null.
		propertiesChecker = new PropertiesChecker() {
		  public final void checkHtmlPageProperties(Properties props) throws ReportException {}
		  public final void checkProperties(Properties props, Object figure) throws ReportException {}
			public final void checkProperties(Engine engine, Properties props, Object figure) throws ReportException {}
		};
	}

	public void setReportLocation(String url) {
		// Every property from the previous location is discarded, so report properties set earlier
		// must be set again after changing the location.
		properties.clear();
		properties.put("export_fmt", "java");
		ReportViewerSupport.parseReportUrlParams(url, properties, false);

		// A failure to decode is only logged, so the location is still stored with the properties
		// parsed so far.
		try {
			ReportKeyFactory.decodeProps(properties);
		} catch (Throwable t) {
			ReportViewerSupport.logWarning("cannot decode props " + t);
		}
		reportLocation = url;
	}

	public String getReportLocation() {
		return reportLocation;
	}

	public void clearEngineCache() {
		engineCache.clear();
	}

	/**
	 * Factory that creates an engine instance for the export format of the given properties
	 * and sets the engine parameters from these properties.
	 *
	 * @return the engine instance
	 */
	protected Engine createEngine(Properties props) throws ReportException {
		Engine engine = new Engine(props.getProperty("export_fmt"));
		setEngineParams(engine, props);
		return engine;
	}

	/**
	 * Creates the cache key with ReportKeyFactory; if no engine is cached for it already,
	 * create an Engine, call execute() on it, and save it in cache.
	 */
	protected Engine checkEngine(Properties props) throws ReportException {
		// Only the first check after a refresh gets promptonrefresh=1; the flag is cleared, so
		// later calls send 0 until refreshPageData sets it again.
		if (isRefresh && isPromptOnRefresh()) {
			isRefresh = false;
			props.put("promptonrefresh", "1");
		} else {
			props.put("promptonrefresh", "0");
		}

		// The checker runs before the cache lookup, so a cached engine is not returned for
		// properties the checker rejects.
		propertiesChecker.checkProperties(props, null);

		// The key is built after promptonrefresh is set, so the same report with and without
		// prompting is cached under two keys.
		String key = ReportKeyFactory.createKey(props).toString();

		// on refresh, reset report, even if cached already
		String cmd = props.getProperty("cmd", "");
		// With cmd=rfsh the cached engine is dropped and the report is executed again, even for an
		// unchanged key.
		if (cmd.equals("rfsh")) {
			engineCache.remove(key);
		}

		// if engine is in cache, return early
		Engine engine = (Engine) engineCache.get(key);
		if (engine != null) {
			return engine;
		}

		// instance not in cache. create, execute and cache engine
		ReportViewerSupport.logMessage("new engine: " + key);
		ReportViewerSupport.logDebug("props: " + props);
		engine = createEngine(props);
		// The engine is cached only after execute() returns; if it throws, nothing is cached and
		// the next call tries again.
		engine.execute();
		engineCache.put(key, engine);

		return engine;
	}

	protected Engine setEngineParams(Engine engine, Properties props) {
		return setEngineParams(engine, props, false);
	}

	protected Engine setEngineParams(Engine engine, Properties props, boolean cloneProperties) {
		try {
			ReportViewerSupport.applyProperties(null, engine, props, propertiesChecker, null, cloneProperties);
		} catch (Throwable t) {
			// try again, ignoring prompt parameters
			props = (Properties) props.clone();

			Set set = props.keySet();
			for ( Iterator iterator = set.iterator(); iterator.hasNext(); ) {
        String key = (String) iterator.next();
        // promptonrefresh starts with "prompt" but is kept, because checkEngine relies on it.
        if (key.startsWith("prompt") && !key.equalsIgnoreCase("promptonrefresh")) {
          iterator.remove();
        }
      }
			try {
				ReportViewerSupport.applyProperties(null, engine, props, propertiesChecker, null, cloneProperties);
			} catch (Throwable mt) {
			  ReportViewerSupport.logTrace(mt);
				// should never happen because we removed all prompt values
				throw new RuntimeException("Could not set engine properties, please check URL. "
						+ mt.getMessage());
			}
		}
		return engine;
	}

	public void setPropertiesChecker(PropertiesChecker propertiesChecker) {
		if (propertiesChecker == null) {
			throw new IllegalArgumentException();
		}
		this.propertiesChecker = propertiesChecker;
	}
	
	public PropertiesChecker getPropertiesChecker() {
		return propertiesChecker;
	}
	
	
	/**
	 * Returns the data of the given page of the report.
	 */
	public byte[] getPageData(int page) throws ViewerException {
		try {
			Engine engine = checkEngine(properties);
			return engine.getPageData(page);
		} catch (Throwable t) {			
			throw createViewerException(t, properties);
		}
	}

	/**
	 * Returns the page count of a report that is
	 * associated with the current view parameters.
	 */
	public int getPageCount() throws ViewerException {
		try {
			Engine engine = checkEngine(properties);
			return engine.getPageCount();
		} catch (Throwable t) {			
			throw createViewerException(t, properties);
		}
	}

	/**
	 * Returns the next chunk of the export. For SVG exports the first chunk is a title page
	 * and every further chunk is a page written as an SVG entry.
	 */
	public byte[] getNextExportChunk() throws ViewerException {
		try {
			Engine engine = checkEngine(exportProperties);
			byte[] exportBytes;
			// The title page reports cachedPages.size() - 1 as its page count, and its name is the
			// part of the "file" property between the last '/' and the last '.'.
			if (chunkIndex == 0) {
				chunkIndex++;
				// send title page
				String fileName = exportProperties.getProperty("file");
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
				exportBytes = SvgExporter.createTitlePage(engine.cachedPages.size() - 1, true, fileName);
			} else {
				if (exportProperties.getProperty("export_fmt").equals("svg")) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					// The page is written as an SVG entry named "<page>.svg", and chunkIndex is
					// increased after the page is read.
					SvgExporter.writeEntry(buffer, chunkIndex + ".svg", engine.getPageData(chunkIndex++));
					return buffer.toByteArray();
				} else {
					exportBytes = engine.getPageData(chunkIndex++);
				}
			}
			return exportBytes;
		} catch (Throwable t) {
			throw createViewerException(t, exportProperties);
		}
	}

	/**
	 * Get the number of chunks that are retrieved on a call to
	 * {@link #getNextExportChunk()}. This is the page count; for SVG exports one more
	 * chunk for the title page is added.
	 */
	public int getExportChunkCount(Properties exportProperties) throws ViewerException {
		try {
			this.exportProperties = ReportViewerSupport.mergeProperties(properties, exportProperties);
			Engine engine = checkEngine(this.exportProperties);
			// This reads export_fmt from the merged properties, so a missing key in the argument
			// falls back to the defaults.
			if (this.exportProperties.getProperty("export_fmt").equals("svg")) {
				chunkIndex = 0;
				// SVG needs one more chunk than there are pages because of the title page; e.g. 5
				// pages give 6 chunks, counted from chunkIndex 0.
				return engine.getPageCount() + 1;
			} else {
				chunkIndex = 1;
				return engine.getPageCount();
			}
		} catch (Throwable t) {
			throw createViewerException(t, this.exportProperties);
		}
	}

	/**
	 * Get the group tree structure of a report.
	 *
	 * @return byte[]
	 */
	public byte[] getGroupTree() throws ViewerException {
    try {
			Engine engine = checkEngine(properties);
			return engine.getGroupTree();
		} catch (Exception e) {
		  throw createViewerException(e, properties);
		}
	}

	public byte[] refreshPageData(int page) throws ViewerException {
		// All cached engines are discarded and the next check may prompt again, so the page is
		// rendered from a newly executed report.
		isRefresh = true;
		engineCache.clear();
		return getPageData(page);
	}

	public void setReportProperty(String key, String val) {
		if (val == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, val);
		}
	}

	public final String getReportProperty(String key) {
		return properties.getProperty(key);
	}

	public void setPromptOnRefresh(boolean l) {
		promptOnRefresh = l;
	}

	public boolean isPromptOnRefresh() {
		return promptOnRefresh;
	}


	private static ViewerException createViewerException(Throwable t, Properties properties) {

		if (t instanceof PromptRequestWarning) {
			// A prompt request is returned as prompt data for the viewer and not as an error; an
			// editable prompt gets only a placeholder PromptData.
			PromptData[] promptData = new PromptData[((PromptRequestWarning) t).prompts.length];
			for (int i = 0; i < promptData.length; i++) {
				StyleSettings settings = ((PromptRequestWarning) t).prompts[i];
				if (((PromptRequestWarning) t).prompts[i].editable) {
					promptData[i] = new PromptData(true);
				} else {
					promptData[i] = new PromptData(settings.fontName, settings.getDescription(), settings.prefix, settings.format, settings.options,
							settings.values, settings.maxLength, settings.multiSelect, settings.readOnly, settings.hidden, settings.visible,
							settings.required, settings.sortable, settings.separator, settings.defaultValue, settings.hint);
				}
				promptData[i].setCascadingParent(settings.getLabel());
			}
			return new ViewerException(promptData);
		}

		Cache cache = Cache.getCache();
		// -1 means that no cache is available.
		int cacheType = cache != null ? cache.getType() : -1;

		int key = 0;
		// Only ReportException carries a message id; other throwables are sent with id 0.
		if (t instanceof ReportException)   {
			key = ((ReportException)t).messageId;
		}

		return new ViewerException(
        key,
		    t.getMessage(),
				properties.getProperty("export_fmt"),
				Engine.getVersion(),
				System.getProperty("java.vm.version", "") + "; " + System.getProperty("java.vm.name", "")
						+ "; " + System.getProperty("java.vendor"), System.getProperty("os.name", "") + " "
						+ System.getProperty("os.version", ""), cacheType, t);
	}

	public void setReportTitle(String title) {
		this.reportTitle = title;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public RenderData getCopy() {
		// The copy starts with an empty engine cache and the default properties checker; only the
		// properties and the refresh flag are copied.
		EngineRenderData copy = new EngineRenderData(reportLocation);
		copy.getProperties().putAll(getProperties());
		copy.isRefresh = isRefresh;
		return copy;
	}

	public Properties getProperties() {
		return properties;
	}

	/* (non-Javadoc)
	 * @see com.inet.viewer.RenderData#stop()
	 */
	public void stop() {
		Enumeration e = engineCache.elements();
		while (e.hasMoreElements()) {
			Engine engine = (Engine) e.nextElement();
			// Each engine is stopped before the cache is cleared, so reports that are still
			// running end as well.
			if (engine != null) {
				engine.stop("API call EngineRenderData.stop()");
			}
		}
		engineCache.clear();
	}

  /* (non-Javadoc)
   * @see com.inet.viewer.RenderData#search(String, int, int)
   */
  public byte[] search(String pattern, int page, int options) {
	  try {
      return new com.inet.report.ajax.AjaxSearch(this).execute(pattern, page, options);
    } catch (ReportException re) {
      return ReportEncoder.encodeError(re, properties);
    }
  }

  /* (non-Javadoc)
   * @see com.inet.viewer.RenderData#getFontData(int)
   */
  public byte[] getFontData(int fontIndex) {
    try {
      Engine engine = checkEngine(properties);
      return engine.getFontData(fontIndex);
    } catch (ReportException re) {
      return ReportEncoder.encodeError(re, properties);
    }
  }

	@Override
	public void resetServerCacheTimeout() {
		throw new ViewerException("resetting does not work for EngineRenderData. You should not see this error.");
	}

}
