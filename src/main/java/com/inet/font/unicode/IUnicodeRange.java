package com.inet.font.unicode;

/**
 * Interface for Unicode data. Allowing to implement actual unicode data like {@link UnicodeCharBlock} and also simple groups of ranges like {@link UnicodeCharBlockGroupList}
 */
public interface IUnicodeRange {

}
