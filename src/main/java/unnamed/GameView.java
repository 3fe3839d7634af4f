package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas in welchen gezeichnet wird
 */
public class GameView extends GameCanvas implements Runnable {
    private DerSchuhDesManitu game; // game class
    private int frameDelay; // wait timeout in single screen mode
    private int mode; // mode flags, 0x1000 = continuous loop
    public boolean running; // keeps the loop going
    public boolean dirty; // redraw on each loop iteration
    private long lastFrameTime; // used for frame pacing

    public GameView(DerSchuhDesManitu game, int frameDelay, int mode) {
        super(false);
        this.game = game;
        this.frameDelay = frameDelay;
        this.mode = mode;
        setFullScreenMode(true);
    }


    public void startLoop(boolean isOn, boolean isDirty) {
        running = isOn;
        dirty = isDirty;
        new Thread(this).start();
    }

    /**
     * Dont interfere, call super.paint()
     * @param g
     */
    public void paint(Graphics g) {
        super.paint(g);
    }

    public void keyPressed(int keyCode) {
        // Key 22 is forwarded on release instead, in keyReleased.
        if ((mode & 0x1000) != 0) {
            if (keyCode != 22) {
                game.keyPressed(keyCode);
            }
        }
    }

    public void keyRepeated(int keyCode) { }

    public void keyReleased(int keyCode) {
        if ((mode & 0x1000) != 0) { // continuous loop mode
            if (keyCode == 22) {
                game.keyPressed(keyCode);
            } else {
                game.keyReleased(keyCode);
            }
        } else { // single screen mode
            // On a key release, handleCommand receives 4 | 0x400 = 0x404. On a timeout it receives
            // the original mode | 0x400.
            mode = 4;
            synchronized (this) {
                this.notifyAll(); // wake the waiting run()
            }
        }
    }

    /**
     * FrameDelay is only used here!
     */
    public void run() {
        if ((mode & 0x1000) != 0) { // continuous loop mode
            while (true) {
                if (dirty) {
                    game.tick();
                    game.paint(getGraphics());
                    flushGraphics();
                }

                // Time since the last frame ended. A frame taking 40 ms sleeps for 85 ms.
                // lastFrameTime starts at 0, so the first frame never sleeps.
                long sleep = System.currentTimeMillis() - lastFrameTime;
                if (sleep < 125L) { // cap at 8 fps
                    try {
                        Thread.sleep(125L - sleep);
                    } catch (Exception e) {
                    }
                }

                lastFrameTime = System.currentTimeMillis();
                // running is checked only after a frame, so the loop always makes at least one
                // pass.
                if (!running) break;
            }
        } else { // single screen mode
            // The monitor is held while painting, so a release during painting blocks until wait()
            // starts and its notify is not lost. A frameDelay of 0 waits until a key is released.
            synchronized (this) { // wait for a key release or the timeout
                game.paint(getGraphics());
                flushGraphics();
                try {
                    this.wait(frameDelay);
                } catch (Exception e) {
                }
            }
            game.handleCommand(mode | 0x400, false);
        }
    }

    public void hideNotify() {
        // Clears keys held while hidden so they do not stay set.
        game.inputBits = 0;
        game.pauseApp();
    }

    public void showNotify() {
        if (game.paused && game.screenId == 4) {
            game.navigate(4);
        }
        game.inputBits = 0; // whatever was pressed, ignore
        game.paused = false;
        dirty = true; // needs repaint
    }
}
