/*
 * Runs the game's full-screen canvas together with a set of static services that share its state.
 * The platform key callbacks queue events in small arrays, and flushKeyEvents later passes them to
 * the midlet's onInput. repaintNow draws the game, the soft keys and the overlay through paint.
 * Assets come from numbered resource files ("r" or "l<lang>_" plus a number). Only one file is
 * held at a time in resourceData, and it is sliced into blocks that are cached by id. setMidlet
 * must run before init and before any other call, because almost everything reaches the canvas,
 * its resources or the midlet through the static instance and midlet fields.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every member is static and works through the single canvas kept in instance.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener {
  public static GameCanvas instance;

  /**
   * Slots 0..24 hold string numbers 1..25; init fills them from resource "p" first, then lets
   * DCHOC-n application properties overwrite them.
   */
  private static String[] stringTable;

  private static Image leftImage;

  private static Image rightImage;

  private static String leftLabel;

  private static String rightLabel;

  private static int leftSoftKey;

  private static int rightSoftKey;

  /**
   * keyPressIndex, repeatIndex and keyReleaseIndex point at the last queued entry of their history
   * arrays; -1 means empty, and each array keeps at most five events between flushes.
   */
  private static int keyPressIndex;

  private static int repeatIndex;

  private static int keyReleaseIndex;

  /**
   * Keys currently held, valid from 0 to pressedCount; unlike the five-slot histories it grows by
   * one slot whenever it is full.
   */
  private static int[] pressedKeys;

  private static int pressedCount;

  private static int[] keyPressHistory;

  private static int[] repeatKeys;

  private static int[] keyReleaseHistory;

  /**
   * The three flags are set by the platform key callbacks and cleared by flushKeyEvents once their
   * queue has been dispatched.
   */
  public static boolean keyPressedFlag = false;

  public static boolean keyReleasedFlag = false;

  public static boolean keyRepeatedFlag = false;

  // Soft key data, keyed by id combined with 0x0000000 (text id), 0x1000000 (label),
  // 0x2000000 (image) and 0x3000000 (priority value)
  private static Hashtable softKeyData;

  /**
   * Priorities of the keys now shown left and right, read by setSoftKey when a new key competes
   * for a side.
   */
  private static int leftPriority;

  private static int rightPriority;

  private static Font font;

  /**
   * When true, hideNotify leaves the midlet running; setActive(false) sets it.
   */
  private static boolean pauseLocked;

  private static GameMidlet midlet;

  /**
   * Sixteen MIDI channel volumes, where -1 marks a channel not set since the last
   * applyRestoreFlags.
   */
  private static int channelVolumes[];

  /**
   * Reset to step 10 by resetMusic and applyRestoreFlags, replaced by the RateControl value
   * computed in setPlaybackRate.
   */
  private static int playbackRate;

  private static int musicId;

  public static boolean musicActive = false;

  /**
   * Last player built by createPlayer; after playMusic it is the same object as currentPlayer, so
   * stopSound also ends the music.
   */
  private static Player musicPlayer;

  private static String[] languageCodes;

  private static int languageIndex;

  private static Player currentPlayer;

  private static RateControl rateControl;

  private static MIDIControl midiControl;

  private static int loopCount;

  private static int volume;

  private static int soundId;

  private static boolean restoreRate = false;

  private static boolean restoreVolume = false;

  private static boolean restoreChannels = false;

  /**
   * Set through setSavingEnabled(false); saveRecordStore then writes nothing, and
   * saveRecordStoreIfAllowed writes only in mode 1.
   */
  private static boolean savingBlocked;

  private static int musicMode;

  private static int resourceType;

  private static String resourceName;

  private static byte[] resourceData;

  /**
   * Byte arrays and decoded images are both stored here under the plain resource id.
   */
  private static Hashtable dataCache;

  private static Hashtable stringCache;

  private static final char markerChars[] = {'#', '−', '-'};

  /**
   * Set by setActive(true) so that the showNotify caused by showing the canvas does not call
   * startApp.
   */
  private static boolean skipResume;

  /**
   * True only inside repaintNow, so a repaint requested by the system outside it paints nothing in
   * game mode.
   */
  private static boolean repainting;

  private static Screen screenFactory;

  private static Helper helperFactory;

  private static final int resourceIds[] = {65537, 65538, 65539, 65540, 65541};

  public static boolean overlayOpen = false;

  public static String resourcePrefix = "";

  private static int delay = 1000;

  public boolean overlayActive;

  public boolean pendingOverlay;

  public String menuItems[];

  public GameCanvas() {
    this.overlayActive = false;
    this.pendingOverlay = false;
    this.menuItems = null;
    pressedKeys = new int[5];
    keyPressHistory = new int[5];
    keyReleaseHistory = new int[5];
    repeatKeys = new int[5];
    // -1 in pressedCount and the history indices means no entries.
    pressedCount = -1;
    keyPressIndex = -1;
    keyReleaseIndex = -1;
    repeatIndex = -1;
    MenuPanel.isLicensed = (MenuPanel.loadFlag("isactive"));
  }

  /**
   * Pauses the midlet whenever the canvas is hidden, unless pausing is locked; any exception is
   * swallowed.
   */
  protected void hideNotify() {
    try {
      if (!pauseLocked) {
        midlet.pauseApp();
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Resumes the midlet on show, except once right after setActive(true).
   */
  protected void showNotify() {
    try {
      if (skipResume) {
        skipResume = false;
      } else
        midlet.startApp();
    } catch (Throwable ignored) {
    }
  }

  public static int getScreenWidth() {
    return instance.getWidth();
  }

  public static int getScreenHeight() {
    return instance.getHeight();
  }

  /**
   * Creates the canvas on the first call only; later calls just replace the midlet reference.
   */
  public static void setMidlet(GameMidlet gameMidlet) {
    if (instance == null) {
      instance = new GameCanvas();
    }
    midlet = gameMidlet;
  }

  /**
   * Set by init from the soft-key font; see the padding there.
   */
  private static int lineHeight;

  /**
   * Indexed by getMediaType, which returns 0, so createPlayer always asks for "audio/midi".
   */
  private static final String mimeTypes[] = {"audio/midi", "audio/wav",
      "audio/amr", "audio/mpeg"};

  private static final String fileExtensions[] = {".mid", ".wav", ".amr",
      ".mp3"};

  /**
   * Must follow setMidlet, since it reads resources through instance and properties through the
   * midlet.
   */
  public static void init() {
    GameMidlet.skipNextTiming();
    stringTable = new String[25];
    if (!"null".equals("null")) {
      resourcePrefix = "null";
    }
    try {
      InputStream input = instance.getClass()
          .getResourceAsStream(resourcePrefix + "p");
      if (input != null) {
        DataInputStream dataInput = new DataInputStream(input);
        try {
          byte b;
          for (;;) {
            // Each record is a one-byte string number from 1 to 25 followed by a UTF string; only
            // end of file stops the loop.
            b = dataInput.readByte();
            stringTable[(b - 1)] = dataInput.readUTF();
          }
        } catch (EOFException endOfFile) {
          dataInput.close();
        }
      }
    } catch (Exception ignored) {
    }
    String str;
    // Properties DCHOC-1..DCHOC-25 replace slots 0..24 wherever they are present.
    for (int i = 1; i <= 25; i++) {
      str = GameMidlet.getInstance().getAppProperty("DCHOC-" + i);
      if (str != null) {
        stringTable[(i - 1)] = str;
      }
    }
    dataCache = new Hashtable();
    stringCache = new Hashtable();
    languageCodes = new String[1];
    // Only one language code exists, taken from text id 1.
    languageCodes[0] = getText(1);
    softKeyData = new Hashtable();
    leftSoftKey = -1;
    rightSoftKey = -1;
    // Face 32, style 1 and size 8 are MIDP's monospace, bold and small font.
    font = Font.getFont(32, 1, 8);
    // Font height plus three 2-pixel paddings, so a 12-pixel font gives a line height of 18.
    lineHeight = font.getHeight() + 2 + 2;
    lineHeight += 2;
  }

  /**
   * Reapplies the channel volumes, volume and rate saved before the player was replaced; with all
   * three restore flags false, as initialised, it does nothing.
   */
  private static void restoreState() {
    int j;
    if ((restoreChannels) && (midiControl != null)) {
      for (j = 0; j < channelVolumes.length; j++)
        if (channelVolumes[j] != -1) {
          setChannelVolume(j, channelVolumes[j]);
        }
    }
    if ((restoreVolume) && (volume != 100)) {
      setMusicVolume(volume);
    }
    if (restoreRate) {
      setPlaybackRate(playbackRate);
    }
  }

  /**
   * Resets the remembered settings to defaults before a new track: all channels unset, volume 127
   * and rate step 10.
   */
  private static void applyRestoreFlags() {
    if (restoreChannels) {
      channelVolumes = new int[16];
      for (int j = 0; j < 16; j++) {
        channelVolumes[j] = -1;
      }
    }
    if (restoreVolume) {
      volume = 127;
    }
    if (restoreRate)
      playbackRate = 10;
  }

  public static void stopPlayer() {
    if (currentPlayer != null) {
      closePlayer(currentPlayer);
    }
  }

  /**
   * Stops, deallocates and closes the player in that order; a failure at any step abandons the
   * remaining steps silently.
   */
  private static void closePlayer(Player player) {
    if (player != null) {
      try {
        player.stop();
        player.deallocate();
        player.close();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Fetches the MIDIControl again from the current player each time, because the player may have
   * been replaced since the last call.
   */
  public static void setChannelVolume(int channel, int channelVolume) {
    if (currentPlayer != null)
      midiControl = ((MIDIControl) currentPlayer.getControl("MIDIControl"));
    if ((currentPlayer != null) && (midiControl != null)) {
      midiControl.setChannelVolume(channel, channelVolume);
      channelVolumes[channel] = channelVolume;
    }
  }

  private static void updateRateControl() {
    if (currentPlayer != null)
      rateControl = ((RateControl) currentPlayer.getControl("RateControl"));
    else
      rateControl = null;
  }

  /**
   * 100000 is RateControl's normal speed in milli-percent; it is also returned when there is no
   * player or no rate control.
   */
  public static int getMinRate() {
    if (currentPlayer != null) {
      updateRateControl();
      if (rateControl != null) {
        return rateControl.getMinRate();
      }
    }
    return 100000;
  }

  public static int getMaxRate() {
    if (currentPlayer != null) {
      updateRateControl();
      if (rateControl != null) {
        return rateControl.getMaxRate();
      }
    }
    return 100000;
  }

  /**
   * Steps 1..10 map linearly from the minimum rate (floored at 10000) up to 100000, and steps
   * 10..100 map from 100000 up to the maximum (capped at 1000000). For example, with a minimum of
   * 50000, step 5 gives 50000 + 50000*4/9 = 72222; with a maximum of 200000, step 20 gives
   * 100000*10/90 + 100000 = 111111.
   */
  public static void setPlaybackRate(int rate) {
    if (currentPlayer != null) {
      updateRateControl();
      if (rateControl != null) {
        if (rate < 10) {
          int minRate = Math.max(getMinRate(), 10000);
          playbackRate = (minRate + (100000 - minRate) * (rate - 1) / 9);
        } else if (rate > 10) {
          int maxRate = Math.min(getMaxRate(), 1000000);
          playbackRate = (maxRate - 100000) * (rate - 10)
              / 90
              + 100000;
        } else {
          playbackRate = 100000;
        }
        rateControl.setRate(playbackRate);
      }
    }
  }

  /**
   * Scales the percentage to half the control's range, so 100 percent sets level 50, the same
   * level startPlayer uses.
   */
  public static void setMusicVolume(int percent) {
    if (currentPlayer != null) {
      VolumeControl volumeControl = (VolumeControl) currentPlayer
          .getControl("VolumeControl");
      if (volumeControl != null) {
        volumeControl.setLevel(50 * percent / 100);
        volume = percent;
      }
    }
  }

  /**
   * Does nothing while musicMode is 0 or the id is -1. Otherwise it closes both players, starts
   * the new track and remembers the id and loops so restartMusic can rebuild it.
   */
  public static void playMusic(int id, int loops) {
    if (musicMode != 0) {
      if (id != -1) {
        applyRestoreFlags();
        stopSound();
        resetMusic();
        loopCount = loops;
        currentPlayer = startPlayer(id, loops, musicMode);
        restoreState();
        musicId = id;
      }
    }
  }

  private static int getMediaType(int id) {
    return 0;
  }

  /**
   * Decodes the resource block for id as a stream, also stores the player in musicPlayer, and
   * returns null if anything fails.
   */
  private static Player createPlayer(int id) {
    try {
      musicPlayer = Manager.createPlayer(
          new ByteArrayInputStream(loadBytes(id)), mimeTypes[getMediaType(id)]);
      musicPlayer.addPlayerListener(instance);
      return musicPlayer;
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Rebuilds the track from musicId and loopCount only while a player object is still referenced.
   */
  public static void restartMusic() {
    if (musicMode != 0)
      if (currentPlayer != null) {
        currentPlayer = startPlayer(musicId, loopCount, musicMode);
      }
  }

  /**
   * Besides closing the player, clears musicId so restartMusic has nothing to replay.
   */
  public static void resetMusic() {
    closePlayer(currentPlayer);
    musicId = -1;
    currentPlayer = null;
    playbackRate = 10;
  }

  /**
   * 300 is Player.PREFETCHED; any failure, including a null player, is swallowed, so the caller
   * may get null or a player that never started.
   */
  private static Player startPlayer(int id, int loops, int mode) {
    Player player = null;
    try {
      player = createPlayer(id);
      if (player.getState() != 300) {
        player.prefetch();
      }

      player.setLoopCount(loops);
      VolumeControl volCtrl = (VolumeControl) player
          .getControl("VolumeControl");
      if (volCtrl != null)
        volCtrl.setLevel(50);
      player.start();
    } catch (Exception ignored) {
    }
    return player;
  }

  /**
   * Mode 0 turns music off. Any other mode closes the current player but keeps its reference, so
   * restartMusic rebuilds the track from musicId.
   */
  public static void setMusicMode(int mode) {
    musicMode = mode;
    if (musicMode == 0) {
      musicActive = false;
      resetMusic();
    } else {
      musicActive = true;
      closePlayer(currentPlayer);
      restartMusic();
    }
  }

  public static int getMusicMode() {
    return musicMode;
  }

  /**
   * Closes only the musicPlayer reference, which is also the music player after playMusic.
   */
  public static void stopSound() {
    closePlayer(musicPlayer);
    musicPlayer = null;
    soundId = -1;
  }

  /**
   * All player events are ignored; looping relies on setLoopCount alone.
   */
  public void playerUpdate(Player player, String event,
      Object eventData) {
  }

  public static void setSavingEnabled(boolean enabled) {
    savingBlocked = !enabled;
  }

  /**
   * Reads four bytes of resourceData as a big-endian int; bytes 00 00 01 02 give 258.
   */
  private static int readInt(int offset) {
    return (resourceData[offset] & 0xFF) << 24
        | (resourceData[(offset + 1)] & 0xFF) << 16
        | (resourceData[(offset + 2)] & 0xFF) << 8
        | resourceData[(offset + 3)] & 0xFF;
  }

  /**
   * Returns true at once when name is already loaded. Otherwise it drops the current file and
   * reads the new one whole into resourceData, and on any failure it returns false with
   * resourceData left null or partly filled. Only resourceType 0 loads anything.
   */
  public static boolean loadResourceFile(String name) {
    boolean loaded = false;
    if (name.equals(resourceName)) {
      loaded = true;
    } else {
      GameMidlet.skipNextTiming();
      resourceName = null;
      resourceData = null;
      try {
        InputStream input;
        switch (resourceType) {
          case 0:
            resourceData = new byte[4];
            input = instance.getClass().getResourceAsStream(
                resourcePrefix + name);
            if (input != null) {
              // The first four bytes hold the total file length
              input.read(resourceData, 0, 4);
              int length = readInt(0);
              int filled = 4;
              // The new array leaves bytes 0..3 as zero, but filling starts at 4, so block offsets
              // still count from the start of the file.
              resourceData = new byte[length];
              while (filled < length) {
                int n = input.read(resourceData, filled, length - filled);
                if (n < 0) {
                  throw new EOFException();
                }
                filled += n;
              }
              input.close();
              resourceName = name;
              loaded = true;
            }
            break;
        }
      } catch (Exception ignored) {
      }
    }
    return loaded;
  }

  /**
   * Expects the file to hold a block count at byte 4 and an offset table from byte 8. Block key
   * runs to the next table entry, or to the end of the file for the last block; with offsets 40
   * and 70 for keys 2 and 3, block 2 is 30 bytes.
   */
  private static byte[] extractBlock(int key) {
    byte[] blockData = null;
    int totalLength = resourceData.length;

    int blockCount = readInt(4);

    int offset = readInt(8 + key * 4);

    int blockLength;
    if (key == blockCount - 1) {
      blockLength = totalLength - offset;
    } else {
      int nextOffset = readInt(8 + key * 4 + 4);
      blockLength = nextOffset - offset;
    }

    blockData = new byte[blockLength];
    System.arraycopy(resourceData, offset, blockData, 0, blockLength);

    return blockData;
  }

  /**
   * The high 16 bits choose the file and the low 16 bits the block; id 0x00020003 reads block 3 of
   * "r2". Only the block copy is cached, so a later file switch does not affect it.
   */
  public static byte[] loadBytes(int id) {
    byte[] bytes = null;
    if (id != -1) {
      bytes = (byte[]) dataCache.get(new Integer(id));
      if (bytes == null) {
        loadResourceFile("r" + (id >>> 16));
        bytes = extractBlock(id & 0xFFFF);
        dataCache.put(new Integer(id), bytes);
      }
    }
    return bytes;
  }

  /**
   * Reuses cached bytes when present; otherwise it wraps the block's range of resourceData
   * directly and caches the bytes the wrapper returns.
   */
  public static ResourceInfo loadResource(int id) {
    ResourceInfo info = null;
    if (id != -1) {
      byte[] bytes = (byte[]) dataCache.get(new Integer(id));
      if (bytes != null) {
        info = ResourceInfo.create(bytes, 0, bytes.length);
      }
      if (info == null) {
        int file = id >>> 16;
        int key = id & 0xFFFF;
        loadResourceFile("r" + file);
        int totalLength = resourceData.length;
        int blockCount = readInt(4);
        int offset = readInt(8 + key * 4);
        int blockLength;
        if (key == blockCount - 1) {
          blockLength = totalLength - offset;
        } else {
          blockLength = readInt(8 + key * 4 + 4) - offset;
        }
        info = ResourceInfo.create(resourceData, offset, blockLength);
        dataCache.put(new Integer(id), info.getBytes());
      }
    }
    return info;
  }

  /**
   * Stores text id, resolved label, image and priority under the four key ranges. A null image
   * stores nothing, so a previously registered image for the id remains.
   */
  public static void registerSoftKey(int id, int textId,
      Image image, int priority) {
    softKeyData.put(new Integer(0 | id), new Integer(textId));
    softKeyData.put(new Integer(16777216 | id), getText(textId));
    if (image != null) {
      softKeyData.put(new Integer(33554432 | id), image);
    }
    softKeyData.put(new Integer(50331648 | id),
        new Integer(priority));
  }

  /**
   * Updates the stored label and, if the id is on screen, the label drawn on that side.
   */
  public static void setLabel(int id, String label) {
    softKeyData.put(new Integer(16777216 | id), label);
    if (leftSoftKey == id) {
      leftLabel = label;
    }
    if (rightSoftKey == id)
      rightLabel = label;
  }

  /**
   * The value stored under 0x3000000 decides the side. With side 0, a value of 0 or 1 takes the
   * left key, unless it is not below the current left priority, in which case it goes right. Any
   * other value takes the right key, unless one is set and this value is not greater. A displaced
   * key is moved to the opposite side. Side 1 always goes left; any other side goes right. The id
   * must have been registered, or unboxing the missing priority throws.
   */
  public static void setSoftKey(int id, int side) {
    String label = (String) softKeyData.get(new Integer(16777216 | id));
    Image image = (Image) softKeyData.get(new Integer(33554432
        | id));
    int priority = ((Integer) softKeyData.get(new Integer(50331648 | id)))
        .intValue();
    int left = 1;
    int displaced = -1;
    if (side == 0) {
      if ((priority == 0) || (priority == 1)) {
        if (leftSoftKey == -1) {
          left = 1;
        } else {
          if (priority < leftPriority) {
            displaced = leftSoftKey;
          } else {
            left = 0;
          }
        }
      } else if (rightSoftKey == -1) {
        left = 0;
      } else {
        if (priority > rightPriority) {
          displaced = rightSoftKey;
          left = 0;
        }
      }
      // Example: left holds A at priority 1 and B arrives with priority 0 on side 0. B displaces
      // A, both sides are cleared, A is replaced on the right through side 3, and B then takes the
      // left. Any key on the right before this is dropped.
      if (displaced != -1) {
        // Move the displaced soft key to the other side
        clearSoftKeys();
        if (left != 0)
          setSoftKey(displaced, 3);
        else {
          setSoftKey(displaced, 1);
        }
      }
    } else if (side != 1) {
      left = 0;
    }
    if (left != 0) {
      leftSoftKey = id;
      leftImage = image;
      leftLabel = label;
      leftPriority = priority;
    } else {
      rightSoftKey = id;
      rightImage = image;
      rightLabel = label;
      rightPriority = priority;
    }
  }

  public static void clearSoftKeys() {
    leftSoftKey = -1;
    leftImage = null;
    leftLabel = null;
    rightSoftKey = -1;
    rightImage = null;
    rightLabel = null;
  }

  /**
   * Number keys 0-9, '*' and '#' pass through unchanged. Other keys go through their game action
   * to the keypad digit 5, 2, 8, 4 or 6, and 0 is returned when there is no mapped action or for
   * -11111.
   */
  public static int translateKey(int keyCode) {
    int action = 0;
    int key = 0;

    if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
      return keyCode;
    }

    try {
      if (keyCode != -11111) {
        action = instance.getGameAction(keyCode);
      }
    } catch (Exception ignored) {
    }
    // Map game actions to the matching number keys
    if (action != 0) {
      if (action == Canvas.FIRE) {
        key = 53;
      } else if (action == Canvas.UP) {
        key = 50;
      } else if (action == Canvas.DOWN) {
        key = 56;
      } else if (action == Canvas.LEFT) {
        key = 52;
      } else if (action == Canvas.RIGHT) {
        key = 54;
      }
    }
    return key;
  }

  /**
   * Runs the queued presses, then releases, then repeats. onInput receives type 0 for a press, 1
   * for a release, 2 for a repeat and 3 for a soft key. Soft-key releases are not reported.
   */
  public static void flushKeyEvents() {
    int i;
    int removed;
    if (keyPressedFlag) {
      for (i = 0; i <= keyPressIndex; i++) {
        // Mode 3 is not 0, so this call sends nothing; only mode 0 reports held keys as released.
        releasePressedKeys(3);
        int keyCode = keyPressHistory[i];
        // -6 and -7 are the left and right soft keys
        if (keyCode == -6) {
          if (leftSoftKey != -1) {
            midlet.onInput(leftSoftKey, 3);
          }
        } else if (keyCode == -7) {
          if (rightSoftKey != -1) {
            midlet.onInput(rightSoftKey, 3);
          }
        } else {
          midlet.onInput(keyCode, 0);
        }
      }
      keyPressedFlag = false;
      keyPressIndex = -1;
    }
    if (keyReleasedFlag) {
      for (i = 0; i <= keyReleaseIndex; i++) {
        int keyCode = keyReleaseHistory[i];
        removed = 0;
        // Removes every copy of the released key from the held list while keeping the others
        // packed in order.
        for (int m = 0; m <= pressedCount; m++) {
          if (pressedKeys[m] == keyCode)
            removed++;
          else {
            pressedKeys[m - removed] = pressedKeys[m];
          }
        }
        pressedCount -= removed;
        if ((keyCode != -6) && (keyCode != -7)) {
          midlet.onInput(keyCode, 1);
        }
      }
      keyReleasedFlag = false;
      keyReleaseIndex = -1;
    }
    if (keyRepeatedFlag) {
      for (i = 0; i <= repeatIndex; i++) {
        int keyCode = repeatKeys[i];
        midlet.onInput(keyCode, 2);
      }
      keyRepeatedFlag = false;
      repeatIndex = -1;
    }
  }

  /**
   * Mode 0 sends a release for every held key and empties the list; any other mode does nothing.
   */
  public static void releasePressedKeys(int mode) {
    if (mode == 0) {
      for (int i = 0; i <= pressedCount; i++) {
        midlet.onInput(pressedKeys[i], 1);
      }
      pressedCount = -1;
    }
  }

  /**
   * In game state 7 the select key (-5) and '5' are ignored. An active overlay gets every key, and
   * while the trial notice is shown, only -6 or -5 closes it. None of these cases reach the
   * queues.
   */
  protected void keyPressed(int keyCode) {
    if ((GameState.state == 7) && ((keyCode == -5) || (keyCode == 53)))
      return;
    if (this.overlayActive) {
      GameContext.inputHandler.handleKey(keyCode);
      return;
    }
    if (MenuPanel.trialShown) {
      if ((keyCode == -6) || (keyCode == -5)) {
        MenuPanel.trialShown = false;
      }
      return;
    }
    pressedCount += 1;
    // Grows the held-key array one slot at a time when a key beyond its length is pressed.
    if (pressedCount >= pressedKeys.length) {
      int[] oldKeys = pressedKeys;
      pressedKeys = new int[oldKeys.length + 1];
      System.arraycopy(oldKeys, 0, pressedKeys, 0, oldKeys.length);
    }
    pressedKeys[pressedCount] = keyCode;
    // Presses past the fifth before a flush are still counted as held but not queued.
    if (keyPressIndex < 4) {
      keyPressHistory[(keyPressIndex += 1)] = keyCode;
    }
    keyPressedFlag = true;
  }

  protected void keyRepeated(int keyCode) {
    if ((keyCode != -6) && (keyCode != -7)) {
      if (repeatIndex < 4) {
        repeatKeys[(repeatIndex += 1)] = keyCode;
      }
      keyRepeatedFlag = true;
    }
  }

  /**
   * Example: held keys 50, 53, 50 and release 50 remove two entries, leaving 53 with pressedCount
   * 0.
   */
  protected void keyReleased(int keyCode) {
    int removed = 0;
    for (int j = 0; j <= pressedCount; j++) {
      if (pressedKeys[j] == keyCode)
        removed++;
      else {
        pressedKeys[j - removed] = pressedKeys[j];
      }
    }
    pressedCount -= removed;
    if (keyReleaseIndex < 4) {
      keyReleaseHistory[(keyReleaseIndex += 1)] = keyCode;
    }
    keyReleasedFlag = true;
  }

  /**
   * The overlay or the trial notice, when present, replaces the game drawing entirely.
   */
  public void paint(Graphics graphics) {
    if (this.overlayActive) {
      GameContext.inputHandler.paint(graphics);
      return;
    }
    if (MenuPanel.trialShown) {
      graphics.setColor(220310);
      graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      graphics.setColor(16777215);
      for (int i = 0; i < this.menuItems.length; i++) {
        MenuPanel.fontItem
            .drawString(
                graphics,
                this.menuItems[i],
                getScreenWidth()
                    - MenuPanel.fontItem.stringWidth(this.menuItems[i]) >> 1,
                10 + i * 21,
                20);
      }
      // Anchor 36 is BOTTOM|LEFT, placing the label in the lower-left corner.
      MenuPanel.fontItem.drawString(graphics, "确定", 2, getScreenHeight() - 2,
          36);
      return;
    }
    if (repainting) {
      Sprite.target = graphics;
      midlet.paintGame(graphics);
      drawSoftKeys(graphics);
      midlet.paintOverlay(graphics);
    }
  }

  /**
   * serviceRepaints blocks until paint has run, so the repainting flag covers exactly this one
   * paint.
   */
  public static void repaintNow() {
    repainting = true;
    instance.repaint();
    instance.serviceRepaints();
    repainting = false;
  }

  /**
   * Images are drawn TOP|LEFT with their bottom 2 pixels above the screen edge. Text labels use
   * anchor 36 on the left and 40 (BOTTOM|RIGHT) on the right.
   */
  private void drawSoftKeys(Graphics graphics) {
    int width = getScreenWidth();
    int height = getScreenHeight();
    graphics.setClip(0, 0, width, height);
    int bottom = height - 2;
    int leftX = 2;
    int anchor = 20;
    int x;
    int y;
    graphics.setFont(font);
    if (leftSoftKey != -1)
      if (leftImage != null) {
        graphics.drawImage(leftImage, leftX, bottom - leftImage.getHeight(), anchor);
      } else {
        // Outlined text: black border, then white text on top
        x = 3;
        y = bottom - 1;
        graphics.setColor(0);
        graphics.drawString(leftLabel, x - 1, y, 36);
        graphics.drawString(leftLabel, x, y - 1, 36);
        graphics.drawString(leftLabel, x + 1, y, 36);
        graphics.drawString(leftLabel, x, y + 1, 36);
        graphics.setColor(16777215);
        graphics.drawString(leftLabel, x, y, 36);
      }
    if (rightSoftKey != -1) {
      if (rightImage != null) {
        x = width - 2 - rightImage.getWidth();
        y = bottom - rightImage.getHeight();
        graphics.drawImage(rightImage, x, y, anchor);
      } else {
        x = width - 2;
        y = bottom - 1;
        graphics.setColor(0);
        graphics.drawString(rightLabel, x - 1, y, 40);
        graphics.drawString(rightLabel, x, y - 1, 40);
        graphics.drawString(rightLabel, x + 1, y, 40);
        graphics.drawString(rightLabel, x, y + 1, 40);
        graphics.setColor(16777215);
        graphics.drawString(rightLabel, x, y, 40);
      }

    }

  }

  /**
   * Measures the text in the menu font from the current line start through character i. When the
   * width reaches maxWidth, the line is cut just before i, and i starts the next line. The last
   * character closes the final line without a width check. Empty text gives an empty array.
   */
  public static String[] wrapText(String text, int maxWidth) {
    Font textFont = MenuPanel.fontItem.font;
    int start = 0;
    int end = 0;
    int lastBreak = 0;
    Vector lines = new Vector();
    int length = text.length();
    for (int i = 0; i < length; i++) {
      int cut = 0;
      int forced = 0;
      if (i == length - 1) {
        end = i + 1;
        cut = 1;
      } else {
        if (textFont.substringWidth(text, start, i - start + 1) >= maxWidth) {
          if (lastBreak <= start) {
            forced = 1;
            end = i;
          } else {
            end = lastBreak + 1;
          }
          cut = 1;
        }
      }
      if (cut != 0) {
        String line = text.substring(start, end);
        if (forced != 0) {
          line = line + "";
        }
        lines.addElement(line);
        start = end;
      }
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  public static int getLineHeight() {
    return lineHeight;
  }

  /**
   * Builds the base-36 digits least significant first, prepending each one. For example, 36 gives
   * digit 0 and then digit 1, so the code is "10".
   */
  public static String getGameCode() {
    int value = Integer.parseInt("1141") * 10000 + Integer.parseInt(getString(2));
    String code = "";
    int base = 1;
    // Encode the value as base-36 digits (0-9, A-Z)
    do {
      int digit = value / base % 36;
      value -= digit * base;
      base *= 36;
      if (digit > 9) {
        code = "" + (char) (digit - 10 + 65) + code;
      } else {
        code = digit + code;
      }
    } while (value > 0);
    return code;
  }

  /**
   * Column j comes from string 22 and row from index; -1 yields null and -2 yields "". Any result
   * that is null or a single character becomes "".
   */
  public static String getSoftKeyLabel(int index) {
    String str = null;
    int[][] textIds = {{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1},
        {-1, 194, -2, 195, 196}};

    String str1 = getString(22);
    if (str1 != null) {
      int j = Integer.parseInt(str1);
      str = getText(textIds[index][j]);
      if ((str != null) && (str.length() == 1))
        str = null;
    }
    if (str == null)
      str = "";
    return str;
  }

  /**
   * languageCodes has one entry, so languageIndex must stay 0.
   */
  public static String getLanguageCode() {
  	return languageCodes[languageIndex];
  }

  /**
   * The id must have been registered through registerSoftKey, or unboxing the missing priority
   * throws.
   */
  public static int getSoftKeyPriority(int id) {
  	return ((Integer) softKeyData.get(new Integer(0|0x03000000|id))).intValue();
  }

  /**
   * Splits value on "!.!" and replaces each part n with a non-empty DCHOC-GMG-n property, where a
   * property equal to string 25 becomes "none". Returns null when every part is "none", or when
   * value is empty or null; otherwise the parts are joined again.
   */
  private static String splitAndLocalize(String value) {
    String result = null;
    String noneValue;
    String[] parts;
    int allNone;
    int k;
    int pos;
    if (value != null) {
      noneValue = stringTable[24];
      allNone = 1;
      k = 0;
      // Counts the parts; "a!.!b" gives 2, and a trailing separator adds no empty part.
      for (pos = 0; pos < value.length(); pos += "!.!".length()) {
        k++;
        pos = value.indexOf("!.!", pos);
        if (pos == -1) {
          pos = value.length();
        }
      }
      parts = new String[k];
      pos = 0;
      for (int n = 0; n < parts.length; n++) {
        int end = value.indexOf("!.!", pos);
        if (end == -1) {
          end = value.length();
        }
        String part = value.substring(pos, end);
        String property = getProperty("DCHOC-GMG-" + n);
        if ((property != null) && (!property.equals(""))) {
          if (property.equals(noneValue)) {
            property = "none";
          }
          part = property;
        }
        if (!part.equals("none")) {
          allNone = 0;
        }
        parts[n] = part;
        pos = end + "!.!".length();
      }

      if (allNone == 0) {
        result = parts[0];
        for (k = 1; k < parts.length; k++) {
          result = result + "!.!" + parts[k];
        }
      }
    }

    return result;
  }

  public static String getProperty(String key) {
    return GameMidlet.getInstance().getAppProperty(key);
  }

  /**
   * Replaces only the first occurrence; text without the pattern is returned as it is.
   */
  private static String replaceText(String text, String pattern,
      String replacement) {
    String str = null;
    int i = text.indexOf(pattern);
    if (i >= 0) {
      str = text.substring(0, i);
      str = str + replacement;
      str = str + text.substring(i + pattern.length());
    } else {
      str = text;
    }
    return str;
  }

  /**
   * One parameter fills "%U"; several fill "%0U", "%1U" and so on in order. Any exception, such as
   * null params, returns the text replaced so far.
   */
  public static String replaceParams(String text, String[] params) {
    try {
      if (params.length == 1) {
        text = replaceText(text, "%U", params[0]);
      } else
        for (int j = 0; j < params.length; j++) {
          text = replaceText(text, "%" + j + "U",
              params[j]);
        }
    } catch (Exception ignored) {
    }
    return text;
  }

  /**
   * String numbers start at 1; number 5 is passed through splitAndLocalize before it is returned.
   */
  public static String getString(int index) {
    String str = stringTable[(index - 1)];
    if (index == 5)
      str = splitAndLocalize(str);
    return str;
  }

  public static Screen getScreen() {
    if (screenFactory == null) {
      screenFactory = new DefaultScreen();
    }
    return screenFactory;
  }

  public static GameView createNewScreen() {
    return new DefaultGameView();
  }

  private static ShopMenu shopMenu;

  private static OptionsMenu optionsMenu;

  /** The platform's score-board module (one for the whole run). */
  public static ShopMenu getShopMenu() {
    if (shopMenu == null) {
      shopMenu = new ShopMenu();
    }
    return shopMenu;
  }

  /** The platform's options/account module (one for the whole run). */
  public static OptionsMenu getOptionsMenu() {
    if (optionsMenu == null) {
      optionsMenu = new OptionsMenu();
    }
    return optionsMenu;
  }

  /** Whether soft-key id is the one shown on the left. */
  public static boolean isLeftSoftKey(int id) {
    return id == leftSoftKey;
  }

  public static Helper getHelper() {
    if (helperFactory == null) {
      helperFactory = new DefaultHelper();
    }
    return helperFactory;
  }

  /**
   * Returns null for id -1; otherwise it reads the cached block bytes.
   */
  public static DataInputStream openDataStream(int id) {
    DataInputStream stream = null;
    if (id != -1) {
      stream = new DataInputStream(new ByteArrayInputStream(loadBytes(
          id)));
    }
    return stream;
  }

  /**
   * Decodes the block once and keeps the Image under the same id in dataCache.
   */
  public static Image loadImage(int id) {
    Image image = null;
    if (id != -1) {
      image = (Image) dataCache.get(new Integer(id));
      if (image == null) {
        byte[] bytes = loadBytes(id);
        image = Image.createImage(bytes, 0, bytes.length);
        dataCache.put(new Integer(id), image);
      }
    }
    return image;
  }

  /**
   * A few ids return fixed text before any lookup. Id -1 gives null and -2 gives "". Other ids are
   * read as one UTF string from their block in the language file, and found strings are cached; a
   * failed read returns null and is retried next time.
   */
  public static String getText(int id) {
    if (id == 4) {
      return "";
    }
    if (id == 55) {
      return "退出";
    }
    if (id == 57) {
      return GameContext.helper.getTitle();
    }
    if (id == 142) {
      return "选中后显示游戏颜色";
    }
    if (id == 199) {
      return "确定";
    }
    // 特殊ID 19/24/53
    if (id == 19) {
      return "游戏名称：\\n功夫企鹅party \\n发行商：\\n示例公司\\n客服电话：\\n000-00000000\\n客服信箱：\\nsupport@publisher.example";
    }
    if (id == 24) {
      return " ";
    }
    if (id == 53) {
      return "载入中...";
    }
    String str;
    if (id == -1) {
      str = null;
    } else if (id == -2) {
      str = "";
    } else {
      str = (String) stringCache.get(new Integer(id));
      if (str == null) {
        try {
          int file = id >>> 16;
          int key = id & 0xFFFF;
          loadResourceFile("l" + languageIndex + "_" + file);
          byte[] block = extractBlock(key);
          DataInputStream dataInput = new DataInputStream(
              new ByteArrayInputStream(block));
          str = dataInput.readUTF();
          dataInput.close();
        } catch (Exception ignored) {
        }
        if (str != null)
          stringCache.put(new Integer(id), str);
      }
    }
    // Id 192 always ends with this fixed text, whatever the lookup returned.
    if (id == 192) {
      str = "你可以按标明的软键来暂停游戏。\\n注意：若来电中断后返回游戏，声音停止，则进入任意菜单后声音即可恢复。";
    }
    return str;
  }

  /**
   * Returns the first record of the store, or null if the store is missing or cannot be read.
   */
  public static byte[] readRecord(String storeName) {
    GameMidlet.skipNextTiming();
    byte[] bytes = null;
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(storeName, false);
      try {
        bytes = store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception ignored) {
    }
    return bytes;
  }

  /**
   * The store is deleted and recreated with the data as its only record, so the data lands in
   * record 1, where readRecord looks.
   */
  public static void saveRecordStore(String storeName, byte[] data) {
    GameMidlet.skipNextTiming();
    // When savingBlocked is set (setSavingEnabled called with false), nothing is written. Null
    // data only deletes the store.
    if (savingBlocked)
      return;
    try {
      RecordStore.deleteRecordStore(storeName);
    } catch (Exception ignored) {
    }
    if (data != null)
      try {
        RecordStore store = RecordStore.openRecordStore(storeName,
            true);
        store
            .addRecord(data, 0, data.length);
        store.closeRecordStore();
      } catch (Exception ignored) {
      }
  }

  /**
   * Same delete-then-recreate sequence as saveRecordStore.
   */
  public static void saveRecordStoreIfAllowed(String storeName, byte[] data,
      int mode) {
    GameMidlet.skipNextTiming();
    // Mode 1 writes even when saving is blocked.
    if ((savingBlocked) && (mode != 1))
      return;
    try {
      RecordStore.deleteRecordStore(storeName);
    } catch (Exception ignored) {
    }
    if (data != null)
      try {
        RecordStore store = RecordStore.openRecordStore(storeName,
            true);
        store
            .addRecord(data, 0, data.length);
        store.closeRecordStore();
      } catch (Exception ignored) {
      }
  }

  /**
   * true clears the pause lock and shows the canvas without triggering startApp; false makes
   * hideNotify stop pausing the midlet.
   */
  public static void setActive(boolean active) {
    if (active) {
      pauseLocked = false;
      skipResume = true;
      GameMidlet.showDisplayable(instance);
    } else {
      pauseLocked = true;
    }
  }
}
