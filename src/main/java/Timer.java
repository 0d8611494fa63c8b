/**
 * The per-tick key recorder and replayer behind the ghost runs (not java.util.Timer). A run's
 * list has CellState's layout [len, v1, v2, v3, v4, events...]: list[0] is the used length and
 * each event is tick << 8 | keys, written when the keys change (and at tick 0). Recording appends
 * to a list; playback returns, per tick, the keys of the last event at or before that tick. A
 * null list records nothing and replays no keys.
 */
public class Timer {

    /** First event slot, after the length and the four values. */
    static final int FIRST_EVENT = 5;

    private int[] recording;

    private int[] playback;

    /** Ticks counted since recording or playback started. */
    private int tick;

    private int lastKeys;

    private int next;

    /** Starts recording into list, from its first event slot. */
    public void startRecording(int[] list) {
        recording = list;
        playback = null;
        tick = 0;
        lastKeys = -1;
        if (list != null && list.length > 0) {
            list[0] = FIRST_EVENT;
        }
    }

    /** Starts replaying list (null replays no keys). */
    public void startPlayback(int[] list) {
        playback = list;
        recording = null;
        tick = 0;
        lastKeys = 0;
        next = FIRST_EVENT;
    }

    /** Records one tick's keys; an event is added when they differ from the last tick's. */
    public void record(int keys) {
        if (recording != null) {
            keys &= 0xFF;
            int len = recording[0];
            if (keys != lastKeys && len < recording.length) {
                recording[len] = tick << 8 | keys;
                recording[0] = len + 1;
            }
            lastKeys = keys;
        }
        tick++;
    }

    /** The keys of the replayed run for the next tick. */
    public int nextInput() {
        if (playback != null) {
            int len = Math.min(playback[0], playback.length);
            while (next < len && (playback[next] >> 8) <= tick) {
                lastKeys = playback[next] & 0xFF;
                next++;
            }
        }
        tick++;
        return lastKeys;
    }
}
