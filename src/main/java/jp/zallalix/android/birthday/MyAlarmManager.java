/*
 * Rebuilds the birthday alarms of all current database entries. It first cancels all four request
 * codes of each entry, then schedules new alarms for entries whose notice type is above 0. Each
 * entry gets a birthday alarm for this year and next, at id and id+100000. Advance-notice types
 * also get a notice for the same two years, at id+200000 and id+300000. Birthdays from Feb 29 to
 * Mar 7 take a separate path that chooses dates by whether February has 28 or 29 days. Scheduling
 * stops once the running count of calls passes 64.
 */
package jp.zallalix.android.birthday;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyAlarmManager {


    public void cancellAllandRegist(Context baseContext) {
        MyAlarm myAlarm = new MyAlarm(baseContext);

        MySecondDBAccess dba = new MySecondDBAccess(baseContext);
        List<MySecondBirthdayData> birthlist = dba.createCurrentBirthdayArray(false);

        int myID;
        // Cancelling first clears alarms that the new settings no longer produce, such as an
        // advance notice left over after an entry's type drops to 1.
        for(MySecondBirthdayData data : birthlist){
            myID = data.getId();
            myAlarm.alarmCancel(myID);
            // These offsets match alarmid and noticeid below, and the codes stay distinct only
            // while ids are below 100000, e.g. id 5 uses 5, 100005, 200005 and 300005.
            myAlarm.alarmCancel(100000+myID);
            myAlarm.alarmCancel(200000+myID);
            myAlarm.alarmCancel(300000+myID);
        }

        // alarmset counts every alarmSetup call, including the ones it skips as past. Each loop
        // tests the count only after making a call, so the total can end a little above 64.
        int limitnotice = 64;
        int alarmset = 0;

        long today = new Date().getTime();
        Calendar cal = Calendar.getInstance();

        for(MySecondBirthdayData data : birthlist){

            // Checked again for each entry so that no new entry starts once the limit was passed
            // inside the previous one.
            if(alarmset > limitnotice){
                break;
            }

            long birthnum = data.getBirthnum();

            // cal is shared by all entries, so it is reset to now before the current year is read.
            // The later cal.set calls zero the seconds but keep the milliseconds from this reset.
            cal.setTimeInMillis(today);
            int nowyear = cal.get(Calendar.YEAR);

            // Entries of type 0 or below only had their alarms cancelled above, and nothing new is
            // scheduled for them.
            if (data.getNotiftype() > 0) {

                // 日付の設定
                int alarmid[] = {0, 100000};
                int noticeid[] = {200000, 300000};

                int year;
                // The stored month is one-based and Calendar's is zero-based, so a stored 3
                // becomes Calendar.MARCH, which is 2.
                int month = (int) data.getBirth_month() - 1;
                int day = (int) data.getBirth_day();
                int hour = (int) data.getNotiftime_h();
                int minute = (int) data.getNotiftime_m();

                //予約通知の際に使用する
                long noticetime = 0;
                // days before Feb 29 for the advance notice of a Feb 29 birthday
                int daysBefore = 0;

                // The branches read birthnum as month and day digits, e.g. 229 for Feb 29 and 305
                // for Mar 5. Counting back a week from these dates crosses the end of February, so
                // the notice dates depend on whether February has 28 or 29 days.
                if(birthnum >= 229 && birthnum <= 307) { // 閏年
                    if(birthnum == 229) {
                        // daysBefore is the number of days the Feb 29 notice comes before Feb
                        // 29. Notice type 2 keeps this 1.
                        daysBefore = 1;
                        year = nowyear;
                        for (int j = 0; j < 2; j++) {
                            // Here a year is leap when divisible by 4 and not by 100. In other
                            // years the Feb 29 birthday rings on Mar 1 instead.
                            if (year % 4 != 0 || year % 100 == 0) {
                                cal.set(year, Calendar.MARCH, 1, hour, minute, 0);
                            } else {
                                cal.set(year, Calendar.FEBRUARY, 29, hour, minute, 0);
                            }
                            // Kind 1 marks the birthday alarm itself. The second pass schedules
                            // next year, so a future alarm remains after this year's time has
                            // passed and alarmSetup has skipped it.
                            myAlarm.alarmSetup(cal.getTimeInMillis(), data.getId() + alarmid[j], 1);
                            alarmset++;
                            if(alarmset > limitnotice){
                                break;
                            }
                            year++;
                        }
                    }else{
                        year = nowyear;
                        daysBefore = 1;
                        for (int j = 0; j < 2; j++) {
                            // Mar 1 to Mar 7 exist in every year, so these birthday alarms need no
                            // leap-year handling.
                            cal.set(year, month, day, hour, minute, 0);
                            myAlarm.alarmSetup(cal.getTimeInMillis(), data.getId() + alarmid[j],1);

                            alarmset++;
                            if(alarmset > limitnotice){
                                break;
                            }

                            year++;
                        }
                    }

                    // Type 2 leaves daysBefore at 1, set above. 3 and 4 set it to 2 and 7.
                    switch ((int)data.getNotiftype()){
                        case 2:
                            noticetime = TimeUnit.DAYS.toMillis(1);
                            break;
                        case 3:
                            noticetime = TimeUnit.DAYS.toMillis(2);
                            daysBefore = 2;
                            break;
                        case 4:
                            noticetime = TimeUnit.DAYS.toMillis(7);
                            daysBefore = 7;
                            break;
                        default:
                            daysBefore = 0;
                            break;
                    }

                    // Type 1 gets only the birthday alarm, and higher types add a notice on the
                    // dates chosen below.
                    if (data.getNotiftype() > 1) {
                        // Counting back from Feb 29 in leap years and from Mar 1 in others gives
                        // the same date: Feb 28 for type 2, Feb 27 for type 3 and Feb 22 for type
                        // 4.
                        if(birthnum == 229) {
                            year = nowyear;
                            for (int j = 0; j < 2; j++) {
                                // Because daysBefore is at least 1, the day is at most 28 and
                                // exists in every year; type 4 gives Feb 22.
                                cal.set(year, Calendar.FEBRUARY, 29 - daysBefore, hour, minute, 0);
                                myAlarm.alarmSetup(cal.getTimeInMillis(), data.getId() + noticeid[j], (int) data.getNotiftype());

                                alarmset++;
                                if(alarmset > limitnotice){
                                    break;
                                }
                                year++;
                            }
                        }else if(birthnum == 301){
                            year = nowyear;
                            for (int j = 0; j < 2; j++) {
                                // These dates count back from Mar 1 by calendar days, so type 4
                                // gives Feb 22 when February has 28 days and Feb 23 when it has
                                // 29. The default case covers type 2 and any other type above 1.
                                if (year % 4 != 0 || year % 100 == 0) {
                                    switch ((int)data.getNotiftype()){
                                        case 3:
                                            cal.set(year, Calendar.FEBRUARY, 27, hour, minute, 0);
                                            break;
                                        case 4:
                                            cal.set(year, Calendar.FEBRUARY, 22, hour, minute, 0);
                                            break;
                                        default:
                                            cal.set(year, Calendar.FEBRUARY, 28, hour, minute, 0);
                                            break;
                                    }
                                } else {
                                    switch ((int)data.getNotiftype()){
                                        case 3:
                                            cal.set(year, Calendar.FEBRUARY, 28, hour, minute, 0);
                                            break;
                                        case 4:
                                            cal.set(year, Calendar.FEBRUARY, 23, hour, minute, 0);
                                            break;
                                        default:
                                            cal.set(year, Calendar.FEBRUARY, 29, hour, minute, 0);
                                            break;
                                    }
                                }
                                myAlarm.alarmSetup(cal.getTimeInMillis(), data.getId() + noticeid[j], (int) data.getNotiftype());

                                alarmset++;
                                if(alarmset > limitnotice){
                                    break;
                                }
                                year++;
                            }
                        }else if(birthnum == 302){
                            year = nowyear;
                            for (int j = 0; j < 2; j++) {
                                // The same counting from Mar 2: type 2 always lands on Mar 1,
                                // while types 3 and 4 move by a day between common and leap years,
                                // e.g. type 4 gives Feb 23 or Feb 24.
                                if (year % 4 != 0 || year % 100 == 0) {
                                    switch ((int)data.getNotiftype()){
                                        case 3:
                                            cal.set(year, Calendar.FEBRUARY, 28, hour, minute, 0);
                                            break;
                                        case 4:
                                            cal.set(year, Calendar.FEBRUARY, 23, hour, minute, 0);
                                            break;
                                        default:
                                            cal.set(year, Calendar.MARCH, 1, hour, minute, 0);
                                            break;
                                    }
                                } else {
                                    switch ((int)data.getNotiftype()){
                                        case 3:
                                            cal.set(year, Calendar.FEBRUARY, 29, hour, minute, 0);
                                            break;
                                        case 4:
                                            cal.set(year, Calendar.FEBRUARY, 24, hour, minute, 0);
                                            break;
                                        default:
                                            cal.set(year, Calendar.MARCH, 1, hour, minute, 0);
                                            break;
                                    }
                                }
                                myAlarm.alarmSetup(cal.getTimeInMillis(), data.getId() + noticeid[j], (int) data.getNotiftype());

                                alarmset++;
                                if(alarmset > limitnotice){
                                    break;
                                }
                                year++;
                            }
                        }else if(birthnum >= 303) {
                            // Two days before Mar 3 is still Mar 1, so types 2 and 3 can subtract
                            // a fixed number of milliseconds without crossing into February.
                            if (data.getNotiftype() == 2 || data.getNotiftype() == 3) {
                                year = nowyear;
                                for (int j = 0; j < 2; j++) {
                                    cal.set(year, month, day, hour, minute, 0);
                                    myAlarm.alarmSetup(cal.getTimeInMillis() - noticetime, data.getId() + noticeid[j], (int) data.getNotiftype());

                                    alarmset++;
                                    if(alarmset > limitnotice){
                                        break;
                                    }
                                    year++;
                                }
                            } else if (data.getNotiftype() == 4) {
                                year = nowyear;
                                for (int j = 0; j < 2; j++) {
                                    // For type 4 the day is counted 7 days back into February:
                                    // birthnum minus 279 when February has 28 days and minus 278
                                    // when it has 29, e.g. 305 gives Feb 26 or Feb 27.
                                    if (year % 4 != 0 || year % 100 == 0) {
                                        cal.set(year, Calendar.FEBRUARY, ((int)birthnum - 279), hour, minute, 0);
                                        myAlarm.alarmSetup(cal.getTimeInMillis(), data.getId() + noticeid[j], (int) data.getNotiftype());

                                        alarmset++;
                                        if(alarmset > limitnotice){
                                            break;
                                        }
                                        year++;
                                    } else {
                                        cal.set(year, Calendar.FEBRUARY, ((int)birthnum - 278), hour, minute, 0);
                                        myAlarm.alarmSetup(cal.getTimeInMillis(), data.getId() + noticeid[j], (int) data.getNotiftype());

                                        alarmset++;
                                        if(alarmset > limitnotice){
                                            break;
                                        }
                                        year++;
                                    }
                                }
                            }
                        }
                    }


                }else{

                    // All other birthdays fall on the same calendar date every year, so their
                    // notice is just the birthday time minus noticetime.
                    switch ((int)data.getNotiftype()) {
                        case 2: // 1 day
                            noticetime = TimeUnit.DAYS.toMillis(1);
                            break;
                        case 3: // 2 days
                            noticetime = TimeUnit.DAYS.toMillis(2);
                            break;
                        case 4: // 1 week
                            noticetime = TimeUnit.DAYS.toMillis(7);
                            break;
                    }

                    year = nowyear;
                    for (int j = 0; j < 2; j++) {
                        cal.set(year, month, day, hour, minute, 0);
                        myAlarm.alarmSetup(cal.getTimeInMillis(), data.getId() + alarmid[j],1);

                        alarmset++;
                        if(alarmset > limitnotice){
                            break;
                        }

                        year++;
                    }

                    if (data.getNotiftype() > 1) {
                        year = nowyear;
                        for (int j = 0; j < 2; j++) {
                            cal.set(year, month, day, hour, minute, 0);
                            // The notice is the birthday time minus a fixed span, e.g. type 4
                            // fires 7 × 24 hours earlier, and the notice type is passed as its
                            // kind.
                            myAlarm.alarmSetup(cal.getTimeInMillis()-noticetime, data.getId() + noticeid[j], (int)data.getNotiftype());

                            alarmset++;
                            if(alarmset > limitnotice){
                                break;
                            }

                            year++;
                        }
                    }
                }

            }
        }

        // The logged count is the number of alarmSetup calls, including those that were skipped as
        // past.
        Log.d("DEBUG","NotificationCounts : "+alarmset);

    }
}
