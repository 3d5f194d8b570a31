/*
 * Receives a broadcast, logs its action and re-registers all alarms through
 * MyAlarmManager.cancellAllandRegist. On Android 12 (S) and later this happens only when
 * AlarmManager reports exact alarms may be scheduled; otherwise nothing is scheduled.
 */
package jp.zallalix.android.birthday;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class OtherBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("OtherBroadcastReceiver", "onReceive() action=" + intent.getAction());


		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {

			// Android 12以降は正確なアラームが許可されている場合のみ予約処理を実行
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			if (am.canScheduleExactAlarms() == true )
				new MyAlarmManager().cancellAllandRegist(context);
		}else{
			new MyAlarmManager().cancellAllandRegist(context);
		}
	}
}
