// Stand-in for the Nokia UI API class of the same name, which no registry serves. Only what the
// game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
