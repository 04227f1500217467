// Stand-in for Google Play services' AccountPicker (the Play services account chooser is not
// rebuilt): builds the Intent that asks the host for an account. The host answers it like the
// chooser would, with RESULT_OK and the extras AccountManager.KEY_ACCOUNT_NAME (and
// KEY_ACCOUNT_TYPE).
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    /** The action of the chooser Intent; a host (a test) answers it. */
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";
    public static final String EXTRA_SELECTED_ACCOUNT = "selectedAccount";
    public static final String EXTRA_ALLOWABLE_ACCOUNTS = "allowableAccounts";
    public static final String EXTRA_ALLOWABLE_ACCOUNT_TYPES = "allowableAccountTypes";
    public static final String EXTRA_ALWAYS_PROMPT_FOR_ACCOUNT = "alwaysPromptForAccount";
    public static final String EXTRA_DESCRIPTION_TEXT_OVERRIDE = "descriptionTextOverride";

    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        intent.putExtra(EXTRA_SELECTED_ACCOUNT, selectedAccount);
        intent.putExtra(EXTRA_ALLOWABLE_ACCOUNTS, allowableAccounts);
        intent.putExtra(EXTRA_ALLOWABLE_ACCOUNT_TYPES, allowableAccountTypes);
        intent.putExtra(EXTRA_ALWAYS_PROMPT_FOR_ACCOUNT, alwaysPromptForAccount);
        intent.putExtra(EXTRA_DESCRIPTION_TEXT_OVERRIDE, descriptionOverrideText);
        return intent;
    }
}
