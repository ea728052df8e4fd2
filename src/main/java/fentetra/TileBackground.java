package fentetra;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen-sized background of randomly placed tiles, drawn once into a cached image.
 */
final public class TileBackground {

// Генератор случайного расположения плиток
private Random random;

// Диапазон уровней детализации
private int baseLevel;
private int maxLevel;
private int levelCount;

private int imageWidth;
private int imageHeight;
private Image tileImage;

/**
 * Создаёт фон из случайно расположенных плиток.
 * @param width Ширина экрана
 * @param height Его высота
 * @param baseLevel_ Каким уровнем детализации начинаем
 * @param maxLevel_ Каким уровнем детализации заканчиваем
 */
TileBackground(int width, int height, int baseLevel_, int maxLevel_) {

	// Настройки, вообще
	random = new Random(System.currentTimeMillis());
	imageWidth = width;
	imageHeight = height;

	// Диапазон детализации
	baseLevel = baseLevel_;
	maxLevel = maxLevel_;
	levelCount = maxLevel - baseLevel + 1;
	
	try{
		// Кешируем одно общее изображение.
		tileImage = Image.createImage(width, height);
		
		// Рисуем плитки в изображение.
		this.buildTiles(tileImage.getGraphics());
		try{
			// Делаем неизменяемую копию изображения.
			tileImage = Image.createImage(tileImage);
		}catch(Throwable t){
			t.printStackTrace();
		}

	}catch(Throwable t){
		t.printStackTrace();
	}

}

/**
 * Отрисовывает фон: готовое изображение, либо строит плитки заново
 */
final public void paintTo(Graphics graphics) {
	if (tileImage != null) {
		graphics.drawImage(tileImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	} else {
		this.buildTiles(graphics);
	}
}

/**
 * Последовательно загружает все подходящие изображения и затем, строит фоновое изображение
 */
private void buildTiles(Graphics graphics) {

	// Загружаем изображения
	Image[][] images = new Image[levelCount][4];
	boolean[][] used = new boolean[levelCount][4];
	int[] free = new int[levelCount];
	int maxSize = 0;
	try {
		for (int l = 0; l < levelCount; l++) {
			free[l] = 4;
			int level = baseLevel + l;
			for (int c = 0; c < 4; c++) {
				used[l][c] = false;
				String resourcePath = "/imgs/bg/h" + c + "/" + level + ".png";
				images[l][c] = Image.createImage(resourcePath);
				int size;
				if ((size = Math.max(images[l][c].getWidth(), images[l][c].getHeight())) > maxSize)
					maxSize = size;
			}
		}
	} catch (IOException e) {
		e.printStackTrace();
	}

	// Рассчитываем длину стороны плиток.
	int stride = maxSize << 1;
	
	// Рисуем по максимальному размеру
	// One extra cell each way so the grid covers the screen.
	int columns = (imageWidth / stride + 1);
	int rows = (imageHeight / stride + 1);

	// Перемащиваем холст чтобы нормально отображать центрированные картинки.
	graphics.translate((imageWidth - columns * stride) / 2, (imageHeight - rows * stride) / 2);
	int recursion = (maxLevel - baseLevel);
	for (int x = 0; x < columns; x++) {
		for (int y = 0; y < rows; y++) {
			drawTileRecursive(images, graphics, x * stride, y * stride, recursion, maxSize, used, free);
		}
	}

}

final private void drawTileRecursive(Image[][] images, Graphics graphics, int dx, int dy, int level, int increment, boolean[][] used, int[] free) {
// One random quadrant gets an image at this level. The other three recurse one level lower at half
// the size, and at level 0 they stay empty.
int index = Math.abs(random.nextInt()) % 4;
boolean[] used_ = used[level];
int free_ = free[level];
// Each level uses all four variants once before any repeat. The pool resets when it is exhausted.
if (free_ <= 0) {
	free_ = free[level] = 4;
	for (int i = 0; i < used_.length; i++) {
		used_[i] = false;
	}
}
// This takes the luckyOne-th still-unused variant.
int luckyOne = Math.abs(random.nextInt()) % free_;
int unusedByMe = 0;
int imageIndex = -1;
for (int i = 0; i < 4; i++) {
	if (!used_[i]) {
		if (unusedByMe == luckyOne) {
			used_[imageIndex = i] = true;
			--free[level];
			break;
		}
		++unusedByMe;
	}
}

int n = 0;
for (int x = 0; x < 2; x++) {
	for (int y = 0; y < 2; y++) {
		if (n++ == index) {
			Image image = images[level][imageIndex];
			graphics.drawImage(image, dx + x * increment + (increment - image.getWidth()) / 2, dy + y * increment + (increment - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		} else if (level > 0) {
			drawTileRecursive(images, graphics, dx + x * increment, dy + y * increment, level - 1, increment / 2, used, free);
		}
	}
}

}

}
