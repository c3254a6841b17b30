/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves here.
 * Only what MainCanvas calls: createImage, a mutable image filled with one colour.
 * MicroEmulator's mutable images hold no alpha channel, so the alpha byte of argb is not kept:
 * the image is filled with its RGB part, fully opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
