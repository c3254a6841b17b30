/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves here.
 * Only what MainCanvas calls: a Canvas that switches itself to full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
