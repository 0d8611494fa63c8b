/*
 * Stand-in for the JSR-135 RateControl, which MicroEmulator 2.0.4 lacks. Its players return null
 * for it, and GameCanvas checks for null before calling it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {

    int setRate(int millirate);

    int getMinRate();

    int getMaxRate();
}
