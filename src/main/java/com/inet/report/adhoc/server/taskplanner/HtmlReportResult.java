/*
 * Produces the ad hoc HTML export on demand. The first call that needs content renders all
 * RenderResults with the theme through the AdHocRenderService singleton into a byte array. That
 * array is kept and reused for text, file and size requests. The result always offers both text
 * and file flavors with one fixed HTML UTF-8 content type.
 */
package com.inet.report.adhoc.server.taskplanner;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.ReportException;
import com.inet.report.adhoc.server.api.AdHocRenderService;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Export result that can be text or file and is generated on request
 */
public class HtmlReportResult implements FileResult, TextResult
{

    @Nonnull
    private List<@Nonnull RenderResult> renderers;

    /**
     * Null until the first successful render. It then holds the complete HTML output in memory.
     */
    private byte[] content;

    @Nonnull
    private String fileName;

    @Nonnull
    private AdHocTheme theme;

    /**
     * @param baseName The base name of the file without an extension.
     * @param theme The resolved theme to use for rendering
     * @param renderers The renderers to use for generating the ad hoc report
     */
    public HtmlReportResult(@Nonnull String baseName, @Nonnull AdHocTheme theme, @Nonnull List<@Nonnull RenderResult> renderers)
    {
        // The extension is fixed as ".htm".
        this.fileName = baseName + ".htm";
        this.theme = theme;
        this.renderers = renderers;
    }

    @Override
    public String getText() throws IOException
    {
        // Decoded as UTF-8, which matches the charset declared by getTextContentType.
        return IOFunctions.readString(getTextContent(), StandardCharsets.UTF_8);
    }

    @Override
    public InputStream getTextContent() throws IOException
    {
        try
        {
            ensureRendered();
        }
        catch (ReportException e)
        {
            // The ReportException is wrapped because this method may throw only IOException.
            // getFileContent passes the same exception through unwrapped.
            throw new IOException(e);
        }
        // Each call returns a new stream over the same rendered bytes.
        return new FastByteArrayInputStream(content);
    }

    @Override
    public @Nonnull InputStream getFileContent() throws Exception
    {
        ensureRendered();
        return new FastByteArrayInputStream(content);
    }

    private void ensureRendered() throws IOException, ReportException
    {
        // Rendering happens at most once after it succeeds. If writeOutput throws, content stays
        // null and the next call renders again.
        if (content == null)
        {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream())
            {
                AdHocRenderService renderService = ServerPluginManager.getInstance()
                                                                      .getSingleInstance(AdHocRenderService.class);
                renderService.writeOutput(renderers, theme, out);
                // content is assigned only after writeOutput has completed, so partial output is
                // never kept.
                content = out.toByteArray();
            }
        }
    }

    @Override
    public String getTextContentType() throws Exception
    {
        return "text/html; charset=utf-8";
    }

    @Override
    public @Nullable String getFileContentType() throws Exception
    {
        return getTextContentType();
    }

    @Override
    public List<ResultFlavor> getFlavors()
    {
        return Arrays.asList(ResultFlavor.TEXT, ResultFlavor.FILE);
    }

    @Override
    public long getFileSize() throws Exception
    {
        ensureRendered();
        // The size is the byte length of the rendered HTML, so asking for it triggers rendering
        // when that has not happened yet.
        return content.length;
    }

    @Override
    public @Nonnull String getFileName()
    {
        return fileName;
    }

    @Override
    public void cleanup() throws Exception
    {
        // nothing to do
    }

}
