/*
 * Keeps two sets of four ints and an int list, a current set and a saved set, plus the three
 * coordinates last loaded. loadCell fills the current set from CellLookup, restoreBackup copies
 * the saved set over it, and the write and read methods move both sets through Data streams. Each
 * list keeps its own length in element 0, and its getter copies the four values into elements 1 to
 * 4 before handing it out, so a list needs at least five elements. -1 marks a value that is unset
 * or was not found.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CellState {

    /**
     * Every value field starts at -1, the same value that clearBackup and clearCurrent put back
     * and that loadCell treats as not found.
     */
    private int savedValue3 = -1;

    private int savedValue2 = -1;

    private int savedValue1 = -1;
    
    private int savedValue4 = -1;

    /**
     * Element 0 holds the list's length; null stands for no list and is written as a single 0.
     */
    private int[] savedList = null;

    private int curValue3 = -1;

    private int curValue2 = -1;

    private int curValue1 = -1;
    
    private int curValue4 = -1;

    private int[] currentList = null;

    /**
     * Set by loadCell from mode, world and stage; neither clear method resets the coordinates.
     */
    private int coordA = -1;

    private int coordB = -1;

    private int coordC = -1;

    /**
     * Looks up all four values and the list for one cell and records its coordinates even when the
     * lookup fails; returns true only when none of the four values came back as -1.
     */
    public boolean loadCell(int mode, int world, int stage) {
        this.curValue1 = CellLookup.lookupValue1(mode, world, stage);
        this.curValue2 = CellLookup.lookupValue2(mode, world, stage);
        this.curValue3 = CellLookup.lookupValue3(mode, world, stage);
        this.curValue4 = CellLookup.lookupValue4(mode, world, stage);
        this.currentList = CellLookup.lookupList(mode, world, stage);
        this.coordA = mode;
        this.coordB = world;
        this.coordC = stage;

        return this.curValue1 != -1 && this.curValue2 != -1 && this.curValue3 != -1 && this.curValue4 != -1;
    }

    /**
     * Copies the saved set into the current one. The list is shared, not copied, so when clear is
     * true clearBackup nulls only the saved reference and the current set keeps the array.
     */
    public void restoreBackup(boolean clear) {
        this.curValue3 = this.savedValue3;
        this.curValue2 = this.savedValue2;
        this.curValue1 = this.savedValue1;
        this.curValue4 = this.savedValue4;
        this.currentList = this.savedList;

        if (clear) {
            this.clearBackup();
        }

    }

    public void clearBackup() {
        this.savedValue3 = -1;
        this.savedValue2 = -1;
        this.savedValue1 = -1;
        this.savedValue4 = -1;
        this.setSavedList(null);
    }

    public void clearCurrent() {
        this.curValue3 = -1;
        this.curValue2 = -1;
        this.curValue1 = -1;
        this.curValue4 = -1;
        this.setCurrentList(null);
    }

    /**
     * Writes the four saved values, the coordinates and the saved list. Any stream error is caught
     * and only its message logged, so a caller cannot tell a short write from a full one.
     */
    public void writeBackup(final DataOutputStream out) {
        try {
            out.writeInt(this.savedValue1);
            out.writeInt(this.savedValue2);
            out.writeInt(this.savedValue3);
            out.writeInt(this.savedValue4);
            out.writeInt(this.coordA);
            out.writeInt(this.coordB);
            out.writeInt(this.coordC);
            
            // Writes savedList[0] ints from index 0, so the count goes out first: a list {5, a, b,
            // c, d} becomes 5, a, b, c, d.
            if (this.savedList != null) {
                for (int i = 0; i < this.savedList[0]; ++i) {
                    out.writeInt(this.savedList[i]);
                }
            } else {
                out.writeInt(0);
            }
        } catch (Exception ex) {
            DebugLog.log(ex.getMessage());
        }

    }

    /**
     * Layout: four current values, four saved values, three coordinates, the saved list, then the
     * current list, each list written as its count followed by the rest.
     */
    public void writeState(final DataOutputStream out) {
        try {
            out.writeInt(this.curValue1);
            out.writeInt(this.curValue2);
            out.writeInt(this.curValue3);
            out.writeInt(this.curValue4);
            out.writeInt(this.savedValue1);
            out.writeInt(this.savedValue2);
            out.writeInt(this.savedValue3);
            out.writeInt(this.savedValue4);
            out.writeInt(this.coordA);
            out.writeInt(this.coordB);
            out.writeInt(this.coordC);
            
            if (this.savedList != null) {
                for (int i = 0; i < this.savedList[0]; ++i) {
                    out.writeInt(this.savedList[i]);
                }
            } else {
                out.writeInt(0);
            }

            if (this.currentList != null) {
                for (int i = 0; i < this.currentList[0]; ++i) {
                    out.writeInt(this.currentList[i]);
                }
            } else {
                out.writeInt(0);
            }
        } catch (Exception ex) {
            DebugLog.log(ex.getMessage());
        }

    }

    /**
     * Reads the order writeState uses, straight into the fields, so a failure midway leaves the
     * fields read so far changed and the rest as they were.
     */
    public void readBackup(final DataInputStream in) {
        try {
            this.curValue1 = in.readInt();
            this.curValue2 = in.readInt();
            this.curValue3 = in.readInt();
            this.curValue4 = in.readInt();
            this.savedValue1 = in.readInt();
            this.savedValue2 = in.readInt();
            this.savedValue3 = in.readInt();
            this.savedValue4 = in.readInt();
            this.coordA = in.readInt();
            this.coordB = in.readInt();
            this.coordC = in.readInt();

            // A stored count n gives an n-element array with n in element 0 and n - 1 ints read
            // after it. A count of 0 leaves the existing list untouched rather than nulling it.
            final int savedLen = in.readInt();

            if (savedLen != 0) {
                this.savedList = new int[savedLen];
                this.savedList[0] = savedLen;

                for (int i = 1; i < savedLen; ++i) {
                    this.savedList[i] = in.readInt();
                }
            }

            final int currentLen = in.readInt();

            if (currentLen != 0) {
                this.currentList = new int[currentLen];
                this.currentList[0] = currentLen;

                for (int i = 1; i < currentLen; ++i) {
                    this.currentList[i] = in.readInt();
                }
            }
        } catch (Exception ex) {
            DebugLog.log(ex.getMessage());
        }

    }

    /**
     * Reads four values, three coordinates and one list, all into the current set; the saved set
     * stays as it was.
     */
    public void readState(final DataInputStream in) {
        try {
            this.curValue1 = in.readInt();
            this.curValue2 = in.readInt();
            this.curValue3 = in.readInt();
            this.curValue4 = in.readInt();
            this.coordA = in.readInt();
            this.coordB = in.readInt();
            this.coordC = in.readInt();

            final int currentLen = in.readInt();

            if (currentLen != 0) {
                this.currentList = new int[currentLen];
                this.currentList[0] = currentLen;

                for (int i = 1; i < currentLen; ++i) {
                    this.currentList[i] = in.readInt();
                }
            }
        } catch (Exception ex) {
            DebugLog.log(ex.getMessage());
        }

    }

    /**
     * A 500-element array of zeros, so element 0, the count the writers loop up to, is 0 until
     * something sets it.
     */
    public void allocateSavedList() {
        this.setSavedList(new int[500]);
    }

    public int getSavedValue3() {
        return this.savedValue3;
    }

    public int getSavedValue2() {
        return this.savedValue2;
    }

    public int getSavedValue1() {
        return this.savedValue1;
    }
    
    public int getSavedValue4() {
        return this.savedValue4;
    }

    /**
     * Refreshes elements 1 to 4 from the saved values in place and returns the same array, so the
     * caller holds the live list, not a copy.
     */
    public int[] getSavedList() {
        if (this.savedList != null) {
            this.savedList[1] = this.savedValue1;
            this.savedList[2] = this.savedValue2;
            this.savedList[3] = this.savedValue3;
            this.savedList[4] = this.savedValue4;
        }

        return this.savedList;
    }

    public int getCurValue3() {
        return this.curValue3;
    }

    public int getCurValue2() {
        return this.curValue2;
    }

    public int getCurValue1() {
        return this.curValue1;
    }
    
    public int getCurValue4() {
        return this.curValue4;
    }

    /**
     * Same as getSavedList for the current set; after restoreBackup both sets share one array, so
     * this overwrites whatever the saved getter placed there.
     */
    public int[] getCurrentList() {
        if (this.currentList != null) {
            this.currentList[1] = this.curValue1;
            this.currentList[2] = this.curValue2;
            this.currentList[3] = this.curValue3;
            this.currentList[4] = this.curValue4;
        }

        return this.currentList;
    }

    public int getCoordA() {
        return this.coordA;
    }

    public int getCoordB() {
        return this.coordB;
    }

    public int getCoordC() {
        return this.coordC;
    }

    public void setSavedValue3(final int savedValue3) {
        this.savedValue3 = savedValue3;
    }

    public void setSavedValue2(final int savedValue2) {
        this.savedValue2 = savedValue2;
    }

    public void setSavedValue1(final int savedValue1) {
        this.savedValue1 = savedValue1;
    }
    
    public void setSavedValue4(final int savedValue4) {
        this.savedValue4 = savedValue4;
    }

    public void setSavedList(final int[] savedList) {
        this.savedList = savedList;
    }

    public void setCurValue1(final int curValue1) {
        this.curValue1 = curValue1;
    }

    public void setCurrentList(final int[] currentList) {
        this.currentList = currentList;
    }

    public void setCoordA(final int coordA) {
        this.coordA = coordA;
    }

    public void setCoordB(final int coordB) {
        this.coordB = coordB;
    }

    /** Same as loadCell: the record and ghost of the mode, world and stage. */
    public boolean load(int mode, int world, int stage) {
        return this.loadCell(mode, world, stage);
    }

    /** Same as restoreBackup: the run just played becomes the record. */
    public void applySaved(boolean clear) {
        this.restoreBackup(clear);
    }

    /** The time of the run just played (saved value1). */
    public int getRunTime() {
        return this.savedValue1;
    }

    /** The result of the run just played (saved value1), as the practice statistics take it. */
    public int getResult() {
        return this.savedValue1;
    }

    /** The record time (current value1), -1 when there is none. */
    public int getBest() {
        return this.curValue1;
    }

    /** The character 0..3 of the run to play (saved value2). */
    public void setCharacter(final int character) {
        this.savedValue2 = character;
    }

    /** The player 1..4 of the run to play (saved value3). */
    public void setPlayer(final int player) {
        this.savedValue3 = player;
    }

}
