import java.util.Hashtable;
import java.util.Vector;

/**
 * The sprite cache and staged loader. getSprite(id) gives the one shared Sprite of a resource
 * id, loading it on first use. A screen queues its sprites while the host shows the loading
 * bar (preload, then reset), and each load step loads the next few of them; Preloader.remaining
 * counts what is left. The menus' queue (setGroups) is loaded at once by loadPending. unload
 * releases every cached sprite, so sprites kept by callers report no frames until reloaded.
 */
public class GameManager {

    /** Sprites loaded per load step of the loading bar. */
    private static final int LOADS_PER_STEP = 5;

    private static GameManager instance;

    private final Hashtable sprites = new Hashtable();

    /** Ids queued for the staged load (Integer). */
    private final Vector queue = new Vector();

    public static GameManager getInstance() {
        if (instance == null) {
            instance = new GameManager();
        }
        return instance;
    }

    /** The shared sprite of id, loaded now if it is not cached. */
    public Sprite getSprite(int id) {
        Sprite sprite = (Sprite) sprites.get(new Integer(id));
        if (sprite == null) {
            sprite = loadSprite(id);
        }
        return sprite;
    }

    /** The shared sprite of id, set to loop or to stop at its last frame. */
    public Sprite getSprite(int id, boolean loop) {
        Sprite sprite = getSprite(id);
        sprite.setLooping(loop);
        return sprite;
    }

    /** Loads (or reloads) id into the cache and takes it off the queue. */
    public Sprite loadSprite(int id) {
        Integer key = new Integer(id);
        Sprite sprite = new Sprite(AnimationData.load(id));
        sprites.put(key, sprite);
        if (queue.removeElement(key)) {
            Preloader.remaining = queue.size();
        }
        return sprite;
    }

    /** The frames of id (the size of its frame 0 is the tile or cell size). */
    public AnimationData getSpriteData(int id) {
        return AnimationData.load(id);
    }

    /** Queues ids for the staged load; -1 entries are empty slots and are skipped. */
    public void preload(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            Integer key = new Integer(ids[i]);
            if (ids[i] != -1 && !sprites.containsKey(key) && !queue.contains(key)) {
                queue.addElement(key);
            }
        }
        Preloader.remaining = queue.size();
    }

    /** Starts the staged load of the queue: the loading bar counts it down step by step. */
    public void reset() {
        Preloader.remaining = queue.size();
    }

    /** One step of the staged load. */
    public void loadStep(int step) {
        for (int i = 0; i < LOADS_PER_STEP && queue.size() > 0; i++) {
            loadSprite(((Integer) queue.elementAt(0)).intValue());
        }
        Preloader.remaining = queue.size();
    }

    /** Loads everything queued now. */
    public void loadPending() {
        while (queue.size() > 0) {
            loadStep(0);
        }
    }

    /** Releases every cached sprite and empties the queue. */
    public void unload() {
        for (java.util.Enumeration e = sprites.elements(); e.hasMoreElements();) {
            ((Sprite) e.nextElement()).dispose();
        }
        sprites.clear();
        queue.removeAllElements();
        Preloader.remaining = 0;
    }
}
