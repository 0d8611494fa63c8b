/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves and MicroEmulator lacks:
 * a Canvas that takes the whole screen. Its soft keys reach keyPressed as -6 (left) and -7 (right),
 * which MicroEmulator's default device already sends for them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
