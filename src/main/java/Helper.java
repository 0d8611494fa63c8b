/**
 * The platform helper that GameCanvas.getHelper makes and GameContext holds. Its title is text
 * 57 (GameCanvas.getText(57)).
 */
public interface Helper {

    public String getTitle();
}
