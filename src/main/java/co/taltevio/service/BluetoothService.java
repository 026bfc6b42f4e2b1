/*
 * Background service that sends a status request over the shared device link every five seconds
 * and turns a reported hit into a log line, a local broadcast and a notification. onStartCommand
 * takes the voice table and the UpdateCommunication from LaserApplication, installs a
 * ServiceListener on the link and then schedules the poll; replies come back through that
 * listener. A preference flag decides whether a hit raises the full alert or only a broadcast of
 * the voice name. Polling stops when the service is destroyed.
 */
package co.taltevio.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.R;
import co.taltevio.laser.activity.HomeScreenActivity;
import co.taltevio.laser.custom.Constants;
import co.taltevio.laser.custom.LaserHelper;
import co.taltevio.laser.custom.ParseHelper;
import co.taltevio.laser.custom.PreferencesHelper;
import co.taltevio.laser.interfaces.ServiceListener;
import co.taltevio.models.VoicesFromLaser;
import co.taltevio.threads.UpdateCommunication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BluetoothService extends Service {

    public static final String ACTION = "gunAction";
    public static final String GUN_NAME = "gunName";
    public static final String NOTIFICATION_READ = "notfication";
    /**
     * Taken from the application on each start; when it is null, no polling is scheduled and the
     * service stays idle.
     */
    UpdateCommunication communication;
    /**
     * Two-thread scheduler created along with the service; it carries the periodic poll and is
     * shut down in onDestroy.
     */
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    /**
     * Voice table indexed from zero, while the device reports voice numbers from one, so number n
     * is read at index n - 1.
     */
    ArrayList<VoicesFromLaser> voices;

    @Override
    public IBinder onBind(final Intent arg0) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both values are read again on every start command, so the service uses whatever the
        // application holds at that moment.
        voices = ((LaserApplication) getApplication()).getVoices();
        communication = ((LaserApplication) getApplication()).getComm();

        if (communication != null) {
            // The listener must be in place before the first poll, which runs at delay 0, so that
            // the first reply reaches the handler below.
            communication.setServiceListener(createServiceListener());

            // poll the device with the fire command every 5 seconds
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {


                    // Tagged GET_IS_JAMMED, so each reply comes back with that type and is handled
                    // by the matching case in the listener.
                    communication.write(Constants.READ_JAMMER_BLOCKED_STATUS_FROM_CPU.getBytes(),
                            Constants.GET_IS_JAMMED, false, true);

                }
            }, 0, 5, TimeUnit.SECONDS);
        }


        // If the system kills the service it is not restarted; polling resumes only on an explicit
        // start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow cancels the periodic poll and interrupts a write in progress; the executor
        // can't be reused afterwards.
        executor.shutdownNow();
    }

    private ServiceListener createServiceListener() {
        return new ServiceListener() {
            @Override
            public void onResponseRecieved(String response, int responseType) {
                // Only GET_IS_JAMMED replies are handled; every other type falls through the
                // switch and is ignored.
                switch (responseType) {
                    case Constants.GET_IS_JAMMED:
                        // NOTIFICATION_READ defaults to false. Once it is saved as true below,
                        // later hits take the else-if branch and only broadcast a name for as long
                        // as the flag stays true.
                        boolean notificationRead = PreferencesHelper.getBooleanFromPreferences(getApplicationContext(), NOTIFICATION_READ, false);
                        // A reply that contains *t marks a hit; a reply without it does nothing in
                        // either branch.
                        if (response.contains("*t") && !notificationRead) {
                            // ParseHelper derives the displayed gun name from the raw reply and
                            // the voice table.
                            final String gunName = ParseHelper.parseVoices(response, voices);
                            // Logging to the SD card runs on its own thread, so the file I/O does
                            // not hold up this callback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (LaserHelper.isWritingToExternalStorageAvaliable()) {
                                        Calendar c = Calendar.getInstance();
                                        // Logged as day. month. year. followed by the gun name;
                                        // one is added to the month because Calendar months start
                                        // at 0, so March is written as 3.
                                        LaserHelper.writeToSdCard(c.get(Calendar.DAY_OF_MONTH) + ". " + (c.get(Calendar.MONTH) + 1) + ". " + c.get(Calendar.YEAR) + ". Gun name = " + gunName);
                                    }
                                }
                            }).start();
                            // Local broadcast that carries the name under GUN_NAME to in-app
                            // receivers registered for ACTION.
                            Intent intent = new Intent(ACTION);
                            intent.putExtra(GUN_NAME, gunName);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                            // Saved before the notification is posted, so a hit reported by the
                            // next poll takes the broadcast-only branch.
                            PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), true, NOTIFICATION_READ);

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                                    .setSmallIcon(R.drawable.ic_device_access_flash)
                                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                    .setContentTitle(getText(R.string.gunfired))
                                    .setContentText(gunName)
                                    .setAutoCancel(true);

                            // The notification's tap target is HomeScreenActivity.
                            Intent resultIntent = new Intent(getApplicationContext(), HomeScreenActivity.class);

                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

                            // The back stack is built from the activity's declared parents, so
                            // Back from the opened screen follows the normal hierarchy.
                            stackBuilder.addParentStack(HomeScreenActivity.class);

                            stackBuilder.addNextIntent(resultIntent);
                            PendingIntent resultPendingIntent =
                                    stackBuilder.getPendingIntent(
                                            0,
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                    );
                            mBuilder.setContentIntent(resultPendingIntent);
                            NotificationManager mNotificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // Fixed id 0, so a new alert replaces any earlier one that is still
                            // shown.
                            mNotificationManager.notify(0, mBuilder.build());
                        } else if (response.contains("*t")) {
                            // Comma-separated reply whose third field is a one-based voice number;
                            // for example, a,b,3 becomes n = 3, which reads voices.get(2).
                            String[] results = response.split(",");
                            if (results.length > 2) {

                                try {
                                    // A non-numeric third field throws NumberFormatException,
                                    // which is swallowed, so nothing is broadcast and polling
                                    // carries on.
                                    int n = Integer.parseInt(results[2]);
                                    if (voices != null) {

                                        String voice = voices.get(n - 1).getVoiceString();

                                        Intent intent = new Intent(ACTION);
                                        intent.putExtra(GUN_NAME, voice);
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }

                        }
                        break;
                }

            }
        };

    }


}
