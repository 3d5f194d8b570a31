/*
 * Inflates the about layout and fills its version label.
 */
package jp.zallalix.android.birthday;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app name and the installed version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView textVersion = findViewById(R.id.textVersion);
        // The installed version name fills the string resource's format argument; an unreadable
        // package leaves it empty.
        textVersion.setText(getString(R.string.version, Utils.getVersionName(this)));
    }
}
