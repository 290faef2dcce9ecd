package sync;

/** Told on the main thread that a message sync has ended, and whether it reached the server. */
public interface MessageSyncCallback {
    void onComplete(boolean success);
}
