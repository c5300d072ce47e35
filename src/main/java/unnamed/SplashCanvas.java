/*
 * Shows a full-screen splash of the logo and a loading line, then makes the controller's screen
 * current. The constructor starts a loader thread that waits on the canvas. A key press, or the
 * end of that wait, calls showMainScreen, which the volatile finished flag limits to one run that
 * interrupts the loader, initialises the controller and switches the display. Painting also starts
 * threads that run the controller.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import src.lastMIDlet;

public final class SplashCanvas extends GameCanvas
			implements Runnable
{

    public SplashCanvas(lastMIDlet m)
    {
        super(false);
        finished = false;
        loader = null;
        midlet = m;
        setFullScreenMode(true);
        logo = lastMIDlet.loadImage("/CyberPlatMobile.png");
        loader = new Thread(this);
        loader.start();
    }

    public final void run()
    {
        synchronized(this)
        {
            try
            {
				// The lock is released while waiting. showMainScreen interrupts this thread, and
				// the catch then falls through to showMainScreen, which does nothing by then
				// because finished is set.
				wait();
            }
            catch(InterruptedException e) { }
            showMainScreen();
        }
    }

    /**
     * Draws once, because logo is cleared afterwards.
     */
    public final void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        if(logo != null)
        {
            g.setColor(0x114ba1);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffffff);
            System.getProperty("microedition.locale");
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(font);
            g.drawString("Loading...", w / 2, h / 2 + logo.getHeight() / 2 + font.getBaselinePosition(),
                    Graphics.TOP | Graphics.HCENTER);
            g.drawImage(logo, w / 2, h / 2 - logo.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            logo = null;
        }
		// This runs on every paint, starting a new controller thread each time.
		new Thread(midlet.controller).start();
    }

    public final synchronized void keyPressed(int code)
    {
        // Any key code except -6 leaves the splash.
        if(code != -6)
            showMainScreen();
    }

    private void showMainScreen()
    {
        if(!finished)
        {
            loader.interrupt();
            loader = null;
            finished = true;
            ScreenController controller = midlet.controller;
            controller.init();
            if(Display.getDisplay(controller.midlet).getCurrent() != controller.screen)
                Display.getDisplay(controller.midlet).setCurrent(controller.screen);
        }
    }

    private final lastMIDlet midlet;
    private Image logo;
    private volatile boolean finished;
    private Thread loader;
}
