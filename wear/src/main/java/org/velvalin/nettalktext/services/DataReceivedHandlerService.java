/*
 * Routes data arriving from the paired device to handlers that turn DataMap payloads into app
 * models and rebroadcast them through WearApplication for the open screens. handleIncomingData
 * maps each known path to an int tag and then calls the matching handler; an unknown path matches
 * nothing and is ignored. Any exception thrown while routing or handling is caught and logged, so
 * one bad payload does not end the caller. Message lists from the home and chat paths both go
 * through datamapToMessageItem.
 */
package org.velvalin.nettalktext.services;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.application.WearApplication;
import org.velvalin.nettalktext.models.MessageItem;
import org.velvalin.nettalktext.screens.ScreenIntro;

public class DataReceivedHandlerService extends BaseService {

    public DataReceivedHandlerService(Context context) {
        super(context);
    }

    public void handleIncomingData(String path, DataMap data) {

        Logger.d("", "###### --- wear ---###### handling path: " + path + " data: " + data);

        // -1 matches no case in the second switch, so an unmatched path leads to no handler call.
        int tag = -1;

        try {
            // A null path makes the string switch throw a NullPointerException, which the catch
            // below logs.
            switch (path) {
                case "/path_home_activity_reload_data_received":
                    tag = 0;
                    break;

                case "/path_profile_menu_info_response":
                    tag = 1;
                    break;

                case "/path_chats_messages_response":
                    tag = 2;
                    break;

                case "/path_chats_replay_send_response":
                    tag = 3;
                    break;

                case "/path_intro_show":
                    tag = 4;
                    break;
            }

            switch (tag) {
                case 0:
                    handleHomeActivityReloadData(data);
                    break;

                case 1:
                    handleProfileMenuInfo(data);
                    break;

                case 2:
                    handleChatsMessages(data);
                    break;

                case 3:
                    handleMessageSent(data);
                    break;

                case 4:
                    handleIntroRequest();
                    break;
            }

        } catch (Exception ex) {
            Logger.d("", "#### oops.... unable to handle incoming data: " + ex.getMessage());
        }
    }

    public void handleIncomingMessage(String path, String message) {

        Logger.d("", "###### --- wear ---###### handling path: " + path + " message: " + message);

        try {

            switch (path) {

            }

        } catch (Exception ex) {
            Logger.d("", "#### oops.... unable to handle incoming message: " + ex.getMessage());
        }
    }

    private void handleHomeActivityReloadData(DataMap data) {

        // If the list key is missing, no broadcast is sent at all.
        if (data != null && data.containsKey("key_home_activity_list_data")) {

            List<DataMap> dataMaps = data.getDataMapArrayList("key_home_activity_list_data");

            List<MessageItem> recent = new ArrayList<>();

            // A null or empty list still broadcasts, with an empty list, so the receiver can show
            // its empty state.
            if (dataMaps != null && dataMaps.size() > 0) {
                for (DataMap d : dataMaps) {
                    recent.add(datamapToMessageItem(d));
                }
            }

            WearApplication.getInstance().broadcastHomeActivityReloadWithData(recent);
        }
    }

    private void handleProfileMenuInfo(DataMap data) {

        if (data != null && data.containsKey("key_profile_menu_info_username")) {

            String userName = data.getString("key_profile_menu_info_username");

            ((WearApplication) mContext.getApplicationContext())
                    .broadcastProfileMenuInfo(userName);
        }
    }

    public void handleChatsMessages(DataMap data) {

        if (data != null && data.containsKey("key_chats_messages_data")) {

            // Same pattern as the home reload: a missing key sends nothing, while an empty list is
            // still broadcast.
            List<DataMap> dataMaps = data.getDataMapArrayList("key_chats_messages_data");

            List<MessageItem> items = new ArrayList<>();

            if (dataMaps != null && dataMaps.size() > 0) {
                for (DataMap obj : dataMaps) {
                    items.add(datamapToMessageItem(obj));
                }
            }

            WearApplication.getInstance().broadcastChatMessages(items);
        }
    }

    private void handleMessageSent(DataMap data) {

        // Starts as false, so a missing status or null data is reported as a failed send, and a
        // broadcast goes out every time.
        boolean isSuccess = false;

        if (data != null && data.containsKey("key_chats_replay_send_status")) {
            isSuccess = data.getBoolean("key_chats_replay_send_status");
        }

        WearApplication.getInstance().broadcastMessageSentWithStatus(isSuccess);
    }

    public void handleIntroRequest() {

        Intent intent = new Intent(WearApplication.getInstance(), ScreenIntro.class);
        // The activity is started from the application object rather than an activity, which
        // Android requires FLAG_ACTIVITY_NEW_TASK for.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WearApplication.getInstance().startActivity(intent);

        WearApplication.getInstance().broadcastShowIntro();
    }

    /**
     * Copies only the keys that are present; any absent key leaves that MessageItem field at its
     * default value.
     */
    private MessageItem datamapToMessageItem(DataMap dataMap) {

        MessageItem message = new MessageItem();

        if (dataMap.containsKey("key_message_name")) {
            message.setName(dataMap.getString("key_message_name"));
        }
        if (dataMap.containsKey("key_message_address")) {
            message.setAddress(dataMap.getString("key_message_address"));
        }
        if (dataMap.containsKey("key_message_text")) {
            message.setMessageText(dataMap.getString("key_message_text"));
        }

        if (dataMap.containsKey("key_message_type")) {
            message.setType(dataMap.getInt("key_message_type"));
        }
        if (dataMap.containsKey("key_message_longitude")) {
            message.setLongitude(dataMap.getDouble("key_message_longitude"));
        }
        if (dataMap.containsKey("key_message_latitude")) {
            message.setLatitude(dataMap.getDouble("key_message_latitude"));
        }
        if (dataMap.containsKey("key_message_folder_name")) {
            message.setFolderName(dataMap.getString("key_message_folder_name"));
        }

        return message;
    }
}
