/*
 * Previews a vCard carried in a chat message and offers to save it as a contact. startActivity
 * passes the MessageItem as a serializable extra. init reads its extras text, Base64-decodes it,
 * parses it and hands the parser to the list adapter, closing the screen when the extra is missing
 * or parsing yields null. The floating button asks for confirmation, and on yes handleContactSave
 * gathers phones, emails and avatar from the same parser and creates the contact through the
 * application's contact service.
 */
package org.alvalix.velvalin.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnykov.fab.FloatingActionButton;

import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.List;

import org.alvalix.velvalin.application.ApplicationIntents;
import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.dialogs.CustomDialog;
import org.alvalix.velvalin.models.MessageItem;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.VcardParser;
import org.alvalix.velvalin.utils.adapters.VcardPreviewAdapter;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.velvalin.nettalktext.R;

public class ScreenVcardPreview extends BaseActivity {
	private FloatingActionButton mFab;
	private ListView mListView;
	private VcardPreviewAdapter mAdapter;
	private VcardParser mParser;

	@Override
	protected void init() {
		mFab = (FloatingActionButton) findViewById(R.id.screen_vcard_preview_add);
		mListView = (ListView) findViewById(R.id.screen_vcard_preview_listview);
		mAdapter = new VcardPreviewAdapter(this);
		mListView.setAdapter(mAdapter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();

		if (extras != null && extras.containsKey(ApplicationIntents.EXTRA_MEDIA_PREVIEW_MESSAGE_ITEM)) {
			MessageItem messageItem = (MessageItem) extras.getSerializable(ApplicationIntents.EXTRA_MEDIA_PREVIEW_MESSAGE_ITEM);
			String vcardString = messageItem.getExtras();

			// Null or empty text skips decoding and reaches the parser unchanged; the parser's
			// result is null-checked below.
			if (!Validator.isNullOrEmpty(vcardString)) {
				vcardString = Base64.decodeToString(vcardString);
			}

			mParser = new VcardParser(this).parse(vcardString);

			if (mParser != null) {
				mAdapter.setParser(mParser);
			} else {
				// finish() only schedules closing, so onCreate still goes on to attach the
				// listeners after init returns.
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_vcard_preview);
		init();
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleContactAddPrompt();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	public static void startActivity(Context context, MessageItem item) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(ApplicationIntents.EXTRA_MEDIA_PREVIEW_MESSAGE_ITEM, item);
		context.startActivity(new Intent(context, ScreenVcardPreview.class).putExtras(bundle));
	}

	private void handleContactAddPrompt() {
		// The prompt text embeds the parsed formatted name; "yes" dismisses and saves, "later"
		// only dismisses.
		CustomDialog.show(true, this, "Add contact", getResources().getString(R.string.string_contact_add_prompt, mParser.getFormattedName()), getResources().getString(R.string.dialog_yes_label), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog.dismiss();
				handleContactSave();
			}
		}, getResources().getString(R.string.dialog_later_label), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog.dismiss();
			}
		});
	}

	/**
	 * Copies the text of each phone and the value of each email into plain string lists; null or
	 * empty lists leave them empty.
	 */
	private void handleContactSave() {
		List<String> phonesToAdd = new ArrayList<String>();
		List<String> emailsToAdd = new ArrayList<String>();
		List<Telephone> phones = mParser.getPhoneNumbers();

		if (phones != null && phones.size() > 0) {
			for (Telephone eachTel : phones) {
				phonesToAdd.add(eachTel.getText());
			}
		}

		List<Email> emails = mParser.getEmails();

		if (emails != null && emails.size() > 0) {
			for (Email eachEmail : emails) {
				emailsToAdd.add(eachEmail.getValue());
			}
		}

		byte[] imagebyte = mParser.getAvatar();
		Bitmap image = null;

		if (imagebyte != null) {
			// decodeByteArray returns null for bytes it cannot decode, so createContact may get a
			// null image either way.
			image = BitmapFactory.decodeByteArray(imagebyte, 0, imagebyte.length);
		}

		// The boolean from createContact only picks the toast; nothing else is done on failure.
		boolean added = ((Messanger) getApplication()).getContactService().createContact(image, mParser.getFormattedName(), phonesToAdd, emailsToAdd);
		toastMessage(added ? "Successfully added the contact" : "Unable to save the contact");
	}
}
