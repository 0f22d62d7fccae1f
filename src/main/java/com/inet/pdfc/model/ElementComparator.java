/*
 * Decides whether two drawable elements from two documents count as the same, within fixed
 * tolerances. isSame checks that the types are related and compares positions, then sends the pair
 * to a type-specific check for annotations, images, shapes, texts or form controls. Each check
 * works in one of two modes. With a null ResultPrinter it returns false at the first difference.
 * With a printer it logs each difference and keeps going, so one call reports every mismatch.
 * Shapes may also be compared a second time with their segment order reversed.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.controls.ControlCheckBox;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.model.controls.ControlList;
import com.inet.pdfc.model.controls.ControlText;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

@InternalApi
public class ElementComparator {

    /**
     * Shared comparator with no printer: it stops at the first difference and never retries
     * reversed shape segments, because allowReverse stays false.
     */
    public static final ElementComparator NOLOG_COMPARATOR = new ElementComparator(null);

    /**
     * When null, every check returns false at once instead of logging and collecting further
     * differences.
     */
    private ResultPrinter printer;

    // characters that are treated as equivalent when comparing texts
    private static final char[][] charMappings = {
            {'\u00A0', ' '},
            {'\u00B4', ' '},
            {'\u2010', '-'},
            {'\u2022', ' '},
            {'\u2212', ' '},
            {'\u00d7', ' '},
            {'\u2019', '\''},
            {',', ';'},
            {'\ufb01', ' '},
            {'\ufb02', ' '},
            {'\u201c', '\u0093'},
            {'\u201d', '\u0094'},
            {'\u2013', '\u0096'},
            {'\u2014', '\u0091'},
            {'\u2018', '\u0091'},
            {'\'', '\u0092'},
            {'\u0091', '\u0097'},
            {'ε', '"'},
            {'ˆ', '^'},
            {'→', '!'},
            {'\u0097', '`'},
            {'µ', 'μ'},
            {'|', 'j'},
    };

    private Rectangle2D pageBounds;

    /**
     * Only the two-argument constructor sets this; when set, isShapeSame retries a failed segment
     * match with the reference segments reversed.
     */
    private boolean allowReverse;

    public ElementComparator(ResultPrinter resultPrinter) {
        this.printer = resultPrinter;
    }

    /**
     * Enables the reversed-segment retry for shapes, which the one-argument constructor leaves
     * off.
     */
    public ElementComparator(ResultPrinter resultPrinter, Rectangle2D pageBounds) {
        this.printer = resultPrinter;
        this.pageBounds = pageBounds;
        allowReverse = true;
    }

    /**
     * Two nulls count as the same, and a single null does not. Annotation elements get a three
     * times wider X tolerance than other types.
     */
    public boolean isSame(DrawableElement elementReference, DrawableElement element) {
        if (elementReference == null || element == null) {
            return elementReference == element;
        }
        Class cl1 = elementReference.getClass();
        Class cl2 = element.getClass();
        // Classes count as compatible when one is assignable from the other, so a subclass
        // instance can be compared with its superclass.
        if (cl1 != cl2 && !cl1.isAssignableFrom(cl2) && !cl2.isAssignableFrom(cl1)) {
            if (printer != null) {
                printer.print("Different type of compared elements: " + cl1 + " <-> " + cl2);
            }
            return false;
        }
        boolean retval = true;
        Rectangle2D refSize = getElementBounds(elementReference, null);
        // The reference bounds are passed along so that a current element without bounds borrows
        // the reference's width and height.
        Rectangle2D curSize = getElementBounds(element, refSize);

        double stdxAccuracy = 0.8;
        // Example: the X tolerance is 0.8 for most elements and 2.4 for annotations. The Y
        // tolerance below is twice that, so 1.6 or 4.8.
        double xAccuracy = element.getType() == ElementType.Annotation ? 3.0 * stdxAccuracy : stdxAccuracy;

        if (retval && Math.abs(refSize.getX() - curSize.getX()) > xAccuracy) {
            if (printer == null) {
                return false;
            }
            printer.print("Different X-Positions: " + elementReference.getX() + " and " + element.getX());
            retval = false;
        }

        double yAccuracy = 2 * xAccuracy;
        if (retval && Math.abs(refSize.getY() - curSize.getY()) > yAccuracy) {
            if (printer == null) {
                return false;
            }
            printer.print("Different Y-Positions: " + elementReference.getY() + " and " + element.getY());
            retval = false;
        }

        // For annotations the method returns the subtype comparison alone, with two null subtypes
        // counting as equal.
        if (elementReference instanceof AnnotationElement reference) {
            AnnotationElement current = (AnnotationElement) element;
            String subtypeRef = reference.getSubtype();
            String subtypeCurrent = current.getSubtype();

            return subtypeRef != null ? subtypeRef.equals(subtypeCurrent) : subtypeCurrent == null;
        }
        if (elementReference instanceof ImageElement ie) {
            ImageElement ieCompare = (ImageElement) element;
            if (Math.abs(ie.getWidth() - ieCompare.getWidth()) > xAccuracy) {
                if (printer == null) {
                    return false;
                }
                printer.print("Different Widths: " + ie.getWidth() + " and " + ieCompare.getWidth());
                retval = false;
            }
            if (Math.abs(ie.getHeight() - ieCompare.getHeight()) > xAccuracy) {
                if (printer == null) {
                    return false;
                }
                printer.print("Different Heights: " + ie.getHeight() + " and " + ieCompare.getHeight());
                retval = false;
            }
        } else if (elementReference instanceof ShapeElement) {
            return isShapeSame((ShapeElement) elementReference, (ShapeElement) element) && retval;
        } else if (elementReference instanceof TextElement) {
            return isTextSame((TextElement) elementReference, (TextElement) element) && retval;

        } else if (elementReference instanceof ControlElement) {
            return isControlSame((ControlElement) elementReference, (ControlElement) element) && retval;
        }
        return retval;
    }

    @SuppressWarnings("rawtypes")
    private boolean isControlSame(ControlElement _controlReference, ControlElement _control) {
        if (_controlReference.getFieldName() != null && !_controlReference.getFieldName().equalsIgnoreCase(_control.getFieldName())) {
            return false;
        }
        if (_controlReference instanceof ControlCheckBox) {
            if (((ControlCheckBox) _controlReference).isChecked() != ((ControlCheckBox) _control).isChecked()) {
                return false;
            }
        }
        if (_controlReference instanceof ControlList) {
            String fieldValueReference = ((ControlList) _controlReference).getFieldValue();
            String fieldValue = ((ControlList) _control).getFieldValue();
            // A null value on both sides counts as equal, and null against non-null does not.
            if (fieldValueReference != null) {
                if (fieldValue == null) {
                    return false;
                }
                if (!fieldValueReference.equals(fieldValue)) {
                    return false;
                }
            } else if (fieldValue != null) {
                return false;
            }
        }
        if (_controlReference instanceof ControlText) {
            String fieldValueReference = ((ControlText) _controlReference).getFieldValue();
            String fieldValue = ((ControlText) _control).getFieldValue();
            if (fieldValueReference == null) {
                if (fieldValue != null) {
                    return false;
                }
            } else {
                if (!fieldValueReference.equals(fieldValue)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compares stroke paint, stroke and fill paint first, then the geometry of the segments. Paint
     * differences lower the running result, which is passed into compareSegments.
     */
    private boolean isShapeSame(ShapeElement _shapeReference, ShapeElement _shape) {
        boolean retval = true;

        // The local names are swapped against the parameters: referenceSegments comes from _shape
        // and shapeSegments from _shapeReference.
        List<Shape> referenceSegments = _shape.getShapeSegments();
        List<Shape> shapeSegments = _shapeReference.getShapeSegments();
        // A missing segment list matches only a missing or empty list on the other side, and no
        // paint checks run in that case.
        if (shapeSegments == null) {
            if (referenceSegments == null || referenceSegments.size() == 0) {
                return true;
            }
            return false;
        } else if (referenceSegments == null) {
            return false;
        }

        Paint referenceStrokePaint = _shape.getStrokePaint();
        Paint referenceFillPaint = _shape.getFillPaint();
        // The stroke counts only when a stroke paint exists; otherwise it is null, so strokes of
        // unstroked shapes never cause a mismatch.
        BasicStroke referenceStroke = _shape.getStrokePaint() != null ? _shape.getStroke() : null;

        Paint strokePaint = _shapeReference.getStrokePaint();
        Paint fillPaint = _shapeReference.getFillPaint();
        BasicStroke stroke = _shapeReference.getStrokePaint() != null ? _shapeReference.getStroke() : null;

        PaintComparator paintChecker = new PaintComparator(0.01);

        if (!paintChecker.isEqual(strokePaint, referenceStrokePaint)) {
            if (printer == null) {
                return false;
            }
            printer.print("difference in shape stroke paint");
            retval = false;
        }
        if ((stroke == null && referenceStroke != null) ||
                (stroke != null && !stroke.equals(referenceStroke))) {
            if (printer == null) {
                return false;
            }
            printer.print("difference in shape basic stroke");
            retval = false;
        }

        // Fill paints that are non-null and equals in either direction skip the tolerant
        // comparison. Otherwise, paints that PaintComparator cannot compare are treated as null
        // before the check.
        if (referenceFillPaint == null || fillPaint == null ||
                !(referenceFillPaint.equals(fillPaint) || fillPaint.equals(referenceFillPaint))) {
            if (!paintChecker.canCompare(referenceFillPaint)) {
                referenceFillPaint = null;
            }
            if (!paintChecker.canCompare(fillPaint)) {
                fillPaint = null;
            }
            if (!paintChecker.isEqual(fillPaint, referenceFillPaint)) {
                if (printer == null) {
                    return false;
                }
                paintChecker.isEqual(fillPaint, referenceFillPaint);
                printer.print("difference in shape fill paint: REF=" + referenceFillPaint + " CUR=" + fillPaint);
                retval = false;
            }
        }

        boolean segmentsEqual = compareSegments(retval, referenceSegments, shapeSegments);

        // the segments may run in the opposite direction, so retry with the reversed order
        if (!segmentsEqual && allowReverse) {
            Collections.reverse(referenceSegments);
            for (Shape e : referenceSegments) {
                if (e instanceof Line2D line) {
                    line.setLine(line.getX2(), line.getY2(), line.getX1(), line.getY1());
                }
            }
            segmentsEqual = compareSegments(retval, referenceSegments, shapeSegments);
        }
        return segmentsEqual;
    }

    /**
     * Walks both lists in step. Segments whose bounds have zero width and zero height are skipped
     * on either side on their own, so degenerate points do not throw the pairing out of line. The
     * loop ends when either list runs out, and leftover segments in the longer list are not
     * compared.
     */
    private boolean compareSegments(boolean _retval, List<Shape> referenceSegments, List<Shape> shapeSegments) {
        int currentIndex = 0;
        int referenceIndex = 0;
        while (referenceIndex < referenceSegments.size() && currentIndex < shapeSegments.size()) {
            Shape currentShape = shapeSegments.get(currentIndex);
            Shape referenceShape = referenceSegments.get(referenceIndex);
            if (currentShape.getBounds2D().getWidth() == 0 && currentShape.getBounds2D().getHeight() == 0) {
                currentIndex++;
                continue;
            }
            if (referenceShape.getBounds2D().getWidth() == 0 && referenceShape.getBounds2D().getHeight() == 0) {
                referenceIndex++;
                continue;
            }
            // A class mismatch returns false even when a printer is set, because the later casts
            // need both shapes to be the same class.
            if (!currentShape.getClass().equals(referenceShape.getClass())) {
                if (printer != null) {
                    printer.print("different element types[" + referenceIndex + "/" + currentIndex + "] in shape: " + currentShape.getClass() + " and " + referenceShape.getClass());
                }
                return false;
            }
            if (currentShape instanceof Line2D) {
                Line2D.Float line = (Line2D.Float) currentShape;
                Line2D.Float referenceLine = (Line2D.Float) referenceShape;
                if (!ElementComparator.isLinesEqual(line, referenceLine)) {
                    if (printer == null) {
                        return false;
                    }
                    printer.print("different Line2D elements");
                    _retval = false;
                }
            } else if (currentShape instanceof CubicCurve2D) {
                CubicCurve2D.Float cubicCurve = (CubicCurve2D.Float) currentShape;
                CubicCurve2D.Float referenceCubicCurve = (CubicCurve2D.Float) referenceShape;
                if (!ElementComparator.isCubicCurvesEqual(cubicCurve, referenceCubicCurve)) {
                    if (printer == null) {
                        return false;
                    }
                    printer.print("different in CubicCurve2D elements");
                    _retval = false;
                }
            } else if (currentShape instanceof QuadCurve2D) {
                QuadCurve2D.Float path = (QuadCurve2D.Float) currentShape;
                QuadCurve2D.Float reference = (QuadCurve2D.Float) referenceShape;
                if (!ElementComparator.isQuadCurvesEqual(path, reference)) {
                    if (printer == null) {
                        return false;
                    }
                    printer.print("different in QuadCurve2D elements");
                    _retval = false;
                }
            }
            referenceIndex++;
            currentIndex++;
        }
        return _retval;
    }

    /**
     * _element is the reference text. Position, height, width, normalized text, font family, font
     * size, fill paint and stroke paint are checked in that order.
     */
    private boolean isTextSame(TextElement _element, TextElement _element2) {
        boolean retval = true;
        double[] referenceTrans = _element.getTransformMatrix();
        double[] refTrans = _element2.getTransformMatrix();
        // Indices 4 and 5 of the transform matrix hold the X and Y translation, that is the text
        // origin.
        double elementX = referenceTrans[4];
        double elementX2 = refTrans[4];
        final double stdTextAccuracy = 0.8;
        final double textAccuracy = stdTextAccuracy;
        if (retval && Math.abs(elementX - elementX2) > textAccuracy) {
            if (printer == null) {
                return false;
            }
            printer.print("Different X-Positions: " + elementX + " and " + elementX2);
            retval = false;
        }
        double elementY = referenceTrans[5];
        double elementY2 = refTrans[5];
        if (retval && Math.abs(elementY - elementY2) > textAccuracy) {
            if (printer == null) {
                return false;
            }
            printer.print("Different Y-Positions: " + elementY + " and " + elementY2);
            retval = false;
        }

        final double textHeight = _element.getTextHeight();
        final double textHeight2 = _element2.getTextHeight();
        if (retval && Math.abs(textHeight - textHeight2) > 1e5) {
            double mag1;
            double mag2;
            // When font sizes differ, each height is scaled by the other element's font size to
            // compare proportions. Example: heights 10 and 20 with sizes 5 and 10 give 100 and
            // 100, which is a match.
            if (_element.getFontSize() != _element2.getFontSize()) {
                mag1 = textHeight2 * _element.getFontSize();
                mag2 = textHeight * _element2.getFontSize();

                if (Math.abs(mag2 - mag1) > 1.3) {
                    if (printer == null) {
                        return false;
                    }
                    printer.print("Different text height: " + mag2 + " and " + mag1);
                    printer.print("Fonts are " + _element.getFontInfo().getFontName() + " and " + _element2.getFontInfo().getFontName());
                    retval = false;
                }
            } else {
                if (printer == null) {
                    return false;
                }
                printer.print("Different text height: " + textHeight + " and " + textHeight2);
                printer.print("Fonts are " + _element.getFontInfo().getFontName() + " and " + _element2.getFontInfo().getFontName());
                retval = false;
            }
        }

        double width = _element.getTextWidth();
        double width2 = _element2.getTextWidth();
        final double[] characterWidthsRef = _element.getCharacterWidths();

        // With a kerning array, the widths are adjusted by the differences of the last and first
        // character widths so that edge glyphs count less.
        if (retval && Math.abs(width - width2) > 0.8 && _element.getKerningArray() != null) {
            final double[] characterWidths2 = _element2.getCharacterWidths();
            width -= (characterWidthsRef.length > 0 ? characterWidthsRef[characterWidthsRef.length - 1] : 0.0) -
                    (characterWidths2.length > 0 ? characterWidths2[characterWidths2.length - 1] : 0.0);
            width2 -= (characterWidthsRef.length > 0 && characterWidths2.length > 0 ? characterWidths2[0] - characterWidthsRef[0] : 0.0);
        }
        // The current width may be up to one trailing character narrower than the reference.
        // Example: width 50 with a last character of 5 accepts any width2 from 45 to 50, so 46
        // passes even though the difference is 4.
        if (retval && Math.abs(width - width2) > 0.8 && (characterWidthsRef.length == 0 || width2 < width - characterWidthsRef[characterWidthsRef.length - 1] || width2 > width)) {
            if (printer == null) {
                return false;
            }
            printer.print("Different text width: " + width + " and " + width2);
            retval = false;
        }

        String referenceText = _element.getText();
        String text = _element2.getText();
        // Both texts go through the same character mappings, so pairs listed in charMappings
        // compare equal.
        String referenceTextNormalized = normalizeChars(referenceText);
        String textNormalized = normalizeChars(text);

        if (!referenceTextNormalized.equals(textNormalized.replace('\u00A0', ' '))) {
            if (printer == null) {
                return false;
            }
            // Hex output makes invisible or look-alike characters visible in the log.
            printer.print("texts differ: '" + toHexEscaped(referenceText) + "' and '" + toHexEscaped(text) + "'" + _element.getFontInfo().getFontName());
            retval = false;
        }


        if (!_element.getFontInfo().getFamilyName().equals(_element2.getFontInfo().getFamilyName())) {
            if (printer == null) {
                return false;
            }
            retval = false;
            printer.print("fonts differ: '" + _element.getFontInfo().getFamilyName() + "' and '" + _element2.getFontInfo().getFamilyName() + "'");
        }

        // Differing sizes are accepted when either size times the horizontal scale of the matrix
        // matches the other within 0.8. Example: matrix entries 2 and 0 give a scale of 2, so
        // sizes 6 and 12 pass.
        if (_element.getFontSize() != _element2.getFontSize()) {
            double transX = referenceTrans[0];
            double transY = referenceTrans[1];
            double scaling = Math.sqrt(transX * transX + transY * transY);
            if ((Math.abs(_element.getFontSize() * scaling - _element2.getFontSize()) > 0.8)
                    && (Math.abs(_element.getFontSize() - _element2.getFontSize() * scaling) > 0.8)) {
                if (printer == null) {
                    return false;
                }
                retval = false;
                printer.print("font sizes differ: '" + _element.getFontSize() + "' and '" + _element2.getFontSize() + "'");
            }
        }


        PaintComparator paintChecker = new PaintComparator(0.01);
        if (!paintChecker.isEqual(_element.getFillPaint(), _element2.getFillPaint())) {
            retval = false;
            if (printer == null) {
                return false;
            }
            printer.print("fill paint values differ: '" + _element.getFillPaint() + "' and '" + _element2.getFillPaint() + "'");
        }
        if (!paintChecker.isEqual(_element.getStrokePaint(), _element2.getStrokePaint())) {
            if (printer == null) {
                return false;
            }
            retval = false;
            printer.print("stroke paint values differ: '" + _element.getStrokePaint() + "' and '" + _element2.getStrokePaint() + "'");
        }

        return retval;
    }

    /**
     * Applies every mapping once, in array order, using String.replace for each pair.
     */
    private String normalizeChars(String _string) {
        for (char[] charMapping : charMappings) {
            _string = _string.replace(charMapping[0], charMapping[1]);
        }
        return _string;
    }

    /**
     * Each control point and end point must lie within 0.8 on each axis, and the points are
     * compared in the given order only.
     */
    public static boolean isQuadCurvesEqual(QuadCurve2D.Float _line, QuadCurve2D.Float _referenceLine) {

        if (Math.abs(_line.x1 - _referenceLine.x1) > 0.8) {
            return false;
        }
        if (Math.abs(_line.y1 - _referenceLine.y1) > 0.8) {
            return false;
        }
        if (Math.abs(_line.ctrlx - _referenceLine.ctrlx) > 0.8) {
            return false;
        }
        if (Math.abs(_line.ctrly - _referenceLine.ctrly) > 0.8) {
            return false;
        }
        if (Math.abs(_line.x2 - _referenceLine.x2) > 0.8) {
            return false;
        }
        if (Math.abs(_line.y2 - _referenceLine.y2) > 0.8) {
            return false;
        }

        return true;
    }

    /**
     * Start must match start and end must match end, each coordinate within 0.8, so a reversed
     * line fails. isShapeSame handles that by reversing the lines.
     */
    public static boolean isLinesEqual(Line2D.Float _line, Line2D.Float _referenceLine) {

        if (Math.abs(_line.x1 - _referenceLine.x1) > 0.8) {
            return false;
        }
        if (Math.abs(_line.y1 - _referenceLine.y1) > 0.8) {
            return false;
        }
        if (Math.abs(_line.x2 - _referenceLine.x2) > 0.8) {
            return false;
        }
        if (Math.abs(_line.y2 - _referenceLine.y2) > 0.8) {
            return false;
        }

        return true;
    }

    /**
     * All eight coordinates, end points and both control points, must each lie within 0.8.
     */
    public static boolean isCubicCurvesEqual(CubicCurve2D.Float _line, CubicCurve2D.Float _referenceLine) {

        if (Math.abs(_line.x1 - _referenceLine.x1) > 0.8) {
            return false;
        }
        if (Math.abs(_line.y1 - _referenceLine.y1) > 0.8) {
            return false;
        }
        if (Math.abs(_line.ctrlx1 - _referenceLine.ctrlx1) > 0.8) {
            return false;
        }
        if (Math.abs(_line.ctrly1 - _referenceLine.ctrly1) > 0.8) {
            return false;
        }
        if (Math.abs(_line.ctrlx2 - _referenceLine.ctrlx2) > 0.8) {
            return false;
        }
        if (Math.abs(_line.ctrly2 - _referenceLine.ctrly2) > 0.8) {
            return false;
        }
        if (Math.abs(_line.x2 - _referenceLine.x2) > 0.8) {
            return false;
        }
        if (Math.abs(_line.y2 - _referenceLine.y2) > 0.8) {
            return false;
        }

        return true;
    }

    /**
     * Writes each char as hex with at least two digits between angle brackets. Example: "A "
     * becomes <4120>, and chars above 0xFF produce more digits.
     */
    private static String toHexEscaped(String _text) {
        StringBuilder retval = new StringBuilder();
        retval.append('<');
        for (int i = 0; i < _text.length(); i++) {
            retval.append(String.format("%02x", (int) _text.charAt(i)));
        }
        retval.append('>');
        return retval.toString();
    }

    /**
     * Text types and shapes return their raw bounds unchanged, which may be null. Other types get
     * a point-based fallback when bounds are missing, or have negative sizes normalized.
     */
    private Rectangle2D getElementBounds(DrawableElement element, Rectangle2D _refRect) {
        if (element == null) {
            return null;
        }
        Rectangle2D ret = element.getBounds();
        switch (element.getType()) {
            case Text:
            case TextWord:
            case TextInfo:
            case TextLine:
            case Shape:
                return ret;
        }
        if (ret == null) {
            if (_refRect != null) {
                // Uses the reference size so that only the position decides the comparison in
                // isSame.
                ret = new Rectangle2D.Double(element.getX(), element.getY(), _refRect.getWidth(), _refRect.getHeight());
            } else {
                ret = new Rectangle2D.Double(element.getX(), element.getY(), 0.0, 0.0);
            }
        } else {
            ret = getNormedBounds(ret);
        }
        return ret;
    }

    /**
     * Turns a rectangle with negative width or height into the same area with positive sizes.
     * Example: x=10, width=-4 gives getMaxX 6, so the result is x=6, width=4.
     */
    protected static Rectangle2D getNormedBounds(Rectangle2D _bounds) {
        if (_bounds.getWidth() < 0 || _bounds.getHeight() < 0) {
            double minX = getMinX(_bounds);
            double minY = getMinY(_bounds);
            double maxX = getMaxX(_bounds);
            double maxY = getMaxY(_bounds);
            _bounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        }
        return _bounds;
    }

    private static double getMaxX(Rectangle2D _rect2) {
        // With a non-positive width the far edge is the origin itself.
        return _rect2.getWidth() > 0 ? _rect2.getMaxX() : _rect2.getX();
    }

    private static double getMaxY(Rectangle2D _rect2) {
        return _rect2.getHeight() > 0 ? _rect2.getMaxY() : _rect2.getY();
    }

    private static double getMinX(Rectangle2D _rect2) {
        // With a negative width, getMaxX is x plus width, which is the left edge.
        return _rect2.getWidth() < 0 ? _rect2.getMaxX() : _rect2.getX();
    }

    private static double getMinY(Rectangle2D _rect2) {
        return _rect2.getHeight() < 0 ? _rect2.getMaxY() : _rect2.getY();
    }

    @FunctionalInterface
    @InternalApi
    public static interface ResultPrinter {
        public void print(String _text);
    }

}
