/*
 * Stores PIN locks per address through DbAdapterSecurity and drives CustomEditTextDialog to check,
 * add or remove them. validateSecurityForAddress answers at once when an address has no lock, and
 * otherwise opens a verification dialog whose OK handler compares the typed text with the stored
 * PIN. changeSecurityForAddress saves its listener in mListener and the address as the dialog tag,
 * then opens the lock or the unlock dialog; those dialogs' click handlers read both back from the
 * fields, not from parameters. Every handler works through the one shared mEditDialog field, so a
 * dialog must be built and assigned before it is shown.
 */
package org.alvalix.velvalin.services;

import android.content.Context;
import android.view.View;

import java.util.List;

import org.alvalix.velvalin.dialogs.CustomEditTextDialog;
import org.alvalix.velvalin.models.SecurityItem;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.delegates.OnActionFinishedListener;
import org.alvalix.velvalin.utils.delegates.OnSecurityValidatedListener;
import org.alvalix.velvalin.utils.sqlite.DbAdapterSecurity;
import org.velvalin.nettalktext.R;

/**
 * Keeps per-address PIN locks in the local database and shows the dialogs that set, check and
 * remove them.
 */
public class SecurityService
{
    private Context mContext;
    /**
     * The anonymous click handlers read this field when clicked, not when built, so they act on
     * whichever dialog it holds at that moment.
     */
    private CustomEditTextDialog mEditDialog = null;
    private DbAdapterSecurity mDbAdapter;
    /**
     * Set only by changeSecurityForAddress and read by the lock and unlock OK handlers. It keeps
     * its value after the dialog closes.
     */
    private OnActionFinishedListener mListener;

    /**
     * The dialog built here is replaced before any dialog is shown by either public flow.
     */
    public SecurityService(Context pContext)
    {
        mContext = pContext;
        mEditDialog = new CustomEditTextDialog(pContext);
        mDbAdapter = new DbAdapterSecurity(pContext);
    }

    /**
     * With several stored items for one address, only the first one counts. With none, this
     * returns null.
     */
    public SecurityItem getSecurityForAddress(String pAddress)
    {
        SecurityItem ret = null;

        List<SecurityItem> items = mDbAdapter.getSecurityForAddress(pAddress);

        // A null result from the adapter is treated the same as an empty list.
        if (items != null && items.size() > 0)
        {
            ret = items.get(0);
        }

        return ret;
    }

    /**
     * With a null listener nothing happens and no lookup is made. An address with no lock is
     * reported as valid at once. Otherwise the listener is called only after the correct PIN is
     * entered. Cancel closes the dialog without any callback.
     */
    public void validateSecurityForAddress(String pAddress, final OnSecurityValidatedListener pListener)
    {
        if (pListener != null)
        {
            // The lock is looked up once, when this is called. A PIN changed while the dialog is
            // open is not seen by the check below.
            final SecurityItem item = getSecurityForAddress(pAddress);

            if (item == null)
            {
                pListener.onSecurityValidatedListener(true, this);
            }
            else
            {
                handleSecurityVerification(item, pListener);
            }
        }
    }

    /**
     * Works as a toggle: an existing PIN lock opens the unlock dialog. No lock, or a lock of
     * another type, opens the lock dialog.
     */
    public void changeSecurityForAddress(final String pAddress, OnActionFinishedListener pListener)
    {
        // The click handlers read mListener, not their parameter, so it must be set before the
        // dialog is shown.
        mListener = pListener;

        // A fresh dialog per call keeps this address's tag separate from any earlier request.
        mEditDialog = new CustomEditTextDialog(mContext);

        // keep the address as the dialog tag
        mEditDialog.setTag(pAddress);

        SecurityItem item = getSecurityForAddress(pAddress);

        if (item != null)
        {
            // Types are compared by their numeric id, so a stored item counts as a PIN lock only
            // when its type id equals TYPE_PIN.getId().
            if (item.getType() == SecurityItem.SECURITY_TYPE.TYPE_PIN.getId())
            {
                handleUnlockMessage(pListener);
            }
            else
            {
                handleLockMessage(pListener);
            }
        }
        else
        {
            handleLockMessage(pListener);
        }
    }

    /**
     * Passes the adapter's result through unchanged.
     */
    public boolean deleteAll()
    {
        return mDbAdapter.deleteAll();
    }

    /**
     * Replaces mEditDialog with a new instance, so any dialog opened earlier by this service is no
     * longer referenced.
     */
    private void handleSecurityVerification(final SecurityItem pItem, final OnSecurityValidatedListener pListener)
    {
        // Built before show so that the handlers below, which read mEditDialog, refer to this same
        // dialog.
        mEditDialog = new CustomEditTextDialog(mContext);

        mEditDialog.show(mContext.getResources().getString(R.string.string_security_verification_title),
                         mContext.getResources().getString(R.string.string_password),
                         mContext.getResources().getString(R.string.string_security_verification_message),
                         null,
                         mContext.getResources().getString(R.string.dialog_ok_label),
                         new View.OnClickListener()
                         {
                             @Override
                             public void onClick(View pView)
                             {
                                 // Clearing first means only the error from this click is shown,
                                 // never one left from an earlier attempt.
                                 mEditDialog.setError(null);

                                 // An empty entry sets the required error and skips the PIN
                                 // comparison.
                                 if (Validator.isNullOrEmpty(mEditDialog.getFieldText()))
                                 {
                                     mEditDialog.setError(mContext.getResources().getString(R.string.string_required));
                                 }
                                 else
                                 {
                                     // Exact, case-sensitive match. A wrong PIN keeps the dialog
                                     // open with an error.
                                     if (mEditDialog.getFieldText().equals(pItem.getPin()))
                                     {
                                         mEditDialog.dismiss();

                                         // The listener only ever gets true here. A wrong PIN
                                         // keeps the dialog open instead of reporting false, so
                                         // the caller hears nothing until the right PIN is typed.
                                         pListener.onSecurityValidatedListener(true, SecurityService.this);
                                     }
                                     else
                                     {
                                         mEditDialog.setError(mContext.getResources().getString(R.string.string_invalid_pin));
                                     }
                                 }
                             }
                         },
                         mContext.getResources().getString(R.string.dialog_cancel_label),
                         new View.OnClickListener()
                         {
                             @Override
                             public void onClick(View pView)
                             {
                                 // Cancel calls neither listener, so the caller gets no answer for
                                 // this validation.
                                 mEditDialog.dismiss();
                             }
                         });
    }

    /**
     * Shows the dialog that changeSecurityForAddress built and tagged with the address. Saving
     * happens only from the OK handler below.
     */
    private void handleLockMessage(OnActionFinishedListener pListener)
    {
        mEditDialog.show(mContext.getResources().getString(R.string.string_lock),
                         mContext.getResources().getString(R.string.string_password),
                         mContext.getResources().getString(R.string.string_security_lock_message),
                         null,
                         mContext.getResources().getString(R.string.dialog_ok_label),
                         new View.OnClickListener()
                         {
                             @Override
                             public void onClick(View pView)
                             {
                                 // Resets the error before this click's checks, as in the other
                                 // dialogs.
                                 mEditDialog.setError(null);

                                 if (Validator.isNullOrEmpty(mEditDialog.getFieldText()))
                                 {
                                     mEditDialog.setError(mContext.getResources().getString(R.string.string_required));
                                 }
                                 else
                                 {
                                     // Any non-empty text is accepted as the PIN. The address
                                     // comes from the dialog tag set in changeSecurityForAddress.
                                     SecurityItem security = new SecurityItem();
                                     security.setAddress((String) mEditDialog.getTag());
                                     security.setType(SecurityItem.SECURITY_TYPE.TYPE_PIN);
                                     security.setPin(mEditDialog.getFieldText());

                                     // The lock is saved before the dialog closes and before the
                                     // listener runs, so the listener can already read the new
                                     // lock.
                                     mDbAdapter.saveSecurity(security);

                                     mEditDialog.dismiss();

                                     // changeSecurityForAddress accepts a null listener. The lock
                                     // is then still saved, only without a callback.
                                     if (mListener != null)
                                     {
                                         mListener.onActionFinishedListener(true, SecurityService.this);
                                     }
                                 }
                             }
                         },
                         mContext.getResources().getString(R.string.dialog_cancel_label),
                         new View.OnClickListener()
                         {
                             @Override
                             public void onClick(View pView)
                             {
                                 // Cancel saves nothing and calls no listener.
                                 mEditDialog.dismiss();
                             }
                         });
    }

    /**
     * Shows the dialog that changeSecurityForAddress built for an address whose stored item is a
     * PIN lock. The stored lock is removed only from the OK handler below.
     */
    private void handleUnlockMessage(OnActionFinishedListener pListener)
    {
        mEditDialog.show(mContext.getResources().getString(R.string.string_unlock),
                         mContext.getResources().getString(R.string.string_password),
                         mContext.getResources().getString(R.string.string_security_unlock_message),
                         null,
                         mContext.getResources().getString(R.string.dialog_ok_label),
                         new View.OnClickListener()
                         {
                             @Override
                             public void onClick(View pView)
                             {
                                 mEditDialog.setError(null);

                                 // An empty entry shows the required error and makes no database
                                 // lookup.
                                 if (Validator.isNullOrEmpty(mEditDialog.getFieldText()))
                                 {
                                     mEditDialog.setError(mContext.getResources().getString(R.string.string_required));
                                 }
                                 else
                                 {
                                     // The lock is read again at click time rather than captured
                                     // when the dialog opened. If it no longer exists, nothing
                                     // happens and the dialog stays open.
                                     String jid = (String) mEditDialog.getTag();
                                     SecurityItem item = getSecurityForAddress(jid);

                                     if (item != null)
                                     {
                                         // Same exact, case-sensitive match as in
                                         // handleSecurityVerification. For example, a stored PIN
                                         // of 1234 is not matched by 1234 with a trailing space.
                                         if (mEditDialog.getFieldText().equals(item.getPin()))
                                         {
                                             // The dialog closes before the lock is deleted. The
                                             // delete uses the address stored in the item, not the
                                             // tag.
                                             mEditDialog.dismiss();

                                             // remove the stored lock for this address
                                             mDbAdapter.deleteItemsForAddress(item.getAddress());
                                             // The listener is called only after the delete has
                                             // been issued, so the address is already unlocked
                                             // when it runs.
                                             if (mListener != null)
                                             {

                                                 mListener.onActionFinishedListener(true, SecurityService.this);
                                             }
                                         }
                                         else
                                         {
                                             // A wrong PIN leaves the stored lock in place and
                                             // keeps the dialog open for another try.
                                             mEditDialog.setError(mContext.getResources().getString(R.string.string_invalid_pin));
                                         }
                                     }
                                 }
                             }
                         },
                         mContext.getResources().getString(R.string.dialog_cancel_label),
                         new View.OnClickListener()
                         {
                             @Override
                             public void onClick(View pView)
                             {
                                 // Cancel keeps the existing lock and calls no listener.
                                 mEditDialog.dismiss();
                             }
                         });
    }
}
