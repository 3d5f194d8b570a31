/*
 * Handles an alarm broadcast by turning it into a birthday notification. The intent's extra_int
 * selects the birthday record and kind_id selects the wording; when no record matches, nothing is
 * shown. The title and body are assembled from string resources. A rolling id kept in the mydata
 * preferences keeps successive notifications apart, and tapping one opens MainActivity.
 */
package jp.zallalix.android.birthday;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static long alarmSecondAdd = 50 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        android.util.Log.d("AlarmBroadcastReceiver",
                "onReceive() " + "pid=" + android.os.Process.myPid());

        // Missing extras default to Integer.MAX_VALUE. For extra_int that becomes 83647 after the
        // reduction below, and for kind_id it falls into the default wording.
        int iExtraInt = intent.getIntExtra("extra_int",Integer.MAX_VALUE);
        int iKind_id = intent.getIntExtra("kind_id",Integer.MAX_VALUE);
        Log.d("TEST","extra_int: " +Integer.toString(iExtraInt) );
        Log.d("TEST","kind_id: " + Integer.toString(iKind_id) );

        // Values above 100000 keep only their last five digits, so 100123 becomes 123. Exactly
        // 100000 is left as it is.
        if(iExtraInt > 100000){
            iExtraInt %= 100000;
        }

        MySecondDBAccess mySecondDBAccess = new MySecondDBAccess(context);
        mySecondDBAccess.createCurrentBirthdayArray(false);
        MySecondBirthdayData birthdayData = mySecondDBAccess.birthday(iExtraInt);
        // No matching record means no notification at all.
        if(birthdayData == null) return;

        // 通知に表示するタイトル
        String kindText;
        // Kinds 1 to 4 map to the strings notif_msg1 through notif_msg4. Any other value,
        // including the missing-extra default, uses the literal "birthday".
        switch(iKind_id){
            case 1:
                kindText = context.getString(R.string.notif_msg1);
                break;
            case 2:
                kindText = context.getString(R.string.notif_msg2);
                break;
            case 3:
                kindText = context.getString(R.string.notif_msg3);
                break;
            case 4:
                kindText = context.getString(R.string.notif_msg4);
                break;
            default:
                kindText = "birthday";
                break;
        }
        String strDateFormat = context.getString(R.string.cd_date);
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, locale);
        String title = String.format("%s%s%s%s%s", context.getString(R.string.notif_head), context.getString(R.string.share_birthday), kindText, context.getString(R.string.notif_msg),context.getString(R.string.notif_tail));

        String text;
        // Kind 1 uses the same-day sentence built around share_today. Every other kind names the
        // person first and appends kindText after share_comma.
        if(iKind_id == 1){
            // 当日
            text = String.format("🎂%s%s%s%s%s", context.getString(R.string.share_today), birthdayData.getName(), context.getString(R.string.share_s), context.getString(R.string.share_birthday),
                    context.getString(R.string.share_desu));
        }else{
            text = String.format("🎂%s%s%s%s%s%s", birthdayData.getName(), context.getString(R.string.share_s), context.getString(R.string.share_birthday), context.getString(R.string.share_comma), kindText,
                    context.getString(R.string.share_desu) );
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences("mydata", Context.MODE_PRIVATE);
        // The counter stored under notif_id advances by one for each notification and wraps after
        // 999, so ids cycle through 0 to 999. A stored 999 gives 1000, which resets to 0, and a
        // fresh install starts at 1. After a wrap, a new notification replaces any still-visible
        // one with the same id.
        int notif_id = prefs.getInt("notif_id", 0);
        int add_id = notif_id + 1;
        // 残しておいたidが999を超えていたらリセットする。
        if(add_id > 999) add_id = 0;
        SharedPreferences.Editor editor_add_id = prefs.edit();
        editor_add_id.putInt("notif_id", add_id);
        editor_add_id.apply();
        // アプリ起動用のインテント
        Intent settingIntent = new Intent(context, MainActivity.class);
        settingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 通知タップ時に起動するPendingIntent
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, iExtraInt /*リクエストコード*/, settingIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        // 全通知共通アイコン
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_top );

        // setAutoCancel dismisses the notification when it is tapped. DEFAULT_ALL applies the
        // default sound, vibration and lights.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.channel_id)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_top)
                .setLargeIcon( largeIcon )
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        builder.setContentIntent(settingPendingIntent);
        // Posted under add_id, the counter value just saved, not under the birthday value.
        manager.notify(add_id, builder.build());
    }
}
