/*
 * Static entry points that schedule and cancel local notifications through
 * LocalNotificationService, using the current player activity. Dates arrive as "yyyy-MM-dd
 * HH:mm:ss" strings and are turned into a delay in milliseconds from now. Each notification is
 * identified by an integer tag, which is later used to cancel it. Every method catches exceptions
 * and prints them, so a malformed date only logs a stack trace.
 */
import android.util.Log;

import com.tordetix.LocalNotificationService;
import com.unity3d.player.UnityPlayer;

public class LocalNotification
{
    private static String TAG = "LocalNotification";

    // 添加一个本地推送
    public static void addLocalNotification(String date, String messageContent, int tag)
    {
        try {
            // 获得notify的时间
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                                                                            "yyyy-MM-dd HH:mm:ss");
            // Parsed in the device's default time zone. A time already past gives a negative
            // delay, which is passed on unchanged.
            java.util.Date dt = sdf.parse(date);
            long when = dt.getTime();
            LocalNotificationService.sendNotification(
                                                      UnityPlayer.currentActivity, tag, messageContent,
                                                      1, (when - System.currentTimeMillis()));
            Log.e(TAG, "localnotify:" + date + " msg:" + messageContent
                  + " tag:" + tag);

        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    // 添加一个本地推送 每天重复对应的通知
    // intervalForDay为0时为单次通知
    public static void addLocalNotification(String date,
                                            String messageContent, int tag, int intervalForDay)
    {
        try {
            // Zero delegates to the one-shot overload, so no repeat interval is sent.
            if (intervalForDay == 0) {
                addLocalNotification(date, messageContent, tag);
            } else {
                // 获得notify的时间
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                                                                                "yyyy-MM-dd HH:mm:ss");
                java.util.Date dt = sdf.parse(date);
                long when = dt.getTime();
                // Cast to long first so the multiplication runs in 64-bit arithmetic. One day is
                // 86,400,000 ms, so 30 days is 2,592,000,000, which is beyond the int range.
                long interval = (long) intervalForDay * 24 * 60 * 60 * 1000;
                LocalNotificationService.sendNotification(
                                                          UnityPlayer.currentActivity, tag, messageContent,
                                                          1, (when - System.currentTimeMillis()),
                                                          interval);
                Log.e(TAG, "data:" + date + " msg:" + messageContent + " tag:"
                      + tag + " day:" + intervalForDay + " leave:"
                      + (when - System.currentTimeMillis()));
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
    
    // 删除本地推送
    public static void removeLocalNotification(int tag)
    {
        try {
            // Cancels by the same tag that was given when scheduling.
            LocalNotificationService.cancelNotification(
                                                        UnityPlayer.currentActivity, tag);
            Log.e(TAG, "tag:" + tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 删除所有本地通知
    public static void removeAllLocalNotification()
    {
        try {
            LocalNotificationService
            .cancelAllNotifications(UnityPlayer.currentActivity);
            Log.e(TAG, "tag remove all");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
