package fentetra;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrollable list of previews. A thread started from paint loads thumbnails from a queue into a
 * cache of up to cacheCapacity images. run() is scheduled through callSerially after every paint
 * and handles select, back and scrolling.
 */
final public class GalleryCanvas extends Canvas implements Runnable {

	public GalleryCanvas(Midlet midlet, Preview[] items, boolean showAnimation) {
		super();

		// Отступ сверху под заголовок.
		topOffset = AppConfig.getBigFont().getLineHeight() + padding;

		// Общие данные
		this.midlet = midlet;
		this.items = items;
		
		// Полноэкранность
		this.setFullScreenMode(true);

		// Сохраняем размер нижнего предела
		bottomBarHeight = AppConfig.getSmallFont().getLineHeight() + padding;

		// Рассчитываем ограничения для вывода
		scrollY = 0;
		viewHeight = this.getHeight() - bottomBarHeight - topOffset;

		// Расчитываем в константах геометрию отображения
		thumbHeight = 64;
		thumbWidth = 64;

		// The stride is the thumbnail height plus padding above and below, for example 64 + 2 * 2
		// = 68. The loop below raises it to fit the tallest wrapped label.
		itemStride = thumbHeight + 2 * padding;

		thumbX = this.getWidth() - padding - thumbWidth;

		// Сразу раскладываем текст на нужное число линий
		for (int i = 0; i < items.length; i++) {
			Preview preview = items[i];
			// The item's left x and its top y in list coordinates.
			preview.x = padding + 1;
			preview.y = i * itemStride;
			preview.content = new WrappedText(preview.label, padding);
			preview.content.wrap(
					thumbX, // Ширина — позиция картинки справа
					AppConfig.getSmallFont(), // Эталонный шрифт
					false
			);

			if (preview.content.getHeight() + 2 * padding > itemStride) {
				itemStride = preview.content.getHeight() + 2 * padding;
			}
		}
		
		contentHeight = itemStride * items.length;
		// The list animates only when its content is taller than the view. Then the arrows blink
		// and the loader wakes every 100 ms.
		animating = (contentHeight > viewHeight);
		
		// Очищаем очередь загрузки
		pendingHead = null;

		// Расчитываем шаг прокрутки
		scrollStep = (this.getHeight() * 10 * MenuScreen.animSpeed) / (MenuScreen.frameRate * 300);
		
		title = (showAnimation)? "Анимации": "Картинки";
		titleX = (this.getWidth() - AppConfig.getBigFont().measureText(title)) / 2;

		selectLabelWidth = AppConfig.getSmallFont().measureText("Выбрать");
		backLabelWidth = AppConfig.getSmallFont().measureText("Назад");
		
		// Рассчитываем наличие полупрозрачности
		if (Display.getDisplay(midlet).numAlphaLevels() > 16) {
			try {
				// Создаём пиксел-буфер и скармливаем его создателю картинок
				int w = this.getWidth() - 4;
				int h = this.itemStride;
				int[] pixels = new int[w * h];
				for (int l = 0; l < h; l++) {
					for (int c = 0; c < w; c++) {
						pixels[l * w + c] = 0xCFFFC1DE;
					}
				}
				focusImage = Image.createRGBImage(pixels, w, h, true);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// Закончили, всё готово.
		cache = new Vector(cacheCapacity);

	}

	private Midlet midlet;
	private Preview[] items;

	private int thumbX;
	private int contentHeight;
	private boolean animating;

	private int topOffset;
	private int bottomBarHeight;
	private int viewHeight;

	private int thumbWidth;
	private int thumbHeight;

	private int padding = AppConfig.scale;
	private int itemStride;

	private int scrollStep = 0;
	private int scrollY;

	// Заголовок
	private String title;
	private int titleX;

	// Отображение
	private int selectLabelWidth;
	private int backLabelWidth;

	// Состояние активности
	private int selectedIndex = 0;
	private long lastNavTime = 0;

	// Управление
	private boolean selectRequested = false;
	private boolean backRequested = false;

	// Отрисовка с подсвечиванием кнопки нажатой.
	private boolean selectPressed = false;
	private boolean backPressed = false;

	// Подсвеченный элемент
	private Image focusImage;
	private boolean arrowPhase = false;

	protected final void paint(Graphics graphics) {

		// Запускаем обновлялку если её давно нет.
		if (loaderThread == null || !this.loaderThread.isAlive()) {
			loaderThread = new Thread(this);
			loaderThread.setPriority(Thread.MIN_PRIORITY);
			loaderThread.start();
		}
		
		// Рисуем основной фон.
		Midlet.getBackground().paintTo(graphics);

		// Теперь, находим элементы покрываемые видимой областью
		int firstItem = scrollY / this.itemStride;
		int lastItem = (scrollY + viewHeight) / this.itemStride;
		int count = lastItem - firstItem + 1;
		if (firstItem < 0) {
			firstItem = 0;
		}
		if (firstItem + count > items.length) {
			count = items.length - firstItem;
		}

		// Устанавливаем цвет текста
		graphics.setColor(0xFF0000);

		// Отрисовываем попадающие
		graphics.translate(0, topOffset - scrollY);
		for (int i = 0; i < count; i++) {
			Preview preview = items[firstItem + i];
			
			// Запрашиваем содержимое
			Image thumbnail = requestImage(preview);
				
			// Рассчитываем и раздаём позиции
			int x = preview.x;
			int y = preview.y + padding;

			if (firstItem + i == selectedIndex) { // Отображаем селекцию
				if (focusImage != null) {
					graphics.drawImage(focusImage, 1, y - padding, Graphics.LEFT | Graphics.TOP);
				} else {
					graphics.setColor(0xFFCAFE);
					graphics.fillRect(1, y - padding, this.getWidth() - 3, this.itemStride);
				}
				graphics.setColor(0x666666);
				graphics.drawRect(1, y - padding, this.getWidth() - 3, this.itemStride);
			}
			
			// Отрисовываем картинку и её рамку
			if (thumbnail != null)
				graphics.drawImage(thumbnail, x, y, Graphics.LEFT | Graphics.TOP);
			
			graphics.setColor(0);
			graphics.drawRect(x, y, thumbWidth, thumbHeight);

			// Отрисовываем текст справа от картинки
			preview.content.paint(graphics,
					x + thumbWidth + (padding / 2),
					y,
					1,
					0,
					1,
					0,
					preview.content.lines.length
			);
		}
		// This resets the translation to the origin, whatever it was before.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

		// Рисуем плоскую рамку + действие
		graphics.setColor(0xFFC1DE);
		graphics.fillRect(0, 0, getWidth(), topOffset - 2);
		
		// Шрифт загаловка
		BitmapFont font = AppConfig.getBigFont();
		
		// Рисуем заголовок
		font.drawText(
				graphics,
				title,
				titleX, 1,
				0
		);

		// Фон нижней панели
		graphics.setColor(0xFFC1DE);
		int y = this.getHeight() - bottomBarHeight;
		graphics.fillRect(0, y + 2, this.getWidth(), bottomBarHeight);

		// Возвращаем к рисованию кнопок.
		font = AppConfig.getSmallFont();
		
		// Рисуем текст с подсветкой в зависимости от наличия
		boolean sp = (selectRequested || selectPressed);
		boolean bp = (backRequested || backPressed);
		
		int selectOffset = 0;
		int backOffset = 0;
		if (sp) {
			selectOffset = 1;
			graphics.setColor(0xFFD8EA);
			graphics.fillRect(0, y + 2, this.selectLabelWidth + 2 * padding, bottomBarHeight);
			// Latching the request here makes the press an action that run() carries out on its
			// next call.
			selectRequested = true;
		}
		if (bp) {
			backOffset = 1;
			int lw = this.backLabelWidth + 2 * padding;
			graphics.setColor(0xFFD8EA);
			graphics.fillRect(this.getWidth() - lw, y + 2, lw, bottomBarHeight);
			backRequested = true;
		}
		font.drawText(
				graphics,
				"Выбрать",
				padding + selectOffset,
				y + padding / 2 + selectOffset + 1,
				0
		);
		font.drawText(
				graphics,
				"Назад",
				this.getWidth() - padding - this.backLabelWidth + backOffset + 1,
				y + padding / 2 + backOffset + 1,
				0
		);
		
		// Рисуем границы рамок
		graphics.setColor(0x666666);
		graphics.drawLine(0, topOffset - 2, this.getWidth(), topOffset - 2);
		graphics.drawLine(0, y + 2, this.getWidth(), y + 2);
		
		if (animating) {
			// Смотрим как нужно рисовать стрелки перепрыгивания.
			Image[] normal = MessageScreen.arrowsNormal;
			Image[] lit = MessageScreen.arrowsLit;
			boolean haveNext = selectedIndex < items.length - 1;
			boolean havePrior = selectedIndex > 0;
			// next and prior take opposite lit states, so the two arrows alternate on each phase.
			Image next = (arrowPhase)? lit[0]: normal[0];
			Image prior = (arrowPhase)? normal[1]: lit[1];
			
			// Рисуем в центре кнопок стрелки
			int aY = y + bottomBarHeight / 2 - next.getHeight() / 2;
			int aX = this.getWidth() / 2;
			
			if (haveNext)
				graphics.drawImage(next, aX - (havePrior? next.getWidth() + 1: next.getWidth() / 2), aY, Graphics.LEFT | Graphics.TOP);
			if (havePrior)
				graphics.drawImage(prior, haveNext? aX + 1: aX - prior.getWidth() / 2, aY, Graphics.LEFT | Graphics.TOP);
		}
		
		// Each paint queues run(), so actions and scrolling are polled once per frame.
		Display.getDisplay(midlet).callSerially(this);

	}

	/**
	 * True only when the item's whole stride lies between the title bar and the bottom bar. The
	 * bottom must stay strictly above the bar.
	 */
	private boolean isItemVisible(int index) {
		Preview preview = items[index];
		int top = preview.y - scrollY + topOffset;
		int bottom = top + this.itemStride;
		int vTop = topOffset;
		int vBottom = this.getHeight() - bottomBarHeight;
		return (top >= vTop && bottom < vBottom);
	}

	private int scrollDirection = 0;
	private boolean nextHeld = false;
	private boolean prevHeld = false;

/**
* В потоке отрисовки подгружает картинки из очереди; при вызове через callSerially
* обрабатывает выбор, возврат и прокрутку.
*/
public final void run() {
	try {
		// Called through callSerially, this handles input. On loaderThread it runs the loading loop
		// instead.
		if (loaderThread != Thread.currentThread()) {
			// Прежде всего проверяем запросы действий
			if (selectRequested) {
				// Ждём немножечко
				pauseBriefly();
				
				Preview preview = items[selectedIndex];

				// Открываем полноразмерную картинку стандартным просмотрщиком
				// и, если платформа требует, закрываем приложение.
				try {
					// The selection flags are cleared in finally even if the request fails, so the
					// same selection is not retried every frame.
					String imageName = preview.name + (preview.animated? ".gif": ".jpg");
					String resolution = this.getWidth() + "x" + this.getHeight();
					String fullPath = AppConfig.bigImagesUrl + resolution + "/" + imageName;

					// A true result means the platform needs the application to exit before it can
					// show the content.
					if (midlet.platformRequest(fullPath))
						try{
							midlet.destroyApp(true);
						}catch(Exception g){};
					repaint();

				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					// Сбрасываем флаги выбора
					selectPressed = selectRequested = false;
				}

				return;
			} else

			// Потом запрос отмены
			if (backRequested) {
				// Ждём немножечко
				pauseBriefly();

				// Возвращаемся к интерфейсу основного окна
				midlet.showMainMenu();
				return;
			} else
			
			// Далее проверяем наличие сообщений о скроллинге
			if (scrollDirection != 0) {
				// Scrolling continues only while the selected item is not fully visible. Each step
				// moves at least 1 px.
				if (!isItemVisible(selectedIndex)) {
					int step = scrollStep;
					if (step < 1)
						step = 1;
					
					if (scrollDirection < 0) {
						// Скроллим вверх
						scrollY -= step;
						if (scrollY < 0) {
							scrollY = 0;
						}
					} else {
						scrollY += step;
						// The scroll is clamped so the last item can rise at most to the top of
						// the view.
						if (scrollY >= contentHeight - itemStride) {
							scrollY = contentHeight - itemStride;
						}
					}
					
					// Подтягиваем прокрутку к краю выбранного элемента
					if (isItemVisible(selectedIndex)) {
						while (isItemVisible(selectedIndex)) {
							scrollY -= scrollDirection;
						}
						scrollY += scrollDirection;
						if (scrollY < 0) {
							scrollY = 0;
						}
						if (scrollY >= contentHeight - itemStride) {
							scrollY = contentHeight - itemStride;
						}
					}
					
				} else // Элемент виден — не нужно скроллить
				if (prevHeld && !nextHeld || !prevHeld && nextHeld) {
					if (System.currentTimeMillis() - lastNavTime > 400) {
						if (prevHeld)
							selectPrevious();
						else
							selectNext();
					}
				} else
					scrollDirection = 0;
				
				repaint();
			}

		} else {

			while(isShown()) {
				
				while (pendingHead != null) { // При наличии запросов подгрузки фотографий
					Preview p;
					synchronized((p = pendingHead).lock) {
						// Пока ждали блокировку, в голову могли добавить новое превью — берём заново.
						if (p != pendingHead) continue;
						pendingHead = p.next;
					}

					// Вытесняем из кеша давно не запрошенную картинку
					if (cache.size() >= cacheCapacity) {
						int index = 0;
						long min = Long.MAX_VALUE;
						Preview old = null;
						for (int i = 0; i < cache.size(); i++) {
							Preview q = (Preview) cache.elementAt(i);
							if (q.loadTime < min) {
								min = q.loadTime;
								index = i;
								old = q;
							}
						}
						if (old != null) {
							cache.removeElementAt(index);
							old.image = null;
						}
					}
					
					// Загружаем картинку и кладём в кеш
					p.image = GalleryStore.loadImage(p);
					cache.addElement(p);
					// Clearing the queued flag lets the next requestImage return the loaded image.
					p.queued = false;
					
					// Рисуем! после каждого!
					repaint();
				}

				// После запросов лениво спим
				synchronized(this) {
					// requestImage wakes this wait through notifyAll. Without animation, the
					// thread waits until the next load request, unless one came in before this lock.
					if (animating) {
						// Стрелки мигают — просыпаемся регулярно
						this.wait(100);
					} else if (pendingHead == null) {
						// Ждём нового запроса загрузки.
						this.wait();
					}
				}

				if (animating) {
					// Переключаем состояние стрелок.
					boolean phase = (System.currentTimeMillis() % 1000 > 500);
					if (phase != arrowPhase) {
						arrowPhase = phase;
						repaint();
					}
				}

			}
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	}

/**
 * Возвращает загруженную картинку или ставит превью в очередь загрузки
 */
private Image requestImage(Preview preview) {
	
	// The timestamp is refreshed on every paint, so eviction removes the least recently drawn
	// preview.
	preview.loadTime = System.currentTimeMillis();
	// A preview already in the queue returns null without being queued twice.
	if (preview.queued) {
		return null;
	}

	synchronized(preview.lock) {
		Image img = preview.image;
		if (img == null) {
			
			// New requests are pushed at the head, so the most recently requested previews load
			// first.
			if (pendingHead == null) {
				preview.queued = true;
				preview.next = pendingHead;
				pendingHead = preview;
			} else {
				synchronized(pendingHead.lock) {
					preview.queued = true;
					preview.next = pendingHead;
					pendingHead = preview;
				}
			}
			
			// Будим поток загрузки.
			synchronized (this) {
				this.notifyAll();
			}

			return null;
		} else {
			return img;
		}
	}
}

/**
 * This keeps the highlighted button on screen for 150 ms before the action runs.
 */
private static void pauseBriefly() {
	try{Thread.sleep(150);}catch(InterruptedException e){}
}

final public void keyPressed(int keyCode) {
	if (AppConfig.isDownKey(keyCode)) {
		// Можно листать только через некоторое время
		if (System.currentTimeMillis() - lastNavTime > 400) {
			nextHeld = true;
			selectNext();
		}
	} else
	if (AppConfig.isUpKey(keyCode)) {
		if (System.currentTimeMillis() - lastNavTime > 400) {
			prevHeld = true;
			selectPrevious();
		}
	} else
	if ((AppConfig.isFireKey(keyCode) ||
		AppConfig.isLeftKey(keyCode)) & !selectRequested & !selectPressed) {
		selectPressed = true;
		repaint();
	} else
	if ((AppConfig.isRightKey(keyCode) ||
		AppConfig.isActionKey(keyCode)) & !backRequested & !backPressed) {
		backPressed = true;
		repaint();
	}
}

/**
 * Only the up and down flags clear on release. The select and back flags are cleared by run().
 */
final public void keyReleased(int keyCode) {
	if (AppConfig.isDownKey(keyCode)) {
		nextHeld = false;
	} else
	if (AppConfig.isUpKey(keyCode)) {
		prevHeld = false;
	}
}

private void selectNext() {
	if (selectedIndex < items.length - 1) {
		scrollDirection = 1;
		++selectedIndex;
		lastNavTime = System.currentTimeMillis();
		repaint();
	}
}
private void selectPrevious() {
	if (selectedIndex > 0) {
		scrollDirection = -1;
		--selectedIndex;
		lastNavTime = System.currentTimeMillis();
		repaint();
	}
}

private Thread loaderThread = null;

private int cacheCapacity = 10; // Ёмкость кеша картинок
private Preview pendingHead; // Очередь подгрузки
private Vector cache; // Кеш загруженных картинок

}
