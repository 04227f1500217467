/*
 * Requests an email activation code for registration through a provider from the factory. It
 * relays the request's start and finish to the listener given at construction. Confirm must run
 * before the callbacks, since it creates the provider and sets the confirmation type that both
 * callbacks pass on.
 */
package org.alvalix.velvalin.services;

import android.content.Context;

import org.alvalix.velvalin.utils.delegates.OnConfirmationServiceListener;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.AccessCodeData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.ProviderFactory;

public class ConfirmationService  implements OnHttpRequestListener
{

    private Context mContext;
    private OnConfirmationServiceListener mListener;
    private Provider mProvider;
    private CONFIRMATION_TYPE mType;

    private String mPhoneNumber;

    public ConfirmationService(Context context, OnConfirmationServiceListener listener)
    {
        mContext = context;
        mListener = listener;
    }

    public enum CONFIRMATION_TYPE {CONFIRMATION_EMAIL, CONFIRMATION_DIGITS};

    /**
     * Uses the email as both username and owner. It passes this object as the callback target, so
     * results arrive through the two methods below.
     */
    public void Confirm(String email)
    {

        // A new provider is created on every call and replaces the earlier one in the field.
        mProvider =  ProviderFactory.createProvider(Provider.PROVIDER_TYPE.VELVALIN, mContext);

        AccessCodeData data = new AccessCodeData();
        data.setUsername(email);
        data.setType("registration");
        data.setDelivery("email");
        mType = CONFIRMATION_TYPE.CONFIRMATION_EMAIL;
        data.setOwner(email);
        mProvider.requestActivationCode(this, data);
    }


    @Override
    public void onRequestStarted(Provider.REQUEST_TYPE reqType, Provider.PROVIDER_TYPE provider)
    {
        // Forwards the start of any request type.
        if (mListener != null)
            mListener.onConfirmationServiceStarted(mType);
    }

    @Override
    public void onRequestFinished(Provider.REQUEST_TYPE reqType, Provider.PROVIDER_TYPE provider, int status_code, String message, Object data) {
        // Only activation code results are forwarded, with the status code and data passed on
        // unchanged.
        if (reqType == Provider.REQUEST_TYPE.ACTIVATION_CODE)
        {
            if (mListener != null)
                mListener.onConfirmationServiceFinished(mType, status_code, data, mPhoneNumber);

        }
    }
}
