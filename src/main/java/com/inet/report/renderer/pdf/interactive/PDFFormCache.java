package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PDFForm;

/**
 * Class to handle the cached forms for a PDFRadioButtonGroup.
 *
 */
public class PDFFormCache
{
    /**
     * A single on/off appearance pair is shared by every button in the group. Each form is created
     * once and then reused.
     */
    private PDFForm onForm;
    private PDFForm offForm;

    /**
     * Get the on form
     * @return the form
     */
    public PDFForm getOnForm()
    {
        return onForm;
    }

    /**
     * Set the on form
     * @param onForm the form
     */
    public void setOnForm( PDFForm onForm )
    {
        this.onForm = onForm;
    }

    /**
     * Get the off form
     * @return the form
     */
    public PDFForm getOffForm()
    {
        return offForm;
    }

    /**
     * Set the off form
     * @param offForm the form
     */
    public void setOffForm( PDFForm offForm )
    {
        this.offForm = offForm;
    }
}
