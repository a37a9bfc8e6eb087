/*
 * Shows a horizontal strip image one frame at a time, cycling frames on update while visible.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image cut into frames side by side, shown one frame at a time.
public final class ImageSet {
    public Image image;
    public int frameWidth;
    public int frameHeight;
    private int frames;
    private int frame;
    private boolean visible;

    public ImageSet(Image image, int w, int h, int frames) {
        this.image = image;
        this.frames = frames;
        // With an image, its width splits evenly, so 96 pixels over 4 frames gives 24; without
        // one, w and h set the size.
        frameWidth = image != null ? image.getWidth() / frames : w;
        frameHeight = image != null ? image.getHeight() : h;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void update() {
        if (visible) {
            frame = (frame + 1) % frames;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (visible && image != null) {
            g.setClip(x, y, frameWidth, frameHeight);
            // The clip hides the other frames, and shifting left by frame * frameWidth puts the
            // current frame at x.
            g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
