package fentetra;

import javax.microedition.lcdui.Image;

public final class Preview {

	boolean loaded, animated;
	int index;
	String name, label, path;
	Preview next;
	Image image;
	int width, height;
	boolean ready;
	final Object lock = new Object();
	WrappedText content;
	int state = -1;
	int count = 0;

	long timestamp = 0, loadTime = 0;

	public Preview(final String name, final boolean animated, final int index, final long timestamp) {
		this.name = name;
		// The resource path comes from the name: name "a" gives "/previews/a.preview".
		this.path = "/previews/" + name + ".preview";
		this.animated = animated;
		this.index = index;
		this.timestamp = timestamp;
	}

}
