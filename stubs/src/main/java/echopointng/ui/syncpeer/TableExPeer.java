// Stand-in for the EchoPointNG library class echopointng.ui.syncpeer.TableExPeer, which no served
// artifact offers. It renders the TableEx stand-in through Echo2's table peer.
package echopointng.ui.syncpeer;

import nextapp.echo2.webcontainer.syncpeer.TablePeer;

/**
 * The peer of TableEx: Echo2's table peer, which subclasses extend with client scripts.
 */
public class TableExPeer extends TablePeer {
}
