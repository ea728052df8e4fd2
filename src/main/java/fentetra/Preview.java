/*
 * Holds one gallery entry: its name, a resource path built from that name, an animated flag,
 * length and timestamp, a next link for chaining entries, and a lock object.
 */
package fentetra;

import javax.microedition.lcdui.Image;

public final class Preview {

	boolean obsolete, animated;
	int length;
	String name, label, path;
	Preview next;
	Image image;
	int x, y;
	boolean queued;
	final Object lock = new Object();
	WrappedText content;
	int recordId = -1;
	int offset = 0;

	long timestamp = 0, loadTime = 0;

	public Preview(final String name, final boolean animated, final int length, final long timestamp) {
		this.name = name;
		this.path = "/previews/" + name + ".preview";
		this.animated = animated;
		this.length = length;
		this.timestamp = timestamp;
	}

}
