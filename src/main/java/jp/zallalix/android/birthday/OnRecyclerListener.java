/*
 * Callback contract for taps and long presses on a list item view at a position.
 */
package jp.zallalix.android.birthday;

import android.view.View;

public interface OnRecyclerListener {
    public void onRecyclerClicked(View view, int position);
    public void onRecyclerLongClicked(View view, int position);
}
