/*
 * Wraps a HexApiService so every query result passes through one place before it reaches the
 * caller's listener. Single results are passed on unchanged. When a multi-result response
 * succeeds, any entry keyed "PushNotification" or "UpdateStatus" triggers an HTTP call to a server
 * script and is removed; if exactly one entry then remains, it is also delivered as a single
 * result. A failed multi-result response is reported back to the database from a background
 * thread, and the remaining map goes on to the listener whenever one is set.
 */
package com.valtavel.cipl.Services;

import android.content.Context;
import android.util.Log;

import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.HexApiService;
import com.valtavel.hextools.Api.HexHttpService;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ApiService implements HexApiService.Listener {

    /**
     * Request code for this instance's own error-log submissions. onMultipleDBResult checks it so
     * that a failed log submission is not logged again, which would otherwise repeat for as long
     * as submissions keep failing.
     */
    int REQUEST_SUBMIT_ERROR = Information.getUniqueID();
    HexApiService hexApiService;
    Listener listener;
    Context context;

    public interface Listener {
        void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module);
        void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module);
    }


    /**
     * Registers itself with HexApiService instead of the caller, so results reach the caller only
     * through the forwarding below.
     */
    public ApiService(Context context, Listener listener) {
        this.listener = listener;
        this.context = context;
        hexApiService = new HexApiService(context, this);
    }

    public HexApiService getApi() {
        return hexApiService;
    }


    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        if (listener != null)
            listener.OnDBResult(result, requestCode, queryResult, MSG, module);
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        if (queryResult.getErrorCode().get() == 0) {
            if (allResults.get("PushNotification") != null || allResults.get("UpdateStatus") != null) {
                if (allResults.get("PushNotification") != null) {
                    fireNotificationUrl();
                    allResults.remove("PushNotification");
                }

                if (allResults.get("UpdateStatus") != null) {
                    fireStatusUrl();
                    allResults.remove("UpdateStatus");
                }
                // Example: a response holding "PushNotification" and "Shift" fires the
                // notification URL and drops that entry, leaving only "Shift", which OnDBResult
                // then receives. The listener still gets onMultipleDBResult with the same
                // one-entry map below.
                if (allResults.size() == 1) {
                    if (listener != null) {
                        ArrayList<String> keys = new ArrayList<>(allResults.keySet());
                        listener.OnDBResult(allResults.get(keys.get(0)), requestCode, queryResult, MSG, module);
                    }
                }
            }
        } else if (requestCode != REQUEST_SUBMIT_ERROR) {
            LogError(queryResult);
        }
        // Runs for success and failure alike, and receives the map after the removals above.
        if (listener != null)
            listener.onMultipleDBResult(allResults, requestCode, queryResult, MSG, module);
    }

    @Override
    public void DBCheck(boolean status) {

    }

    /**
     * Created on first use by either fire method and then shared by both.
     */
    HexHttpService httpService;

    public void fireStatusUrl() {
        if (httpService == null)
            httpService = new HexHttpService(context);
        Log.e("Status", "Firing status update");
        String url = SqlString.format("%sstatus.php", Information.getApiPath(context));
        httpService.fireUrl(url, 240000);
    }

    /**
     * Builds a call to the error-log stored procedure from the failed result plus the stored user
     * ID and device ID, filling the six %s placeholders in order. It submits the call from a new
     * thread, so the callback returns without waiting for it.
     */
    public void LogError(SQLQueryResult queryResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = queryResult.getQuery();
                String errorMsg = queryResult.getErrMsg();
                String data = "CIPL_Proc_User_ErrorLogs_Submit " +
                        "@UserID='%s'," +
                        "@DeviceID='%s'," +
                        "@SqlErrorCode='%s'," +
                        "@Query='%s'," +
                        "@ErrorMsg='%s'," +
                        "@Errorcode='%s'";
                data = SqlString.format(data,
                        UserInformation.getUserID(context),
                        Information.getAndroidID(context),
                        queryResult.getSqlErrorCode() + "",
                        query,
                        errorMsg,
                        queryResult.getErrorCode().get() + "");

                getApi().execSql(data, REQUEST_SUBMIT_ERROR, "", "", false, false);
            }
        }).start();
    }

    public void fireNotificationUrl() {
        if (httpService == null)
            httpService = new HexHttpService(context);
        Log.e("PushNotification", "Firing Push Notification");
        // Passes the configured database name as the dbname query parameter.
        String url = SqlString.format("%spushnotifyv3.php?dbname=%s", Information.getApiPath(context), Information.getDB(context));
        httpService.fireUrl(url, 240000);
    }



}
