/*
 * Shows a support screen whose button opens an email app with the support address, a localized
 * subject and a body prefilled by appInfoString. When no app can handle the mail intent, a dialog
 * reports that instead.
 */
package jp.zallalix.android.birthday;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SupportActivity extends AppCompatActivity {


    //メール送信
    void openEmail() {
        String to = "support@app.example";
        String[] adress = {to  };
        // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps, and recipients go
        // in EXTRA_EMAIL as an array.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, adress);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_mail_title));
        intent.putExtra(Intent.EXTRA_TEXT, appInfoString());
        // resolveActivity returns null when no app handles the intent, a case in which
        // startActivity would throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            // メールアプリが見つからない場合の処理
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.support_nomail))
                    .setNegativeButton(getString(R.string.Cancel),null)
                    .show();
        }
    }

    //端末情報取得
    String appInfoString() {
        // The mail body is prefilled with version, SDK level and device model above a separator
        // for the user's message.
        String appInfomation = "";
        //バージョン
        appInfomation = appInfomation + "+ Information +\n";
        // The version name comes from the generated BuildConfig of this build.
        appInfomation = appInfomation + "version: " + BuildConfig.VERSION_NAME + "\n";
        //SDKバージョン
        appInfomation = appInfomation + "sdk: " + Build.VERSION.SDK_INT + "\n";
        //デバイス
        appInfomation = appInfomation + "device: " + Build.MODEL + "\n";
        //区切り線
        appInfomation = appInfomation + "-----------------------" + "\n\n";
        //戻り値
        return appInfomation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // The button's only action is openEmail.
        findViewById(R.id.buttonEmail).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmail();
            }
        });
    }
}
