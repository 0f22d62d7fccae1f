/*
 * Lays out one report text element as a single unwrapped line for CSV export. create wires a
 * LineCollector as the only line processor; the line creator feeds text runs to it, and
 * CSVLineProcessor draws them through the renderer. createPlainTextLineForTextElement handles one
 * of two inputs: a field element, whose value is formatted, checked for duplicate suppression and
 * optionally parsed as rich text, or a Text element, whose paragraphs are added run by run. It
 * returns 0 when nothing was written and the element's bottom edge otherwise.
 */
package com.inet.report;

import com.inet.report.formula.FormulaUtils;
import com.inet.report.layout.CCParser;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.LineCreator;
import com.inet.report.layout.LineLayoutPageFullException;
import com.inet.report.layout.LineProcessor;
import com.inet.report.layout.OneFontLayout;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;

public class CSVLayouter extends RichTextLayouter {
	
	private static final long serialVersionUID = -8903231214311784343L;

	static final CSVLayouter create(RendererCSV renderer) {
		LineCollector theCollector = new LineCollector() ;
		LineProcessor[] theProcessors = new LineProcessor[] {theCollector} ;
		return new CSVLayouter(renderer, theCollector, theProcessors);
	}
	
	public CSVLayouter(RendererBase renderer, LineCollector coll, LineProcessor[] lineProcessors) {
		super(renderer, null, coll, new CSVLineProcessor(), lineProcessors);
	}

    /**
     * One shared plain font layout is used for every run, so font names, sizes and styles don't
     * affect the plain-text runs.
     */
    private static final OneFontLayout defaultFontLayout = new OneFontLayout();
	
	public final int createPlainTextLineForTextElement(Element element, RendererBase rendererInstance, boolean isTextLineInCrossTab) throws ReportException {
		// The maximum int width together with setOnlyOneLiner keeps all text on one line.
		// Page-full exceptions below are therefore only logged, never acted on.
		LineCreator lineCreator = new LineCreator(2147483647, this.lineProcessors);
		lineCreator.setOnlyOneLiner();
		boolean isBlank = true;
		if (isTextLineInCrossTab) {
			String result = null;

			// Holds the raw field value used for the duplicate comparison, while result holds the
			// formatted text that is written.
			Object fingerprintCache = null;
			FieldElement field = (FieldElement) element;
			try {
				Field fcField = field.getField();
	
				// Outside a cross table the value is fetched and formatted here; a null value
				// yields null text, and the method returns 0. Inside a cross table, the text
				// already stored on the element is used.
				if (!field.inCrossTable) {
					fingerprintCache = rendererInstance.getDataProvider().getFieldValueByField(false, fcField);
					result = fingerprintCache == null ? null : field.formatElement(rendererInstance, fingerprintCache);
				} else {
					result = field.text;
				}
				if (fcField != null && fcField.type == 12) {
					// for fields of type 12 the formatted text is the comparison value
	                fingerprintCache = result;
	            }
			} catch (Throwable ex) {
				// Any failure turns its message into both the output text and the engine's error
				// message. A null message becomes the text "null".
				BaseUtils.printStackTrace(ex);

				result = String.valueOf(ex.getMessage());
				rendererInstance.getEngine().setErrorMsg(result);
			}

			if (result != null && result.length() != 0) {
				// "suppress if duplicated"?
				if (GeneralPropertiesUtils.evalSuppressIfDuplicated(element)) {

                    // A value equal to the last one written returns 0 and leaves lastValue
                    // unchanged. Otherwise the previous value moves to secondLastValue and this
                    // one becomes lastValue. The formula's own comparison is used when the
                    // renderer has a formula, and the static one otherwise.
                    if (rendererInstance.getFormula() != null) {
                        if (0 == rendererInstance.getFormula().getFormulaUtils().compareImpl(((FieldElement) element).lastValue, fingerprintCache)) {
                            return 0;
                        }
                    } else if (0 == FormulaUtils.compareStatic(((FieldElement) element).lastValue, fingerprintCache)) {
                        return 0;
                    }
					((FieldElement) element).secondLastValue = ((FieldElement) element).lastValue;
					((FieldElement) element).lastValue = fingerprintCache;
				}
				try {
					int kind = TextInterpretationPropertiesUtils.evalTextInterpretation((FieldElement) element, rendererInstance);
					// Kind 0 and any unknown kind are written as plain text. Kinds 1 and 2 go
					// through the matching rich text parser, fed with the element's font and
					// alignment.
					switch (kind) {
						case 0:
						default:
							lineCreator.setFontContext(new FontContext(defaultFontLayout, 0, 0));
							lineCreator.processTextRun(result);
							break;
						case 1:
						case 2:
							CCParser parser = RichTextLayouter.createParser(kind);
							parser.init(result, FontPropertiesUtils.evalFontName((FieldElement) element),
									FontPropertiesUtils.evalFontSizeTwips((FieldElement) element),
									((FieldElement) element).getFontStyle(rendererInstance),
									((FieldElement) element).getFontColor(rendererInstance),
									GeneralPropertiesUtils.evalHorAlign(element));
							parser.process(lineCreator, rendererInstance);
					}
				} catch (LineLayoutPageFullException ex) {
					if (BaseUtils.isDebug()) {
						BaseUtils.debug(ex.toString());
					}
				}
			} else {
				return 0;
			}
		} else {
			Paragraph[] paragraphs = ((Text) element).elements;
			for (int i = 0; i < paragraphs.length; i++) {
				AbstractFontElement[] aelements = paragraphs[i].elements;
				for (int j = 0; j < aelements.length; j++) {
					AbstractFontElement e = aelements[j];
					String chunk;
					switch (e.type) {
						// Type 59 elements contribute their literal text. Type 60 elements are
						// field parts whose value is formatted; on a formatting error, the error's
						// message is written in place of the value.
						case 59:
							chunk = e.text;
							break;
						case 60:
							try {
								chunk = ((FieldPart) e).formatElement(rendererInstance,
										rendererInstance.getDataProvider().getFieldValueByField(false,
												((FieldPart) e).getField()));
							} catch (ReportException err) {
								chunk = err.getMessage();
							}
							break;
						default:
							chunk = "Error - neither text nor field";
							break;
					}
					// Null or whitespace-only chunks are skipped and don't count as content. A
					// text made only of such chunks returns 0.
					if (chunk == null || chunk.trim().length() == 0) {
						continue;
					}
					// here we have the first text line...
					isBlank = false;
					// there should be only one line. So we don't
					// check the return value.
					lineCreator.setFontContext(new FontContext(defaultFontLayout, 0, 0));
					try {
						lineCreator.processTextRun(chunk);
					} catch (LineLayoutPageFullException err) {
						if (BaseUtils.isDebug()) {
							BaseUtils.debug(err.toString());
						}
					}
				}
			}
			if (isBlank) {
				return 0;
			}
		}
		try {
			// Flushes the collected runs, as the single line, to the line processors.
			lineCreator.finishOffLine();
		} catch (LineLayoutPageFullException ex) {
			if (BaseUtils.isDebug()) {
				BaseUtils.debug(ex.toString());
			}
		}
		// A non-zero result is the element's bottom coordinate, e.g. y 100 and height 240 give
		// 340.
		return element.y + element.getHeight();
	}

}
