/*
 * Runs a local search launched from ScreenHome and lists matching chat roster entries and device
 * contacts in a SearchRosterAdapter. The static sSearchType, set by startSearchResultsForQuery,
 * selects the search and the click handling. The query passed in the launch extras is placed in
 * the SearchView and submitted from onCreateOptionsMenu. An ACTION_SEARCH intent arriving through
 * onNewIntent runs the search. Tapping a roster row opens a chat with it. Tapping a contact fades
 * its row out, removes it and sends an invite by SMS or email.
 */
package org.alvalix.velvalin.screens;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.models.Contact;
import org.alvalix.velvalin.models.Email;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.models.PhoneNumber;
import org.alvalix.velvalin.models.RosterItem;
import org.alvalix.velvalin.utils.Formatter;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.adapters.SearchRosterAdapter;
import org.alvalix.velvalin.utils.notifications.EmailNotification;
import org.alvalix.velvalin.utils.notifications.Notification;
import org.alvalix.velvalin.utils.notifications.SMSNotification;
import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

public class ScreenSearchResults extends BaseActivity
{
    /**
     * SEARCH_HOME is the only value, so each switch on the search type has just one case.
     */
    public enum SEARCH_TYPE
    {
        SEARCH_HOME,
    }
    
    private TextView mCount;
    private ListView mListView;
    private SearchView mSearchView;
    
    /**
     * Static so the value set by the static launcher is visible to the new instance; doSearch and
     * the item click both switch on it.
     */
    private static SEARCH_TYPE sSearchType = null;
    
    private Messanger mMessanger;

    @Override
    protected void init()
    {
        mCount = (TextView) findViewById(R.id.screen_search_results_count);
        mListView = (ListView) findViewById(R.id.screen_search_results_listview);
        mMessanger = ((Messanger)getApplication());
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    /**
     * Calls from any context other than ScreenHome return without starting the screen or setting
     * the search type.
     */
    public static void startSearchResultsForQuery(Context context, String query)
    {
        // Searching is only started from the home screen.
        if ( context instanceof ScreenHome )
        {
            sSearchType = SEARCH_TYPE.SEARCH_HOME;
            Bundle bundle = new Bundle();
            bundle.putString("query", query);
            context.startActivity((new Intent(context, ScreenSearchResults.class)).putExtras(bundle));
        }
    }
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_search_results, menu);
        
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) menu.findItem(R.id.menu_search_results_find).getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("query"))
            {
                String query = bundle.getString("query");
                mSearchView.onActionViewExpanded();
                // Passing true submits the query as well as showing it, so the search runs without
                // the user pressing search again.
                mSearchView.setQuery(query,true);
                mSearchView.clearFocus();
            }
        }
        
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstaceState)
    {
        super.onCreate(savedInstaceState);
        setContentView(R.layout.screen_search_results);
        init();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter holds a mix of RosterItem and Contact objects, so the type of the
                // tapped item picks the action.
                Object object = parent.getAdapter().getItem(position);
                
                switch (sSearchType)
                {
                    case SEARCH_HOME:
                        if (object instanceof RosterItem)
                        {
                            RosterItem rosterItem = (RosterItem)object;
                            ScreenChat.startActivityWith(ScreenSearchResults.this, rosterItem.getDisplayName(), rosterItem.getJid(), false, null);
                        }
                        else if (object instanceof Contact) 
                        {
                            final Contact contact = (Contact) object;
                            final AdapterView<?> adapterView = parent;
                            ScreenSearchResults.this.toastMessage("Inviting \"" + contact.getDisplayName()+"\"");
                            Animation animation = AnimationUtils.loadAnimation(ScreenSearchResults.this, R.anim.fade_out);
                            animation.setAnimationListener(new Animation.AnimationListener(){
                                @Override
                                public void onAnimationStart(Animation animation)
                                {}

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {}

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    // The invite goes out and the row is removed only after the
                                    // fade-out ends, for the contact tapped; a row already removed
                                    // by an earlier tap is not invited again.
                                    if (((SearchRosterAdapter)adapterView.getAdapter()).removeItem(contact)) {
                                        ScreenSearchResults.this.handleInviteForContact(contact);
                                        ((SearchRosterAdapter)adapterView.getAdapter()).notifyDataSetChanged();
                                        ScreenSearchResults.this.handleInvitationForContact(contact);
                                    }
                                }
                            });

                            view.startAnimation(animation);
                        }
                        break;
                }
            }
        });
    }
    
    public void onNewIntent(Intent intent)
    {
        setIntent(intent);
        handleIntent(intent);
    }
    
    /**
     * Only ACTION_SEARCH intents are handled; the query is lowercased before searching.
     */
    protected void handleIntent(Intent intent) 
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            mSearchView.setQuery(query, false);
            doSearch(query.toLowerCase());
        }    
    }
    
    /**
     * The search runs on the calling thread between the two progress calls, so the results are
     * already set when the progress is hidden.
     */
    private void doSearch(final String query)
    {
        showProgress(true);
        switch(sSearchType)
        {
            case SEARCH_HOME:
                excecuteHomeSearch(query);
                break;
        }
        showProgress(false);
    }
    
    /**
     * Does nothing for a null or empty query, leaving earlier results in place. A roster entry is
     * added at most once: it matches on its resolved contact name, or failing that on its latest
     * message, checked only when exactly one message comes back. Matching contacts are appended
     * after the roster entries, so the same person can appear as both. For example, "ann" matches
     * "Joanne".
     */
    private void excecuteHomeSearch(String query)
    {
        Logger.d("", "########################## testing:  " + query);
        if ( !Validator.isNullOrEmpty(query) )
        {
            String msg;
            List<Object> resultItems = new ArrayList<Object>();
            String newQuery = query.toLowerCase(Locale.US);
            
            //search roster items
            List<RosterItem> items = mMessanger.fetchRoster();
            if (items != null)
            {
                for (RosterItem each : items)
                {
                    String name = getContactNameFromAddress(each.getDisplayName());
                    if (name.toLowerCase(Locale.US).contains(newQuery))
                    {
                        resultItems.add(each);
                        continue;
                    }
                    
                    List<MessageItem> message = mMessanger.fetchLatestMessageForAddress(each.getJid());
                    if (message != null  && message.size() == 1)
                    {
                       msg = message.get(0).getMessageText();
                       if (msg.toLowerCase(Locale.US).contains(newQuery))
                       {
                           resultItems.add(each);
                       }
                    }
                }
            }
                       
            // search contact items
            List<Contact> contactItems = mMessanger.getContactService().getObservableContacts().getList();
            for (Contact each : contactItems)
            {
                if (each.getDisplayName().toLowerCase(Locale.US).contains(newQuery))
                {
                    resultItems.add(each);
                }
            }
            
            // The count label and the list are replaced together, so the label always shows the
            // number of rows in the new adapter.
            mCount.setText(Integer.toString(resultItems.size()));
            mListView.setAdapter(new SearchRosterAdapter(this, resultItems));
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared once the screen finishes, so a later instance not launched through
        // startSearchResultsForQuery does not reuse this value. A recreated screen keeps it.
        if (isFinishing()) {
            sSearchType = null;
        }
    }
    
    /**
     * An all-digit address is looked up as a phone number and anything else as an email. The raw
     * address is returned when no contact matches, so searching still works on unknown entries.
     */
    private String getContactNameFromAddress(String address)
    {
        Contact contact = null;
        if (Validator.isNumeric(address))
        {
            contact = mMessanger.getContactService().getContactByPhoneNumber(address);
        }
        else
        {
            contact = mMessanger.getContactService().getContactByEmail(address);
        }
        return contact != null ? contact.getDisplayName() : address;
    }
    
    /**
     * Only logs and shows a toast naming the contact; the invite itself is sent by
     * handleInviteForContact.
     */
    private void handleInvitationForContact(Contact contact)
    {
        Logger.d("", "### Inviting the following contact: " + contact.getDisplayName());
        toastMessage(getResources().getString(R.string.string_inviting_contact, contact.getDisplayName()));
    }
    
    /**
     * SMS is preferred. When the device has telephony, every number whose digits count 10 or 11 is
     * kept, for example one reducing to 5551234567, and the kept numbers are joined with ", ".
     * Email is the fallback, using all of the contact's addresses. When neither yields an address,
     * no invite is sent.
     */
    public void handleInviteForContact(Contact contact)
    {
        String address = "";
        Notification notification = null;
        
        List<PhoneNumber> phoneNumbers = contact.getPhoneNumbers();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            for (PhoneNumber each : phoneNumbers)
            {
                String formatted = each.getNumber();
                if (Formatter.onlyNumeric(formatted).length() == 10 || Formatter.onlyNumeric(formatted).length() == 11)
                {
                    address += formatted + ", ";
                }
            }
        }
        
        if (!address.equals(""))
        {
            // Drops the trailing ", " left by the loop, turning "a, b, " into "a, b".
            address = address.substring(0, address.length() - 2);
            notification = new SMSNotification(this);
        }
        else
        {
            List<Email> emails = contact.getEmails();

            for (Email eachEmail : emails)
            {
                address += eachEmail.getValue() + ", ";
            }
            if (!address.equals(""))
            {
                address = address.substring(0, address.length() - 2);
                notification = new EmailNotification(this);
            }
        }
        
        if (notification !=  null)
        {
            Bundle extras = new Bundle();
            extras.putString(ApplicationIntents.EXTRA_NOTIFICATION_ADDRESS, address);
            notification.invite(extras);
        }
    }
}
