/*
 * Callback contract that forwards a back-button press to an implementer.
 */
package jp.zallalix.android.birthday;

public interface OnBackPressedListener {
    public void onBackPressed();
}
