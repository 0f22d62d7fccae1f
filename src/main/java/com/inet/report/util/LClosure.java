/*
 * Declares an empty class, visible only within this package, with no members.
 */
package com.inet.report.util;

class LClosure
{
}
