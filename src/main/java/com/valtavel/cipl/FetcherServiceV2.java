/*
 * Keeps employee photos current by querying the server through HexApiService in a loop, one reply
 * at a time. firePhotoQuery sends the numeric employee IDs and their revision numbers from
 * UserInformation on a worker thread. OnDBResult then either stores a returned photo and fires the
 * query again, or, on a reply with a "Synced" column, saves the organisation photo version and
 * stops unless the number of numeric IDs changed since the query was sent. The stop flag,
 * errorCount and the static context set in onCreate are shared by these callbacks and threads, and
 * failed replies are retried until the fifth failure stops the service.
 */
package com.valtavel.cipl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.HexApiService;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;

import java.util.LinkedHashMap;

public class FetcherServiceV2 extends Service implements HexApiService.Listener {

    String TAG = "PhotoFetcher";
    private final static int REQUEST_PHOTOS=-99; //Request code for the photo query
    /**
     * Set by a "Stop" intent; firePhotoQuery checks it and stops the service instead of sending
     * another query.
     */
    boolean stop =false;
    HexApiService sqlService;


    @Override
    public void onTaskRemoved(Intent rootIntent) {


        super.onTaskRemoved(rootIntent);
        Log.e("Notif Service Task","Removed");


    }

    @Override
    public boolean stopService(Intent name) {
        started=false;
        Log.e(TAG,"Stop");
        return super.stopService(name);

    }

    public static boolean refresh =true;

    /**
     * Set by onStartCommand and cleared only by the stopService override.
     */
    static boolean started = false;

    /**
     * Application context taken in onCreate, which runs before onStartCommand, so the worker
     * threads can read employee data and save photos.
     */
    static Context context ;

    static ConnectivityManager connManager;

    static WifiManager wifiManager;



    @Override
    public void onCreate() {
        context = getApplicationContext();
        Log.e(TAG,"Created");

        super.onCreate();




    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        started=true;


        // A sticky service restarted by the system receives a null intent; in that case it stops
        // instead of resuming the loop.
        if (intent!=null) {

            if (!(intent.getAction()!=null&&intent.getAction().equalsIgnoreCase("Stop"))) {
                Log.e(TAG,"started");


                stop = false;


                // A fresh HexApiService is made on every start, with this service as its listener,
                // so replies arrive in OnDBResult.
                sqlService = new HexApiService(FetcherServiceV2.this,FetcherServiceV2.this);


                firePhotoQuery();
            } else {

                Log.e(TAG,"Fetcher Service Stopped");

                stop = true;
                stopSelf();
            }

        } else stopSelf();


        return START_STICKY;
    }




    /**
     * Builds two parallel comma lists joined by ";" in the map's iteration order; e.g. IDs "12"
     * rev "3", "abc" rev "1" and "45" rev "0" give "12,45;3,0". With no numeric IDs the result is
     * ";".
     */
    public String getEmpIDRevNoString (){
        String empids="",revnos="";
        for (UserInformation.EmpInfo empInfo:UserInformation.getEmpInfos(getApplicationContext()).getHashMap().values()){

            try {                                                                                                  //Skip non-numeric employee IDs
                Integer.parseInt(empInfo.getEmpID());
            }catch (Exception e){
                continue;
            }

            if (empInfo.getEmpID().length()>0) {
                if (empids.length()==0) {


                    empids += empInfo.getEmpID();
                    revnos+=empInfo.getRevNo();

                }
                else {

                    empids += ","+ empInfo.getEmpID();
                    revnos += ","+empInfo.getRevNo();

                }
            }

        }

        return  empids+";"+revnos;

    }


    public void firePhotoQuery(){


        if (!stop) {



            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        UserInformation.getEmpInfos(context);
                        String idsAndRevNos = getEmpIDRevNoString();


                        if (idsAndRevNos.length() > 0) {

                            // With no numeric IDs the string ";" splits into no elements, so this
                            // index throws and the catch stops the service.
                            String ids = idsAndRevNos.split(";")[0];
                            String revNos = idsAndRevNos.split(";")[1];
                            // The number of IDs sent travels as the label so OnDBResult can
                            // check it after the sync.
                            int count = ids.split(",").length;

                            String query = SqlString.format("CIPL_Proc_User_GetPhotoV2 @EmpIDs='%s',@Vers='%s'",
                                    ids,revNos);

                          // Sends the photo query under REQUEST_PHOTOS, with the ID count as the
                          // label and "SPG" as the module.
                          sqlService.execSql(query, REQUEST_PHOTOS, count + "", "SPG");

                        }
                        else stopSelf();
                    }
                    catch (Exception e){stopSelf();}
                }
            }).start();


    }
        else stopSelf();




        }

     /**
      * Counts failed replies across retries; it returns to 0 only when it reaches 5, not after a
      * successful reply.
      */
     int errorCount =0;

    /**
     * Compares the ID count sent with the query against the current count; e.g. label "3" while
     * four numeric IDs now exist returns true and another query runs.
     */
    public boolean checkForNewEmpID (int count){



        // The limit -1 keeps the empty ID list of ";" (no numeric IDs left) as element 0.
        if (count!=getEmpIDRevNoString().split(";", -1)[0].split(",").length) {

            Log.w(TAG,"New Empids found after sync");
            return true;
        }else {

            Log.w(TAG,"No New Empids found after sync");
            return false;
        }


    }


    @Override
    public void OnDBResult(final ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String label, String module) {


        if (requestCode==REQUEST_PHOTOS){

            if (queryResult.getErrorCode().get()==0){


                if (result.getColumn("Synced")==null) {                                                                  //A photo was returned: store it and ask for the next one

                    // The photo is saved on its own thread, where a failure is only printed, and
                    // the next query is fired without waiting for the save.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {



                            try {

                                UserInformation.setEmpPhoto(context, result.getColumnValue("EmpID", 0), result.getColumnValue("Photo", 0), result.getColumnValue("PhotoVersion", 0));

                            }catch (Exception e){e.printStackTrace();}



                        }
                    }).start();
                    firePhotoQuery();

                }
                else {

                    // A reply with the "Synced" column carries no photo; the organisation photo
                    // version is stored before deciding whether a new round is needed.
                    UserInformation.setOrgPhotoUpdateID(context,result.getColumnValue("OrgPhotoVersion",0));

                    if (checkForNewEmpID(Integer.parseInt(label))){
                        firePhotoQuery();
                    }
                    else stopSelf();

                }
            }
            else {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs on a new thread for each failure; the fifth failure since the last
                        // reset stops the service and sets the count back to 0, while earlier ones
                        // query again.
                        errorCount++;
                        if (errorCount!=5)
                            firePhotoQuery();
                        else {
                            errorCount=0;
                            stopSelf();
                        }

                    }
                }).start();



            }
        }




    }

    /**
     * This service does not use multiple-result replies or DB checks, so both callbacks do
     * nothing.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String label, String module) {

    }

    @Override
    public void DBCheck(boolean status) {

    }
}
