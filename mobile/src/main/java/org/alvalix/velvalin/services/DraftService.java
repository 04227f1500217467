/*
 * Stores, reads and deletes one message draft per address through the draft database adapter; each
 * lookup takes the first stored row.
 */
package org.alvalix.velvalin.services;

import android.content.Context;

import java.util.List;

import org.alvalix.velvalin.models.DraftItem;
import org.alvalix.velvalin.utils.sqlite.DbAdapterDraft;

public class DraftService extends BaseService {

    private DbAdapterDraft mDrafAdapter;

    public DraftService(Context context) {
        super(context);
        mDrafAdapter = new DbAdapterDraft(context);
    }

    public DraftItem getDraftForAddress(String address){
        List<DraftItem> item = mDrafAdapter.getDraftForAddress(address);
        // Returns the first stored draft, or null when none exists.
        return item != null && item.size() > 0  ? item.get(0) : null;
    }

    public void deleteDraftForAddress(String address){
        mDrafAdapter.deleteItemsForAddress(address);
    }

    public void setDraftForAddress(String draft, String address){
        mDrafAdapter.saveDraft(new DraftItem(draft, address));
    }

    public boolean isDraftForAddress(String address){
        // True exactly when getDraftForAddress finds a stored row.
        return getDraftForAddress(address) != null;
    }
}
