package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Containment of a list of VOs.
 *
 */
public class VOList<T extends VO> extends VO implements IEmptyCheck, IDiffConsumer, IDiffCreator {

    /** The internally used list. */
    private List<T> voList;

    /**
     * Constructs a new instance without a list.
     *
     */
    public VOList() {
        this(null);
    }

    /**
     * Constructs a new instance for given list
     *
     * @param list the internally used list
     */
    public VOList(List<T> list) {
        this.voList = list;
    }

    /**
     * Sets the internally used list.
     *
     * @param list the list, can be null
     */
    public void setVOList(List<T> list) {
        this.voList = list;
    }

    /**
     * Returns the internally used list.
     *
     * @return the list, can be null
     */
    public List<T> getVOList() {
        return voList;
    }

    /**
     * Return the size
     *
     * @return the size
     */
    public int getSize() {
        return voList == null ? 0 : voList.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VOList<T> copy() {
        VOList<T> copy = new VOList<>();
        // The list is copied through AHBaseUtils.copy, so the result does not share the internal
        // list with this one.
        copy.voList = AHBaseUtils.copy(voList);
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element c = doc.createElement(AdHocXmlTag.VOList.name());

        if (voList != null) {
            for (VO vo : voList) {
                Element e = doc.createElement(AdHocXmlTag.ValueObject.name());
                // Each element is wrapped in its own ValueObject element, and readXMLElement
                // relies on this one-level wrapping when it takes the first child.
                e.appendChild(vo.getXMLElement(doc, locale));
                c.appendChild(e);
            }
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void readXMLElement(Element element) {
        List<VO> vos = new ArrayList<>();

        NodeList l = element.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            Node n = l.item(i);

            if (n instanceof Element) {
                // The wrapper's first child must be the VO element itself; a whitespace text node
                // there makes the cast fail.
                Element c = (Element)n.getFirstChild();
                VO vo = ModelFactory.readVO(c);
                if (vo != null) {
                    vos.add(vo);
                }
            }
        }

        // If no element could be read, the current list, possibly null, is left untouched instead
        // of being replaced by an empty list.
        if (!vos.isEmpty()) {
            setVOList((List<T>)(List<?>)vos);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<VO> getReferencedVOs() {
        List<VO> res = new ArrayList<>();
        if (voList != null) {
            res.addAll(voList);
        }
        return res;
    }

    /**
     * Gives the difference between base (given list) to the current one. After comparing when getting a list as result, it indicates that some elements were
     * deleted and this changes should be notified to all dependent objects.
     *
     * @param obj base to compare with, not null
     * @return a list of VO objects which were removed from base. This list can be null when nothing was deleted.
     * @see com.inet.adhoc.base.model.diff.IDiffCreator#getRemovedElements(com.inet.adhoc.base.model.VO)
     */
    @Override
    public List<VO> getRemovedElements(VO obj) {
        if (!(obj instanceof VOList<?>)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        VOList<T> otherList = (VOList<T>)obj;
        // A null or empty base cannot have lost anything, so null means nothing was removed.
        if (otherList.voList == null || otherList.voList.size() == 0) {
            return null;
        }

        List<VO> res = new ArrayList<>();

        elements: for (T elem2 : otherList.voList) {

            if (voList != null) {
                for (T elem : voList) {
                    // Matching uses isMatch, so for IMatchable elements, for example
                    // TableSourceVO, an element with the same alias counts as still present even
                    // if it changed otherwise.
                    if (!isMatch(elem2, elem)) {
                        continue;
                    }
                    continue elements;
                }
            }

            // elem of the base is missing in the current list
            res.add(elem2);
        }

        return res.size() > 0 ? res : null;
    }

    /**
     * Removes the elements matching the given removed objects from the list. Elements that are IDiffConsumers are notified of the removal and the
     * objects they report are collected.
     *
     * @param removed the removed objects
     * @return collected changed objects. Can be null
     */
    @Override
    public List<VO> notifyRemoval(List<? extends VO> removed) {
        if (voList == null) {
            return null;
        }

        List<VO> notifiactionsForChilds = new ArrayList<>();
        for (int i = 0; i < voList.size(); i++) {
            T elem = voList.get(i);
            IDiffConsumer elem2 = elem instanceof IDiffConsumer ? (IDiffConsumer)elem : null;

            // Each element is tested against every removed object; for each removed object it does
            // not match, an IDiffConsumer element is notified again with the whole list, so it can
            // be notified several times in one call.
            for (VO elem3 : removed) {
                if (!isMatch(elem3, elem)) {
                    if (elem2 != null) {
                        List<VO> deleted = elem2.notifyRemoval(removed);
                        if (deleted != null) {
                            notifiactionsForChilds.addAll(deleted);
                        }
                    }
                    continue;
                }
                // element was removed, drop it from the list
                voList.remove(i--);
                break;
            }
        }
        return notifiactionsForChilds;
    }

    /** Test if both VOs match */
    private static boolean isMatch(VO elem2, VO elem) {
        boolean e2Matchable = elem2 instanceof IMatchable;
        boolean eMatchable = elem instanceof IMatchable;
        // A matchable and a non-matchable object never match, even if equals would say so.
        if (e2Matchable != eMatchable) {
            return false; // e2 != elem
        }
        if (e2Matchable) {
            // matches is called on the first argument, so the direction matters: removed or base
            // objects decide how they compare.
            if (((IMatchable)elem2).matches(elem)) {
                return true; // e2 ~ elem
            }
        } else {
            if (elem2 == null) {
                return elem == null ? true : false;
            } else if (elem2.equals(elem)) {
                return true; // e2 ~ elem
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VOList<?>)) {
            return false;
        }

        @SuppressWarnings("unchecked")
        VOList<T> other = (VOList<T>)obj;

        // A null list equals only another null list; an empty list is not equal to a null list,
        // although isEmpty is true for both.
        if ((other.voList == null && voList != null) || (other.voList != null && voList == null)) {
            return false;
        } else if (other.voList == null && voList == null) {
            return true;
        }

        if (voList.size() != other.voList.size()) {
            return false;
        }

        // Unlike TableSourceVO.equals for lists, the order matters here: elements are compared
        // position by position.
        for (int i = 0; i < voList.size(); i++) {
            T thisElem = voList.get(i);
            T compElem = other.voList.get(i);

            if (thisElem != null) {
                if (!thisElem.equals(compElem)) {
                    return false;
                }
            } else if (compElem != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return voList == null || voList.size() == 0;
    }
}
