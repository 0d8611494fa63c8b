/*
 * Stand-in for the JSR-135 MIDIControl, which MicroEmulator 2.0.4 lacks. Its players return null
 * for it, and GameCanvas checks for null before calling it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {

    void setChannelVolume(int channel, int volume);
}
