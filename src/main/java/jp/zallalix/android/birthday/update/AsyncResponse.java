/*
 * Callback a background task invokes on its caller once its work has finished.
 */
package jp.zallalix.android.birthday.update;

public interface AsyncResponse {
    void processFinish();
}
