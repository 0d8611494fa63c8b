/**
 * The game-channel prompt of states 29/30 ("visit the game channel and quit the game?"; the
 * host draws the question). open starts it; keyPressed takes the answer: FIRE or the left soft
 * key is yes, the right soft key is no; update returns 0 while unanswered, then once 1 (yes:
 * the channel URL is requested and the game quits) or 2 (no). An instance is the channel link
 * (BaseCanvas.channelLink); getUrl gives the channel URL.
 */
public class ChannelPrompt {

    private static int answer;

    public static void open() {
        answer = 0;
    }

    public static void keyPressed(int key, int type) {
        if (type == 3) {
            answer = GameCanvas.isLeftSoftKey(key) ? 1 : 2;
        } else if (type == 0 && GameCanvas.translateKey(key) == 53) {
            answer = 1;
        }
    }

    public static int update(int dt) {
        int result = answer;
        answer = 0;
        if (result == 1) {
            MenuPanel.openUrl(BaseCanvas.channelLink.getUrl());
        }
        return result;
    }

    /**
     * The channel URL: string 5, the distributor's link list ("!.!" between links, each one
     * replaceable by DCHOC-GMG-n), its first link; null when none is given.
     */
    public String getUrl() {
        String links = GameCanvas.getString(5);
        if (links == null || links.indexOf("!.!") < 0) {
            return links;
        }
        return links.substring(0, links.indexOf("!.!"));
    }
}
