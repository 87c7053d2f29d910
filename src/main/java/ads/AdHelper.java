package ads;

public class AdHelper {

    /** Told when the lock screen closes (the fake crash view's OK pressed). */
    public interface AdListener2 {
        void onClosed(boolean closed);
    }
}
