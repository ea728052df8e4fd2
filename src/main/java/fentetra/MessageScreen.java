/*
 * Shows a full-screen dialog panel with a title, word-wrapped scrollable text, an optional
 * progress bar and a bottom strip of button labels, and reports the chosen button's result to a
 * MenuScreen. Geometry comes from layout(), which must run again whenever the text, labels or
 * presence of the bar change. paint queues run() through callSerially and run() calls repaint, so
 * the two form a loop. Each pass of that loop measures the frame rate, blinks the scroll arrows,
 * repeats held scrolling, moves the indeterminate bar and delivers fired buttons.
 */
package fentetra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageScreen extends Canvas implements Runnable {

	private static Image shadeImage = null;

	private String title, text;
	private int highlightStyle = 1;
	private int lineStep = 0;
	private int lineBase = 0;

	private int headerH; // title
	private int footerH; // buttons
	private int contentH; // text
	private int gapH; // progress-bar
	private int rightW; // button text

	/**
	 * scrollPos is the first visible text line, kept between 0 and maxScroll; pageCount is how
	 * many lines fit in the content area.
	 */
	private int scrollPos, maxScroll, pageCount, textH;
	private boolean canScroll;

	// a key press requests a button (leftPressed / rightPressed), paint marks it fired and shows it
	// pressed, and run() then delivers the result to the listener
	private boolean leftPressed = false, rightPressed = false;
	private boolean leftFired = false, rightFired = false;
	/**
	 * progress below 0 hides the bar, 0 shows a sliding segment, and higher values fill that
	 * percentage; barAcc holds barPos in thousandths of a pixel.
	 */
	private int progress = -1, barW, barAcc, barPos;
	private String leftLabel, rightLabel;

	private WrappedText textBlock;

	private BitmapFont titleFont, labelFont;

	/**
	 * The panel body is cut into STEPS equal strips so one small shade image can be tiled over it.
	 */
	private static final int STEPS = 4;
	/**
	 * speed is the measured frame rate, corrected once each second in run().
	 */
	private int speed = 200, step;

	private boolean blink = false, upHeld = false, downHeld = false;
	private Midlet midlet;
	private MenuScreen listener;
	private int leftResult, rightResult;
	private int pad = AppConfig.scale;
	private int panelW, panelH;
	private int panelY, panelX;
	private int contentTop;
	private int progressY;

	static Image[] arrowsNormal = new Image[2], arrowsLit =
			new Image[2];

	static {
		try {
			// Sprite 0 is drawn as the down arrow and sprite 1 as the up arrow, each in a normal
			// and a lit colour; on failure the unrendered entries stay null.
			SppImages sprites = new SppImages("/imgs/arrows/" + Midlet.getResolutionTier() + ".spp");
			int normalColor = 0x642d83f9;
			int litColor = 0x942d83f9;
			arrowsNormal[0] = sprites.render(0, normalColor, true, 0);
			arrowsNormal[1] = sprites.render(1, normalColor, true, 0);
			arrowsLit[0] = sprites.render(0, litColor, true, 0);
			arrowsLit[1] = sprites.render(1, litColor, true, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int frames = 1;
	private long lastTime;

	public MessageScreen(final Midlet midlet, final String title, final String text, final String leftButton, final String rightButton, final int progress, final int leftResult,
	                     final int rightResult, final MenuScreen listener)
	{
		this.midlet = midlet;
		this.title = title;
		this.text = text;
		this.listener = listener;
		this.leftResult = 0;
		this.rightResult = rightResult;
		this.leftLabel = null;
		this.rightLabel = rightButton;
		this.progress = progress;
		titleFont = AppConfig.getSmallFont();
		labelFont = AppConfig.getSmallFont();
		setFullScreenMode(true);
		layout();
		// step is the bar speed in thousandths of a pixel per second: run() adds step / speed per
		// frame at about speed frames per second, so on a 240-pixel screen the bar moves about 50
		// pixels each second.
		step = 50 * 1000 * getHeight() / 240;
		Display.getDisplay(midlet).setCurrent(this);
		resetBar();
		// Painting to a 1x1 image starts the callSerially loop that drives run().
		paint(Image.createImage(1, 1).getGraphics());
	}

	private synchronized void layout() {
		int w = getWidth(), h = getHeight();
		headerH = titleFont.getLineHeight() + pad;
		footerH = labelFont.getLineHeight() + pad;
		// The bar gap is eight pads, capped at 20 pixels, and exists only while progress is 0 or
		// more.
		gapH = (progress >= 0) ? pad << 3 : 0;
		if (gapH > 20) gapH = 20;
		contentH = h - (headerH + footerH + gapH);
		textBlock = new WrappedText(text, pad);
		int layoutW = w - (2 * pad);
		textBlock.wrap(layoutW, labelFont, true);
		textH = textBlock.getHeight();
		// Short texts shrink the content area, which is then cut to whole lines, e.g. 130 pixels
		// with 16-pixel lines gives pageCount 8 and contentH pad + 128, and maxScroll is the line
		// count minus 8.
		if (textH < contentH) contentH = textH;
		scrollPos = 0;
		int lineH = labelFont.getLineHeight();
		pageCount = contentH / lineH;
		maxScroll = textBlock.lines.length - pageCount;
		contentH = pad + (pageCount * lineH);
		rightW = (rightLabel != null) ? labelFont.measureText(rightLabel) + (2 * pad) : 0;
		canScroll = pageCount < textBlock.lines.length;

		panelW = layoutW;

		panelH = headerH + contentH + gapH;
		// Rounds the body height up to a multiple of STEPS, adding a full STEPS when it already is
		// one: 101 becomes 104, and 100 also becomes 104.
		panelH += STEPS - ((panelH - headerH) % STEPS);
		panelX = (w - panelW) / 2;
		panelY = (h - footerH - panelH) / 2;
		contentTop = panelY + headerH;
		progressY = contentTop + contentH;

		// The translucent strip is only built on displays with more than 16 alpha levels, and the
		// static image is reused while its size matches; without it paint uses a solid fill.
		if (Display.getDisplay(midlet).numAlphaLevels() > 16) {
			int h2 = (panelH - headerH) / STEPS, w2 = panelW;
			if (shadeImage != null) {
				if (shadeImage.getWidth() != w2 || shadeImage.getHeight() != h2) shadeImage = null;
			}
			if (shadeImage == null) {
				try {
					final int[] bitmap = new int[w2 * h2];
					for (int y = 0; y < h2; y++) {
						for (int x = 0; x < w2; x++) {
							bitmap[(y * w2) + x] = 0xcfffc1de;
						}
					}
					shadeImage = Image.createRGBImage(bitmap, w2, h2, true);
				} catch (Throwable e) {
					shadeImage = null;
					e.printStackTrace();
				}
			}
		} else {
			shadeImage = null;
		}

		lastTime = System.currentTimeMillis();
	}

	private static void pause() {
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}
	}

	public final void run() {
		int delta;
		long now = System.currentTimeMillis();
		// The same once-a-second correction as the menu uses, applied to speed.
		if ((delta = (int) (now - lastTime)) < 1000) frames++;
		else {
			lastTime = now;
			if ((delta = frames - speed) == 1) speed++;
			else if (delta == -1) speed--;
			else speed += delta / 2;
			frames = 1;
		}

		// blink flips every half second and decides which scroll arrow is lit.
		blink = (now % 1000) > 500;

		// Exactly one of up or down must be held; after the first step, one line scrolls every 250
		// ms.
		if ((upHeld ^ downHeld) && ((now - holdTime) >= 250)) {
			if (upHeld) {
				if (scrollPos > 0) scrollPos--;
			} else if (downHeld && scrollPos < maxScroll) scrollPos++;
			holdTime = now;
		}

		if (leftFired) {
			// The pause keeps the pressed label visible for 250 ms before the listener changes
			// screens.
			pause();
			if (listener != null) listener.onResult(leftResult);
			leftFired = false;
			leftPressed = false;
		}

		if (rightFired) {
			pause();
			if (listener != null) listener.onResult(rightResult);
			rightFired = false;
			rightPressed = false;
		}

		if (progress == 0) {
			// Once the segment passes the right edge it restarts one bar width left of the screen.
			if (barPos < getWidth()) {
				barAcc += step / speed;
				barPos = barAcc / 1000;
			} else {
				resetBar();
			}
		}

		repaint();
	}

	/**
	 * fullUpdate also replaces the button labels; layout reruns because the text and label widths
	 * shape the panel.
	 */
	final synchronized void update(final String title, final String text, final String leftButton, final String rightButton, boolean fullUpdate) {
		this.title = title;
		this.text = text;
		if (fullUpdate) {
			leftLabel = null;
			rightLabel = rightButton;
		}
		layout();
		paint(Image.createImage(1, 1).getGraphics());
	}

	private void resetBar() {
		barW = getWidth() / 5;
		barPos = -barW;
		barAcc = barPos * 1000;
	}

	final void setProgress(int progress) {
		int lastProgress = this.progress;
		this.progress = progress;
		// layout only reruns when the bar appears or disappears, since only that changes gapH.
		if ((lastProgress < 0 && progress >= 0) || (lastProgress >= 0 && progress < 0)) layout();
		// Entering the indeterminate state starts the segment again from the left.
		if (lastProgress != 0 && progress == 0) {
			resetBar();
		}
	}

	protected final synchronized void paint(Graphics g) {
		int w = getWidth(), h = getHeight(), p2 = (pad / 2);

		Midlet.getBackground().paintTo(g);

		if (shadeImage != null) {
			int y = shadeImage.getHeight();
			for (int i = 0; i < STEPS; i++)
				g.drawImage(shadeImage, panelX, panelY + headerH + (i * y), Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0xffcafe);
			g.fillRect(panelX, panelY + headerH, panelW, panelH - headerH);
		}
		// top
		g.setColor(0xffd8ea);
		g.fillRect(panelX, panelY, panelW, headerH);

		g.setColor(0x666666);
		g.drawRect(panelX, panelY, panelW, panelH);

		if (title != null) titleFont.drawText(g, title, (w - titleFont.measureText(title)) / 2, panelY + p2, highlightStyle);
		if (textBlock != null) {
			// Text is inset two pads and shows pageCount lines starting at scrollPos.
			textBlock.paint(g, (2 * pad) - 1, contentTop + p2, 2, 0, highlightStyle, scrollPos, pageCount);
		}

		if (progress >= 0) {
			// The bar is half the gap tall and centred in it; the fill is the percentage of
			// innerW, e.g. 50 of 200 gives w2 100, drawn 97 pixels wide starting 2 pixels in.
			int h2 = gapH / 2, y = progressY, y2 = (gapH - h2) / 2, innerW = panelW - (2 * pad), lx = (w - innerW) / 2, y3 = y + y2,
					w2 = (progress * innerW) / 100;
			g.setColor(0xffffff);
			g.fillRect(lx, y3, innerW, h2);
			int x0 = lx + 2;
			int w0 = w2 - 3;

			// The sliding segment is clipped so it starts no earlier than x0 and ends no later
			// than outerX.
			if (progress == 0) {
				int outerX = lx + innerW - 1;
				if (barPos < x0) {
					w0 = barPos + barW - x0;
				} else {
					if (barPos + barW >= outerX) {
						x0 = barPos;
						w0 = outerX - barPos;
					} else {
						x0 = barPos;
						w0 = barW;
					}
				}
			}
			g.setColor(0xffb4d7);
			g.fillRect(x0, y3 + 2, w0, h2 - 3);
			g.setColor(0x666666);
			g.drawRect(lx, y3, innerW, h2);
		}

		// The button strip is one header height tall, inset by pad on both sides.
		int _w = w - (2 * pad), _h = headerH - pad;

		if (leftLabel != null || rightLabel != null) {
			g.setColor(0xffd8ea);
			g.fillRect(pad, h - headerH, _w, _h);
			g.setColor(0x666666);
			g.drawRect(pad, h - headerH, _w, _h);
			if (leftLabel != null) {
				if (leftPressed) leftFired = true;
				int d = (leftFired ? 1 : 0);
				labelFont.drawText(g, leftLabel, pad + pad + d, (h - footerH) + d, 0);
			}
			if (rightLabel != null) {
				if (rightPressed) rightFired = true;
				int d = (rightFired ? 1 : 0);
				labelFont.drawText(g, rightLabel, w - rightW + d, (h - footerH) + d, 0);
			}
		}

		if (canScroll) {
			boolean dn = scrollPos < maxScroll;
			boolean up = scrollPos > 0;

			Image downArrow = blink ? arrowsLit[0] : arrowsNormal[0];
			// Up uses the opposite blink state from down, so the two arrows light in turn.
			Image upArrow = !blink ? arrowsLit[1] : arrowsNormal[1];

			int y = (h - footerH) + (_h / 2) - (downArrow.getHeight() / 2), x2 = w / 2;
			// When both arrows show they sit either side of the centre; a single arrow is centred.
			if (dn) g.drawImage(downArrow, x2 - (up ? downArrow.getWidth() + 1 : downArrow.getWidth() / 2), y, Graphics.TOP | Graphics.LEFT);
			if (up) g.drawImage(upArrow, dn ? x2 + 1 : x2 - (upArrow.getWidth() / 2), y, Graphics.TOP | Graphics.LEFT);
		}

		Display.getDisplay(midlet).callSerially(this);
	}

	private long holdTime = 0;

	public final void keyPressed(int key) {
		if (AppConfig.isUpKey(key)) {
			upHeld = true;
			// Zeroing holdTime makes run() scroll at once instead of waiting 250 ms.
			holdTime = 0;
			run();
		} else if (AppConfig.isDownKey(key)) {
			downHeld = true;
			holdTime = 0;
			run();
		} else if ((AppConfig.isLeftKey(key) || AppConfig.isFireKey(key)) && leftLabel != null) {
			if (!leftFired && !leftPressed) {
				leftPressed = true;
			}
		} else if (AppConfig.isRightKey(key) || AppConfig.isActionKey(key) ||
				(leftLabel == null && AppConfig.isFireKey(key)))
		{
			if (rightLabel != null && !rightFired && !rightPressed) {
				rightPressed = true;
			}
		}
	}

	public final void keyReleased(int key) {
		if (AppConfig.isUpKey(key)) upHeld = false;
		else if (AppConfig.isDownKey(key)) downHeld = false;
	}

}
