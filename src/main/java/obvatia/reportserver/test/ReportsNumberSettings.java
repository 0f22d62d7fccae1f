/*
 * Scans a folder for report files, loads each one into a report engine, and walks the main report
 * and every subreport section by section. Field elements whose field has value type 6, that are
 * not suppressed, and that use a thousands separator have their field names collected. After a
 * report is scanned, one log line names these fields. Reports with no matching field write
 * nothing.
 */
package obvatia.reportserver.test;

import obvatia.util.ExceptionHandler;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.RDC;
import com.inet.report.Section;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Vector;

public class ReportsNumberSettings {

	public ReportsNumberSettings()
			throws Exception {
	}

	private void write(String message) {
		ExceptionHandler.addToLog(message);
	}
	
	public void checkReports(String reportsPath)
			throws Exception {
		File folder = new File(reportsPath);
		// The extension test ignores case, so a file ending in ".RPT" is also scanned.
		String[] listRpt = folder.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (!name.toLowerCase().endsWith(".rpt"))
					return false;
				return true;
			}
		});
		for (int counRpt = 0; counRpt < listRpt.length; counRpt++) {
			// The name list and the flag start fresh for each file, so one log line covers exactly
			// one report.
			StringBuilder fieldsThousandToPrint = new StringBuilder();
			boolean useThousandSeperators = false;
			String repName = listRpt[counRpt];
			String realRepName = reportsPath + File.separator + repName;
			Engine repEng = RDC.createEmptyEngine();
			repEng.setReportFile("file:" + realRepName);
			Engine rE = repEng;
			// Slot 0 holds the main engine and slots 1 to n hold its subreports, so the loop below
			// treats them all alike.
			Engine[] rElements = new Engine[rE.getSubReportCount() + 1];
			rElements[0] = repEng;
			for (int counterSubRep = 0; counterSubRep < rE.getSubReportCount(); counterSubRep++) {
				rElements[(counterSubRep + 1)] = repEng
						.getSubReport(counterSubRep);
			}
			for (int counterRepElem = 0; counterRepElem < rElements.length; counterRepElem++) {
				repEng = rElements[counterRepElem];
				List<Section> sects = repEng.getSections();
				int secCount = sects.size();
				for (int counterSec = 0; counterSec < secCount; counterSec++) {
					Section sect = sects.get(counterSec);
					Vector reportElements = sect.getElementsV();
					// A section whose element vector is null is skipped without error.
					for (int counteR = 0; (reportElements != null)
							&& (counteR < reportElements.size()); counteR++) {
						com.inet.report.Element elem = (com.inet.report.Element) reportElements
								.elementAt(counteR);
						if ((elem != null)
								&& ((elem instanceof FieldElement))) {
							FieldElement fElem = (FieldElement) elem;
							com.inet.report.Field field = fElem.getField();
							// A field is listed only when all three conditions hold.
							if ((field.getValueType() == 6)
									&& (!fElem.isSuppress())
									&& (fElem.getUseThousandsSeparator())) {
								useThousandSeperators = true;
								// A comma goes only between names, so two fields A and B give "A,
								// B".
								if (fieldsThousandToPrint
										.length() > 0)
									fieldsThousandToPrint
											.append(", ");
								fieldsThousandToPrint.append(fElem
										.getField().getName());
							}
						}
					}
				}
			}
			if (useThousandSeperators) {
				 write("Thousand separator CHECKED found in " + repName + ". Fields are " +  fieldsThousandToPrint.toString()) ;
			}
			repEng = null;
			rE = null;
			rElements = null;
		}
	}
}
