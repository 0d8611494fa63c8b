/**
 * One moving body of a mini-game (player, ghost, coin, pin, hazard): position, velocity, state
 * and the time it was entered, sprite id, kind and hit box.
 */
public class BallState {

    private int x;

    private int y;

    private int velX;

    private int velY;

    private int state;

    private int stateTime;

    private int spriteId;

    private int kind;

    private int offsetX;

    private int offsetY;

    private int width;

    private int height;

    public int getX() { return x; }

    public void setX(int v) { x = v; }

    public int getY() { return y; }

    public void setY(int v) { y = v; }

    public int getVelX() { return velX; }

    public void setVelX(int v) { velX = v; }

    public int getVelY() { return velY; }

    public void setVelY(int v) { velY = v; }

    public int getState() { return state; }

    public void setState(int v) { state = v; }

    /** Time the state was entered (or any time the screen keeps with it). */
    public int getTime() { return stateTime; }

    public void setTime(int v) { stateTime = v; }

    public int getSpriteId() { return spriteId; }

    public void setSpriteId(int v) { spriteId = v; }

    public int getKind() { return kind; }

    public void setKind(int v) { kind = v; }

    public int getOffsetX() { return offsetX; }

    public void setOffsetX(int v) { offsetX = v; }

    public int getOffsetY() { return offsetY; }

    public void setOffsetY(int v) { offsetY = v; }

    public int getWidth() { return width; }

    public void setWidth(int v) { width = v; }

    public int getHeight() { return height; }

    public void setHeight(int v) { height = v; }

}
