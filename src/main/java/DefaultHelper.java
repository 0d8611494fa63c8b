/**
 * The Helper GameCanvas.getHelper makes when the platform gives none: the purchase offer's
 * helper, titled with the game's own words for the full version.
 */
public class DefaultHelper implements Helper {

    public String getTitle() {
        return "正版激活";
    }
}
