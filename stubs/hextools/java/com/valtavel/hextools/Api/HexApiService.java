// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: sends a procedure call to {ApiPath}hexapi.php in the background and hands the named result sets to a listener on the main thread.
package com.valtavel.hextools.Api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.valtavel.hextools.Information.Information;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HexApiService {

    public interface Listener {
        /** The reply's result set when it holds exactly one; on a failure an empty map. */
        void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String label, String module);

        /** Every result set of the reply by name, in reply order; on a failure an empty map. */
        void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String label, String module);

        void DBCheck(boolean status);
    }

    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();

    private final Context context;
    private final Listener listener;

    public HexApiService(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void execSql(String sql, int requestCode, String label, String module) {
        execSql(null, sql, requestCode, label, module);
    }

    /** The two flags (e.g. whether to show errors) change nothing here. */
    public void execSql(String sql, int requestCode, String label, String module, boolean flag1, boolean flag2) {
        execSql(null, sql, requestCode, label, module);
    }

    /** The bytes of file stand for the token $%$File$%$ in sql. */
    public void execSql(byte[] file, String sql, int requestCode, String label, String module) {
        new Thread(() -> {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("db", Information.getDB(context))
                    .addFormDataPart("sql", sql);
            if (file != null)
                body.addFormDataPart("file", "file", RequestBody.create(file, MediaType.get("application/octet-stream")));
            Request request = new Request.Builder()
                    .url(Information.getApiPath(context) + "hexapi.php")
                    .post(body.build())
                    .build();
            deliver(Reply.fetch(CLIENT, request), sql, requestCode, label, module);
        }, "HexApiService").start();
    }

    private void deliver(Reply reply, String sql, int requestCode, String label, String module) {
        SQLQueryResult result = new SQLQueryResult(reply.errorCode, reply.sqlErrorCode, reply.errMsg, sql);
        onMainThread(() -> {
            if (reply.errorCode != 0)
                listener.OnDBResult(new ColumnWiseResultHashMap(), requestCode, result, label, module);
            else if (reply.sets.size() == 1)
                listener.OnDBResult(reply.sets.values().iterator().next(), requestCode, result, label, module);
            listener.onMultipleDBResult(reply.sets, requestCode, result, label, module);
        });
    }

    static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A parsed reply: {"ErrorCode":0,"SqlErrorCode":0,"ErrMsg":"","Sets":[{"Name":..,"Columns":[..],"Rows":[[..],..]},..]}; no sets on a failure. */
    static final class Reply {
        int errorCode;
        int sqlErrorCode;
        String errMsg;
        LinkedHashMap<String, ColumnWiseResultHashMap> sets = new LinkedHashMap<>();

        static Reply failure(String message) {
            Reply reply = new Reply();
            reply.errorCode = -1;
            reply.errMsg = message;
            return reply;
        }

        /** Runs the request on this thread; a failed call or an unreadable reply gives error -1. */
        static Reply fetch(OkHttpClient client, Request request) {
            try (Response response = client.newCall(request).execute()) {
                if (response.code() != 200) return failure("HTTP " + response.code() + " " + response.message());
                return parse(response.body().string());
            } catch (Exception e) {
                return failure(String.valueOf(e.getMessage()));
            }
        }

        static Reply parse(String json) {
            Wire wire = new Gson().fromJson(json, Wire.class);
            Reply reply = new Reply();
            reply.errorCode = wire.ErrorCode;
            reply.sqlErrorCode = wire.SqlErrorCode;
            reply.errMsg = wire.ErrMsg;
            for (WireSet set : wire.Sets) {
                ColumnWiseResultHashMap map = new ColumnWiseResultHashMap();
                for (int c = 0; c < set.Columns.size(); c++) {
                    ResultColumn column = new ResultColumn(set.Columns.get(c));
                    for (List<String> row : set.Rows) column.addValueToArray(row.get(c));
                    map.addResultColumn(column);
                }
                reply.sets.put(set.Name, map);
            }
            return reply;
        }
    }

    private static final class Wire {
        int ErrorCode;
        int SqlErrorCode;
        String ErrMsg;
        List<WireSet> Sets;
    }

    private static final class WireSet {
        String Name;
        List<String> Columns;
        List<List<String>> Rows;
    }
}
