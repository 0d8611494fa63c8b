/**
 * The platform screen that GameCanvas.getScreen makes. GameMidlet.run hands it, each frame that
 * is not skipped, the last frame time through setMusicVolume.
 */
public interface Screen {

    public void setMusicVolume(int volume);
}
