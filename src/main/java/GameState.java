/**
 * The host's current state (GameController's state numbers: 26 splash, 0-25 menus, 34 in game,
 * ...). The host keeps it current; GameCanvas.keyPressed reads it to drop FIRE in state 7.
 */
public class GameState {

    public static int state = -1;
}
