// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: GETs a URL in the background; with a listener set, hands the reply's result sets to it on the main thread.
package com.valtavel.hextools.Api;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HexHttpService {

    public interface Listener {
        /** Not called here: the app's only implementation is empty. */
        void onHttpResult(ColumnWiseResultHashMap result, int identifier, int errorCode, String errorMessage);

        /** Every result set of the reply by name; errorCode 0 means OK. */
        void onMultipleHttpResult(HashMap<String, ColumnWiseResultHashMap> resultSets, int errorCode, int identifier, String errorMessage);
    }

    private Listener listener;

    public HexHttpService(Context context) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void fireUrl(String url, int timeoutMs) {
        fireUrl(url, timeoutMs, 0);
    }

    public void fireUrl(String url, int timeoutMs, int identifier) {
        new Thread(() -> {
            OkHttpClient client = HexApiService.CLIENT.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();
            HexApiService.Reply reply = HexApiService.Reply.fetch(client, new Request.Builder().url(url).get().build());
            if (listener != null)
                HexApiService.onMainThread(() -> listener.onMultipleHttpResult(reply.sets, reply.errorCode, identifier, reply.errMsg));
        }, "HexHttpService").start();
    }
}
