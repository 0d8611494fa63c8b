/*
 * Builds, lays out, animates and paints a menu panel, and turns key presses into action results. A
 * caller runs setup to size the per-item arrays and fills slots with addButton, setListItem or
 * addRangeItem. It then runs setOrigin or updateLayout, which measures the title and items into
 * itemLayout and settles the focus. After that, update runs each frame, keyPressed runs on input,
 * and paint draws at the stored origin. keyPressed only records a command in actionResult, and the
 * next update hands that array back once; layout type 3 holds one sub panel per slot and forwards
 * updates, keys and painting to the focused one. Arrow and list sprites, the registered fonts and
 * fontItem are static, so every panel shares them, and static helpers store one boolean per record
 * store, load images and open URLs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MenuPanel implements Scene {
    /**
     * Templates given to initSprites. setup copies them into the shared arrow sprites, so
     * initSprites must run before any setup.
     */
    private static Sprite upArrowBase;
    private static Sprite downArrowBase;
    /**
     * Static copies made by the latest setup and drawn by every panel. Frame 1 is a one-shot flash
     * started by focus moves, frame 2 marks active scrolling in layout type 1, and frame 0 is
     * idle.
     */
    private static Sprite upArrowSprite;
    private static Sprite downArrowSprite;
    /**
     * True while a sub panel runs update, so shared sprites are advanced only by the outer panel.
     */
    private static boolean inSubPanelUpdate;
    private static int upArrowRoom;
    private static int downArrowRoom;
    /**
     * 0 when idle, 2 while text moves up (scrollOffset shrinks) and 1 while it moves down. Only
     * keyPressed in layout type 1 makes it non-zero, and update does the moving.
     */
    private int scrollState;
    /**
     * Pixels of content hidden above the view. update keeps it between 0 and contentHeight minus
     * viewHeight, and focusItem sets it to whole rows.
     */
    private int scrollOffset;
    private int scrollStep;
    /**
     * Ticks not yet turned into whole pixels of scrolling, carried over so that short frames still
     * add up to the full speed.
     */
    private int scrollAccum;
    private int contentHeight;
    private int arrowX;
    private int upArrowY;
    private int downArrowY;
    /**
     * Set to 0 by each scroll key press; update and the release handler move it on.
     */
    private int scrollKeyState;
    private static Sprite leftListSprite;
    private static Sprite rightListSprite;
    /**
     * Pixel widths kept free left and right of the content when a type 3 panel holds more than one
     * sub panel; the list sprites are painted in them.
     */
    private static int listMarginLeft;
    private static int listMarginRight;
    /**
     * Working state of scrollText. updateTitle and updateItem load their own saved values here,
     * call scrollText and copy the results back, so one scroller serves both the title and the
     * focused item.
     */
    private int textScroll;
    private int textScrollDir;
    private int textScrollTick;
    /**
     * Fonts registered by setFonts. They take effect when setup next runs, and because fontItem is
     * static, that also changes the item font of earlier panels.
     */
    private static Font2 sharedTitleFont;
    private static Font2 sharedItemFont;
    private static Font2 sharedNormalFont;
    private Font2 fontTitle;
    private int titleFontHeight;
    /**
     * Static and public: applyFonts overwrites it for every panel whenever a non-null item font is
     * given. Wrapped text outside layout type 0 is measured and drawn with it.
     */
    public static Font2 fontItem;
    /**
     * Height of the item font as of this panel's last applyFonts. One pixel is added to it for
     * each wrapped line pitch.
     */
    private int fontItemHeight;
    private Font2 defaultFont;
    private int defaultFontHeight;
    /**
     * Font read by wrapText. layoutItemRow sets it just before the call, and wrapText sets it back
     * to null.
     */
    private static Font2 measureFont;
    /**
     * Per-item font overrides, created on the first setItemFont. getItemFont falls back to
     * defaultFont for null slots.
     */
    private Font2[] itemFonts;
    /**
     * Tick counter used only with style 9; it times the value sprites in paintOptionText.
     */
    private int spinTimer;
    /**
     * Tick counter used only with style 8. It is compared with marqueeLastTick to pace the
     * marquee.
     */
    private int marqueeTimer;
    /**
     * Horizontal shift of an over-wide option text, from 0 down to minus its overflow. One field
     * serves all items of the panel.
     */
    private int marqueeOffset;
    private int marqueeLastTick;
    /**
     * 0 pauses, 1 moves the text left, -1 moves it back right.
     */
    private int marqueeState;
    private int style;
    /**
     * These flags and colours are set by setStyle. showShadow also makes layout and paint keep 4
     * pixels on every side for the frame.
     */
    private boolean showBackground;
    private boolean showShadow;
    private boolean centered;
    private boolean showTitleBar;
    /**
     * RGB colours of the panel body and title bar gradients, drawn from top to bottom by
     * fillGradient.
     */
    private int gradientFrom;
    private int gradientTo;
    private int titleGradientFrom;
    private int titleGradientTo;
    private int textColor;
    private boolean scrollable;
    /**
     * Padding of the content inside the panel: 1 with a shadow frame, otherwise 7 horizontal and 5
     * vertical.
     */
    private int insetX;
    private int insetY;
    /**
     * Area given by setArea; setup defaults it to the full screen. layoutItems keeps the list
     * above originY plus areaHeight minus areaGap, and a centred title spans areaWidth from
     * originX and originY.
     */
    private int originX;
    private int originY;
    private int areaWidth;
    private int areaHeight;
    private int areaGap;
    /**
     * 0 is rows of selectable items with a focus bar, 1 is wrapped text that scrolls by pixels,
     * and 3 is one sub panel per slot, switched with game actions 52 and 54 when there are
     * several.
     */
    private int layoutType;
    /**
     * Position used by paint, set by setOrigin.
     */
    private int drawX;
    private int drawY;
    /**
     * Panel size after removing the 8 pixels of a shadow frame. Title and item coordinates are
     * measured inside it.
     */
    private int panelWidth;
    private int panelHeight;
    /**
     * [0] is the command kind and [1] is the action id or key code. It is returned by reference
     * from update.
     */
    private final int[] actionResult = new int[2];
    private int itemCount;
    /**
     * Where paintAt last drew the content. layoutPanel sets both to Integer.MAX_VALUE.
     */
    private int lastPaintX;
    private int lastPaintY;
    /**
     * Key codes, with -1 marking an empty slot. In layout type 0, slot 0 confirms the focused item
     * and slot 1 is reported as command 0. Outside layout type 0, slot 0 is reported as command 0
     * on action 53. resetItems turns both slots into soft keys.
     */
    private final int[] shortcutKeys = new int[2];
    private int titleAlign;
    private int titleScroll;
    private int titleScrollDir;
    private int titleScrollTick;
    /**
     * Left edge of the title block within its width, chosen in layoutTitle from titleAlign.
     */
    private int titleOffsetX;
    private int titleHeight;
    /**
     * Title text width and title image width, each with 10 pixels of padding, or 0 when absent.
     */
    private int textWidth;
    private int imageWidth;
    private boolean hasTitle;
    private String titleText;
    /**
     * The title text as a one-line array. layoutTitle fills it and, outside measuring, clears
     * titleText so that it is not rebuilt.
     */
    private String[] titleLines;
    private Image titleImage;
    private Sprite titleSprite;
    /**
     * Content box within the panel. contentY sits below the title and, when arrows are reserved,
     * also below upArrowRoom. viewHeight is the visible part, and contentHeight is the full
     * stacked height of the items.
     */
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int viewHeight;
    /**
     * Alignment bits: 0x1 centres across the width and 0x4 pushes to the right edge. In paintAt,
     * 0x2 centres short content vertically and 0x8 moves it to the bottom.
     */
    private int alignFlags;
    /**
     * -1 marks an empty slot. 0, 4, 5 and 7 are the kinds isSelectable accepts; 4 is a stepped
     * range and 5 a list of options.
     */
    private int[] itemTypes;
    // four ints per item: x, y, width, height
    private int[] itemLayout;
    /**
     * Layout type 1 only: how many text lines an item's icon spans, so those lines are shortened
     * to leave it room.
     */
    private int[] iconLineCounts;
    /**
     * Text width of each item, including a margin on both sides.
     */
    private int[] itemTextWidths;
    private int[] itemIconWidths;
    /**
     * Images per item, indexed by the frame paintItemImage picks: 0 normal, 1 focused, 2 non-zero
     * item state, 3 value item at value 0.
     */
    private Image[][] itemImages;
    private Sprite[] itemSprites;
    private String[] itemLabels;
    /**
     * Wrapped lines of each item. After a full layout the label moves here and itemLabels is
     * cleared, so later layouts reuse these lines without wrapping again.
     */
    private String[][] itemWrappedLines;
    private int[] itemAlignments;
    private int focusIndex;
    /**
     * Per-item state. 1 blocks activation, value changes and the confirm soft key, and any
     * non-zero state selects image frame 2.
     */
    private int[] itemStates;
    /**
     * Action ids copied into actionResult[1] when an item is activated.
     */
    private int[] itemActions;
    /**
     * Set by keyPressed when it records a command. While it is true, keyPressed ignores keys;
     * update clears it when it returns the result.
     */
    private boolean hasPendingResult;
    /**
     * Rows that fit in viewHeight in layout type 0, set after a full layout.
     */
    private int visibleItems;
    /**
     * Common row height in layout type 0. layoutItemRow may replace it with a sprite height.
     */
    private int itemHeight;
    /**
     * Scroll position, direction and tick remainder of the focused item's text, swapped in and out
     * of the scroller by updateItem.
     */
    private int savedScrollPos;
    private int savedScrollDir;
    private int savedScrollTick;
    /**
     * For option items, the widest option text plus margins; for range items, 0.
     */
    private int[] itemLabelWidths;
    /**
     * For option items, the widest option image or sprite frame plus margins; for range items, the
     * width of the bar graph.
     */
    private int[] itemValueWidths;
    /**
     * Current value of range and option items. itemValueCounts holds how many values exist:
     * maxValue + 1 for a range, and the largest of the option, image and frame counts for a list.
     */
    private int[] itemValues;
    private int[] itemValueCounts;
    private String[][] itemOptions;
    private Image[][] itemOptionImages;
    private Sprite[] itemOptionSprites;
    /**
     * Allocated only for layout type 3. The focused slot's panel receives this panel's updates,
     * keys and painting.
     */
    private MenuPanel[] subPanels;
    /**
     * True when more than one sub panel is present; the list sprites and side margins appear only
     * then.
     */
    private boolean multiPanel;
    /**
     * Optional blink durations per item, read by isBlinking.
     */
    private int[][] itemBlinkPattern;
    private int blinkTick;
    public static Image[] arrowImages = new Image[3];
    public static String[] dialogTexts;
    public static String[] dialogTexts2;
    /**
     * Footer texts passed to DialogPanel.
     */
    public static String[] dialogFooters = new String[3];
    public String[] dialogTitles;
    public String[] dialogUrls;
    public String[] dialogBodies;
    public Image[] dialogImages;
    /**
     * While false, keyPressed diverts some activations to a notice, and one label and one option
     * are drawn with extra marks.
     */
    public static boolean isLicensed = false;
    public static boolean trialFlagA = false;
    public static boolean trialShown = false;
    /**
     * Reopened by each saveFlag and loadFlag call.
     */
    static RecordStore recordStore = null;
    /**
     * Drawn centred at the top of the screen by paintTitleBar in mode 0; bannerImage is drawn next
     * to one label.
     */
    public static Image logoImage = null;
    protected static Image bannerImage = null;
    private boolean flagM = false;
    /**
     * Written while painting option item 1 and read by keyPressed.
     */
    private boolean flagN = false;

    /**
     * Stores the fonts for later setup calls; panels already set up are not changed here.
     */
    public static void setFonts(Font2 titleFont, Font2 itemFont, Font2 normalFont) {
        sharedTitleFont = titleFont;
        sharedItemFont = itemFont;
        sharedNormalFont = normalFont;
    }

    /**
     * upArrowRoom and downArrowRoom are the tallest frame plus 2 pixels. They are the room reserved
     * above and below a scrolling list for its arrows. Each sprite is left on its last frame.
     */
    public static void initSprites(Sprite up, Sprite down) {
        upArrowBase = up;
        downArrowBase = down;
        upArrowRoom = 0;
        // Each frame is selected before its height is read, so the room fits the tallest frame and
        // not only the current one.
        for (int i = 0; i < up.getFrameCount(); i++) {
            up.setFrame(i, -1, true);
            upArrowRoom = Math.max(upArrowRoom, up.getHeight() + 2);
        }
        downArrowRoom = 0;
        for (int i = 0; i < down.getFrameCount(); i++) {
            down.setFrame(i, -1, true);
            downArrowRoom = Math.max(downArrowRoom, down.getHeight() + 2);
        }
    }

    /**
     * Must follow initSprites and come before any item calls. It allocates the per-item arrays for
     * itemCount slots, clears focus to -1 and resets scrolling. It also sets defaults: style 2,
     * the registered fonts and a full-screen area. Value, option and font arrays are created
     * later, on first use.
     */
    public void setup(int layoutType, int itemCount, int align) {
        this.layoutType = layoutType;
        this.focusIndex = -1;
        this.scrollOffset = 0;
        this.scrollState = 0;
        this.alignFlags = align;
        this.scrollAccum = 0;
        this.titleAlign = align;
        this.itemTypes = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            this.itemTypes[i] = -1;
        }
        this.itemLabels = new String[itemCount];
        this.itemWrappedLines = new String[itemCount][];
        this.itemActions = new int[itemCount];
        this.itemStates = new int[itemCount];
        this.itemImages = new Image[itemCount][];
        this.itemSprites = new Sprite[itemCount];
        // Replaces the static arrow sprites, so the arrows of every panel restart from fresh
        // copies whenever any panel is set up.
        upArrowSprite = MenuPanel.upArrowBase.copy();
        downArrowSprite = MenuPanel.downArrowBase.copy();
        this.itemCount = itemCount;
        this.titleScrollDir = 1;
        this.hasTitle = false;
        this.savedScrollDir = 1;
        if (layoutType == 3) {
            this.subPanels = new MenuPanel[itemCount];
        }
        // Both shortcut slots start empty (-1).
        this.shortcutKeys[0] = -1;
        this.shortcutKeys[1] = -1;
        this.applyFonts(MenuPanel.sharedTitleFont, MenuPanel.sharedItemFont, MenuPanel.sharedNormalFont);
        this.setStyle(2);
        this.areaWidth = GameCanvas.getScreenWidth();
        this.areaHeight = GameCanvas.getScreenHeight();
        this.areaGap = GameCanvas.getLineHeight();
    }

    /**
     * slot must be 0 or 1; a key of -1 empties the slot.
     */
    public void setShortcut(int key, int slot) {
        this.shortcutKeys[slot] = key;
    }

    /**
     * Only the listed styles change the flags. Styles 2, 8 and 9 leave the gradients and
     * showTitleBar as they were. An unknown style keeps every flag but still resets the insets and
     * is stored. Styles 8 and 9 also change how rows and option values are painted.
     */
    public void setStyle(int style) {
        switch (style) {
            case 1: {
                this.showBackground = true;
                this.gradientFrom = 16777215;
                this.gradientTo = 16777215;
                this.centered = false;
                this.showTitleBar = false;
                this.textColor = 9486550;
                this.showShadow = false;
                this.scrollable = true;
                break;
            }
            case 2:
            case 8:
            case 9: {
                this.showBackground = false;
                this.centered = true;
                this.textColor = 16776960;
                this.showShadow = false;
                this.scrollable = true;
                break;
            }
            case 3: {
                this.showBackground = true;
                this.gradientFrom = 13434828;
                this.gradientTo = 10092441;
                this.centered = false;
                this.showTitleBar = true;
                this.titleGradientFrom = 13421823;
                this.titleGradientTo = 10066431;
                this.textColor = 16776960;
                this.showShadow = false;
                this.scrollable = true;
                break;
            }
            case 4: {
                this.showBackground = true;
                this.gradientFrom = 13434828;
                this.gradientTo = 10092441;
                this.centered = true;
                this.showTitleBar = true;
                this.titleGradientFrom = 13421823;
                this.titleGradientTo = 10066431;
                this.textColor = 16776960;
                this.showShadow = true;
                this.scrollable = false;
                break;
            }
            case 5: {
                this.showBackground = true;
                this.gradientFrom = 13434828;
                this.gradientTo = 10092441;
                this.centered = false;
                this.showTitleBar = true;
                this.textColor = 16776960;
                this.showShadow = true;
                this.scrollable = false;
                break;
            }
            case 6: {
                this.showBackground = false;
                this.centered = false;
                this.showTitleBar = true;
                this.titleGradientFrom = 13421823;
                this.titleGradientTo = 10066431;
                this.textColor = 16776960;
                this.showShadow = false;
                this.scrollable = false;
                break;
            }
            case 7: {
                this.showBackground = false;
                this.centered = false;
                this.showTitleBar = true;
                this.titleGradientFrom = 13421823;
                this.titleGradientTo = 10066431;
                this.textColor = 16776960;
                this.showShadow = true;
                this.scrollable = false;
                break;
            }
            default:
                break;
        }
        // A shadow frame already supplies a border, so only 1 pixel of padding is kept; otherwise
        // 7 horizontal and 5 vertical.
        if (this.showShadow) {
            this.insetX = 1;
            this.insetY = 1;
        } else {
            this.insetX = 7;
            this.insetY = 5;
        }
        this.style = style;
    }

    public int getStyle() {
        return this.style;
    }

    /**
     * A title counts as present with text or an image. titleLines is dropped so the next layout
     * rebuilds it from the new text.
     */
    public void setTitle(String text, Image image, int align) {
        this.hasTitle = (text != null || image != null);
        this.titleText = text;
        this.titleLines = null;
        this.titleImage = image;
        this.titleAlign = align;
    }

    /**
     * Runs the image variant first, which clears titleImage, then adds the sprite as a further
     * reason to show a title.
     */
    public void setTitle(String text, Sprite sprite, int align) {
        this.setTitle(text, (Image) null, align);
        this.hasTitle = (this.hasTitle || sprite != null);
        this.titleSprite = sprite;
    }

    /**
     * Refilling an occupied slot first runs removeItem, which moves focus away and disposes the
     * old sprites. The type is stored as given; only types 0, 4, 5 and 7 can take focus.
     */
    public void addButton(int index, int type, String label, Image[] images, int action) {
        if (this.itemTypes[index] != -1) {
            this.removeItem(index);
        }
        this.itemTypes[index] = type;
        this.itemActions[index] = action;
        this.itemImages[index] = images;
        this.itemLabels[index] = label;
    }

    public void addButton(int index, int type, String label, Sprite sprite, int action) {
        // The sprite is stored after the shared call, so the removal inside addButton cannot
        // dispose it.
        this.addButton(index, type, label, (Image[]) null, action);
        this.itemSprites[index] = sprite;
    }

    /**
     * Makes a type 5 item whose value starts at 0 and cycles through itemValueCounts values, the
     * larger of the text and image counts. The value and option arrays are created for all slots
     * on first use.
     */
    public void setListItem(int index, String label, Image[] images, String[] optionTexts, Image[] optionImages, int action) {
        this.addButton(index, 5, label, images, action);
        if (this.itemValues == null) {
            this.itemValues = new int[this.itemCount];
            this.itemValueCounts = new int[this.itemCount];
        }
        this.itemValues[index] = 0;
        this.itemValueCounts[index] = ((optionTexts != null) ? optionTexts.length : 0);
        if (this.itemOptions == null) {
            this.itemOptions = new String[this.itemCount][];
        }
        this.itemOptions[index] = optionTexts;
        this.itemValueCounts[index] = Math.max(this.itemValueCounts[index], (optionImages != null) ? optionImages.length : 0);
        if (this.itemOptionImages == null) {
            this.itemOptionImages = new Image[this.itemCount][];
        }
        this.itemOptionImages[index] = optionImages;
        // Created even when no sprites are given, because layout and painting read this array for
        // every type 5 item.
        if (this.itemOptionSprites == null) {
            this.itemOptionSprites = new Sprite[this.itemCount];
        }
    }

    /**
     * The option sprite's frame count can raise the value count; for example, 2 texts and a
     * 4-frame sprite give values 0 to 3.
     */
    public void setListItem(int index, String label, Sprite sprite, String[] optionTexts, Sprite optionSprite, int action) {
        this.setListItem(index, label, (Image[]) null, optionTexts, (Image[]) null, action);
        this.itemValueCounts[index] = Math.max(this.itemValueCounts[index], (optionSprite != null) ? optionSprite.getFrameCount() : 0);
        this.itemSprites[index] = sprite;
        this.itemOptionSprites[index] = optionSprite;
    }

    /**
     * Makes a type 4 item with values 0 to maxValue. For example, maxValue 4 gives a count of 5
     * and four bars in paintStepBar; stepping clamps the value, while activation wraps it back to
     * 0.
     */
    public void addRangeItem(int index, String label, Image[] images, int value, int maxValue, int action) {
        this.addButton(index, 4, label, images, action);
        if (this.itemValues == null) {
            this.itemValues = new int[this.itemCount];
            this.itemValueCounts = new int[this.itemCount];
        }
        this.itemValues[index] = value;
        this.itemValueCounts[index] = maxValue + 1;
    }

    public void addRangeItem(int index, String label, Sprite sprite, int value, int maxValue, int action) {
        this.addRangeItem(index, label, (Image[]) null, value, maxValue, action);
        this.itemSprites[index] = sprite;
    }

    /**
     * Focus leaves the slot before its type is cleared: it moves to the next selectable item, or
     * to the previous one if the search wrapped to an earlier index. For example, with items 0 to
     * 4 selectable, removing focused item 4 finds next 0, so focus moves to 3.
     */
    public void removeItem(int index) {
        if (this.itemTypes[index] != -1 && this.focusIndex == index) {
            this.focusIndex = this.findNextItem(index);
            if (this.focusIndex < index) {
                this.focusIndex = this.findPrevItem(index);
            }
        }
        if (this.itemImages != null) {
            this.itemImages[index] = null;
        }
        if (this.itemOptionImages != null) {
            this.itemOptionImages[index] = null;
        }
        if (this.itemSprites != null && this.itemSprites[index] != null) {
            this.itemSprites[index].dispose();
            this.itemSprites[index] = null;
        }
        if (this.itemOptionSprites != null && this.itemOptionSprites[index] != null) {
            this.itemOptionSprites[index].dispose();
            this.itemOptionSprites[index] = null;
        }
        this.itemLabels[index] = null;
        this.itemWrappedLines[index] = null;
        this.itemTypes[index] = -1;
        if (this.itemOptions != null) {
            this.itemOptions[index] = null;
        }
        // A sub panel releases its own items and title sprite before the slot is cleared.
        if (this.subPanels != null && this.subPanels[index] != null) {
            this.subPanels[index].releaseItems();
            this.subPanels[index] = null;
        }
    }

    /**
     * Takes effect on the next layout.
     */
    public void setArea(int x, int y, int width, int height, int gap) {
        this.originX = x;
        this.originY = y;
        this.areaWidth = width;
        this.areaHeight = height;
        this.areaGap = gap;
    }

    /**
     * Null arguments keep the current font. The item font goes into the static fontItem, so it
     * changes for every panel.
     */
    public void applyFonts(Font2 titleFont, Font2 itemFont, Font2 normalFont) {
        if (titleFont != null) {
            this.fontTitle = titleFont;
            this.titleFontHeight = titleFont.getHeight();
        }
        if (itemFont != null) {
            MenuPanel.fontItem = itemFont;
            this.fontItemHeight = itemFont.getHeight();
        }
        if (normalFont != null) {
            this.defaultFont = normalFont;
            this.defaultFontHeight = normalFont.getHeight();
        }
    }

    /**
     * Runs a measuring layout with unlimited height and returns the width the panel needs within
     * maxWidth. For type 3 this is the widest sub panel plus side margins and insets; otherwise it
     * is the widest item plus what the panel keeps around its content. For example, maxWidth 200
     * without a shadow gives contentWidth 186; with a widest item of 120 the result is 200 - (186
     * - 120) = 134. A shadow adds 8.
     */
    public int getPreferredWidth(int maxWidth) {
        this.layoutPanel(maxWidth, Integer.MAX_VALUE, true);
        int preferred = 0;
        // A centred title spans the area rather than the panel, so it does not widen the panel.
        if (!this.centered) {
            preferred = Math.max(preferred, this.textWidth + this.imageWidth);
        }
        if (this.layoutType == 3) {
            // Sub panels are measured with the width left inside this panel's frame, margins and
            // insets.
            if (this.showShadow) {
                maxWidth -= 8;
            }
            int extra = (this.multiPanel ? (MenuPanel.listMarginLeft + MenuPanel.listMarginRight) : 0) + (this.insetX << 1);
            int subMax = 0;
            for (int i = 0; i < this.itemCount; ++i) {
                MenuPanel sub = this.subPanels[i];
                if (sub != null) {
                    subMax = Math.max(subMax, sub.getPreferredWidth(maxWidth - extra));
                }
            }
            preferred = Math.max(preferred, subMax + extra);
        } else {
            int lineWidth = 0;
            for (int i = 0; i < this.itemCount; ++i) {
                lineWidth = Math.max(lineWidth, this.itemLayout[i * 4 + 2]);
            }
            preferred = Math.max(preferred, this.panelWidth - (this.contentWidth - lineWidth));
        }
        if (this.showShadow) {
            preferred += 8;
        }
        return preferred;
    }

    /**
     * Measures like getPreferredWidth and returns the height actually used, trimmed to whole rows
     * or lines.
     */
    public int getPreferredHeight(int maxWidth, int maxHeight) {
        this.layoutPanel(maxWidth, maxHeight, true);
        int preferred;
        if (this.layoutType == 3) {
            if (this.showShadow) {
                maxWidth -= 8;
                maxHeight -= 8;
            }
            int extra = (this.multiPanel ? (MenuPanel.listMarginLeft + MenuPanel.listMarginRight) : 0) + (this.insetX << 1);
            int top = this.titleHeight;
            int subMax = 0;
            for (int i = 0; i < this.itemCount; ++i) {
                MenuPanel sub = this.subPanels[i];
                if (sub != null) {
                    subMax = Math.max(subMax, sub.getPreferredHeight(maxWidth - extra, maxHeight - top));
                }
            }
            preferred = subMax + top;
        } else {
            // The view height is cut down to the content, then fitted to the row or line grid.
            int bottom = Math.min(this.viewHeight, this.contentHeight);
            if (this.layoutType == 1) {
                boolean wrapped = false;
                // The empty loop only gathers whether any item holds wrapped lines.
                for (int i = this.itemCount; --i >= 0; wrapped = (wrapped || this.itemWrappedLines[i] != null)) {
                }
                if (wrapped) {
                    // Rounds up to whole lines of fontItemHeight + 1; for example, lines of 13 and
                    // 100 pixels give 91, raised to 104.
                    int lineHeight = this.fontItemHeight + 1;
                    int want = bottom / lineHeight * lineHeight;
                    if (want < bottom) {
                        want += lineHeight;
                    }
                    bottom = want;
                }
            } else if (this.layoutType == 0) {
                // Rounds down to whole rows; for example, rows of 30 and 100 pixels give 90.
                bottom = bottom / this.itemHeight * this.itemHeight;
            }
            // panelHeight minus the unused part of the view, so the title and insets are kept.
            preferred = this.panelHeight - (this.viewHeight - bottom);
        }
        if (this.showShadow) {
            preferred += 8;
        }
        return preferred;
    }

    public void updateLayout(int width, int height) {
        this.layoutPanel(width, height, false);
    }

    /**
     * Sets the panel size and content box and lays out the title and items. A full layout also
     * counts visible rows and settles focus and scroll. measureOnly keeps labels and titleText in
     * place so later layouts still have them, and it skips laying out type 3 sub panels.
     */
    private void layoutPanel(int maxWidth, int maxHeight, boolean measureOnly) {
        // The shadow frame takes 4 pixels on each side.
        if (this.showShadow) {
            maxWidth -= 8;
            maxHeight -= 8;
        }
        this.panelWidth = maxWidth;
        this.panelHeight = maxHeight;
        if (this.layoutType == 3) {
            int count = 0;
            // Counts the filled slots; margins and list sprites apply only when there is more than
            // one.
            for (int i = 0; i < this.subPanels.length; ++i) {
                count += ((this.subPanels[i] != null) ? 1 : 0);
            }
            this.multiPanel = (count > 1);
        }
        this.contentX = this.insetX;
        this.contentWidth = maxWidth - (this.insetX << 1);
        if (this.layoutType == 3 && this.multiPanel) {
            this.contentWidth -= MenuPanel.listMarginLeft + MenuPanel.listMarginRight;
            this.contentX += MenuPanel.listMarginLeft;
        }
        this.layoutTitle(measureOnly);
        this.layoutItems(measureOnly);
        if (measureOnly) {
            return;
        }
        if (this.layoutType == 0) {
            this.visibleItems = this.viewHeight / this.itemHeight;
            if (this.viewHeight < this.contentHeight) {
                // Centres the pixels left over below the last whole row. For example, viewHeight
                // 100 with rows of 30 shows 3 rows and moves contentY down by 5, because a - b >>
                // 1 halves the difference.
                this.contentY += this.viewHeight - this.visibleItems * this.itemHeight >> 1;
            }
        }
        // Settles focus on a selectable item. A selectable focus stays, and an unselectable one
        // moves to the nearest selectable item before it, wrapping. For example, with item 1
        // unselectable and items 0 and 2 selectable, focus 1 finds next 2 and then previous 0.
        // With no selectable item, focus becomes -1.
        if (this.focusIndex == -1) {
            this.focusIndex = 0;
        }
        this.focusIndex = this.findNextItem(this.focusIndex);
        if (this.focusIndex != -1) {
            this.focusIndex = this.findPrevItem(this.focusIndex);
        }
        // Scrolling restarts from the top, and focusItem then brings the focused row into view.
        this.scrollOffset = 0;
        this.scrollStep = 0;
        if (this.focusIndex != -1) {
            this.focusItem(this.focusIndex);
        }
        this.lastPaintX = Integer.MAX_VALUE;
        this.lastPaintY = Integer.MAX_VALUE;
    }

    /**
     * Lays out at the given size with the draw position zeroed, then stores the origin that paint
     * uses.
     */
    public void setOrigin(int originX, int originY, int width, int height) {
        this.lastPaintY = 0;
        this.drawY = 0;
        this.lastPaintX = 0;
        this.drawX = 0;
        this.updateLayout(width, height);
        this.lastPaintX = (this.drawX = originX);
        this.lastPaintY = (this.drawY = originY);
    }

    /**
     * Restarts title scrolling, blinking and both arrow sprites, and refreshes the soft keys
     * through resetItems.
     */
    public void clear() {
        this.resetItems();
        this.scrollState = 0;
        this.titleScrollTick = 0;
        this.titleScroll = 0;
        this.blinkTick = 0;
        MenuPanel.upArrowSprite.setFrame(0, -1, true);
        MenuPanel.downArrowSprite.setFrame(0, -1, true);
    }

    /**
     * Advances timers, scrolling, title and item animations and the shared sprites by tick. It
     * then returns a pending action result once, or in layout type 3 the focused sub panel's
     * result. The returned array is reused, so its contents change when the next command is
     * recorded.
     */
    public int[] update(int tick) {
        if (this.style == 9) {
            // Masking with 0xFFFFFFF keeps the counter within 28 bits and never negative.
            this.spinTimer = (this.spinTimer + tick & 0xFFFFFFF);
        }
        if (this.style == 8) {
            this.marqueeTimer = (this.marqueeTimer + tick & 0xFFFFFFF);
        }
        this.blinkTick = (this.blinkTick + tick & 0xFFFFFFF);
        if (this.scrollState != 0 && this.contentHeight > this.viewHeight) {
            this.scrollAccum += tick;
            // Speed is fontItemHeight + 1 pixels per 300 ticks, with the rest kept in scrollAccum.
            // For example, with lines of 13 and 50 ticks, 50 * 13 / 300 = 2 pixels; 2 * 300 / 13 =
            // 46 ticks are used, leaving 4.
            int scrollAmount = this.scrollAccum * (this.fontItemHeight + 1) / 300;
            this.scrollAccum -= scrollAmount * 300 / (this.fontItemHeight + 1);
            if (this.scrollState == 2) {
                this.scrollOffset -= scrollAmount;
            } else if (this.scrollState == 1) {
                this.scrollOffset += scrollAmount;
            }
            // scrollKeyState 2 means the key was released before any update ran. Scrolling then
            // stops after this single step, so a short tap still moves the text. Otherwise 1 marks
            // that an update ran, and the release handler then stops scrolling at once.
            if (this.scrollKeyState == 2) {
                this.scrollState = 0;
            } else {
                this.scrollKeyState = 1;
            }
            // Clamps to the scroll range. This block runs only while contentHeight exceeds
            // viewHeight, so the upper bound is positive.
            this.scrollOffset = Math.max(this.scrollOffset, 0);
            this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewHeight);
        }
        if (this.hasTitle) {
            this.updateTitle(tick);
        }
        for (int i = 0; i < this.itemCount; ++i) {
            this.updateItem(i, tick);
        }
        // A sub panel skips this, so shared sprites advance once per frame.
        if (!MenuPanel.inSubPanelUpdate) {
            MenuPanel.upArrowSprite.update(tick);
            MenuPanel.downArrowSprite.update(tick);
        }
        // In layout type 1 each arrow shows frame 2 while scrolling its way and frame 0 otherwise.
        // In other layouts, a finished frame-1 flash returns to frame 0.
        if (this.layoutType == 1) {
            int frame = (this.scrollState == 2) ? 2 : 0;
            if (frame != MenuPanel.upArrowSprite.getFrame()) {
                MenuPanel.upArrowSprite.setFrame(frame, -1, true);
            }
            frame = ((this.scrollState == 1) ? 2 : 0);
            if (frame != MenuPanel.downArrowSprite.getFrame()) {
                MenuPanel.downArrowSprite.setFrame(frame, -1, true);
            }
        } else {
            if (MenuPanel.upArrowSprite.isComplete()) {
                MenuPanel.upArrowSprite.setFrame(0, -1, true);
            }
            if (MenuPanel.downArrowSprite.isComplete()) {
                MenuPanel.downArrowSprite.setFrame(0, -1, true);
            }
        }
        if (this.layoutType == 3 && this.multiPanel && MenuPanel.leftListSprite != null) {
            if (!MenuPanel.inSubPanelUpdate) {
                MenuPanel.leftListSprite.update(tick);
                MenuPanel.rightListSprite.update(tick);
            }
            if (MenuPanel.leftListSprite.isComplete()) {
                MenuPanel.leftListSprite.setFrame(0, -1, true);
            }
            if (MenuPanel.rightListSprite.isComplete()) {
                MenuPanel.rightListSprite.setFrame(0, -1, true);
            }
        }
        // In layout type 3 the sub panel's result is returned, and this panel's own pending result
        // is left in place.
        if (this.layoutType == 3 && this.focusIndex != -1) {
            MenuPanel subPanel = this.subPanels[this.focusIndex];
            // The arrow and list sprites are static and shared with the sub panel. The flag stops
            // the sub panel's update from advancing them a second time in the same frame.
            MenuPanel.inSubPanelUpdate = true;
            int[] result = subPanel.update(tick);
            MenuPanel.inSubPanelUpdate = false;
            return result;
        }
        // A result is handed out once. Clearing the flag lets keyPressed accept keys again.
        if (this.hasPendingResult) {
            this.hasPendingResult = false;
            return this.actionResult;
        }
        return null;
    }

    /**
     * Draws at the position stored by setOrigin.
     */
    @Override
    public void paint(Graphics g) {
        this.paintAt(g, this.drawX, this.drawY);
    }

    /**
     * keyEvent 0 is a key press handled by game action, 1 ends a held scroll, and 3 compares the
     * raw key code with the shortcut slots. Nothing is handled while an earlier result has not yet
     * been taken by update.
     */
    public void keyPressed(int keyCode, int keyEvent) {
        // In a multi-panel container, game actions 52 and 54 switch to the previous or next sub
        // panel and flash the matching list sprite. The key is then passed to the focused sub
        // panel, which records any command for its own update.
        if (this.layoutType == 3) {
            if (this.multiPanel && keyEvent == 0) {
                int gameAction = GameCanvas.translateKey(keyCode);
                if (gameAction == 52) {
                    int prevIndex = this.findPrevItem(this.focusIndex);
                    if (prevIndex != -1) {
                        this.focusItem(prevIndex);
                        this.resetItems();
                    }
                    MenuPanel.leftListSprite.setFrame(1, 1, true);
                } else if (gameAction == 54) {
                    int nextIndex = this.findNextItem(this.focusIndex);
                    if (nextIndex != -1) {
                        this.focusItem(nextIndex);
                        this.resetItems();
                    }
                    MenuPanel.rightListSprite.setFrame(1, 1, true);
                }
            }
            if (this.focusIndex != -1) {
                this.subPanels[this.focusIndex].keyPressed(keyCode, keyEvent);
                return;
            }
        }
        int command = -1;
        if (!this.hasPendingResult) {
            switch (keyEvent) {
                // Release: if an update has already scrolled, scrolling stops now; otherwise the
                // release is noted so that update stops after one step.
                case 1: {
                    if (this.scrollKeyState == 1) {
                        this.scrollState = 0;
                        break;
                    }
                    this.scrollKeyState = 2;
                    break;
                }
                case 0: {
                    int gameAction = GameCanvas.translateKey(keyCode);
                    // On a focused range or option item that is not disabled, 52 steps the value
                    // down and 54 steps it up. A range clamps to 0..count - 1, while an option
                    // list wraps; for example, 3 options at 0 stepped down give (-1 + 3) % 3 = 2.
                    // Command 1 is recorded only if the value changed.
                    if (this.layoutType == 0 && this.focusIndex != -1 && (this.itemTypes[this.focusIndex] == 4 || this.itemTypes[this.focusIndex] == 5) && this.itemStates[this.focusIndex] != 1) {
                        int oldValue = this.itemValues[this.focusIndex];
                        if (gameAction == 52) {
                            this.itemValues[this.focusIndex]--;
                        } else if (gameAction == 54) {
                            this.itemValues[this.focusIndex]++;
                        }
                        if (this.itemTypes[this.focusIndex] == 4) {
                            this.itemValues[this.focusIndex] = Math.max(Math.min(this.itemValues[this.focusIndex], this.itemValueCounts[this.focusIndex] - 1), 0);
                        } else {
                            this.itemValues[this.focusIndex] = (this.itemValues[this.focusIndex] + this.itemValueCounts[this.focusIndex]) % this.itemValueCounts[this.focusIndex];
                        }
                        if (this.itemValues[this.focusIndex] != oldValue) {
                            command = 1;
                        }
                    }
                    // In layout type 0, action 53 activates a button, or advances a range or
                    // option value with wrap-around; for example, a range of count 5 at 4 goes to
                    // 0. In other layouts it reports shortcut slot 0 as command 0, if that slot is
                    // set.
                    if (gameAction == 53) {
                        if (this.layoutType == 0) {
                            if (this.focusIndex != -1 && this.itemStates[this.focusIndex] != 1) {
                                if (this.itemTypes[this.focusIndex] == 0) {
                                    command = 1;
                                } else if (this.itemTypes[this.focusIndex] == 5 || this.itemTypes[this.focusIndex] == 4) {
                                    this.itemValues[this.focusIndex] = (this.itemValues[this.focusIndex] + 1) % this.itemValueCounts[this.focusIndex];
                                    command = 1;
                                }
                            }
                        } else if (this.shortcutKeys[0] != -1) {
                            command = 0;
                            keyCode = this.shortcutKeys[0];
                        }
                    } else if (gameAction == 50) {
                        if (this.layoutType == 0) {
                            int prevIndex = this.findPrevItem(this.focusIndex);
                            if (prevIndex != -1) {
                                this.focusItem(prevIndex);
                                if (this.hasUpArrow()) {
                                    MenuPanel.upArrowSprite.setFrame(1, 1, true);
                                }
                                this.resetItems();
                            }
                        } else if (this.layoutType == 1) {
                            this.scrollState = 2;
                            this.scrollKeyState = 0;
                        }
                    } else if (gameAction == 56) {
                        if (this.layoutType == 0) {
                            int nextIndex = this.findNextItem(this.focusIndex);
                            if (nextIndex != -1) {
                                this.focusItem(nextIndex);
                                if (this.hasDownArrow()) {
                                    MenuPanel.downArrowSprite.setFrame(1, 1, true);
                                }
                                this.resetItems();
                            }
                        } else if (this.layoutType == 1) {
                            this.scrollState = 1;
                            this.scrollKeyState = 0;
                        }
                    }
                    break;
                }
                // Raw key codes: in layout type 0, slot 1 gives command 0, and slot 0 activates
                // the focused item, advancing a value item first. Any other layout turns every raw
                // key into command 0.
                case 3: {
                    if (this.layoutType == 0) {
                        if (keyCode == this.shortcutKeys[1]) {
                            command = 0;
                        }
                        if (this.focusIndex != -1 && this.itemStates[this.focusIndex] != 1 && keyCode == this.shortcutKeys[0]) {
                            if (this.itemTypes[this.focusIndex] == 4 || this.itemTypes[this.focusIndex] == 5) {
                                this.itemValues[this.focusIndex] = (this.itemValues[this.focusIndex] + 1) % this.itemValueCounts[this.focusIndex];
                            }
                            command = 1;
                        }
                        break;
                    }
                    command = 0;
                    break;
                }
                default:
                    break;
            }
        }
        // Command 1 carries the focused item's action id, and command 0 the key code. Some
        // activations are then rewritten to -100 and handled here, so the caller receives no
        // action for them.
        if (command != -1) {
            this.hasPendingResult = true;
            this.actionResult[0] = command;
            if (command == 1) {
                this.actionResult[1] = this.itemActions[this.focusIndex];
                // Item 12 with action 54 turns the music off if it is playing, then opens a
                // DialogPanel with a fixed title, text, URL string and image. Errors while
                // building the dialog are ignored.
                if (this.focusIndex == 12 && this.actionResult[1] == 54) {
                    this.actionResult[1] = -100;
                    if (GameCanvas.musicActive) {
                        GameCanvas.overlayOpen = true;
                        GameController.setMusicOn(false);
                    }
                    this.dialogBodies = new String[]{"年度反恐战争火爆大戏，顶级投资带来震撼享受，在丰富曲折的剧情中，握起手中的操作杆，开火击破敌军吧。（免费下载，不含通信费）"};
                    this.dialogTitles = new String[]{"反恐精英-装甲核心"};
                    this.dialogUrls = new String[]{"http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2010010700020&chargeMethod=S&feeType=F&brand=Nokia&series=N73"};
                    this.dialogImages = new Image[]{loadImage("/exitimg.png")};
                    try {
                        DialogPanel.setBodies(this.dialogBodies);
                        DialogPanel.setFooters(MenuPanel.dialogFooters);
                        DialogPanel.setImages(this.dialogImages);
                        new DialogPanel(GameMidlet.getInstance().display, GameCanvas.instance, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 1, false, false, new DialogListener(this));
                    } catch (Exception ex) {
                    }
                } else if (this.focusIndex == 6 && this.actionResult[1] == 58) {
                    this.actionResult[1] = -100;
                    try {
                        if (GameMidlet.getInstance().platformRequest(BaseCanvas.channelLink.getUrl())) {
                            GameMidlet.getInstance().quitting = true;
                        } else {
                            GameMidlet.getInstance().quitting = true;
                        }
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                }
                // Without isLicensed, item 3 with action 55 shows a fixed notice through menuItems
                // and sets trialShown, and so does item 2 with action 7 while flagN is set. Item 2
                // with action 7 under trialFlagA instead raises overlayActive when checkFeature(0)
                // is true.
                if (!MenuPanel.isLicensed) {
                    if (this.focusIndex == 3 && this.actionResult[1] == 55) {
                        this.actionResult[1] = -100;
                        GameCanvas.instance.menuItems = GameCanvas.wrapText("您还未购买正版激活，购买正版激活后，所有关卡和剧情将自动开启！", GameCanvas.getScreenWidth() - 25);
                        MenuPanel.trialShown = true;
                    }
                    if (this.focusIndex == 2 && this.actionResult[1] == 7 && this.flagN) {
                        this.actionResult[1] = -100;
                        GameCanvas.instance.menuItems = GameCanvas.wrapText("您还未购买正版激活，购买正版激活后，所有关卡和剧情将自动开启！", GameCanvas.getScreenWidth() - 25);
                        MenuPanel.trialShown = true;
                    } else if (this.focusIndex == 2 && this.actionResult[1] == 7 && MenuPanel.trialFlagA) {
                        this.actionResult[1] = -100;
                        if (BaseCanvas.checkFeature(0)) {
                            GameCanvas.instance.overlayActive = true;
                        }
                    }
                }
            } else {
                this.actionResult[1] = keyCode;
            }
        }
    }

    /**
     * Appends one record holding a single boolean to the named store, creating the store if
     * needed. Each call adds a further record rather than replacing one. Errors are printed and
     * otherwise ignored.
     */
    public static void saveFlag(String rsName, boolean isSupported) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        try {
            dataOutputStream.writeBoolean(isSupported);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        byte[] data = outputStream.toByteArray();
        try {
            MenuPanel.recordStore = RecordStore.openRecordStore(rsName, true);
            MenuPanel.recordStore.addRecord(data, 0, data.length);
            MenuPanel.recordStore.closeRecordStore();
            outputStream.close();
            dataOutputStream.close();
            outputStream = null;
            dataOutputStream = null;
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Returns the boolean from the newest record, or false for an empty store or a read error. The
     * newest record is taken as the one whose id equals the record count; that holds while no
     * record has been deleted, since record ids start at 1.
     */
    public static boolean loadFlag(String rsName) {
        byte[] data = null;
        try {
            MenuPanel.recordStore = RecordStore.openRecordStore(rsName, true);
            if (MenuPanel.recordStore.getNumRecords() == 0) {
                MenuPanel.recordStore.closeRecordStore();
                return false;
            }
            data = MenuPanel.recordStore.getRecord(MenuPanel.recordStore.getNumRecords());
            MenuPanel.recordStore.closeRecordStore();
        } catch (RecordStoreException e2) {
            e2.printStackTrace();
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            boolean returnValue = dataInputStream.readBoolean();
            inputStream.close();
            inputStream = null;
            dataInputStream.close();
            dataInputStream = null;
            return returnValue;
        } catch (IOException e3) {
            e3.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the resource cannot be read.
     */
    public static Image loadImage(String pngUrl) {
        Image bitmap = null;
        try {
            bitmap = Image.createImage(pngUrl);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Sets quitting on every path: a true result, a false result and an exception alike.
     */
    public static void openUrl(String url) {
        try {
            if (!GameMidlet.getInstance().platformRequest(url)) {
                GameMidlet.getInstance().quitting = true;
            } else {
                GameMidlet.getInstance().quitting = true;
            }
        } catch (Exception e) {
            GameMidlet.getInstance().quitting = true;
        }
    }

    /**
     * Focuses index if it is selectable, otherwise the next selectable item, then scrolls in whole
     * rows to bring the target row near the middle. For example, with rows of 30, 8 items, 3
     * visible, offset 0 and target 5, max(0, 5 - 1) = 4 and min(4, 5 - 1) = 4, within the limit 8
     * - 3 = 5. So scrollOffset becomes 120 and rows 4 to 6 show. It also resets the focused text's
     * scroll.
     */
    public void focusItem(int index) {
        this.focusIndex = this.findNextItem(index - 1);
        if (this.focusIndex == -1) {
            return;
        }
        this.savedScrollTick = 0;
        this.savedScrollPos = 0;
        this.savedScrollDir = 0;
        if (this.contentHeight > this.viewHeight) {
            int minTop = this.scrollOffset / this.itemHeight;
            int maxTop = this.contentHeight / this.itemHeight;
            int targetTop = this.itemLayout[index * 4 + 1] / this.itemHeight;
            // The current top row is kept if it lies between target - visibleItems / 2 and target
            // - (visibleItems - 1) / 2. The result is then kept between 0 and the last full page.
            int scrollTop = Math.min(Math.max(Math.min(Math.max(minTop, targetTop - (this.visibleItems >> 1)), targetTop - (this.visibleItems - 1 >> 1)), 0), maxTop - this.visibleItems);
            // Under style 9 with item 4 focused, the first row is never left at the top.
            if (this.style == 9 && index == 4 && scrollTop == 0) {
                ++scrollTop;
            }
            this.scrollOffset = scrollTop * this.itemHeight;
        } else {
            this.scrollOffset = 0;
        }
        this.savedScrollDir = 0;
        this.savedScrollPos = 0;
    }

    public int getFocusedIndex() {
        return this.focusIndex;
    }

    public void setItemState(int itemIndex, int state) {
        this.itemStates[itemIndex] = state;
    }

    public void setItemValue(int itemIndex, int value) {
        this.itemValues[itemIndex] = value;
    }

    public int getItemValue(int itemIndex) {
        return this.itemValues[itemIndex];
    }

    /**
     * Fills bands of step rows whose colour moves linearly from from to to by i / (height - 1),
     * cutting the last band to fit. For example, red going from 0 to 255 over 5 rows with step 2
     * gives rows 0, 2 and 4 the values 0, 127 and 255. Equal colours give one plain fill.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int from, int to, int step) {
        if (from == to) {
            g.setColor(from);
            g.fillRect(x, y, width, height);
            return;
        }
        int redMask = 16711680;
        int greenMask = 65280;
        int blueMask = 255;
        // Splits both colours into 8-bit red, green and blue, each interpolated on its own.
        int sr = (from & redMask) >> 16;
        int sg = (from & greenMask) >> 8;
        int sb = from & blueMask;
        int dr = ((to & redMask) >> 16) - sr;
        int dg = ((to & greenMask) >> 8) - sg;
        int db = (to & blueMask) - sb;
        for (int i = 0; i < height; i += step) {
            if (i + step > height) {
                step = height - i;
            }
            g.setColor(sr + i * dr / (height - 1), sg + i * dg / (height - 1), sb + i * db / (height - 1));
            g.fillRect(x, y + i, width, step);
        }
    }

    /**
     * Sets titleHeight, the title image and text widths, and titleOffsetX. A title sprite
     * overrides a title image for the size, and each gets 10 pixels of padding. The height is the
     * taller of font and image plus 8. A centred panel measures against areaWidth instead of the
     * panel width.
     */
    private void layoutTitle(boolean measureOnly) {
        if (!this.hasTitle) {
            this.titleHeight = 0;
            return;
        }
        int width = 0;
        int height = 0;
        if (this.titleImage != null) {
            width = this.titleImage.getWidth() + 10;
            height = this.titleImage.getHeight();
        }
        if (this.titleSprite != null) {
            width = this.titleSprite.getWidth() + 10;
            height = this.titleSprite.getHeight();
        }
        this.imageWidth = width;
        this.titleHeight = Math.max(this.titleFontHeight, height) + 8;
        int usedWidth = width;
        int maxWidth = this.centered ? this.areaWidth : this.panelWidth;
        if (this.titleText != null) {
            this.titleLines = new String[]{this.titleText};
        }
        boolean hasText = false;
        int titleTextWidth = 0;
        if (this.titleLines != null) {
            hasText = true;
            for (int i = 0; i < this.titleLines.length; ++i) {
                titleTextWidth = Math.max(titleTextWidth, this.fontTitle.stringWidth(this.titleLines[i]));
            }
            if (!measureOnly) {
                this.titleText = null;
            }
        }
        if (hasText) {
            // Text width is limited to the room left after the image and padding, then 10 is
            // added. For example, text 150 wide in a 120-pixel panel with no image gives min(150,
            // 110) + 10 = 120.
            this.textWidth = Math.min(titleTextWidth, maxWidth - usedWidth - 10) + 10;
            usedWidth += this.textWidth;
        } else {
            this.textWidth = 0;
        }
        this.titleOffsetX = 0;
        // Bit 0x1 centres the title block, and bit 0x4 puts it at the right edge.
        if ((this.titleAlign & 0x1) != 0x0) {
            this.titleOffsetX = maxWidth - usedWidth >> 1;
        } else if ((this.titleAlign & 0x4) != 0x0) {
            this.titleOffsetX = maxWidth - usedWidth;
        }
    }

    /**
     * Fills itemLayout with each item's x, y, width and height relative to the content area. It
     * also sets contentY, viewHeight and contentHeight. altHeight keeps the list above the bottom
     * gap of the area. altVisible also subtracts the top arrow height (upArrowRoom) and the bottom
     * arrow height (downArrowRoom).
     */
    private void layoutItems(boolean measureOnly) {
        // Content starts below the title, plus insetY for centred panels, or at insetY when there
        // is no title.
        int naturalHeight = 0;
        if (this.hasTitle) {
            naturalHeight = this.titleHeight;
            if (this.centered) {
                naturalHeight += this.insetY;
            }
        } else {
            naturalHeight = this.insetY;
        }
        this.contentY = naturalHeight;
        // Bottom limit of the area, compared with contentY to bound both candidate view heights.
        int altHeight = this.originY + this.areaHeight - this.areaGap;
        int naturalVisible = Math.min(this.panelHeight - this.contentY - this.insetY, altHeight - this.contentY);
        int altVisible = Math.min(this.panelHeight - this.insetY - MenuPanel.downArrowRoom, altHeight) - this.contentY - MenuPanel.upArrowRoom;
        int maxImageWidth = 0;
        int maxImageHeight = 0;
        boolean hasValueItems = false;
        // Layout type 0 gives all rows one icon column: the widest image or sprite frame plus
        // margins, and the tallest plus 8.
        if (this.layoutType == 0) {
            for (int i = 0; i < this.itemCount; ++i) {
                int itemMargin = this.getItemMargin(i);
                if (this.itemImages[i] != null) {
                    for (int j = 0; j < this.itemImages[i].length; ++j) {
                        if (this.itemImages[i][j] != null) {
                            maxImageWidth = Math.max(maxImageWidth, this.itemImages[i][j].getWidth() + (itemMargin << 1));
                            maxImageHeight = Math.max(maxImageHeight, this.itemImages[i][j].getHeight() + 8);
                        }
                    }
                }
                if (this.itemSprites[i] != null) {
                    for (int j = 0; j < this.itemSprites[i].getFrameCount(); ++j) {
                        this.itemSprites[i].setFrame(j, -2, true);
                        maxImageWidth = Math.max(maxImageWidth, this.itemSprites[i].getWidth() + (itemMargin << 1));
                        maxImageHeight = Math.max(maxImageHeight, this.itemSprites[i].getHeight() + 8);
                    }
                }
                hasValueItems = (hasValueItems || this.itemTypes[i] == 4 || this.itemTypes[i] == 5);
                if (this.itemTypes[i] == 5) {
                    if (this.itemOptionImages[i] != null) {
                        for (int j = 0; j < this.itemOptionImages[i].length; ++j) {
                            if (this.itemOptionImages[i][j] != null) {
                                maxImageHeight = Math.max(maxImageHeight, this.itemOptionImages[i][j].getHeight() + 8);
                            }
                        }
                    }
                    if (this.itemOptionSprites[i] != null) {
                        for (int j = 0; j < this.itemOptionSprites[i].getFrameCount(); ++j) {
                            this.itemOptionSprites[i].setFrame(j, -2, true);
                            maxImageHeight = Math.max(maxImageHeight, this.itemOptionSprites[i].getHeight() + 8);
                        }
                    }
                }
            }
        }
        // These arrays are rebuilt on every layout; the value width arrays only when value items
        // exist.
        this.itemLayout = new int[this.itemCount * 4];
        this.itemIconWidths = new int[this.itemCount];
        this.itemTextWidths = new int[this.itemCount];
        if (this.layoutType == 1) {
            this.iconLineCounts = new int[this.itemCount];
        }
        if (hasValueItems) {
            this.itemValueWidths = new int[this.itemCount];
            this.itemLabelWidths = new int[this.itemCount];
        }
        // Type 3 gives each sub panel the space below the title, shifted by 4 with a shadow, and
        // lays it out at contentWidth. A measuring pass leaves sub panels alone, because the
        // getPreferred methods measure them directly.
        if (this.layoutType == 3) {
            if (!measureOnly) {
                this.contentY = this.titleHeight;
                this.viewHeight = this.panelHeight - this.titleHeight;
                int subX = 0;
                int subY = this.contentY;
                int subWidth = this.panelWidth;
                int subHeight = this.viewHeight;
                if (this.showShadow) {
                    subX += 4;
                    subY += 4;
                }
                for (int i = 0; i < this.itemCount; ++i) {
                    MenuPanel sub = this.subPanels[i];
                    if (sub != null) {
                        sub.setArea(subX, subY, subWidth, subHeight, this.areaGap);
                        sub.updateLayout(this.contentWidth, subHeight);
                    }
                }
            }
            return;
        }
        if (this.layoutType == 0) {
            // Row height is the tallest of the icons and of the default or any per-item font
            // height plus 8.
            this.itemHeight = Math.max(maxImageHeight, this.defaultFontHeight + 8);
            if (this.itemFonts != null) {
                for (int i = 0; i < this.itemCount; ++i) {
                    if (this.itemFonts[i] != null) {
                        this.itemHeight = Math.max(this.itemHeight, this.itemFonts[i].getHeight() + 8);
                    }
                }
            }
        }
        this.layoutItemRow(maxImageWidth, maxImageHeight, measureOnly);
        // Horizontal alignment per item: 0x1 centres within contentWidth and 0x4 right-aligns;
        // otherwise x stays 0.
        for (int i = 0; i < this.itemCount; ++i) {
            if ((this.getItemAlignment(i) & 0x1) != 0x0) {
                this.itemLayout[i * 4 + 0] = this.contentWidth - this.itemLayout[i * 4 + 2] >> 1;
            } else if ((this.getItemAlignment(i) & 0x4) != 0x0) {
                this.itemLayout[i * 4 + 0] = this.contentWidth - this.itemLayout[i * 4 + 2];
            }
        }
        // a second pass reserves room for the scroll arrows
        boolean reduced = false;
        // Runs at most two passes. The first uses the natural view height. If the content
        // overflows, or the style is scrollable with room for at least three rows, a second pass
        // moves contentY down by upArrowRoom and uses altVisible, which leaves room for the up and
        // down arrows. That pass clears the flag before continue, so the loop condition then ends
        // the loop.
        do {
            if (reduced) {
                this.contentY = naturalHeight + MenuPanel.upArrowRoom;
                this.viewHeight = altVisible;
                this.arrowX = this.panelWidth >> 1;
                this.upArrowY = this.contentY - MenuPanel.upArrowRoom + (MenuPanel.upArrowRoom >> 1);
                this.downArrowY = this.contentY + this.viewHeight + (MenuPanel.downArrowRoom >> 1);
            } else {
                this.viewHeight = naturalVisible;
            }
            // Layout type 1 keeps 4 pixels above and below. With wrapped text the view is cut to
            // whole lines and centred; for example, 100 pixels with lines of 13 leave 9, so
            // contentY grows by 4 and viewHeight becomes 91.
            if (this.layoutType == 1) {
                this.contentY += 4;
                this.viewHeight -= 8;
                if (!measureOnly) {
                    boolean isWrapped = false;
                    for (int i = this.itemCount; --i >= 0; isWrapped = (isWrapped || this.itemWrappedLines[i] != null)) {
                    }
                    if (isWrapped) {
                        int leftover = this.viewHeight % (this.fontItemHeight + 1);
                        this.contentY += leftover >> 1;
                        int rows = this.viewHeight / (this.fontItemHeight + 1);
                        this.viewHeight = rows * (this.fontItemHeight + 1);
                    }
                }
            }
            // Items are stacked from y 0. In layout type 1 each next top is rounded up to a line
            // boundary; for example, height 20 with lines of 13 gives ((20 - 1) / 13 + 1) * 13 =
            // 26.
            int y = 0;
            for (int i = 0; i < this.itemCount; ++i) {
                this.itemLayout[i * 4 + 1] = y;
                y += this.itemLayout[i * 4 + 3];
                if (this.layoutType == 1 && y != 0) {
                    y = ((y - 1) / (this.fontItemHeight + 1) + 1) * (this.fontItemHeight + 1);
                }
            }
            // contentHeight is the bottom of the last item; with no items it keeps its previous
            // value.
            if (this.itemCount > 0) {
                this.contentHeight = this.itemLayout[(this.itemCount - 1) * 4 + 1] + this.itemLayout[(this.itemCount - 1) * 4 + 3];
            }
            if (reduced) {
                reduced = false;
                continue;
            }
            // A second pass runs when content overflows, or when a scrollable style still fits at
            // least 3 rows or lines in altVisible.
            reduced = (this.contentHeight > this.viewHeight || (this.scrollable && ((this.layoutType == 0 && altVisible / this.itemHeight >= 3) || (this.layoutType == 1 && altVisible / (this.fontItemHeight + 1) >= 3))));
        } while (reduced);
    }

    private Font2 getItemFont(int index) {
        if (this.itemFonts != null && this.itemFonts[index] != null) {
            return this.itemFonts[index];
        }
        return this.defaultFont;
    }

    public void setItemFont(int index, Font2 font) {
        if (this.itemFonts == null) {
            this.itemFonts = new Font2[this.itemCount];
        }
        this.itemFonts[index] = font;
    }

    /**
     * For each item, computes the icon width, value widths, wrapped lines, and the width and
     * height stored in itemLayout; layoutItems sets the positions afterwards.
     */
    private void layoutItemRow(int maxImageWidth, int maxImageHeight, boolean measureOnly) {
        for (int i = 0; i < this.itemCount; ++i) {
            Font2 font = this.getItemFont(i);
            int fontHeight = font.getHeight();
            int itemMargin = this.getItemMargin(i);
            int iconWidth = 0;
            int iconHeight = 0;
            // Outside layout type 0 each item uses its own first image or current sprite frame;
            // type 0 uses the shared column.
            if (this.layoutType != 0) {
                if (this.itemImages[i] != null) {
                    iconWidth = this.itemImages[i][0].getWidth() + (itemMargin << 1);
                    iconHeight = this.itemImages[i][0].getHeight();
                } else if (this.itemSprites[i] != null) {
                    iconWidth = this.itemSprites[i].getWidth() + (itemMargin << 1);
                    iconHeight = this.itemSprites[i].getHeight();
                }
            } else {
                iconWidth = maxImageWidth;
                iconHeight = maxImageHeight;
            }
            this.itemIconWidths[i] = iconWidth;
            int itemWidth = 0;
            int itemHeight = iconHeight;
            if (this.itemTypes[i] == 5) {
                // Option items need room for their widest image or sprite frame and for their
                // widest text, each with margins on both sides.
                int maxOptionImageWidth = 0;
                if (this.itemOptionImages[i] != null) {
                    for (int j = 0; j < this.itemOptionImages[i].length; ++j) {
                        if (this.itemOptionImages[i][j] != null) {
                            maxOptionImageWidth = Math.max(maxOptionImageWidth, this.itemOptionImages[i][j].getWidth() + (itemMargin << 1));
                        }
                    }
                }
                if (this.itemOptionSprites[i] != null) {
                    for (int j = 0; j < this.itemOptionSprites[i].getFrameCount(); ++j) {
                        this.itemOptionSprites[i].setFrame(j, -2, true);
                        maxOptionImageWidth = Math.max(maxOptionImageWidth, this.itemOptionSprites[i].getWidth() + (itemMargin << 1));
                    }
                }
                this.itemValueWidths[i] = maxOptionImageWidth;
                int maxValueWidth = 0;
                if (this.itemOptions[i] != null) {
                    for (int j = 0; j < this.itemOptions[i].length; ++j) {
                        String optionString = this.itemOptions[i][j];
                        if (optionString != null) {
                            maxValueWidth = Math.max(maxValueWidth, font.stringWidth(optionString));
                        }
                    }
                    maxValueWidth += itemMargin << 1;
                }
                this.itemLabelWidths[i] = maxValueWidth;
                itemWidth += maxOptionImageWidth + maxValueWidth;
            } else if (this.itemTypes[i] == 4) {
                // Range items draw count - 1 bars, 9 pixels wide at a 10-pixel pitch; for example,
                // count 5 gives 9 + 3 * 10 + 10 = 49 pixels including margins.
                int maxValueWidth = 9 + (this.itemValueCounts[i] - 2) * 10 + (itemMargin << 1);
                this.itemValueWidths[i] = maxValueWidth;
                this.itemLabelWidths[i] = 0;
                itemWidth += maxValueWidth;
            }
            int iconImageWidth = 0;
            int lineCount = 0;
            // In layout type 1 the icon sits beside the first lines of text. lineCount rounds its
            // height up to whole lines; for example, a 30-pixel icon with lines of 13 spans 3.
            if (this.layoutType == 1) {
                if (this.itemImages[i] != null) {
                    iconImageWidth = this.itemImages[i][0].getWidth() + (itemMargin << 1);
                    lineCount = (this.itemImages[i][0].getHeight() - 1) / (this.fontItemHeight + 1) + 1;
                } else if (this.itemSprites[i] != null) {
                    iconImageWidth = this.itemSprites[i].getWidth() + (itemMargin << 1);
                    lineCount = (this.itemSprites[i].getHeight() - 1) / (this.fontItemHeight + 1) + 1;
                }
                this.iconLineCounts[i] = lineCount;
            } else if (this.layoutType == 0) {
                itemWidth += iconWidth;
            }
            String[] wrappedText = this.itemWrappedLines[i];
            String label = this.itemLabels[i];
            // Styles 8 and 9 measure an option item by its widest option text, so any value fits;
            // that text takes the place of the label.
            if ((this.style == 8 || this.style == 9) && this.itemTypes[i] == 5) {
                int bestWidth = 0;
                int bestIndex = 0;
                String[] options = this.itemOptions[i];
                for (int j = 0; j < options.length; ++j) {
                    if (font.stringWidth(options[j]) > bestWidth) {
                        bestWidth = font.stringWidth(options[j]);
                        bestIndex = j;
                    }
                }
                label = options[bestIndex];
            }
            if (label != null) {
                // Outside layout type 0 the label is wrapped to the width left after value parts
                // and margins. measureFont is fontItem here, because this branch runs only outside
                // type 0. Type 0 keeps the label as one line.
                if (this.layoutType != 0) {
                    MenuPanel.measureFont = ((this.layoutType == 0) ? font : MenuPanel.fontItem);
                    wrappedText = wrapText(label, this.contentWidth - (itemMargin << 1) - itemWidth, iconImageWidth, lineCount);
                } else {
                    wrappedText = new String[]{label};
                }
            }
            if (wrappedText != null) {
                Font2 textFont = MenuPanel.fontItem;
                if (this.layoutType == 0) {
                    textFont = font;
                }
                int labelWidth = 0;
                for (int j = 0; j < wrappedText.length; ++j) {
                    int wrappedTextWidth = textFont.stringWidth(wrappedText[j]);
                    if (j < lineCount) {
                        wrappedTextWidth += iconImageWidth;
                    }
                    labelWidth = Math.max(labelWidth, wrappedTextWidth);
                }
                // Text width is capped at the room left in the content.
                labelWidth = Math.min(labelWidth, this.contentWidth - itemWidth - (itemMargin << 1));
                this.itemTextWidths[i] = labelWidth + (itemMargin << 1);
                itemWidth += this.itemTextWidths[i];
                int textItemHeight = 0;
                if (this.layoutType != 0) {
                    // Wrapped text takes fontItemHeight + 1 pixels per line, while a single row
                    // takes its font height plus 8.
                    textItemHeight = this.fontItemHeight * wrappedText.length + 1 * wrappedText.length;
                } else {
                    textItemHeight = fontHeight + 8;
                }
                itemHeight = Math.max(itemHeight, textItemHeight);
                // A full layout moves the label into itemWrappedLines and drops it, so later
                // layouts keep these lines even if the width changes.
                if (!measureOnly) {
                    this.itemLabels[i] = null;
                }
                this.itemWrappedLines[i] = wrappedText;
            } else if (this.itemImages[i] == null && this.itemSprites[i] == null) {
                itemHeight = 0;
            }
            if (this.layoutType == 1 && wrappedText == null) {
                itemWidth += iconWidth;
            }
            // In a full layout, value items stretch to the content width so their value column
            // reaches the right edge.
            if (!measureOnly && (this.itemTypes[i] == 5 || this.itemTypes[i] == 4)) {
                itemWidth = this.contentWidth;
            }
            // Layout type 0 gives every non-empty row the common height.
            if (this.layoutType == 0 && itemHeight > 0) {
                itemHeight = this.itemHeight;
            }
            this.itemLayout[i * 4 + 2] = itemWidth;
            this.itemLayout[i * 4 + 3] = itemHeight;
            // Heights of value rows and buttons come from GameManager sprites; style 9 option rows
            // use frame 5 of one sprite, if that sprite exists. A button also sets the common row
            // height, which scrolling and visibleItems depend on.
            if (this.style == 9 && this.itemTypes[i] == 5 && itemHeight != 0) {
                Sprite verticalSprite = GameManager.getInstance().getSprite(65625);
                if (verticalSprite != null) {
                    this.itemLayout[i * 4 + 3] = verticalSprite.getFrame(5).getHeight();
                }
            } else if (itemHeight != 0 && (this.itemTypes[i] == 0 || this.itemTypes[i] == 7 || this.itemTypes[i] == 4 || this.itemTypes[i] == 5)) {
                this.itemLayout[i * 4 + 3] = GameManager.getInstance().getSprite(131441).getHeight();
                if (this.itemTypes[i] == 0) {
                    this.itemHeight = GameManager.getInstance().getSprite(131441).getHeight();
                }
            }
        }
    }

    /**
     * Scrolls the title text when it is wider than textWidth less its padding, and keeps the
     * position in titleScroll.
     */
    private void updateTitle(int ticks) {
        if (this.titleSprite != null) {
            this.titleSprite.update(ticks);
        }
        String[] toScroll = null;
        if (this.titleLines != null) {
            toScroll = this.titleLines;
        }
        if (toScroll != null) {
            this.textScrollTick = this.titleScrollTick;
            this.textScroll = this.titleScroll;
            this.textScrollDir = this.titleScrollDir;
            this.scrollText(ticks, this.fontTitle.stringWidth(toScroll[0]), this.textWidth - 10);
            this.titleScroll = this.textScroll;
            this.titleScrollDir = this.textScrollDir;
            this.titleScrollTick = this.textScrollTick;
        }
    }

    /**
     * Advances the item's sprites. Only the focused item with text also scrolls, measured against
     * its text width less margins.
     */
    private void updateItem(int index, int ticks) {
        if (this.itemSprites[index] != null) {
            this.itemSprites[index].update(ticks);
        }
        if (this.itemOptionSprites != null && this.itemOptionSprites[index] != null) {
            this.itemOptionSprites[index].update(ticks);
        }
        if (index == this.focusIndex && this.itemWrappedLines[index] != null) {
            this.textScrollTick = this.savedScrollTick;
            String[] toScroll = this.itemWrappedLines[index];
            if (toScroll != null) {
                this.textScroll = this.savedScrollPos;
                this.textScrollDir = this.savedScrollDir;
                int textPixels = this.getItemFont(index).stringWidth(toScroll[0]);
                int itemMargin = this.getItemMargin(index);
                this.scrollText(ticks, textPixels, this.itemTextWidths[index] - (itemMargin << 1));
                this.savedScrollPos = this.textScroll;
                this.savedScrollDir = this.textScrollDir;
            }
            this.savedScrollTick = this.textScrollTick;
        }
    }

    // moves the text back and forth one pixel every 40 ticks
    private void scrollText(int ticks, int srcWidth, int width) {
        // The range runs from -25 to overflow + 25, and paint clamps the shift to 0..overflow, so
        // the 25 extra steps at each end act as pauses. For example, overflow 30 and 100 ticks
        // from a remainder of 0 give 3 steps, with 20 ticks carried into the next call.
        int maxScroll = 0;
        int overflow = srcWidth - width;
        // Text that fits is reset to no shift.
        if (overflow <= 0) {
            this.textScroll = 0;
        } else {
            int minScroll = -25;
            maxScroll = overflow + 25;
            for (this.textScrollTick -= ticks; this.textScrollTick < 0; this.textScrollTick += 40) {
                if (this.textScrollDir == 1) {
                    ++this.textScroll;
                } else {
                    --this.textScroll;
                }
                if (this.textScroll > maxScroll) {
                    this.textScroll = maxScroll;
                    this.textScrollDir = 0;
                } else if (this.textScroll < minScroll) {
                    this.textScroll = minScroll;
                    this.textScrollDir = 1;
                }
            }
        }
    }

    /**
     * Title bars use 2-pixel bands, while the body uses 1-pixel bands.
     */
    private void paintTitleGradient(Graphics g, int x, int y, int width, int height) {
        fillGradient(g, x, y, width, height, this.titleGradientFrom, this.titleGradientTo, 2);
    }

    private void paintGradient(Graphics g, int x, int y, int width, int height) {
        fillGradient(g, x, y, width, height, this.gradientFrom, this.gradientTo, 1);
    }

    /**
     * Draws a 4-pixel border inside the given box: rings 0, 1 and 3 in one colour and ring 2 in
     * gradientFrom. The clip is set to the box and then restored.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.setColor(255);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.drawRect(x + 3, y + 3, width - 7, height - 7);
        g.setColor(this.gradientFrom);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * When GameController.lastMode is 0, logoImage is drawn centred at the top of the screen
     * instead of the title image.
     */
    private void paintTitleBar(Graphics g, int x, int y, int height) {
        int textWidth = this.textWidth;
        int imageWidth = this.imageWidth;
        if (GameController.lastMode != 0) {
            this.paintItemImage(g, -2, x, y, imageWidth, height);
        } else {
            g.drawImage(MenuPanel.logoImage, GameCanvas.getScreenWidth() - MenuPanel.logoImage.getWidth() >> 1, 0, 0);
        }
        this.paintItemText(g, -2, x + imageWidth, y, textWidth, height);
    }

    private int getItemAlignment(int index) {
        if (this.itemAlignments != null) {
            return this.itemAlignments[index];
        }
        return this.alignFlags;
    }

    /**
     * Paints one item: focus or frame bars across the content width, then, unless blinking hides
     * it, the image, the text and the value part. startX is the panel's x, needed because the bars
     * span the content rather than the item.
     */
    private void paintItem(Graphics g, int index, int x, int y, int width, int height, int startX) {
        int textWidth = this.itemTextWidths[index];
        int imageWidth = this.itemIconWidths[index];
        // In layout type 1, an icon that comes with text is placed inside the text area by
        // paintItemText, so the text does not move right.
        if (this.layoutType == 1 && textWidth > 0) {
            imageWidth = 0;
        } else if (this.layoutType == 0 && index == this.focusIndex) {
            // The focused row in layout type 0 gets end sprites, with a middle sprite tiled
            // between them under a clip that cuts the last tile.
            Sprite leftSprite = GameManager.getInstance().getSprite(131436);
            Sprite midSprite = GameManager.getInstance().getSprite(131441);
            Sprite rightSprite = GameManager.getInstance().getSprite(131439);
            leftSprite.paint(g, startX + this.contentX + leftSprite.getWidth(), y + (height >> 1));
            rightSprite.paint(g, startX + this.contentX + this.contentWidth - leftSprite.getWidth(), y + (height >> 1));
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            int cx = g.getClipX();
            int cy = g.getClipY();
            g.setClip(startX + this.contentX + leftSprite.getWidth(), y, this.contentWidth - leftSprite.getWidth() - rightSprite.getWidth(), height);
            for (int sx = startX + this.contentX + leftSprite.getWidth(); sx <= startX + this.contentX + this.contentWidth - leftSprite.getWidth(); sx += midSprite.getWidth()) {
                midSprite.paint(g, sx, y + (height >> 1));
            }
            g.setClip(cx, cy, cw, ch);
        }
        // Styles 8 and 9 draw a framed bar behind rows that are not focused, not empty and not
        // option lists.
        if ((this.style == 8 || this.style == 9) && this.itemTypes[index] != 5 && index != this.focusIndex && height != 0) {
            Sprite setLeft = GameManager.getInstance().getSprite(131431);
            Sprite setMid = GameManager.getInstance().getSprite(131432);
            Sprite setRight = GameManager.getInstance().getSprite(131443);
            setLeft.paint(g, startX + this.contentX + setLeft.getWidth(), y + (height >> 1));
            setRight.paint(g, startX + this.contentX + this.contentWidth - setLeft.getWidth(), y + (height >> 1));
            int cw2 = g.getClipWidth();
            int ch2 = g.getClipHeight();
            int cx2 = g.getClipX();
            int cy2 = g.getClipY();
            g.setClip(startX + this.contentX + setLeft.getWidth(), y, this.contentWidth - setLeft.getWidth() - setRight.getWidth(), height);
            for (int ix = startX + this.contentX + setLeft.getWidth(); ix <= startX + this.contentX + this.contentWidth - setLeft.getWidth(); ix += setMid.getWidth()) {
                setMid.paint(g, ix, y + (height >> 1));
            }
            g.setClip(cx2, cy2, cw2, ch2);
        }
        // A hidden blink phase skips only the content; the bars above are still drawn.
        if (this.isBlinking(index)) {
            return;
        }
        int imageXOffset = x;
        int textXOffset = x + imageWidth;
        // With 0x4, layout type 0 puts the text and then the image at the right edge, while other
        // layouts keep the text at the left and the icon at the right.
        if ((this.getItemAlignment(index) & 0x4) != 0x0) {
            if (this.layoutType == 0) {
                textXOffset = x + width - textWidth - imageWidth;
                imageXOffset = textXOffset + textWidth;
            } else {
                textXOffset = x;
                imageXOffset = x + width - this.itemIconWidths[index];
            }
        }
        this.paintItemImage(g, index, imageXOffset, y, this.itemIconWidths[index], height);
        // Option items in styles 8 and 9 show only their value, not their label.
        if (this.style != 8 && this.style != 9 || this.itemTypes[index] != 5) {
            this.paintItemText(g, index, textXOffset, y + 1, textWidth, height);
        }
        if (this.itemTypes[index] == 5) {
            this.paintOptionText(g, index, x, y, width, height);
        } else if (this.itemTypes[index] == 4) {
            this.paintStepBar(g, index, x, y, width, height);
        }
    }

    /**
     * index -2 paints the title image or sprite, with the clip opened to the whole screen and
     * restored at the end. Items pick frame 1 when focused, 2 when their state is non-zero, and 3
     * for value items at value 0; layout type 1 and the title use frame 0.
     */
    private void paintItemImage(Graphics g, int index, int x, int y, int width, int height) {
        boolean isTitle = index == -2;
        int cx = 0;
        int cy = 0;
        int cw = 0;
        int ch = 0;
        if (isTitle) {
            cx = g.getClipX();
            cy = g.getClipY();
            cw = g.getClipWidth();
            ch = g.getClipHeight();
            g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
        int frameIndex;
        if (!isTitle && this.layoutType != 1) {
            if (this.itemStates[index] == 0) {
                frameIndex = ((this.focusIndex == index) ? 1 : 0);
            } else {
                frameIndex = 2;
            }
            if ((this.itemTypes[index] == 5 || this.itemTypes[index] == 4) && this.itemValues[index] == 0) {
                frameIndex = 3;
            }
        } else {
            frameIndex = 0;
        }
        Image bitmap = null;
        if (isTitle) {
            bitmap = this.titleImage;
        } else if (this.itemImages[index] != null) {
            bitmap = this.itemImages[index][frameIndex];
        }
        if (bitmap != null) {
            int dx = x + (width - bitmap.getWidth() >> 1);
            int dy = y;
            // The title and layout type 0 centre the image vertically in the row. In layout type
            // 1, an icon beside fewer lines than the text is centred on those lines; otherwise it
            // sits at the top. For example, 3 lines of pitch 13 give 39, so out is 38 and a
            // 30-pixel image moves down 4.
            if (isTitle || this.layoutType == 0) {
                dy += height - bitmap.getHeight() >> 1;
            } else if (this.itemWrappedLines[index] != null && this.itemWrappedLines[index].length > this.iconLineCounts[index]) {
                int itemHeight = this.iconLineCounts[index] * (this.fontItemHeight + 1);
                int out = itemHeight - 1;
                if (bitmap.getHeight() > out) {
                    ++out;
                }
                dy += out - bitmap.getHeight() >> 1;
            }
            g.drawImage(bitmap, dx, dy, 20);
        }
        Sprite sprite;
        if (isTitle) {
            sprite = this.titleSprite;
        } else {
            sprite = this.itemSprites[index];
        }
        if (sprite != null) {
            if (frameIndex != sprite.getFrame()) {
                sprite.setFrame(frameIndex, -2, true);
            }
            int dx = x + (width - sprite.getWidth() >> 1);
            int dy = y;
            if (isTitle || this.layoutType == 0) {
                dy += height - sprite.getHeight() >> 1;
            } else if (this.itemWrappedLines[index] != null && this.itemWrappedLines[index].length > this.iconLineCounts[index]) {
                int itemHeight = this.iconLineCounts[index] * (this.fontItemHeight + 1);
                int out = itemHeight - 1;
                if (sprite.getHeight() > out) {
                    ++out;
                }
                dy += out - sprite.getHeight() >> 1;
            }
            // Sprites are drawn at their own offsets from the centred box.
            sprite.paint(g, dx + sprite.getOffsetX(), dy + sprite.getOffsetY());
        }
        if (isTitle) {
            g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * index -2 draws the title lines with the title font. The title and layout types other than 1
     * draw one vertically centred line, clipped and shifted by the scroll position when too wide.
     * Layout type 1 draws only the wrapped lines inside the clip.
     */
    private void paintItemText(Graphics g, int index, int x, int y, int width, int height) {
        String[] wrappedText = null;
        int itemMargin = 5;
        if (index == -2) {
            wrappedText = this.titleLines;
        } else {
            itemMargin = this.getItemMargin(index);
            wrappedText = this.itemWrappedLines[index];
        }
        if (wrappedText != null) {
            int spriteWidth = x + itemMargin;
            Font2 textFont = MenuPanel.fontItem;
            int lineHeight = this.fontItemHeight;
            if (index == -2) {
                lineHeight = this.titleFontHeight;
                textFont = this.fontTitle;
            } else if (this.layoutType == 0) {
                textFont = this.getItemFont(index);
                lineHeight = textFont.getHeight();
            }
            if (index == -2 || this.layoutType != 1) {
                int textY = y + (height - lineHeight >> 1);
                int textWidth = textFont.stringWidth(wrappedText[0]);
                boolean fits = textWidth <= width - itemMargin * 2;
                int oldCx = g.getClipX();
                int oldCy = g.getClipY();
                int oldCw = g.getClipWidth();
                int oldCh = g.getClipHeight();
                if (!fits) {
                    int clipX = oldCx;
                    int clipY = oldCy;
                    int clipX2 = clipX + oldCw;
                    int clipY2 = clipY + oldCh;
                    // The new clip is the intersection of the current clip and the text box inside
                    // the margins, and its size is never negative.
                    int x2 = Math.max(clipX, spriteWidth);
                    int y2 = Math.max(clipY, y);
                    int x3 = Math.min(clipX2, spriteWidth + (width - itemMargin * 2));
                    g.setClip(x2, y2, Math.max(x2, x3) - x2, Math.max(y2, Math.min(clipY2, y + height)) - y2);
                    if (index == -2) {
                        if (this.titleScroll >= 0) {
                            // The shift is the scroll position, at most the overflow. While the
                            // position is negative nothing shifts, which holds the text at its
                            // start.
                            spriteWidth -= Math.min(textWidth - (this.textWidth - (itemMargin << 1)), this.titleScroll);
                        }
                    } else if (index == this.focusIndex && this.savedScrollPos >= 0) {
                        spriteWidth -= Math.min(textWidth - (this.itemTextWidths[index] - (itemMargin << 1)), this.savedScrollPos);
                    }
                }
                textFont.drawString(g, wrappedText[0], spriteWidth, textY, 20);
                // Without isLicensed, item 3 with one fixed label gets bannerImage drawn just
                // after its text.
                if (!MenuPanel.isLicensed && index == 3 && wrappedText[0].equals("锦标赛")) {
                    g.drawImage(MenuPanel.bannerImage, spriteWidth + MenuPanel.fontItem.stringWidth("锦标赛") + 2, textY - 1, 0);
                }
                g.setClip(oldCx, oldCy, oldCw, oldCh);
            } else {
                int lineIndex = 0;
                int clipY2 = g.getClipY();
                int clipHeight2 = g.getClipHeight();
                if (y < clipY2) {
                    lineIndex = (clipY2 - y) / (lineHeight + 1);
                }
                int clipHeight3 = clipY2 + clipHeight2 - (y + lineIndex * (lineHeight + 1));
                int lineCount = 0;
                if (clipHeight3 != 0) {
                    lineCount = (clipHeight3 - 1) / (lineHeight + 1) + 1;
                }
                lineCount = Math.min(lineIndex + lineCount, this.itemWrappedLines[index].length);
                int iconWidth = 0;
                int imageLine = 0;
                if (this.layoutType == 1) {
                    iconWidth = this.itemIconWidths[index];
                    imageLine = this.iconLineCounts[index];
                }
                int alignment = this.getItemAlignment(index);
                for (int i = lineIndex; i < lineCount; ++i) {
                    String text = this.itemWrappedLines[index][i];
                    int textXOffset = spriteWidth;
                    int textYOffset = y + (lineHeight + 1) * i;
                    // Lines beside the icon lose its width: right-aligned ones end before the
                    // icon, and others start after it. Later lines follow the item alignment.
                    if (i < imageLine) {
                        if ((alignment & 0x4) != 0x0) {
                            textXOffset += width - textFont.stringWidth(text) - itemMargin - iconWidth;
                        } else {
                            textXOffset += iconWidth;
                        }
                    } else if ((alignment & 0x1) != 0x0) {
                        textXOffset += (width - textFont.stringWidth(text) >> 1) - itemMargin;
                    } else if ((alignment & 0x4) != 0x0) {
                        textXOffset += width - textFont.stringWidth(text) - itemMargin;
                    }
                    textFont.drawString(g, text, textXOffset, textYOffset, 20);
                }
            }
        }
    }

    /**
     * Returns 5 for every item; callers double it to cover both sides.
     */
    private int getItemMargin(int itemIndex) {
        return 5;
    }

    /**
     * Draws count - 1 bottom-aligned bars of rising height, bar i being fontHeight * i / bars
     * high. Bars up to the value get the first colour and the rest the second. For example, count
     * 5 and fontHeight 12 give bars of 3, 6, 9 and 12 pixels, and value 2 fills two.
     */
    private void paintStepBar(Graphics g, int index, int x, int y, int width, int height) {
        int itemMargin = this.getItemMargin(index);
        // The bars sit at the right of the row, or at its start with alignment 0x4.
        int stepX = x + width - this.itemLabelWidths[index] - this.itemValueWidths[index];
        if ((this.getItemAlignment(index) & 0x4) != 0x0) {
            stepX = x;
        }
        int stepCount = this.itemValueCounts[index];
        --stepCount;
        int stepWidth = 9;
        int stepValue = this.itemValues[index];
        int fontHeight = this.getItemFont(index).getHeight();
        for (int i = 1; i <= stepCount; ++i) {
            int dx = stepX + (i - 1) * 10 + itemMargin;
            int dy = y + (fontHeight + height >> 1);
            int fillHeight = fontHeight * i / stepCount;
            if (stepValue >= i) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }
            g.fillRect(dx, dy - fillHeight, stepWidth, fillHeight);
        }
    }

    /**
     * Draws the current value: its image or sprite frame centred in the value column, then its
     * text in a way chosen by the style.
     */
    private void paintOptionText(Graphics g, int index, int x, int y, int width, int height) {
        int itemMargin = this.getItemMargin(index);
        int labelWidth = this.itemLabelWidths[index];
        int valueWidth = this.itemValueWidths[index];
        int valueX = x + width - labelWidth - valueWidth;
        if ((this.getItemAlignment(index) & 0x4) != 0x0) {
            valueX = x;
        }
        int value = this.itemValues[index];
        if (this.itemOptionImages[index] != null) {
            Image valueBitmap = this.itemOptionImages[index][value];
            if (valueBitmap != null) {
                g.drawImage(valueBitmap, valueX + (valueWidth >> 1), y + (height >> 1), 3);
            }
        } else if (this.itemOptionSprites[index] != null) {
            Sprite valueSprite = this.itemOptionSprites[index];
            if (value != valueSprite.getFrame()) {
                valueSprite.setFrame(value, -2, true);
            }
            valueSprite.paint(g, valueX + valueSprite.getOffsetX() + (valueWidth - valueSprite.getWidth() >> 1), y + valueSprite.getOffsetY() + (height - valueSprite.getHeight() >> 1));
        }
        if (this.itemOptions[index] != null) {
            Font2 font = this.getItemFont(index);
            int fontHeight = font.getHeight();
            String valueText = this.itemOptions[index][value];
            if (valueText != null) {
                // Style 8 draws the text between two end sprites, centred when it fits and as a
                // marquee when it does not.
                if (this.style == 8) {
                    // While isLicensed is false, the option shown at index 1 decides flagN, which
                    // keyPressed reads on the next activation. Any option other than the two listed
                    // is shown with a suffix.
                    if (!MenuPanel.isLicensed) {
                        if (index == 1) {
                            if (!valueText.equals("难度 1: 神风队!") && !valueText.equals("难度 1: 火箭操纵者")) {
                                this.flagN = true;
                            } else {
                                this.flagN = false;
                            }
                        }
                        if (index == 1 && !valueText.equals("难度 1: 神风队!") && !valueText.equals("难度 1: 火箭操纵者")) {
                            valueText = valueText + " （锁定）";
                        }
                    }
                    int previousCx = g.getClipX();
                    int previousCy = g.getClipY();
                    int previousCw = g.getClipWidth();
                    int previousCh = g.getClipHeight();
                    Sprite leftSprite = GameManager.getInstance().getSprite(131435);
                    Sprite rightSprite = GameManager.getInstance().getSprite(131444);
                    int startX = x + leftSprite.getWidth();
                    int endX = x + width - leftSprite.getWidth();
                    int clipWidth = endX - startX;
                    g.setClip(startX, y, clipWidth, height);
                    int textY = y + (height - fontHeight >> 1);
                    if (font.stringWidth(valueText) > clipWidth) {
                        int textScrollOver = font.stringWidth(valueText) - clipWidth;
                        // marquee: pause, scroll left to the end, pause, scroll back
                        switch (this.marqueeState) {
                            case 0: {
                                // The marquee pauses 2000 ticks at either end, then moves one
                                // pixel per 40 ticks toward the other end. Because marqueeOffset
                                // belongs to the panel, it runs for whichever over-wide text is
                                // being painted.
                                if (this.marqueeTimer > this.marqueeLastTick + 2000) {
                                    if (this.marqueeOffset == 0) {
                                        this.marqueeState = 1;
                                    } else if (this.marqueeOffset == -textScrollOver) {
                                        this.marqueeState = -1;
                                    }
                                    this.marqueeLastTick = this.marqueeTimer;
                                }
                                break;
                            }
                            case 1: {
                                if (this.marqueeOffset == -textScrollOver) {
                                    this.marqueeState = 0;
                                    break;
                                }
                                if (this.marqueeTimer > this.marqueeLastTick + 40) {
                                    --this.marqueeOffset;
                                    this.marqueeLastTick = this.marqueeTimer;
                                }
                                break;
                            }
                            case -1: {
                                if (this.marqueeOffset == 0) {
                                    this.marqueeState = 0;
                                    break;
                                }
                                if (this.marqueeTimer > this.marqueeLastTick + 40) {
                                    ++this.marqueeOffset;
                                    this.marqueeLastTick = this.marqueeTimer;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        font.drawString(g, valueText, startX + this.marqueeOffset, textY, 20);
                    } else {
                        // Anchor 17 is TOP | HCENTER, which centres the text on x + width / 2.
                        font.drawString(g, valueText, x + (width >> 1), textY, 17);
                    }
                    g.setClip(previousCx, previousCy, previousCw, previousCh);
                    leftSprite.paint(g, startX, y + (height >> 1));
                    rightSprite.paint(g, endX, y + (height >> 1));
                } else if (this.style == 9) {
                    // Style 9 draws value 0 as plain text. Values 1 to 8 show a GameManager sprite
                    // timed by spinTimer, with the text offset by that sprite's frame 5 x, between
                    // two end sprites.
                    if (this.itemValues[index] == 0) {
                        font.drawString(g, valueText, x + (width >> 1), y + (height - fontHeight >> 1), 17);
                    } else {
                        Sprite showSprite = null;
                        switch (this.itemValues[index]) {
                            case 1: {
                                showSprite = GameManager.getInstance().getSprite(65625);
                                break;
                            }
                            case 2: {
                                showSprite = GameManager.getInstance().getSprite(65624);
                                break;
                            }
                            case 3: {
                                showSprite = GameManager.getInstance().getSprite(65626);
                                break;
                            }
                            case 4: {
                                showSprite = GameManager.getInstance().getSprite(65628);
                                break;
                            }
                            case 5: {
                                showSprite = GameManager.getInstance().getSprite(131141);
                                break;
                            }
                            case 6: {
                                showSprite = GameManager.getInstance().getSprite(131136);
                                break;
                            }
                            case 7: {
                                showSprite = GameManager.getInstance().getSprite(131131);
                                break;
                            }
                            case 8: {
                                showSprite = GameManager.getInstance().getSprite(131130);
                                break;
                            }
                            default:
                                break;
                        }
                        showSprite.setTime(this.spinTimer);
                        showSprite.paint(g, x + (width >> 1) + showSprite.getFrame(5).getX(), y + (height >> 1));
                        font.drawString(g, valueText, x + (width >> 1) - showSprite.getFrame(5).getX(), y + (height - fontHeight >> 1), 17);
                        Sprite setLeft = GameManager.getInstance().getSprite(131435);
                        Sprite setRight = GameManager.getInstance().getSprite(131444);
                        setLeft.paint(g, x + setLeft.getWidth(), y + (height >> 1));
                        setRight.paint(g, x + width - setLeft.getWidth(), y + (height >> 1));
                    }
                } else {
                    // Other styles place the text after the value column.
                    font.drawString(g, valueText, valueX + valueWidth + itemMargin, y + (height - fontHeight >> 1), 20);
                }
            }
        }
    }

    /**
     * Clips to the content box and paints the focused sub panel there. With several sub panels it
     * also draws the list sprites centred on the side margins.
     */
    private void paintSubPanels(Graphics g, int x, int y) {
        if (this.focusIndex != -1) {
            MenuPanel sub = this.subPanels[this.focusIndex];
            g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.viewHeight);
            sub.paintAt(g, x + this.contentX, y + this.contentY);
        }
        if (this.multiPanel) {
            g.setClip(x + this.contentX - MenuPanel.listMarginLeft, y + this.contentY, this.contentWidth + MenuPanel.listMarginLeft + MenuPanel.listMarginRight, this.viewHeight);
            int lcx = x + this.contentX - MenuPanel.listMarginLeft + (MenuPanel.listMarginLeft >> 1);
            int rcx = x + this.contentX + this.contentWidth + MenuPanel.listMarginRight - MenuPanel.listMarginLeft + (MenuPanel.listMarginLeft >> 1);
            int my = y + this.contentY + (this.viewHeight >> 1);
            int rfw = MenuPanel.leftListSprite.getWidth() >> 1;
            int rfh = MenuPanel.leftListSprite.getHeight() >> 1;
            int rx = lcx - rfw;
            int ry = my - rfh;
            MenuPanel.leftListSprite.paint(g, rx + MenuPanel.leftListSprite.getOffsetX(), ry + MenuPanel.leftListSprite.getOffsetY());
            rfw = MenuPanel.rightListSprite.getWidth() >> 1;
            rfh = MenuPanel.rightListSprite.getHeight() >> 1;
            rx = rcx - rfw;
            ry = my - rfh;
            MenuPanel.rightListSprite.paint(g, rx + MenuPanel.rightListSprite.getOffsetX(), ry + MenuPanel.rightListSprite.getOffsetY());
        }
    }

    /**
     * Re-registers the soft keys for the new focus: slot 0 only if the focused item is not
     * disabled, and slot 1 if it is set. Layout type 1 returns to the top, while layout type 3
     * clears the focused sub panel instead.
     */
    private void resetItems() {
        GameCanvas.clearSoftKeys();
        if (this.layoutType == 3) {
            if (this.focusIndex != -1) {
                this.subPanels[this.focusIndex].clear();
            }
        } else {
            int state = 0;
            if (this.itemStates != null && this.focusIndex < this.itemStates.length && this.focusIndex != -1) {
                state = this.itemStates[this.focusIndex];
            }
            if (this.shortcutKeys[0] != -1 && state != 1) {
                GameCanvas.setSoftKey(this.shortcutKeys[0], 0);
            }
            if (this.shortcutKeys[1] != -1) {
                GameCanvas.setSoftKey(this.shortcutKeys[1], 0);
            }
            if (this.layoutType == 1) {
                this.scrollOffset = 0;
                this.scrollStep = 0;
            }
            this.savedScrollTick = 0;
        }
        if (this.layoutType == 3 && this.multiPanel) {
            MenuPanel.leftListSprite.setFrame(0, -1, true);
            MenuPanel.rightListSprite.setFrame(0, -1, true);
        }
    }

    /**
     * Returns the next selectable index after startIndex, wrapping, or -1 when none of the
     * itemCount slots is selectable. A startIndex of -1 starts the search at 0. If startIndex is
     * the only selectable slot, it is returned after a full loop.
     */
    private int findNextItem(int startIndex) {
        if (this.itemCount == 0) {
            return -1;
        }
        int cycle = this.itemCount;
        do {
            startIndex = (startIndex + 1) % this.itemCount;
            if (cycle-- <= 0) {
                return -1;
            }
        } while (!this.isSelectable(startIndex));
        return startIndex;
    }

    /**
     * The same search run backwards. -1 is treated as 0, so the search then starts at the last
     * index.
     */
    private int findPrevItem(int startIndex) {
        if (this.itemCount == 0) {
            return -1;
        }
        if (startIndex == -1) {
            startIndex = 0;
        }
        int cycle = this.itemCount;
        do {
            startIndex = (startIndex + this.itemCount - 1) % this.itemCount;
            if (cycle-- <= 0) {
                return -1;
            }
        } while (!this.isSelectable(startIndex));
        return startIndex;
    }

    /**
     * Types 0, 4, 5 and 7 take focus; empty slots (-1) never do.
     */
    private boolean isSelectable(int itemIndex) {
        return this.itemTypes[itemIndex] == 0 || this.itemTypes[itemIndex] == 4 || this.itemTypes[itemIndex] == 5 || this.itemTypes[itemIndex] == 7;
    }

    // splits text at the literal "\n" marker, then at spaces, '.' or '/' to fit the width
    private static String[] wrapText(String text, int maxWidth, int iconWidth, int iconLines) {
        // measureFont must be set before the call and is set to null on return. Lines within the
        // first iconLines lines lose iconWidth pixels, which leaves room for an icon beside
        // them. A line breaks after its last space, and the space is dropped. Without a space it
        // breaks after the last '.' or '/', which stay on the line. Without either it breaks
        // before the character that overflowed. An empty text gives one empty line.
        String newLineMarker = "\\n";
        char[] wrapChars = {'.', '/'};
        // The font's padding is taken off the width available to each line.
        maxWidth += -MenuPanel.measureFont.getPadding();
        int offset = 0;
        int segmentEnd = 0;
        int textLength = text.length();
        Vector lines = new Vector();
        int lineCount = 0;
        // An empty text yields one empty line, and the loop below does not run for it.
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (segmentEnd < textLength) {
            // Each segment ends at the next marker or at the end of the text, and is split into
            // lines until it is done.
            segmentEnd = text.indexOf(newLineMarker, offset);
            if (segmentEnd == -1) {
                segmentEnd = textLength;
            }
            boolean segmentDone = false;
            while (!segmentDone) {
                int curOffset = offset;
                int lineWidth = 0;
                int afterSpace = -1;
                int width = maxWidth;
                if (lineCount < iconLines) {
                    width -= iconWidth;
                }
                // Adds characters while the line still fits, so curOffset stops one past the first
                // character that overflowed. For example, with width 50, 10-pixel characters and
                // abcdef, the width is 60 after six characters and curOffset is 6.
                while (lineWidth <= width && curOffset < segmentEnd) {
                    char ch = text.charAt(curOffset);
                    lineWidth += MenuPanel.measureFont.charWidth(ch);
                    ++curOffset;
                    if (ch == ' ') {
                        afterSpace = curOffset;
                    }
                }
                if (curOffset == segmentEnd && lineWidth <= width) {
                    segmentDone = true;
                } else if (afterSpace != -1) {
                    // afterSpace points just past the space. Stepping back one leaves the space
                    // out of the line, and the increment below skips over it.
                    curOffset = afterSpace - 1;
                } else {
                    // Backs up to drop the overflowing character, then looks back for '.' or '/'
                    // after the line start. In the example, no split character is found and the
                    // line is abcde.
                    --curOffset;
                    boolean foundSplitStart = false;
                    for (int i = curOffset; i > offset && !foundSplitStart; --i) {
                        char ch2 = text.charAt(i);
                        int j = wrapChars.length;
                        while (--j >= 0 && !foundSplitStart) {
                            if (ch2 == wrapChars[j]) {
                                curOffset = i + 1;
                                foundSplitStart = true;
                            }
                        }
                    }
                }
                String substr = text.substring(offset, curOffset);
                lines.addElement(substr);
                ++lineCount;
                // After a finished segment the two marker characters are skipped; after a break at
                // a space, the space is skipped.
                if (segmentDone && curOffset < textLength) {
                    curOffset += newLineMarker.length();
                } else if (afterSpace != -1) {
                    ++curOffset;
                }
                offset = curOffset;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String) lines.elementAt(i);
        }
        MenuPanel.measureFont = null;
        return result;
    }

    /**
     * Removes every item, disposing their sprites and releasing sub panels, then disposes the
     * title sprite.
     */
    public void releaseItems() {
        if (this.itemTypes != null) {
            for (int i = 0; i < this.itemCount; ++i) {
                this.removeItem(i);
            }
        }
        if (this.titleSprite != null) {
            this.titleSprite.dispose();
        }
    }

    // odd segments of the pattern are the hidden phases
    private boolean isBlinking(int index) {
        if (this.itemBlinkPattern == null) {
            return false;
        }
        int[] blinkPattern = this.itemBlinkPattern[index];
        if (blinkPattern == null) {
            return false;
        }
        int duration = 0;
        for (int i = 0; i < blinkPattern.length; ++i) {
            duration += blinkPattern[i];
        }
        // The position within the total cycle picks the segment. For example, pattern 300, 200
        // with blinkTick 1400 gives position 400, which falls in segment 1, so the item is hidden.
        int pos = this.blinkTick % duration;
        for (int j = 0, td = 0; j < blinkPattern.length; ++j) {
            td += blinkPattern[j];
            if (pos < td) {
                return (j & 0x1) == 0x1;
            }
        }
        return false;
    }

    public void stopScrolling() {
        this.scrollState = 0;
    }

    /**
     * Shown while the content overflows and rows lie above the view, or while the flash frame is
     * showing.
     */
    private boolean hasUpArrow() {
        if (this.contentHeight > this.viewHeight) {
            return (this.scrollOffset > 0) || MenuPanel.upArrowSprite.getFrame() == 1;
        }
        return false;
    }

    /**
     * Shown while the content overflows and rows lie below the view, or while the flash frame is
     * showing.
     */
    private boolean hasDownArrow() {
        if (this.contentHeight > this.viewHeight) {
            return (this.scrollOffset + this.viewHeight < this.contentHeight) || MenuPanel.downArrowSprite.getFrame() == 1;
        }
        return false;
    }

    /**
     * Paints the title bar gradient, the body gradient and the shadow frame. It then paints the
     * title, the items or sub panel inside the content clip, and the scroll arrows, and finally
     * restores the caller's clip.
     */
    public void paintAt(Graphics g, int x, int y) {
        if (this.showShadow) {
            // Steps inside the 4-pixel frame, which drawFrame draws around the body.
            x += 4;
            y += 4;
        }
        int oCx = g.getClipX();
        int oCy = g.getClipY();
        int oCw = g.getClipWidth();
        int oCh = g.getClipHeight();
        int titleX = 0;
        int titleY = 0;
        int titleWidth = 0;
        int titleHeight = 0;
        int blockX = x;
        int blockY = y;
        int blockWidth = this.panelWidth;
        int blockHeight = this.panelHeight;
        if (this.hasTitle) {
            // A centred title spans the whole area from originX and originY rather than the panel.
            if (this.centered) {
                titleX = this.originX;
                titleY = this.originY;
                titleWidth = this.areaWidth;
            } else {
                titleX = x;
                titleY = y;
                titleWidth = this.panelWidth;
            }
            titleHeight = this.titleHeight;
        }
        if (this.hasTitle && this.showTitleBar) {
            g.setClip(titleX, titleY, titleWidth, titleHeight);
            this.paintTitleGradient(g, titleX, titleY, titleWidth, titleHeight);
            blockY += titleHeight;
            blockHeight -= titleHeight;
        }
        if (this.showBackground) {
            g.setClip(blockX, blockY, blockWidth, blockHeight);
            this.paintGradient(g, blockX, blockY, blockWidth, blockHeight);
        }
        if (this.showShadow) {
            // A non-centred title bar sits inside the frame, so the frame box is grown back to
            // include it.
            if (!this.centered && this.showTitleBar) {
                blockY -= titleHeight;
                blockHeight += titleHeight;
            }
            this.drawFrame(g, blockX - 4, blockY - 4, blockWidth + 8, blockHeight + 8);
        }
        int oY = y;
        if (this.hasTitle) {
            // In mode 6, a titled panel stops after its backgrounds and frame.
            if (GameController.lastMode == 6) {
                return;
            }
            titleX += this.titleOffsetX;
            g.setClip(titleX, titleY, titleWidth, this.titleHeight);
            this.paintTitleBar(g, titleX, titleY, titleHeight);
            oY += this.titleHeight;
        }
        g.setClip(x, oY, this.panelWidth, this.panelHeight - this.titleHeight);
        // Short content moves down by half the free height with 0x2, or by all of it with 0x8. For
        // example, view 100 and content 60 with 0x2 move it down 20.
        if (this.contentHeight < this.viewHeight && this.layoutType != 3) {
            if ((this.alignFlags & 0x2) != 0x0) {
                y += this.viewHeight - this.contentHeight >> 1;
            } else if ((this.alignFlags & 0x8) != 0x0) {
                y += this.viewHeight - this.contentHeight;
            }
        }
        if (this.layoutType == 0) {
            for (int i = 0; i < this.itemCount; ++i) {
                int ox = x + this.contentX + this.itemLayout[i * 4 + 0];
                int oy = this.itemLayout[i * 4 + 1] - this.scrollOffset;
                int ow = this.itemLayout[i * 4 + 2];
                int oh = this.itemLayout[i * 4 + 3];
                // Layout type 0 draws only rows lying wholly inside the view, so partly scrolled
                // rows never show.
                if (oy >= 0 && oy + oh <= this.viewHeight) {
                    int dy = oy + (y + this.contentY);
                    if (this.style == 9) {
                        // Style 9 opens the clip up to the top of the screen so row sprites can
                        // reach above the view.
                        g.setClip(x + this.contentX, 0, this.contentWidth, this.viewHeight + y + this.contentY);
                    } else {
                        g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.viewHeight);
                    }
                    this.paintItem(g, i, ox, dy, ow, oh, x);
                }
            }
        } else if (this.layoutType == 1) {
            for (int i = 0; i < this.itemCount; ++i) {
                int ox = this.contentX + this.itemLayout[i * 4 + 0];
                int oy = this.contentY + this.itemLayout[i * 4 + 1] - this.scrollOffset;
                int ow = this.itemLayout[i * 4 + 2];
                int oh = this.itemLayout[i * 4 + 3];
                // Layout type 1 draws every item that touches the view and lets the clip cut the
                // rest.
                if (oy + oh >= this.contentY && oy < this.contentY + this.viewHeight) {
                    g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.viewHeight);
                    this.paintItem(g, i, x + ox, y + oy, ow, oh, x);
                }
            }
        } else if (this.layoutType == 3) {
            this.paintSubPanels(g, x, y);
        }
        if (this.hasUpArrow()) {
            // arrowX, upArrowY and downArrowY come from the layout pass that reserved arrow room.
            // The caller's clip is restored first, so the arrows can sit outside the content clip.
            int ax = x + this.arrowX;
            int ay = y + this.upArrowY;
            int dx = ax - (MenuPanel.upArrowSprite.getWidth() >> 1);
            int dy = ay - (MenuPanel.upArrowSprite.getHeight() >> 1);
            g.setClip(oCx, oCy, oCw, oCh);
            MenuPanel.upArrowSprite.paint(g, dx + MenuPanel.upArrowSprite.getOffsetX(), dy + MenuPanel.upArrowSprite.getOffsetY());
        }
        if (this.hasDownArrow()) {
            int ax = x + this.arrowX;
            int ay = y + this.downArrowY;
            int dx = ax - (MenuPanel.downArrowSprite.getWidth() >> 1);
            int dy = ay - (MenuPanel.downArrowSprite.getHeight() >> 1);
            g.setClip(oCx, oCy, oCw, oCh);
            MenuPanel.downArrowSprite.paint(g, dx + MenuPanel.downArrowSprite.getOffsetX(), dy + MenuPanel.downArrowSprite.getOffsetY());
        }
        // The caller's clip is restored and the paint position recorded.
        g.setClip(oCx, oCy, oCw, oCh);
        this.lastPaintX = x;
        this.lastPaintY = y;
    }
}
