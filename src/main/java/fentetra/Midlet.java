/*
 * Picks a background detail range and a resolution tier from the splash canvas size, then starts
 * the splash thread, opens the store and initializes config. getBackground lazily builds one
 * shared TileBackground from those values and reads splashScreen, so startApp must run first.
 * showMainMenu puts the splash canvas up while a new MenuScreen is built and activated.
 */
package fentetra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

private static TileBackground background;
private static SplashCanvas splashScreen;

private static int minLevel, maxLevel; // Диапазон уровней детализации плиток фона
private static int resolutionTier = 0;
static int tierLevels;

static int getResolutionTier() {
return resolutionTier;
}

protected void startApp() {
try {
splashScreen = new SplashCanvas(this);
Display.getDisplay(this).setCurrent(getLoadingScreen());

int w = splashScreen.getWidth();
int h = splashScreen.getHeight();

minLevel = 0;
maxLevel = 3;
// Example: a 240x320 screen fails both tests, so it gets tier 2 with detail levels 1 to 3.
if (w < 176) {
minLevel = 0;
maxLevel = 2;
resolutionTier = 0;
tierLevels = 2;
} else
if (h < 300) {
minLevel = 1;
maxLevel = 3;
resolutionTier = 1;
tierLevels = 3;
} else {
minLevel = 1;
maxLevel = 3;
resolutionTier = 2;
tierLevels = 4;
}

// Запускаем поток заставки
Thread bg = new Thread(splashScreen);
bg.setPriority(Thread.MIN_PRIORITY);
bg.start();

// Подготовка хранилища данных
GalleryStore.open();

// Инициализация настроек
AppConfig.initialize(this);

} catch (Exception e) {
e.printStackTrace();
}

}

protected void pauseApp() {
}

protected void destroyApp(boolean unconditional) {
// Закрываем хранилище данных
GalleryStore.close();

// Destruction is signalled whatever the unconditional flag holds.
notifyDestroyed();
}

public SplashCanvas getLoadingScreen() {
return splashScreen;
}

static TileBackground getBackground() {
if (background == null) {
background = new TileBackground(
splashScreen.getWidth(),
splashScreen.getHeight(),
minLevel,
maxLevel
);
}
return background;
}

final void showMainMenu() {
Display.getDisplay(this).setCurrent(getLoadingScreen());
new MenuScreen(this, new String[]{
"Картинки",
"Анимации",
"Обновление",
"О программе",
"Выход"
}).activate();
}

}
