package fentetra;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SplashCanvas extends Canvas implements Runnable {

	private Midlet midlet;
	public SplashCanvas(Midlet midlet) {
		super();
		this.midlet = midlet;
		this.setFullScreenMode(true);
	}

	private Image logo = null;
	
	protected final void paint(Graphics graphics) {
		
		// Заливаем весь фон
		graphics.setColor(0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		
		if (logo != null) {
			// Помещаем наш логотип по центрам
			int logoX = (getWidth() - logo.getWidth()) / 2;
			int logoY = (getHeight() - logo.getHeight()) / 2;
			graphics.drawImage(logo, logoX, logoY, Graphics.LEFT | Graphics.TOP);
		} else {
			// Иначе просто рисуем надпись "Загрузка"
			graphics.setColor(0xFFFFFF);
			graphics.drawString("Загрузка...", getWidth() / 2, (getHeight() - graphics.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public final void run() {
		try {
			long time = System.currentTimeMillis();

			// Загружаем логотип для текущего разрешения
			try {
				// The logo file is chosen by resolution tier, which is 0 to 2.
				logo = Image.createImage("/imgs/logo/" + Midlet.getResolutionTier() + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Перерисовываем
			repaint();

			// Держим заставку до трёх секунд с момента запуска
			long delay = 3000 - (System.currentTimeMillis() - time);
			try {
				if (delay > 0) Thread.sleep(delay);
			} catch (InterruptedException e) {}

			// Логотип больше не требуется.
			serviceRepaints();
			logo = null;

			// Показываем главное меню.
			midlet.showMainMenu();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
