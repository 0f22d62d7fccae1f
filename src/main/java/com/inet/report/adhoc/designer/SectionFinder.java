/*
 * Finds the section list of whichever engine owns a given section. The search covers the main
 * report first and then the engines of nested subreports.
 */
package com.inet.report.adhoc.designer;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Subreport;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SectionFinder {

    /**
     * Throws `IllegalArgumentException` when neither the engine nor any of its subreports contains
     * the section.
     */
    public static @Nonnull List<Section> requireSections(@Nonnull Engine engine, @Nonnull Section section) throws ReportException {
        List<Section> sections = findSectionList(engine, section);
        if (sections == null) {
            throw new IllegalArgumentException("Section is not part of the report");
        }
        return sections;
    }

    /**
     * The engine's own sections are checked first. Only then does the search descend depth-first
     * into the subreport elements of each section, in element order. It returns the first list
     * that holds the section, or null if none does.
     */
    private static @Nullable List<Section> findSectionList(@Nonnull Engine engine, @Nonnull Section section) throws ReportException {
        List<Section> sections = engine.getSections();
        for (Section current : sections) {
            // Matches by identity, so an equal but different `Section` object is not found.
            if (current == section) {
                return sections;
            }
        }
        for (Section current : sections) {
            for (Element element : current.getElements()) {
                if (element instanceof Subreport) {
                    List<Section> nested = findSectionList(((Subreport)element).getEngine(), section);
                    if (nested != null) {
                        return nested;
                    }
                }
            }
        }
        return null;
    }
}
