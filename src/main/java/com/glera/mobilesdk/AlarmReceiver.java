/*
 * Supplies the notification icons for the alarm receiver that NotificationBridge schedules: both
 * the large and the small icon use the same drawable.
 */
package com.glera.mobilesdk;

import app.notifications.NotificationAlarmReceiver;

/**
 * Posts the notifications that NotificationBridge schedules, with the app's icon.
 */
public class AlarmReceiver extends NotificationAlarmReceiver {

    @Override
    protected int getLargeIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    protected int getSmallIconRes() {
        return R.drawable.ic_notification;
    }
}
