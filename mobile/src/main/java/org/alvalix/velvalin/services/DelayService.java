/*
 * Lets the user pick a per-address send delay of 10, 20 or 30 seconds or none, stored in the delay
 * database, and applies it when sending. With no stored delay, sendMessageWithDelay reports true
 * at once. Otherwise it shows a dialog with a one-second countdown in its title. The listener gets
 * true on timeout or Send, and false on Undo.
 */
package org.alvalix.velvalin.services;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.dialogs.CustomListDialog;
import org.alvalix.velvalin.models.DelayItem;
import org.alvalix.velvalin.utils.delegates.OnActionFinishedListener;
import org.alvalix.velvalin.utils.delegates.OnDelayFinishedListener;
import org.alvalix.velvalin.utils.sqlite.DbAdapterDelay;
import org.velvalin.nettalktext.R;

public class DelayService {

    private DbAdapterDelay mDbAdapter;
    private Context mContext;

    public DelayService(Context context) {
        mContext = context;
        mDbAdapter = new DbAdapterDelay(context);
    }

    public void changeDelayForAddress(final String address, final OnActionFinishedListener listener){
        // With a null listener no dialog is shown.
        if(listener != null){
            String[] stringArray = new String[]{
                    mContext.getResources().getString(R.string.string_delay_10_seconds),
                    mContext.getResources().getString(R.string.string_delay_20_seconds),
                    mContext.getResources().getString(R.string.string_delay_30_seconds),
                    mContext.getResources().getString(R.string.string_none)
            };

            CustomListDialog.show(true,
                    mContext,
                    mContext.getResources().getString(R.string.string_delay),
                    null,
                    stringArray,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            CustomListDialog.dismiss();

                            DelayItem item = new DelayItem();
                            item.setAddress(address);

                            // Positions follow stringArray order; position 3 ("none") falls to
                            // default, which deletes the address's delay rows instead of saving
                            // one.
                            switch (position){
                                case 0:
                                    item.setDelay(10);
                                    break;
                                case 1:
                                    item.setDelay(20);
                                    break;
                                case 2:
                                    item.setDelay(30);
                                    break;
                                default: //NONE
                                    mDbAdapter.deleteItemsForAddress(address);
                                    listener.onActionFinishedListener(true, DelayService.this);
                                    return;
                            }

                            mDbAdapter.saveDelay(item);
                            listener.onActionFinishedListener(true, DelayService.this);
                        }
                    },
                    null);

        }
    }

    public DelayItem getDelayForAddress(String address){
        List<DelayItem> items = mDbAdapter.getDelayForAddress(address);
        // Returns the first stored delay row, or null when none exists.
        return items != null && items.size() > 0 ? items.get(0) : null;
    }

    public void sendMessageWithDelay(final String message, String address, final OnDelayFinishedListener listener){
        // A null listener means nothing happens, not even an immediate send.
        if(listener != null){
            DelayItem item = getDelayForAddress(address);
            if(item == null){
                listener.onDelayFinishedListener(true, this);
            } else {
                // Delay seconds become milliseconds, for example 20 gives 20000.
                final long totalTime = item.getDelay() * 1000;
                final CountDownTimer countDown = new CountDownTimer(totalTime, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Whole seconds left, zero-padded to two digits: 7 shows "07" and 12 shows
                        // "12". The title view is the static one of the dialog shown below.
                        long second = millisUntilFinished / 1000;
                        CustomDialog.title.setText(mContext.getResources().getString(R.string.string_sending_delay_title, second > 9 ? "" + second : "0" + second));
                    }

                    @Override
                    public void onFinish() {
                        CustomDialog.dismiss();
                        listener.onDelayFinishedListener(true, DelayService.this);
                    }
                };

                // The first title shows the stored delay unpadded, and the ticks then replace it.
                CustomDialog.show(false,
                        mContext,
                        mContext.getResources().getString(R.string.string_sending_delay_title, "" + item.getDelay()),
                        message,
                        mContext.getResources().getString(R.string.string_send),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CustomDialog.dismiss();
                                // Cancelling the timer stops onFinish from firing a second
                                // listener callback after the user has chosen.
                                countDown.cancel();

                                listener.onDelayFinishedListener(true, DelayService.this);
                            }
                        },
                        mContext.getResources().getString(R.string.string_undo_send),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CustomDialog.dismiss();
                                countDown.cancel();

                                listener.onDelayFinishedListener(false, DelayService.this);
                            }
                        }
                );

                // The timer starts after the dialog is shown, so the first tick can already update
                // its title.
                countDown.start();
            }
        }
    }

    public boolean deleteAll(){
        return mDbAdapter.deleteAll();
    }
}
