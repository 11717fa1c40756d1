/*
 * Handles an alarm broadcast by setting logNot in Prefs, posting a reminder notification that
 * opens MainActivity, and then starting MainActivity directly.
 */
package com.oblanex.justdrinkwater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

public class AlarmHandler extends BroadcastReceiver
{
	Context innerContext;
	
	public final static String PREFS = "Prefs";
	
    @Override
    public void onReceive(Context context, Intent intent)
    {    	
        // Stored first because addNotification reads the context from this field.
        innerContext = context;
        
        addNotification();
        
        Intent i = new Intent(context, MainActivity.class);
        // The new-task flag is needed to start an activity from a receiver's context, which is not
        // an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        
    }
    
    private void addNotification() 
    {
    	SharedPreferences prefs = innerContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor preferencesEditor = prefs.edit();
	  
		preferencesEditor.putBoolean("logNot", true);
		preferencesEditor.commit();
    	
        Intent notIntent = new Intent(innerContext, MainActivity.class);
        // With request code 411 and no flags, repeated alarms match the same pending intent.
        PendingIntent pi = PendingIntent.getActivity(innerContext, 411, notIntent,  0);
 
        Notification notification = new NotificationCompat.Builder(innerContext)
            .setTicker("Just Drink Water!")
            .setSmallIcon(R.drawable.ic_launcher)
            .setWhen(System.currentTimeMillis() + 1000)
            .setContentTitle("Just Drink Water")
            .setContentText("Log your water intake.")
            .setContentIntent(pi)
            .build();
 
        NotificationManager notificationManager = (NotificationManager) innerContext.getSystemService(Context.NOTIFICATION_SERVICE);
     
        // The fixed id 411 makes each new reminder replace the previous one instead of stacking.
        notificationManager.notify(411, notification);
        
    }
}
