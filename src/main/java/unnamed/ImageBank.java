/*
 * Keeps an ordered array of images addressed by index, and draws any of them by that index.
 * Drawing is either plain at the top-left corner or through GameMain's anchored and region
 * helpers. clear and the constructor start with an empty array, and each addImage appends, so
 * indices follow the order of adding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank
{
    public int imageWidth(int i)
    {
        return images[i].getWidth();
    }

    public int imageHeight(int i)
    {
        return images[i].getHeight();
    }

    public void clear()
    {
        images = new Image[0];
    }

    public void addImage(Image image)
    {
        // Copies into a new array one slot longer each time, so the earlier indices keep pointing
        // at the same images.
        int i = images.length;
        Image oldImages[] = images;
        images = new Image[i + 1];
        System.arraycopy(oldImages, 0, images, 0, i);
        images[i] = image;
    }

    public void drawFrame(Graphics g, int i, int x, int y)
    {
        g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImageAt(Graphics g, int i, int x, int y, int anchor)
    {
        GameMain.drawImageAnchored(g, images[i], x, y, anchor);
    }

    public void drawImageRegion(Graphics g, int i, int x, int y, int width, int height, int transform, int anchor)
    {
        GameMain.drawImageRegion(g, images[i], x, y, width, height, transform, anchor);
    }

    public Image images[];

    public ImageBank()
    {
        clear();
    }
}
