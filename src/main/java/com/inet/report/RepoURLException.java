/*
 * Unchecked exception with no members beyond those inherited from RuntimeException.
 */
package com.inet.report;

public class RepoURLException extends RuntimeException {

}
