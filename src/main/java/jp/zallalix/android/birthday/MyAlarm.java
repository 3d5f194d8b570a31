/*
 * Schedules and cancels exact wake-up alarms that send a broadcast to AlarmBroadcastReceiver, one
 * alarm for each integer request code.
 */
package jp.zallalix.android.birthday;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class MyAlarm {

    Context context;

    public MyAlarm(Context context){
        this.context = context;
    }



    /**
     * Returns true whether or not an alarm is set, because a time earlier than now is skipped.
     */
    public boolean alarmSetup(long cal, int myID, int kindID){

        //値は今日の日付より未来が望ましい
        Date date =  new Date();
        long nowtimeInMillis = date.getTime();

        //比較
        if(nowtimeInMillis > cal){
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cal);

        // Calendar months are zero-based, so March is logged as 2.
        Log.d("TEST", String.format("%d/%d/%d %d:%d id:%d kind:%d",calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),myID,kindID));


        Log.d("TEST", "myID: " + Integer.toString(myID));
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra("kind_id",kindID);
        intent.putExtra("extra_int",myID);


        // myID is the request code. FLAG_UPDATE_CURRENT reuses a matching pending intent with the
        // new extras, and setExact on that intent replaces any time set earlier.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, myID, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null){
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingIntent);
        }

        return true;
    }


    public void alarmCancel(int myID){
        // Extras are left out because pending-intent matching ignores them, so the same receiver
        // and request code find the intent that alarmSetup made.
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, myID, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null){
            alarmManager.cancel(pendingIntent);
        }
    }



}
