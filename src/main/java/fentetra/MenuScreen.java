/*
 * Shows the animated main menu over the shared tiled background: a title image, an optional second
 * image, and a vertical list of items with an animated marker beside the selected one. The
 * constructor computes all positions in layoutMenu. After that a loop keeps itself going: paint
 * queues run() through callSerially, and run() advances the marker phase by a step corrected for
 * frame rate and then calls repaint. The fire key acts on the selected index: it opens a gallery,
 * starts an update on a separate thread, shows the about dialog or exits. Dialogs report back
 * through onResult, which cancels the store and makes the menu current again through activate.
 */
package fentetra;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
		extends Canvas
		implements Runnable {

	private TileBackground background;

	// menu layout
	private String[] items;
	/**
	 * Static, so the highlighted row survives when a new MenuScreen is built; it indexes items and
	 * picks the action in keyPressed.
	 */
	private static int selected = 0;
	private BitmapFont font;

	private static Image titleImage, addImage, markerImages[];
	private int titleX, titleY, addX, addY, markerX, markerY, textX, textY, rowH, listH;

	/**
	 * animPhase counts in thousandths of a marker frame; paint shows markerImages[animPhase /
	 * 1000], and animLoop wraps it after the last frame.
	 */
	private int animPhase, animLoop;

	private long lastTick = System.currentTimeMillis();
	/**
	 * frameRate is a running estimate of paint cycles per second that run() corrects once each
	 * second.
	 */
	static int animSpeed = 30, frameRate = 100;
	private int frames = 0;

	private Midlet midlet;

	{
		background = Midlet.getBackground();
		font = AppConfig.getBigFont();

	}

	private static int markerCount = 0;

	public MenuScreen(final Midlet midlet, final String[] items) {
		this.midlet = midlet;
		this.items = items;
		setFullScreenMode(true);

		// The extra image is only loaded on screens at least 160 pixels tall; when it is absent,
		// layoutMenu leaves its height out.
		if (getHeight() >= 160) {
			try {
				addImage = Image.createImage("/imgs/add/" + Midlet.getResolutionTier() + ".png");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		layoutMenu();
		// Painting into a throwaway 1x1 image runs paint once, which queues run() through
		// callSerially and so starts the animation loop.
		paint(Image.createImage(1, 1).getGraphics());
	}

	private void layoutMenu() {
		rowH = font.getLineHeight() + AppConfig.scale;
		listH = rowH * items.length;
		titleX = (getWidth() - titleImage.getWidth()) / 2;
		// The title, extra image, item list and two scale gaps form one block centred vertically,
		// e.g. height 320, scale 4, title 60, extra 40, three 20-pixel rows: (320 - (8 + 60 + 40 +
		// 60)) / 2 = 76.
		titleY = (getHeight() -
		          ((AppConfig.scale << 1) + titleImage.getHeight() + ((addImage != null) ? addImage.getHeight() : 0) + listH)) / 2;
		if (addImage != null) addX = (getWidth() - addImage.getWidth()) / 2;
		addY = titleY + titleImage.getHeight() + AppConfig.scale;

		// позиционирование пиктограм и текста меню
		int textW = 0;
		for (int i = 0; i < items.length; i++) {
			int w = font.measureText(items[i]);
			if (w > textW) textW = w;
		}

		int markerW = markerImages[0].getWidth();
		// Marker, gap and widest label are centred as one unit, so every label shares the same
		// left edge.
		markerX = (getWidth() - (textW + AppConfig.scale + markerW)) / 2;
		textX = markerX + markerW + AppConfig.scale;

		if (addImage != null) markerY = textY = addY + addImage.getHeight() + AppConfig.scale;
		else markerY = textY = addY + AppConfig.scale;

		animPhase = 0;
		// With 3 marker images animLoop is 3000, so animPhase values 0..2999 map to images 0..2.
		animLoop = markerCount * 1000;
	}

	static {
		// Runs once for the class; on an IOException the stack trace is printed and any images not
		// yet loaded stay null.
		try {
			titleImage = Image.createImage("/imgs/title/" + Midlet.getResolutionTier() + ".png");
			// One marker image for each tier from the resolution tier up to tierLevels inclusive.
			markerCount = (Midlet.tierLevels - Midlet.getResolutionTier() + 1);
			markerImages = new Image[markerCount];
			for (int i = 0; i < markerCount; i++) {
				markerImages[i] = Image.createImage("/imgs/marker/h" + (Midlet.getResolutionTier() + i) + ".png");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected final void paint(Graphics g) {

		background.paintTo(g);

		g.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);

		if (addImage != null) g.drawImage(addImage, addX, addY, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < items.length; i++) {
			final int style = (i == selected) ? 1 : 0;
			font.drawText(g, items[i], textX, textY + (i * rowH), style);
		}

		// The marker sits beside the selected row, centred vertically on the font line height.
		g.drawImage(markerImages[animPhase / 1000], markerX, markerY + (rowH * selected) +
		                                                     ((font.getLineHeight() - markerImages[0].getHeight()) / 2),
				Graphics.TOP | Graphics.LEFT);

		// paint next frame
		Display.getDisplay(midlet).callSerially(this);
	}

	private Thread worker;
	private MessageScreen dialog = null;

	public final void run() {
		// run() has two callers: the update thread, recognised because worker is assigned before
		// start, and the display's callSerially queue fed by paint.
		if (worker != null && (worker == Thread.currentThread())) {
			GalleryStore.update(dialog);
			// Clearing dialog under the same lock keyPressed uses lets the next update selection
			// start a new worker instead of showing the busy message.
			synchronized (this) {
				dialog = null;
			}
		} else {
			int delta;

			long currentTime = System.currentTimeMillis();

			// Frames are counted for one second; then frameRate moves by one if off by one,
			// otherwise by half the difference, e.g. estimate 100, counted 60, delta -40, new
			// estimate 80.
			if ((delta = (int) (currentTime - lastTick)) < 1000) frames += 1;
			else {
				lastTick = currentTime;
				if ((delta = frames - frameRate) == 1) frameRate++;
				else if (delta == -1) frameRate--;
				else frameRate += (delta / 2);
				frames = 1;
			}

			// Dividing by frameRate keeps the marker speed near animSpeed * 120 thousandths per
			// second: at 100 fps each frame adds 36, giving 3600 per second.
			animPhase = (animPhase + (animSpeed * 120 / frameRate)) % animLoop;
			repaint();
		}
	}

	private void openPreviews(final boolean animated) {
		try {
			Display.getDisplay(midlet).setCurrent(midlet.getLoadingScreen());
			// Kind 2 is requested for the animated gallery, 1 otherwise.
			Preview[] previews = GalleryStore.listItems(animated ? 2 : 1);
			GalleryCanvas canvas = new GalleryCanvas(midlet, previews, animated);
			Display.getDisplay(midlet).setCurrent(canvas);
		}
		catch (IOException e) {
			e.printStackTrace();
			// Уходим с экрана загрузки: сообщаем об ошибке, OK возвращает в меню.
			new MessageScreen(midlet, "Ошибка", e.toString(), null, "OK", -1, 0, 1, this);
		}
	}

	public final void keyPressed(int key) {
		if (AppConfig.isFireKey(key)) {
			// Indexes 0 and 1 open the still and animated galleries, 2 starts an update, 3 shows
			// the about text and 4 exits.
			switch (selected) {
				case 0:
					openPreviews(false);
					break;
				case 1:
					openPreviews(true);
					break;
				case 2:
					synchronized (this) {
						// A non-null dialog means an earlier update thread has not finished, so
						// that dialog is reused to show a not-available message with its bar
						// hidden.
						if (dialog != null) {
							dialog.setProgress(-1);
							dialog.update("Недоступно", "Функция в данный момент недоступна, сетевое подключение ещё не закрыто. Попробуйте повторить попытку через некоторое время", null, "OK", true);
							Display.getDisplay(midlet).setCurrent(dialog);
						} else {
							worker = null;
							// Progress 0 gives the sliding indeterminate bar; the right button
							// reports 2, which makes onResult cancel the store.
							dialog = new MessageScreen(midlet, "ПОДКЛЮЧЕНИЕ...", "Пожалуйста подождите, идёт подключение к серверу и проверка наличия обновлений...", null, "Отмена", 0, 0, 2, this);
							(worker = new Thread(this)).start();
						}
					}
					break;
				case 3:
					new MessageScreen(midlet, "О программе", "Все картинки и анимации, а также обновление представленны в данном каталоге \n <hl>БЕСПЛАТНО.</hl> \n Для того, чтобы получить картинку или анимацию, выделите её в списке, нажмите кнопку \"Выбрать\" и разрешите приложению доступ к WEB-страницам (Ваш оператор может взымать плату за доступ в Интернет). \n Для того, чтобы обновить каталог, в главном меню выберите пункт \"Обновить\" и разрешите приложению доступ в Интернет. \n <hl>Copyright (C) 2009 Demo Soft</hl> \n Наша служба техподдержки: \n <hl>support@demosoft.example</hl>", null, "OK", -1, 0, 1, this);
					break;
				case 4:
					try { midlet.destroyApp(true); }
					catch (Exception e) { }
					break;
			}
		} else if (AppConfig.isActionKey(key)) {
			try { midlet.destroyApp(true); }
			catch (Exception e) { }
		} else {
			// Other keys go to keyRepeated, so single presses and auto-repeat move the selection
			// the same way.
			keyRepeated(key);
		}
	}

	public final void keyRepeated(final int key) {
		// The selection stops at the first and last items instead of wrapping.
		if (AppConfig.isDownKey(key))        selected = (selected < (items.length - 1)) ? selected + 1 : selected;
		else if (AppConfig.isUpKey(key))        selected = (selected > 0) ? selected - 1 : selected;
	}

	final void activate() {
		AppConfig.getSmallFont().resetPagesExcept(-1);
		AppConfig.getBigFont().resetPagesExcept(0);
		// Resetting lastTick keeps time spent on other screens out of the next frame-rate
		// measurement.
		lastTick = System.currentTimeMillis();
		Display.getDisplay(midlet).setCurrent(this);
	}

	public final Object onResult(final int state) {
		// Dialog OK buttons report 1 and the update dialog's cancel reports 2; state 1 falls
		// through, so it also calls GalleryStore.cancel and activate a second time.
		switch (state) {
			case 1:
				activate();
				// falls through
			case 2:
				GalleryStore.cancel();
				activate();
				break;
		}
		return null;
	}

}
