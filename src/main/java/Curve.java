/*
 * Holds a keyframed int curve and evaluates it at a position on the key-time axis. readKeys takes
 * a key count and then, per key, a time, a kind and a value whose encoding depends on mode.
 * evaluate finds the last key at or before the position and blends its value toward the next key
 * by that key's kind, wrapping to key 0 over length when asked. In mode 0 values are packed ARGB
 * ints, eased channel by channel for kinds 2 to 4.
 */
import java.io.EOFException;

public class Curve {

    /**
     * Picks how values are read and blended: modes 0, 3, 4 and 5 read full ints, modes 1 and 2
     * read through readValue or readWideValue, and mode 0 splits values into colour channels.
     */
    private int mode;

    private int[] values;

    private int[] keys;

    /**
     * Per-key kind: 1 holds the key's value until the next key, 0 is Interpolator.linear for mode
     * 0 and Interpolator.easeOut otherwise, 2 to 4 use the private ease methods, and any other
     * kind makes evaluate return -1.
     */
    private int[] kinds;

    /**
     * When evaluate wraps, the period after the last key is length minus that key's time.
     */
    private int length;

    /**
     * Shared zero-length array for a curve with no keys, so getKeyCount gives 0 and evaluate
     * returns defaultValue.
     */
    private static final int[] EMPTY = new int[0];

    public Curve(int mode, int length) {
        this.mode = mode;
        this.length = length;
    }

    /**
     * The key count is one unsigned byte, so at most 255 keys. Keys are stored in stream order,
     * and findSegment gives the right segment only when their times ascend.
     */
    public void readKeys(KeyReader reader, boolean wideValues) throws EOFException {
        int keyCount = reader.readUnsignedByte();

        if (keyCount == 0) {
            this.values = EMPTY;
            this.keys = EMPTY;
            this.kinds = EMPTY;
        } else {
            this.values = new int[keyCount];
            this.keys = new int[keyCount];
            this.kinds = new int[keyCount];
        }

        for (int i = 0; i < keyCount; ++i) {
            int keyTime = reader.readInt();
            this.keys[i] = keyTime;
            this.kinds[i] = reader.readUnsignedByte();
            // Stays -1 for a mode outside 0 to 5, with no value bytes read for that key.
            int value = -1;

            if (this.mode == 0 || this.mode == 3 || this.mode == 4) {
                value = reader.readInt();
            } else if (this.mode == 1 || this.mode == 2) {
                if (wideValues) {
                    value = reader.readWideValue();
                } else {
                    value = reader.readValue();
                }
            } else if (this.mode == 5) {
                value = reader.readInt();
            }

            this.values[i] = value;
        }

    }

    /**
     * Scans from the last key down and returns the first index whose time is at or below x, or -1
     * when x precedes every key. Keys 0 and 60 with x 80 give 1.
     */
    private int findSegment(int x) {
        int i = this.keys.length;

        while (--i >= 0) {
            if (x >= this.keys[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Value with no keys: the constant for mode 0, 1024 for modes 3 and 4, and 0 for the rest.
     */
    private int defaultValue() {
        if (this.mode == 0) {
            return -8355712;
        } else {
            return this.mode != 3 && this.mode != 4 ? 0 : 1024;
        }
    }

    public int evaluate(int axisPosition, boolean wrap) {
        if (this.keys.length == 0) {
            return this.defaultValue();
        } else {
            int segmentIdx = this.findSegment(axisPosition);

            // Before the first key, the first key's value holds.
            if (segmentIdx == -1) {
                return this.values[0];
            }

            if (this.kinds[segmentIdx] == 1) {
                return this.values[segmentIdx];
            } else {
                int segmentDelta = axisPosition - this.keys[segmentIdx];
                int nextIdx = segmentIdx;
                int segmentPeriod;

                // Past the last key: without wrap the last value holds, with it the curve wraps
                // toward key 0 over the rest of length. Length 100, keys 0 and 60, x 80: period
                // 40, delta 20.
                if (++nextIdx == this.keys.length) {
                    if (!wrap) {
                        return this.values[segmentIdx];
                    }

                    nextIdx = 0;
                    segmentPeriod = this.length - this.keys[segmentIdx];
                } else {
                    segmentPeriod = this.keys[nextIdx] - this.keys[segmentIdx];
                }

                int fromValue = this.values[segmentIdx];
                int toValue = this.values[nextIdx];

                // Kind 0 passes the whole value to Interpolator, with no per-channel split.
                if (this.kinds[segmentIdx] == 0) {
                    return this.mode == 0 ? Interpolator.linear(fromValue, toValue, segmentDelta, segmentPeriod) : Interpolator.easeOut(fromValue, toValue, segmentDelta, segmentPeriod);
                } else if (this.kinds[segmentIdx] == 2) {
                    if (this.mode == 0) {
                        // Splits each packed colour into four 8-bit channels, with >>> 24 keeping
                        // alpha unsigned, eases each channel and packs them back.
                        int alpha = this.easeIn(fromValue >>> 24, toValue >>> 24, segmentDelta, segmentPeriod);
                        int red = this.easeIn(fromValue >> 16 & 255, toValue >> 16 & 255, segmentDelta, segmentPeriod);
                        int green = this.easeIn(fromValue >> 8 & 255, toValue >> 8 & 255, segmentDelta, segmentPeriod);
                        int blue = this.easeIn(fromValue & 255, toValue & 255, segmentDelta, segmentPeriod);
                        return alpha << 24 | red << 16 | green << 8 | blue;
                    } else {
                        return this.easeIn(fromValue, toValue, segmentDelta, segmentPeriod);
                    }
                } else if (this.kinds[segmentIdx] == 3) {
                    if (this.mode == 0) {
                        int alpha = this.easeOut(fromValue >>> 24, toValue >>> 24, segmentDelta, segmentPeriod);
                        int red = this.easeOut(fromValue >> 16 & 255, toValue >> 16 & 255, segmentDelta, segmentPeriod);
                        int green = this.easeOut(fromValue >> 8 & 255, toValue >> 8 & 255, segmentDelta, segmentPeriod);
                        int blue = this.easeOut(fromValue & 255, toValue & 255, segmentDelta, segmentPeriod);
                        return alpha << 24 | red << 16 | green << 8 | blue;
                    } else {
                        return this.easeOut(fromValue, toValue, segmentDelta, segmentPeriod);
                    }
                } else if (this.kinds[segmentIdx] == 4) {
                    if (this.mode == 0) {
                        int alpha = this.easeInOut(fromValue >>> 24, toValue >>> 24, segmentDelta, segmentPeriod);
                        int red = this.easeInOut(fromValue >> 16 & 255, toValue >> 16 & 255, segmentDelta, segmentPeriod);
                        int green = this.easeInOut(fromValue >> 8 & 255, toValue >> 8 & 255, segmentDelta, segmentPeriod);
                        int blue = this.easeInOut(fromValue & 255, toValue & 255, segmentDelta, segmentPeriod);
                        return alpha << 24 | red << 16 | green << 8 | blue;
                    } else {
                        return this.easeInOut(fromValue, toValue, segmentDelta, segmentPeriod);
                    }
                } else {
                    return -1;
                }
            }
        }
    }

    public int getKeyCount() {
        return this.keys.length;
    }

    /**
     * Quadratic ease-in in integer maths. From 0 to 100 with progress 5 and duration 10: 5*5/10 =
     * 2, then 100*2/10 = 20.
     */
    private int easeIn(int start, int end, int progress, int duration) {
        return (start + (end - start) * (progress * progress / duration) / duration);
    }

    /**
     * Quadratic ease-out. From 0 to 100 with progress 5 and duration 10: -100*5/10 = -50, times (5
     * - 20) = 750, divided by 10 gives 75.
     */
    private int easeOut(int start, int end, int progress, int duration) {
        return (start + -(end - start) * progress / duration * (progress - (duration << 1)) / duration);
    }

    /**
     * Ease-in-out on doubled progress: the first half eases in over half the change, the second
     * eases out. From 0 to 100 with duration 10: progress 2 gives 50*(16/10)/10 = 5, and progress
     * 5 gives 50, the midpoint.
     */
    private int easeInOut(int start, int end, int progress, int duration) {
        int halfTime = progress << 1;

        if (halfTime < duration) {
            return (start + (end - start >> 1) * (halfTime * halfTime / duration) / duration);
        } else {
            int remaining = halfTime - duration;
            return (start + -(end - start >> 1) * (remaining * (remaining - (duration << 1)) / duration - duration) / duration);
        }
    }

}
