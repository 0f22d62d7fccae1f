package com.inet.pdfc.comparisonapi.model.compare;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Base64;

/**
 * The information about the file as well as the password for a file.
 */
@JsonData
@Schema(description = "Request data for a PDF file with optional password protection")
public class PDFFileRequestData extends FileRequestData
{

    /**
     * The base64 encoded password for this file
     */
    @Schema(defaultValue = "", description = "Base64 encoded password for password-protected PDF files")
    private String password = "";

    /**
     * Dummy to Protect from instances.
     */
    protected PDFFileRequestData()
    {
    }

    /**
     * The password for the pdf file
     *
     * @return the decoded password
     */
    public String getPasswordDecoded()
    {
        return new String( Base64.getDecoder().decode( password ) );
    }
}
