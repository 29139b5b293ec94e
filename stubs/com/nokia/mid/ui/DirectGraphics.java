// Stand-in for the Nokia UI API type of the same name, which no registry serves: image flips and
// rotations drawn with Graphics.drawRegion. Only what the game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    // drawRegion transforms: a clockwise turn of 0, 90, 180, 270 degrees, without and with a mirror.
    private static final int[] PLAIN = {0, 5, 3, 6};
    private static final int[] MIRRORED = {2, 7, 1, 4};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * The flips are applied first, then the counter-clockwise rotation held in the low bits. A
     * vertical flip is a horizontal one turned by 180 degrees.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean mirror = false;
        int turn = manipulation & 0x1FF;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            mirror = true;
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            turn += 180;
        }
        int clockwise = ((360 - turn % 360) % 360) / 90;
        int transform = mirror ? MIRRORED[clockwise] : PLAIN[clockwise];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** MIDP Graphics has no alpha: the colour is set without it. */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }
}
