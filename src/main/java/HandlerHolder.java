/**
 * Holds a Handler in an Object field tagged with kind 0, and casts it back on getHandler.
 */
public class HandlerHolder {

    private final int kind;

    private final Object value;

    private HandlerHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public HandlerHolder(Handler handler) {
        this(0, handler);
    }

    public Handler getHandler() {
        return (Handler) value;
    }

}
