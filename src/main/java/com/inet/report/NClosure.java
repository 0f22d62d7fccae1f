package com.inet.report;

/**
 * Package-private class with no members.
 */
class NClosure {
}
