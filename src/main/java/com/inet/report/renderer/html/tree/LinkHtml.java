package com.inet.report.renderer.html.tree;

/**
 * Simple class to store a reference from the tree in a group to an html document.
 */
public class LinkHtml {

  private String page;
  private String section;

  @SuppressWarnings("unused")
  private LinkHtml() {
    super();
  }

  /**
   * The constructor.
   *
   * @param page the pagename.
   * @param section the section name.
   */
  LinkHtml(String page, String section) {
    // Only classes in this package can create a link. GroupTree attaches one to every node it
    // adds.
    super();
    this.page = page;
    this.section = section;
  }
}
