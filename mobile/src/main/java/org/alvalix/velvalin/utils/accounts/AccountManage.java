/*
 * Combines the Message and User accounts into one: adding passes the server JSON to Message only,
 * while removing clears both and reports whether every part succeeded.
 */
package org.alvalix.velvalin.utils.accounts;

import android.content.Context;

import org.json.JSONObject;

public class AccountManage extends Account {

	public static final String TAG = AccountManage.class.getCanonicalName();

	public AccountManage(Context context) {
		super(context);
	}

	@Override
	public void setDefaults() {

	}

	@Override
	public boolean addAccount(JSONObject jsonObject) {
		boolean isAnyAdded = false;
		// A null payload is rejected here, before Message.addAccount, which reads from it without
		// its own null check.
		if(jsonObject == null){
			return isAnyAdded;
		}

		Message phone = (Message)getAccount(ACCOUNT_TYPE.MESSAGE);
		isAnyAdded |= phone.addAccount(jsonObject);
		return isAnyAdded;
	}

	@Override
	public boolean removeAccount() {
		boolean isOk = true;

		Message phone = (Message)getAccount(ACCOUNT_TYPE.MESSAGE);
		// Uses &= rather than && so the User removal still runs even if the Message removal
		// reports failure.
		isOk &= phone.removeAccount();

		User user = (User)getAccount(ACCOUNT_TYPE.USER);
		isOk &= user.removeAccount();

		return isOk;
	}

}
