/*
 * Translates a report's labels by looking each one up in the resource bundle with
 * ReportStartup.lookupString and writing the result back: chart titles, the summary info fields,
 * item labels and summary field names. The markupEnabled flag picks one of two paths for text.
 * When it is off, each text part is looked up on its own. When it is on, text parts are skipped
 * and each paragraph is encoded by ParagraphMarkup into one key with {n} and <fN> placeholders,
 * looked up, and decoded back into its parts. Prompt fields and formulas are left unchanged.
 */
package com.inet.report.translation;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportStartup;
import com.inet.report.SummaryField;
import com.inet.report.SummaryInfo;
import com.inet.report.TextPart;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.FormulaTypes;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Translates fields and text of a report using a resource bundle.
 */
class TranslateHandler extends LabelVisitor {

	private final ResourceBundle resourceBundle;

	/**
	 * Decides which of visitTextPart and visitParagraph does the work; for a given flag value only
	 * one of them changes text.
	 */
	private final boolean        markupEnabled;

	TranslateHandler( ResourceBundle resourceBundle, boolean markupEnabled ) {
		this.resourceBundle = resourceBundle;
		this.markupEnabled = markupEnabled;
	}

	/**
	 * @see com.inet.report.translation.LabelVisitor#visitTextPart(com.inet.report.TextPart)
	 */
	@Override
	void visitTextPart( TextPart part ) {
		// With markup on, text parts are skipped here because visitParagraph translates the whole
		// paragraph they belong to.
		if( !markupEnabled ) {
			part.setText( ReportStartup.lookupString( resourceBundle, part.getText() ) );
		}
	}

	/**
	 * @see com.inet.report.translation.LabelVisitor#visitChartTitle(com.inet.report.chart.ChartTitle)
	 */
	@Override
	void visitChartTitle( ChartTitle title ) {
		title.setTitle( ReportStartup.lookupString( resourceBundle, title.getTitle() ) );
	}

	/**
	 * @see com.inet.report.translation.LabelVisitor#visitEngine(com.inet.report.Engine)
	 */
	@Override
	void visitEngine( Engine engine ) throws ReportException {
		SummaryInfo summaryInfo = engine.getSummaryInfo();
		summaryInfo.setReportTitle( ReportStartup.lookupString( resourceBundle, summaryInfo.getReportTitle() ) );
		summaryInfo.setComments( ReportStartup.lookupString( resourceBundle, summaryInfo.getComments() ) );
		summaryInfo.setSubject( ReportStartup.lookupString( resourceBundle, summaryInfo.getSubject() ) );
		summaryInfo.setKeywords( ReportStartup.lookupString( resourceBundle, summaryInfo.getKeywords() ) );
		summaryInfo.setAuthor( ReportStartup.lookupString( resourceBundle, summaryInfo.getAuthor() ) );
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "TranslateHandler:" + resourceBundle;
	}

	/**
	 * @see com.inet.report.translation.LabelVisitor#visitPromptField(com.inet.report.PromptField)
	 */
	@Override
	void visitPromptField( PromptField field ) {
		// prompt fields are not translated
	}

	/**
	 * @see com.inet.report.translation.LabelVisitor#visitParagraph(com.inet.report.Paragraph)
	 */
	@Override
	void visitParagraph( Paragraph paragraph ) {
		if (markupEnabled) {
			ParagraphMarkup markup = new ParagraphMarkup( paragraph );
			// Must run before applyTranslation, because it fills the format list that
			// applyTranslation uses to map <fN> tags back to fonts; for example, parts "Hello " in
			// font A, a field, and "World" in font B give "<f0>Hello </f0>{0}<f1>World</f1>".
			String text = markup.getTranslatableText();
			// The bundle value has to keep the placeholders: each {n} moves or copies the n-th
			// field part into place, and text outside any tag is set with format index 0.
			markup.applyTranslation(ReportStartup.lookupString( resourceBundle, text ) );
		}
	}

	/**
	 * @see com.inet.report.translation.LabelVisitor#visitFormula(com.inet.report.formula.FormulaTypes)
	 */
	@Override
	void visitFormula( FormulaTypes formula ) {
		// formulas are not translated
	}

    /**
     * @see com.inet.report.translation.LabelVisitor#visitItemLabels(java.util.List)
     */
    @Override
    void visitItemLabels( List<String> labels ) {
        // Each label is replaced in place, so the caller's list holds the translated strings
        // afterwards.
        for (int i=0;i< labels.size();i++) {
            String s = labels.get( i );
            labels.set(i, ReportStartup.lookupString( resourceBundle, s ));
        }
    }

    /**
     * @see com.inet.report.translation.LabelVisitor#visitSummaryField(com.inet.report.SummaryField)
     */
    @Override
    public void visitSummaryField( SummaryField field ) {
        String newName = ReportStartup.lookupString( resourceBundle, field.getName());
        // A failed rename is only logged, so the field keeps its old name and the visit does not
        // fail.
        try {
            field.rename( newName );
        } catch( ReportException e ) {
            BaseUtils.error( "Cannot rename field "+field+" to '"+newName+"'");
        }
    }
}
