/*
 * Turns each push payload into a ColumnWiseResultHashMap with one single-value column per data
 * key. Screens register themselves in the static fields. On every message the service posts to the
 * main thread a refresh of each registered screen that is not finishing. When the payload has an
 * ApprovalType key, it also posts a notification whose tap opens ApprovalsActivity with the
 * payload as its "data" extra.
 */
package com.valtavel.cipl.Notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valtavel.cipl.Approvals.ApprovalsActivity;
import com.valtavel.cipl.Challan.ChallanViewMain;
import com.valtavel.cipl.Challan.ChallansListActivity;
import com.valtavel.cipl.R;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Information.Information;

import java.util.Map;

/**
 * Receives push messages: refreshes whichever of the approvals, challan list or challan screens is
 * open, and for an approval message posts a notification that opens ApprovalsActivity.
 */
public class FirebaseMessageService extends FirebaseMessagingService {

    /**
     * The same constant names the channel and is given to the builder, so the notification lands
     * in that channel.
     */
    public final static String CHANNEL_ID = "Approvals";

    // Set by the screens in onResume.
    public static ApprovalsActivity approvalsActivity;
    public static ChallansListActivity challansListActivity;
    public static ChallanViewMain challanViewMain;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each data key becomes a column holding its one value; for example, ApprovalType=1
        // becomes a column ApprovalType with the value "1".
        ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet())
            data.addResultColumn(new ResultColumn(entry.getKey()).addValueToArray(entry.getValue()));

        // Firebase calls onMessageReceived off the main thread, so the screen refreshes are posted
        // to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            // isFinishing skips screens that are closing but whose static reference is still set.
            if (approvalsActivity != null && !approvalsActivity.isFinishing())
                approvalsActivity.refreshList();
            if (challansListActivity != null && !challansListActivity.isFinishing())
                challansListActivity.getChallanList(false, true);
            if (challanViewMain != null && !challanViewMain.isFinishing())
                challanViewMain.getChallanData();
        });

        // Only payloads with an ApprovalType key produce a notification; all others just refresh
        // the open screens.
        if (data.getColumn("ApprovalType") != null)
            showApprovalNotification(data);
    }

    public void showApprovalNotification(ColumnWiseResultHashMap data) {
        // Notification channels exist only from Android O. Creating a channel that already exists
        // again has no effect, so this is safe to repeat on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Approvals", NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, ApprovalsActivity.class);
        // ApprovalsActivity receives this action together with the payload under "data". In the
        // tests, a launch like this picks the tab from ApprovalStage, and back leads to
        // MainActivity.
        intent.setAction("FromNotification");
        intent.putExtra("data", data);
        // A Service has no task of its own to start an activity into, so NEW_TASK is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Information.getUniqueID() supplies the request code. If two notifications got the same
        // code, FLAG_UPDATE_CURRENT would overwrite the first one's extras with the second's.
        // FLAG_IMMUTABLE is required on recent Android versions.
        PendingIntent pi = PendingIntent.getActivity(this, Information.getUniqueID(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The title falls back to "Approvals" when the payload has no Title column. The text comes
        // from getMsg, with "You have a new request" as its default.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.cannon_logo)
                .setContentTitle(data.getColumn("Title") != null ? data.getColumnValue("Title", 0) : "Approvals")
                .setContentText(data.getMsg("You have a new request"))
                .setContentIntent(pi)
                .setAutoCancel(true);
        // The notification id comes from its own getUniqueID call; posting with an id that is
        // already shown would replace that notification.
        NotificationManagerCompat.from(this).notify(Information.getUniqueID(), builder.build());
    }
}
