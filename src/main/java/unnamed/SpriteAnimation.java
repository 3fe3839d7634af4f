package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    private boolean enabled = true;

    public int frameWidth; // Frame Dimension on Tileset
    public int frameHeight;

    public int columns; // for current Tileset Image
    public int rows;
    public int frameCount;
    private int currentFrame; // currently active Frame

    private int originX; // draw position
    private int originY;
    private Image image; // tileset image

    /**
     * columns and rows are at least 1, so frameCount is never 0 and setFrame never divides by
     * zero. A 64x32 image with 16x16 frames gives 4 columns, 2 rows and 8 frames.
     */
    public SpriteAnimation(Image img, int fw, int fh) {
        frameWidth = fw;
        frameHeight = fh;

        columns = img.getWidth() / frameWidth; // tileset image width
        if (columns < 1) {
            columns = 1;
        }
        rows = img.getHeight() / frameHeight;
        if (rows < 1) {
            rows = 1;
        }
        // rows = tileset / dimension
        frameCount = columns * rows;
        image = img;
    }

    public void setFrame(int index) {
        // Indices wrap around: 10 with 8 frames selects frame 2.
        currentFrame = index % this.frameCount;
    }

    public void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    public void drawFrame(Graphics g) {
        if (enabled && image != null) { // only if enabled and image != null
            int column = currentFrame % columns;
            int row = currentFrame / columns % rows;

            g.setClip(originX, originY, frameWidth, frameHeight);
            // Anchor 20 is TOP | LEFT. The image is shifted so the frame lands at the origin and
            // the clip hides the rest. Frame 5 with 4 columns is column 1, row 1.
            g.drawImage(image, originX - column * frameWidth, originY - row * frameHeight, 20);
            // Restores a fixed 176 by 204 clip, not the clip that was set before.
            g.setClip(0, 0, 176, 204);
        }
    }

    public void drawFrameClipped(Graphics g, int y) {
        if (enabled && image != null) { // only if enabled and image != null
            int column = currentFrame % columns;
            int row = currentFrame / columns % rows;

            // cuts y pixels off the bottom of the frame
            g.setClip(originX, originY, frameWidth, frameHeight - y);
            g.drawImage(image, originX - column * frameWidth, originY - row * frameHeight, 20);
            g.setClip(0, 0, 176, 204);
        }
    }
}
