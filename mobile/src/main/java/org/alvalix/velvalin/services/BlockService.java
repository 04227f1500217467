/*
 * Blocks or unblocks a single address, keeping block records in a local database reached through
 * the block adapter. A caller goes through changeBlockStateForAddress, which looks up the current
 * record and opens a confirmation dialog for the opposite action. Only a tap on the confirm button
 * writes to the database and then notifies the listener. Cancel just dismisses the dialog and
 * leaves the listener uncalled.
 */
package org.alvalix.velvalin.services;

import android.content.Context;
import android.view.View;

import java.util.List;

import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.models.BlockItem;
import org.alvalix.velvalin.utils.delegates.OnActionFinishedListener;
import org.alvalix.velvalin.utils.sqlite.DbAdapterBlock;
import org.velvalin.nettalktext.R;

public class BlockService
{
    private Context mContext;
    private DbAdapterBlock mDbAdapter;


    public BlockService(Context context)
    {
        mContext = context;
        mDbAdapter = new DbAdapterBlock(mContext);
    }

    /**
     * Returns the first record the adapter finds for the address. It returns null when the adapter
     * gives null or an empty list.
     */
    public BlockItem getBlockStateForAddress(String address)
    {
        BlockItem bi = null;
        List<BlockItem> items = mDbAdapter.getBlockForAddress(address);

        if (items != null && items.size() > 0)
            bi = items.get(0);

        return bi;
    }

    /**
     * With a null listener nothing happens and no dialog appears. Otherwise any existing record
     * leads to the unblock dialog, without checking that record's status, and no record leads to
     * the block dialog.
     */
    public void changeBlockStateForAddress(final String address, final OnActionFinishedListener listener)
    {
        if (listener != null)
        {
            final BlockItem bi = getBlockStateForAddress(address);
            if (bi !=  null)
            {
                handleUnblockAddress(address, listener);
            } else
            {
                handleBlockAddress(address, listener);
            }
        }
    }

    /**
     * Passes straight to the adapter and returns its result, with no dialog and no listener call.
     */
    public boolean deleteAll()
    {
        return mDbAdapter.deleteAll();
    }


    private void handleUnblockAddress(final String address,  final OnActionFinishedListener listener)
    {
        CustomDialog.show(true, mContext, mContext.getResources().getString(R.string.string_unblock), mContext.getResources().getString(R.string.string_unblock_conversation_message), mContext.getResources().getString(R.string.string_unblock), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CustomDialog.dismiss();
                // The records are removed before the listener fires. The listener always receives
                // true, because the adapter's result is not looked at.
                mDbAdapter.deleteItemsForAddress(address);
                listener.onActionFinishedListener(true, BlockService.this);
            }
        }, mContext.getResources().getString(R.string.dialog_cancel_label), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CustomDialog.dismiss();
            }
        });
    }




    private void handleBlockAddress(final String address,  final OnActionFinishedListener listener)
    {
        CustomDialog.show(true, mContext, mContext.getResources().getString(R.string.string_block), mContext.getResources().getString(R.string.string_block_conversation_message), mContext.getResources().getString(R.string.string_block), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CustomDialog.dismiss();
                // The new record gets the blocked status and is saved before the listener fires
                // with true. The save result is not looked at.
                BlockItem item = new BlockItem();
                item.setAddress(address);
                item.setBlock(BlockItem.STATUS_BLOCKED);
                mDbAdapter.saveBlock(item);

                listener.onActionFinishedListener(true, BlockService.this);
            }
        }, mContext.getResources().getString(R.string.dialog_cancel_label), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CustomDialog.dismiss();
            }
        });
    }

}
