/*
 * The application object owns one Wearable GoogleApiClient, connects it at startup and exposes
 * itself through a static instance. Its methods do two things: they send broadcasts that only this
 * package receives, and they push data to the Wearable data layer. Data sends wrap their values in
 * a DataMap for handleDataMapSend. That method runs on a new thread, stamps an increasing id,
 * blocks on putDataItem and reports the result through OnDataMessageSentListener on that worker
 * thread. Message sends go through handleWearMessageSend, which sends to each connected node and
 * calls the listener once per node.
 */
package org.velvalin.nettalktext.application;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.models.MessageItem;
import org.velvalin.nettalktext.utils.delegates.OnDataMessageSentListener;

public class WearApplication extends Application implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{

    /**
     * Set only in onCreate, after init, so getInstance returns null before the application is
     * created.
     */
    private static WearApplication sInstance;

    /**
     * Starts false, and nothing in this class writes it.
     */
    public static boolean sIsRoundInterface                             =       false;

    /**
     * connect() returns before the connection is made. The connection callbacks below are empty,
     * so sends go ahead whatever the state; isConnected is only logged.
     */
    private void init(){
        mDataId             =       0;
        mGoogleApiClient    =       new GoogleApiClient.Builder(this)
                                    .addApi(Wearable.API)
                                    .addConnectionCallbacks(this)
                                    .addOnConnectionFailedListener(this)
                                    .build();

        mGoogleApiClient.connect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        // Assigned after init, so the client already exists by the time other code can reach the
        // instance.
        sInstance       =       this;
    }


    public void broadcastShowIntro(){
        Bundle bundle    =      new Bundle();
        broadcast(bundle, ApplicationIntents.ACTION_INTRO_SHOW);
    }

    public void broadcastProfileMenuInfo(String username){
        Bundle bundle   =   new Bundle();
        bundle.putString(ApplicationIntents.EXTRA_PROFILE_MENU_INFO_USERNAME,username);
        broadcast(bundle,ApplicationIntents.ACTION_PROFILE_MENU_INFO);
    }

    public void broadcastHomeActivityReloadWithData(List<MessageItem> data){
        Bundle bundle   =       new Bundle();
        // The list must be a Serializable implementation such as ArrayList, otherwise this cast
        // throws ClassCastException.
        bundle.putSerializable(ApplicationIntents.EXTRA_HOME_ACTIVITY_RELOAD_DATA,(Serializable) data);
        broadcast(bundle,ApplicationIntents.ACTION_HOME_ACTIVITY_RELOAD);
    }

    public void broadcastChatMessages(List<MessageItem> messages){
        Bundle bundle   =       new Bundle();
        bundle.putSerializable(ApplicationIntents.EXTRA_CHAT_MESSAGE_DATA,(Serializable) messages);
        broadcast(bundle,ApplicationIntents.ACTION_CHAT_MESSAGES_AVAILABLE);
    }

    public void broadcastMessageSentWithStatus(boolean status){
        Bundle bundle   =       new Bundle();
        bundle.putBoolean(ApplicationIntents.EXTRA_CHATS_REPLAY_MESSAGE_SENT_STATUS,status);
        broadcast(bundle,ApplicationIntents.ACTION_CHATS_REPLAY_MESSAGE_SENT);
    }

    /**
     * The Intent has no component; it reaches this app's receivers for the action only.
     */
    private void broadcast(Bundle bundle,String action){
        Intent intent   =       new Intent();
        intent.setAction(action);
        intent.putExtras(bundle);
        // Limiting delivery to this package keeps message lists and usernames away from receivers
        // in other apps.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }


    /**
     * Puts one String under the caller's key and sends it as a data item on the caller's path.
     */
    public void wearSendData(String path,String key,String value,OnDataMessageSentListener listener){
        DataMap     dataMap     =   new DataMap();
        dataMap.putString(key, value);
        handleDataMapSend(path, dataMap, listener);
    }

    public void wearSendStringArrayData(String path,String key,ArrayList<String> value,OnDataMessageSentListener listener){
        DataMap dataMap     =   new DataMap();
        dataMap.putStringArrayList(key,value);
        handleDataMapSend(path,dataMap,listener);
    }

    public void wearSendDataMapArrayData(String path,String key,ArrayList<DataMap> value,OnDataMessageSentListener listener){
        DataMap dataMap     =   new DataMap();
        dataMap.putDataMapArrayList(key,value);
        handleDataMapSend(path,dataMap,listener);
    }



    /**
     * Unlike the other senders, the path and both key names here are fixed, so the caller supplies
     * only the address and the text.
     */
    public void wearSendMessageWithData(String address,String message,OnDataMessageSentListener listener){
        DataMap dataMap     =       new DataMap();
        dataMap.putString("key_chats_replay_send_address",address);
        dataMap.putString("key_chats_replay_send_message",message);
        handleDataMapSend("/path_chats_replay_send_request",dataMap,listener);
    }

    /**
     * Uses the MessageApi instead of a data item. Such messages reach only nodes connected at that
     * moment and are not stored for later delivery.
     */
    public void wearSendMessage(String path,String message,OnDataMessageSentListener listener){
        handleWearMessageSend(path,message,listener);
    }

    public void handleDataMapSend(final String path , final DataMap datamap,final OnDataMessageSentListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d("","############### will send the following path: "+path +" value: " +String.valueOf(datamap) + " google is connected: " +mGoogleApiClient.isConnected());
                // The lock on the application instance gives each concurrent send its own id: the
                // first send gets 1, the next 2. The data layer reports only changed items, so the
                // changing id makes a repeat of the same values on the same path still count as a
                // change. The caller's DataMap is modified, and the listener receives it with
                // id_rev included.
                synchronized (WearApplication.this) {
                    mDataId++;
                    datamap.putInt("id_rev",mDataId);
                }
                // Items are keyed by path, so a put on the same path replaces this node's earlier
                // item at that path.
                PutDataMapRequest putDMR    =   PutDataMapRequest.create(path);
                putDMR.getDataMap().putAll(datamap);
                PutDataRequest request      =   putDMR.asPutDataRequest();
                // await() blocks until the data layer answers, which is why this runs on its own
                // thread and not the main thread.
                DataApi.DataItemResult result       =       Wearable.DataApi.putDataItem(mGoogleApiClient,request).await();
                if(result.getStatus().isSuccess()){
                    Logger.d("","### successfully sent the DataMap message");
                    if(listener!=null){
                        // The listener runs on this worker thread. The second argument, false,
                        // marks the result as a data item, not a message.
                        listener.onDataMessageSent(true,false,datamap,path);
                    }
                }else{
                    Logger.d("","### ERROR: failed to send DataMap");
                    if(listener!=null){
                        listener.onDataMessageSent(false,false,datamap,path);
                    }
                }
            }
        }).start();
    }

    public void handleWearMessageSend(final String path,final String message,final OnDataMessageSentListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {

                Logger.d("","############# will send the following message with path: "+path +" message: "+message);
                // If no nodes are connected, the loop body never runs and the listener is never
                // called.
                NodeApi.GetConnectedNodesResult nodes       =       Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                for(Node node:nodes.getNodes()){
                    MessageApi.SendMessageResult result     =
                            Wearable.MessageApi.sendMessage(mGoogleApiClient,node.getId(),path,message.getBytes()).await();

                    if(result.getStatus().isSuccess()){
                        Logger.d("","### Successfully sent the message: {"+message+"} sent to: "+node.getDisplayName());

                        if(listener!=null){
                            // Called once per node, with true marking a message, so two connected
                            // nodes produce two callbacks that may disagree on success.
                            listener.onDataMessageSent(true,true,message,path);
                        }
                    }else{
                        Logger.d("","### ERROR: failed to send Message");

                        if(listener!=null){
                            listener.onDataMessageSent(false,true,message,path);
                        }
                    }
                }
            }
        }).start();
    }



    /*****************************
     *                           *
     *      API CONNECTION       *
     *                           *
     *****************************/
    private                                 GoogleApiClient     mGoogleApiClient;
    /**
     * Starts at 0 in init; it is only changed while holding the lock on this instance.
     */
    private                                 int                 mDataId;


    /**
     * Left empty, so connection changes and failures have no effect beyond what GoogleApiClient
     * does itself.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public static WearApplication getInstance() {
        return sInstance;
    }
}
