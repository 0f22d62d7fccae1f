package com.inet.report;

import com.inet.report.renderer.base.PaintLaterState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.doc.controller.DrawBox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Multi threaded safety: Use in synchronized methods only.<br>
 * Holds the line elements whose painting is deferred.
 */
public class PaintLater {

    private final ArrayList<PaintLaterState> paintLater=new ArrayList<PaintLaterState>();
    /**
     * A single iterator is shared: every getIterator call resets it, so iterations must not be
     * nested or interleaved.
     */
    private final StateIterator stateIterator=new StateIterator();
    
    /**
     * Adds the element.
     * @param element the element 
     * @return the new state, or the already existing equal state
     */
    public PaintLaterState add(AbstractLineElement element) {
        // Duplicates are found by PaintLaterState equality in a linear scan. An existing state is
        // returned so its stored positions survive, and the new one is discarded.
        PaintLaterState add = new PaintLaterState(element);
        int indexOf = paintLater.indexOf(add);
        if (indexOf < 0) {
            paintLater.add(add);
            return add;
        }
        return paintLater.get(indexOf);
    }
    
    /**
     * Get the state for the index.
     * @see #size()
     * @param index the index
     * @return the state
     */
    public PaintLaterState get(int index) {
        return paintLater.get(index);
    }
    
    /**
     * Returns the count of all paint later entries.
     */
    public int size() {
        return paintLater.size();
    }

    /**
     * Extends the savePoint to hold all paint later entries.
     */
    public void updateSavePoint(RendererSavePoint savePoint) {
        int size=paintLater.size();
        savePoint.paintLaterSize=size;
        // The arrays only grow, with 10 spare slots, and are replaced together so their lengths
        // stay equal. paintLaterSize, not the array length, tells how many slots are valid.
        if(size>savePoint.savedPaintLater.length) {
            int newLength=size+10;
            savePoint.savedPaintLater= new AbstractLineElement[newLength];
            savePoint.paintLaterLastY= new int[newLength];
            savePoint.paintLaterLastY2= new int[newLength];
            savePoint.paintLaterDrawBox = new DrawBox[newLength];
        }
        for(int i=0;i<size;i++) {
            PaintLaterState state=paintLater.get(i);
            savePoint.savedPaintLater[i]=state.getElement();
            savePoint.paintLaterLastY[i]=state.getLastY();
            savePoint.paintLaterLastY2[i]=state.getLastY2();
            savePoint.paintLaterDrawBox[i]=state.getLastStartBox();
        }
    }
    
    /**
     * Restore the current state with the state of the savePoint.
     */
    public void restoreSavePoint(RendererSavePoint savePoint) {
        // Fresh states are built, so states handed out earlier are no longer in the list. Only
        // element, lastY, lastY2 and the start box are carried over.
        paintLater.clear();
        int size=savePoint.paintLaterSize;
        for(int i=0;i<size;i++) {
            PaintLaterState state=new PaintLaterState(savePoint.savedPaintLater[i]);
            state.setLastY(savePoint.paintLaterLastY[i]);
            state.setLastY2(savePoint.paintLaterLastY2[i]);
            state.setLastStartBox(savePoint.paintLaterDrawBox[i]);
            paintLater.add(state);
        }
    }

    /**
     * Returns all entries for the section.
     * @see PaintLaterState#getElement()
     * @see AbstractLineElement#getEndSection()
     * @param section the section
     * @return the iterator over all entries with a matching section
     */
    public Iterator<PaintLaterState> getIterator(Section section) {
        stateIterator.reset(section);
        return stateIterator;
    }

    /**
     * Returns all entries.
     * @return the iterator over all entries
     */
    public Iterator<PaintLaterState> getIterator() {
        stateIterator.reset(null);
        return stateIterator;
    }
    
    /**
     * Removes the entries of the section that are not needed anymore.
     */
    public void clear(SectionState sectionState) {
        Section section = sectionState.getModel();
        boolean writeNotFinish = sectionState.isWriteNotFinish();
        Iterator<PaintLaterState> iterator = getIterator(section);
        while (iterator.hasNext()) {
            PaintLaterState state = iterator.next();
            AbstractLineElement lineElement = state.getElement();
            // Kept are entries going from high to low level, going to the page footer, or
            // extending to the section bottom while the section write is unfinished. All others
            // are removed.
            if (state.fromHighLevelToLow() || state.toPageFooter() || (writeNotFinish&&lineElement.isExtendToBottomOfSectionWhenPrinting())) {
                if (state.toPageFooter()) {
                    // Make sure the element is only painted once a y>=0. 
                    // Otherwise he is not removed from paint later
                    state.setLastY(-1);
                }
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Removes all paint later states for section and where lineElement.isExtendToBottomOfSectionWhenPrinting().
     */
    public void clearExtendToBottomOfSectionWhenPrinting(SectionState sectionState) {
        Section section = sectionState.getModel();
        Iterator<PaintLaterState> iterator = getIterator(section);
        while (iterator.hasNext()) {
            PaintLaterState state = iterator.next();
            AbstractLineElement lineElement = state.getElement();
            if (lineElement.isExtendToBottomOfSectionWhenPrinting()) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Allows iterating over all state with a matching section, that is equals
     * to state.getElement().getEndSection()
     * 
     * @see AbstractLineElement#getEndSection()
     * @see PaintLaterState#getElement()
     */
    private class StateIterator implements Iterator<PaintLaterState> {
        
        private int idx;
        private Section currentIteratorSection;
        private PaintLaterState currentIteratorState;
        
        private void reset(Section section) {
            currentIteratorSection = section;
            idx = 0;
            currentIteratorState = null;
        }

        @Override
        public boolean hasNext() {
            // The found state is cached so repeated hasNext calls do not skip entries.
            if (currentIteratorState != null) {
                return true;
            }
            findNext();
            return currentIteratorState != null;
        }

        private void findNext() {
            while (idx < paintLater.size()) {
                PaintLaterState state = paintLater.get(idx++);
                // A null section matches every entry; sections are compared by identity.
                if(currentIteratorSection == null || currentIteratorSection == state.getElement().getEndSection()) {
                    currentIteratorState = state;
                    return;
                }
            }
        }

        @Override
        public PaintLaterState next() {
            if (hasNext()) {
                PaintLaterState state = currentIteratorState;
                currentIteratorState = null;
                return state;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            // idx already points past the state returned by next, so --idx removes exactly that
            // one. This holds only if no hasNext call comes between next and remove. Removal also
            // resets the element's top-border flag.
            PaintLaterState state = PaintLater.this.paintLater.remove(--idx);
            state.getElement().setTopBorderAlreadyDrawn(false);
        }

    }
}
