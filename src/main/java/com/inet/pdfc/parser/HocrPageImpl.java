/*
 * Page created when the parser meets an ocr_page element. It collects its areas in document order
 * and keeps the number read from the ppageno property of the title.
 */
package com.inet.pdfc.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HocrPageImpl extends HocrObjectImpl implements HocrPage {

    private List<HocrAreaImpl> areas = new ArrayList<>();

    private File imageFile;
    /**
     * Stays 0 when the title has no ppageno made only of digits.
     */
    private int pageNumber;


    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public File getImageFile() {
        return imageFile;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    void addArea(HocrAreaImpl area) {
        areas.add(area);
    }

    @Override
    public List<HocrArea> getAreas() {
        // Copy of the area list; areas are added only through addArea.
        return new ArrayList<HocrArea>(areas);
    }

    @Override
    public String toString() {
        return "OcrPage{" +
                "areas=" + Arrays.toString(areas.toArray()) +
                "\n\t, id='" + getId() + '\'' +
                "\n\t, area=" + getAreas() +
                "\n\t, imageFile=" + getImageFile() +
                "\n\t, pageNr=" + getPageNumber() +
                '}';
    }
}
