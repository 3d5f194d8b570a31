package jp.zallalix.android.birthday.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.GridView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import jp.zallalix.android.birthday.R;

/**
 * Icon or photo choice for one record. Returns RESULT_OK with "iconfile" = "" and "iconname" = the
 * icon's drawable name, or "iconfile" = the name of the photo saved in the files directory.
 */
public class BGSelectActivity extends AppCompatActivity {

    private int dataNumber = -1;

    ActivityResultLauncher<String> photoLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::savePhoto);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bgselect);
        setResult(RESULT_CANCELED);

        dataNumber = getIntent().getIntExtra("datanumber", -1);

        BGGridArrayAdapter adapter = new BGGridArrayAdapter(this, R.layout.bgselect_item);
        GridView gridView = findViewById(R.id.gridIcons);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("iconfile", "");
            data.putExtra("iconname", adapter.iconname(position));
            setResult(RESULT_OK, data);
            finish();
        });

        findViewById(R.id.buttonPhoto).setOnClickListener(v -> photoLauncher.launch("image/*"));
    }

    /**
     * The picked photo is written as PNG into the files directory, where the settings screen reads
     * and then deletes it. A photo that cannot be read leaves this screen open.
     */
    private void savePhoto(Uri uri) {
        if (uri == null) {
            return;
        }
        String fileName = "bgselect" + dataNumber + ".png";
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return;
            }
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fileName))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            Log.e("BGSelectActivity", e.toString());
            return;
        }
        Intent data = new Intent();
        data.putExtra("iconfile", fileName);
        setResult(RESULT_OK, data);
        finish();
    }
}
