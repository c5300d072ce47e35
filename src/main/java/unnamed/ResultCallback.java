package unnamed;

/**
 * Receives what a background request reports.
 */
public interface ResultCallback {

    void onResult(int requestType, Object source, String message, Object data);

    void onProgress(int progress);

    void onComplete();
}
