/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.inet.adhoc.server.io.transfer;

class MClosure {
}
