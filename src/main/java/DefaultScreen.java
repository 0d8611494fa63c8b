/**
 * The Screen GameCanvas.getScreen makes when the platform gives none. It keeps the value it is
 * set to as its music volume; it plays nothing itself, so nothing else follows from it (the
 * game's own music volume is GameCanvas.setMusicVolume).
 */
public class DefaultScreen implements Screen {

    private int volume;

    public void setMusicVolume(int volume) {
        this.volume = volume;
    }
}
