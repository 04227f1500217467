/*
 * Answers requests from a wearable companion, sorted by path. One data path sends a reply message,
 * and three message paths ask for the home list, a chat history and profile info. Each handler
 * gathers data from the Messanger application (roster, messages, user) and returns the result
 * through that application's wearSend methods. Contact names are resolved through ContactService
 * by phone number or email, and the raw string is used when no contact matches. Unknown paths are
 * ignored, and exceptions are logged and swallowed.
 */
package org.alvalix.velvalin.services;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.Contact;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.Message;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.nettalkcommon.utils.Logger;
import org.jivesoftware.smack.SmackException;

public class DataReceivedHandlerService extends BaseService {

    private ContactService mContactService;

    public DataReceivedHandlerService(Context context) {
        super(context);
        mContactService = ((Messanger) context.getApplicationContext()).getContactService();
    }

    public void handleIncomingData(String path, DataMap data){
        Logger.d("", "###### --- phone ---###### handling path: " + path + " data: " + data);
        try {
            // Only the reply-send path is handled; any other data path does nothing.
            switch (path){
                case "/path_chats_replay_send_request":
                    handleSendMessage(data);
                    break;
            }
        } catch (Exception e){
            Logger.d("", "### oops... unable to handle incoming data ....");
        }
    }

    public void handleIncomingMessage(String path, String message){
        Logger.d("", "###### --- phone ---###### handling path: " + path + " message: " + message);
        try {
            // Paths not listed here fall through with no reply sent to the wearable.
            switch (path){
                case "/path_home_activity_reload_request":
                    handleWearHomeReload();
                    break;
                case "/path_chats_messages_request":
                    handleChatsData(message);
                    break;
                case "/path_profile_menu_info_request":
                    handleProfileMenuInfo();
                    break;
            }
        } catch (Exception e){
            Logger.d("", "#### oops... unable to handle incoming message....");
        }
    }

    private void handleWearHomeReload(){

        Messanger application = (Messanger) mContext.getApplicationContext();

        // Without a device account the wearable gets the intro request instead of roster data.
        if(!new Message(mContext).hasDeviceAccount()){
            application.wearSendIntroRequestData();
        } else {

            ArrayList<DataMap> data = new ArrayList<>();
            List<RosterItem> items = application.fetchRoster();

            for (RosterItem each : items) {
                DataMap eachData = new DataMap();

                List<MessageItem> message = application.fetchLatestMessageForAddress(each.getJid());
                // Text is added only when exactly one latest message comes back; otherwise the key
                // is left out of that entry.
                if (message != null && message.size() == 1) {
                    eachData.putString("key_message_text", message.get(0).getMessageText());
                }

                eachData.putString("key_message_address", each.getJid());
                // The roster display name is passed through contact lookup, so a phone-number
                // display name becomes the matching contact's name when one exists.
                eachData.putString("key_message_name", getContactNameFromAddress(each.getDisplayName()));

                data.add(eachData);
            }

            application.wearSendHomeData(data);
        }
    }

    private void handleProfileMenuInfo(){
        ((Messanger) mContext.getApplicationContext()).wearSendProfileInfo(new User(mContext).getUserName());
    }

    /**
     * The incoming message string is used as the chat address.
     */
    private void handleChatsData(String address){

        ArrayList<DataMap> data = new ArrayList<>();
        Messanger application = (Messanger)mContext.getApplicationContext();
        String name = null;

        List<MessageItem> messages = application.fetchMessagesForAddress(address);
        // The roster entry is looked up only when messages exist; otherwise name stays null and
        // messageToDataMap falls back to each message's address.
        if(messages != null && messages.size() > 0) {
            RosterItem item = application.fetRoster(address);
            name = getContactNameFromAddress(item.getDisplayName());
        }

        if (messages != null) {
            for (MessageItem each : messages) {
                data.add(messageToDataMap(each, name));
            }
        }

        // An empty list is still sent when there are no messages, so the wearable always gets a
        // reply.
        application.wearSendChatsData(data);
    }

    private void handleSendMessage(DataMap data){

        Messanger application = (Messanger)mContext.getApplicationContext();
        boolean status = false;

        // Both keys must be present; otherwise status stays false and only the failure status is
        // sent back.
        if(data != null && data.containsKey("key_chats_replay_send_address") && data.containsKey("key_chats_replay_send_message")){
            try {
                MessageItem message = new MessageItem(MessageItem.MESSAGE_TYPE.TYPE_OUTOING_TEXT);
                message.setAddress(data.getString("key_chats_replay_send_address"));
                message.setMessageText(data.getString("key_chats_replay_send_message"));

                status = application.sendMessage(message, data.getString("key_chats_replay_send_address"), true);

            } catch (SmackException.NotConnectedException e) {
                // When not connected, a reconnect is started but this message is not retried, and
                // false is reported.
                application.reconnect();
            }
        }

        // The send result is always reported, including when the data was missing or invalid.
        application.wearSendMessageSentStatus(status);
    }

    private DataMap messageToDataMap(MessageItem message, String name){
        DataMap each = new DataMap();
        each.putString("key_message_address", message.getAddress());
        // A null name falls back to the message's own address.
        each.putString("key_message_name", name == null ? message.getAddress() : name);
        each.putString("key_message_text", message.getMessageText());
        each.putInt("key_message_type", message.getType());
        each.putDouble("key_message_longitude", message.getLongitude());
        each.putDouble("key_message_latitude", message.getLatitude());
        each.putString("key_message_folder_name", message.getFolderName());

        return each;
    }

    public String getContactNameFromAddress(String address){

        Contact contact;
        // Numeric input is looked up as a phone number and anything else as an email; with no
        // match the input is returned unchanged.
        if(Validator.isNumeric(address)){
            contact = mContactService.getContactByPhoneNumber(address);
        } else {
            contact = mContactService.getContactByEmail(address);
        }

        return contact != null ? contact.getDisplayName() : address;
    }
}
