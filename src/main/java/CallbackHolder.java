/**
 * Wraps a Callback; the public constructor always sets kind 0.
 */
public class CallbackHolder {

    private final int kind;

    private final Object value;

    private CallbackHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public CallbackHolder(Callback callback) {
        this(0, callback);
    }

    public Callback getCallback() {
        return (Callback) value;
    }

}
