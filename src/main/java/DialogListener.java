/**
 * What the more-games dialog (DialogPanel) reports to: the MenuPanel that opened it, whose
 * dialogUrls hold the entries' URLs. Choosing entry i opens its URL through
 * MIDlet.platformRequest (MenuPanel.openUrl, which then quits the game); closing the dialog
 * turns the music back on if opening it turned it off (GameCanvas.overlayOpen).
 */
public class DialogListener {

    private final MenuPanel menu;

    public DialogListener(MenuPanel menu) {
        this.menu = menu;
    }

    public void onSelect(int index) {
        MenuPanel.openUrl(menu.dialogUrls[index]);
    }

    public void onClose() {
        if (GameCanvas.overlayOpen) {
            GameCanvas.overlayOpen = false;
            GameController.setMusicOn(true);
        }
    }
}
