package org.alvalix.velvalin.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.AvatarItem;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.utils.sqlite.DbAdapterRoster;
import org.jivesoftware.smack.roster.RosterEntry;

/**
 * Keeps the roster and the avatars in the local database.
 */
public class RosterService extends BaseService
{
    private DbAdapterRoster mDbAdapter = null;

    public RosterService(Context pContext)
    {
        super(pContext);

        mDbAdapter = new DbAdapterRoster(mContext);
    }

    /**
     * A null or empty list returns false and leaves the stored roster as it is. Otherwise every
     * stored item is replaced by the given entries. Updates run one at a time (each roster event
     * starts one from its own thread).
     */
    public synchronized boolean updateRoster(List<RosterEntry> pEntries)
    {
        boolean ret = false;

        if (pEntries != null && pEntries.size() != 0)
        {
            Messanger messanger = (Messanger) mContext;

            // replace all existing roster items with the new items
            List<RosterItem> items = new ArrayList<RosterItem>();
            for (RosterEntry next : pEntries)
            {
                items.add(new RosterItem(next.getUser(), next.getName(), 0));
            }
            mDbAdapter.replaceAll(items);

            ret = true;
        }

        return ret;
    }

    /**
     * mContext must be the Messanger application, or the cast throws. All vCards are fetched
     * before the old avatars are deleted. Contacts whose vCard returns null end up with no avatar.
     * Always returns true.
     */
    public boolean updateRosterAvatars()
    {
        Messanger messanger = (Messanger) mContext;

        // retrieve all roster items
        List<String> rosters = getRosterAddresses();
        // avatar list
        List<AvatarItem> avatars = new ArrayList<AvatarItem>();

        // download all avatar data
        for (String next : rosters)
        {
            byte[] avatar = messanger.getVCard(next);

            if (avatar != null)
            {
                avatars.add(new AvatarItem(next, avatar));
            }
        }

        // delete all avatars that we have
        deleteAllAvatars();

        // add new avatars
        for (AvatarItem next : avatars)
        {
            mDbAdapter.saveRosterAvatar(next);
        }

        return true;
    }

    /**
     * The item is ignored; this only refreshes the avatars.
     */
    public void testAdd(RosterItem pItem)
    {
        updateRosterAvatars();
    }

    /**
     * Never returns null; no stored items give an empty list.
     */
    public List<RosterItem> getRoster()
    {
        List<RosterItem> response = mDbAdapter.getRosterItems();

        if (response == null)
        {
            response = new ArrayList<RosterItem>();
        }

        return response;
    }

    private List<String> getRosterAddresses()
    {
        List<String> response = mDbAdapter.getRosterAddresses();

        if (response == null)
        {
            response = new ArrayList<String>();
        }

        return response;
    }

    /**
     * Returns null unless exactly one item matches, so both no match and duplicates give null.
     */
    public RosterItem getItem(String pAddress)
    {
        RosterItem ret = null;

        List<RosterItem> items = mDbAdapter.getRosterForAddress(pAddress);

        if (items != null && items.size() == 1)
        {
            ret = items.get(0);
        }

        return ret;
    }

    public boolean deleteAll()
    {
        return mDbAdapter.deleteAll();
    }

    public boolean deleteAllAvatars()
    {
        return mDbAdapter.deleteAllAvatars();
    }

    public boolean isRosterForAddress(String pBareJid)
    {
        return mDbAdapter.isRosterForAddress(pBareJid);
    }
}
