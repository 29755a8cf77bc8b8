/*
 * Handles incoming Parse pushes by showing its own notification that opens SplashScreen, storing a
 * local Notifications record from the payload, and asking MainActivity's profile fragment to
 * refresh when one exists. The payload is the JSON string in the com.parse.Data extra. Its type
 * and data fields become an unread record pinned to the local datastore, and data also becomes the
 * notification text.
 */
package com.alraren.pgclient;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver{
    @Override
    protected void  onPushReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle("Alraren");
        mBuilder.setSmallIcon(R.drawable.cosm_icon_rounded_small);
        mBuilder.setAutoCancel(true);

        // If the type or data field is missing, an exception is thrown before pinInBackground, so
        // no record is stored and the text comes from the alert field instead.
        try {
            JSONObject pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));
            Log.d("PushData", pushData.toString());
            final ParseObject notObject = new ParseObject("Notifications");
            notObject.put("type",pushData.getString("type"));
            notObject.put("read",false);
            notObject.put("data",pushData.getString("data"));
            mBuilder.setContentText(pushData.getString("data"));
            // EAN is optional in the push payload
            if (pushData.has("EAN")){
                notObject.put("EAN",pushData.getString("EAN"));
            }
            notObject.pinInBackground();
        } catch (JSONException e) {
            // Fall back to the plain alert text
            try {
                mBuilder.setContentText(new JSONObject(intent.getStringExtra("com.parse.Data")).getString("alert"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }

        Intent resultIntent = new Intent(context, SplashScreen.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        // Because the tag and id are fixed, each new push replaces the previous notification
        // rather than adding another.
        mNotificationManager.notify("MyTag", 0, mBuilder.build());
        if (MainActivity.fragmentProfile  != null){
            MainActivity.fragmentProfile.refreshFragment();
        }


    }
    /**
     * This does not call super, so only the log line runs when Parse reports an open.
     */
    @Override
    public void onPushOpen(Context context, Intent intent) {
        Log.e("Push", "Clicked");
    }

}
