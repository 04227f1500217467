/*
 * Keeps contacts' public keys in a local crypto database and fetches missing keys from the backend
 * provider. prePreparePublicKeyForAddress looks in the database first and asks the provider only
 * when no key is stored. The reply arrives later in onRequestFinished, which parses the JSON and
 * saves a new PublicKeyItem. getPublicKeyForAddress reads the database only, so a requested key is
 * visible only after that callback has saved it.
 */
package org.alvalix.velvalin.services;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.List;

import org.alvalix.velvalin.models.PublicKeyItem;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.accounts.User;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;
import org.alvalix.velvalin.utils.json.CryptData;
import org.alvalix.velvalin.utils.provider.Provider;
import org.alvalix.velvalin.utils.provider.Provider.PROVIDER_TYPE;
import org.alvalix.velvalin.utils.provider.Provider.REQUEST_TYPE;
import org.alvalix.velvalin.utils.provider.ProviderFactory;
import org.alvalix.velvalin.utils.sqlite.DbAdapterCrypto;
import org.alvalix.nettalkcommon.utils.Logger;
import org.json.JSONObject;

public class CryptService extends BaseService implements OnHttpRequestListener {

    private Provider mProvider;
    private DbAdapterCrypto mCrypt;

    public CryptService(Context context) {
        super(context);

        mCrypt = new DbAdapterCrypto(context);
        mProvider = ProviderFactory.createProvider(PROVIDER_TYPE.VELVALIN, mContext);
    }

    public PublicKeyItem getPublicKeyForAddress(String toAddress){
        List<PublicKeyItem> items =  mCrypt.getPublicKeyForAddress(toAddress);
        // Returns the first of possibly several stored rows, or null when there are none.
        return items != null && items.size() > 0 ? items.get(0) : null;
    }


    public void prePreparePublicKeyForAddress(String toAdress){
        List<PublicKeyItem> item = mCrypt.getPublicKeyForAddress(toAdress);
        // A null result and an empty list both trigger a backend request.
        if(item == null || !(item.size() > 0)){
            /**
             * Request from backend now we have no public
             * key for this address
             */

            requestPublicKeyForAddress(toAdress);
        }
    }

    public void deleteAllPublicKeys(){
        mCrypt.deleteAll();
    }

    /**
     *
     * @param address we need to capture only the sipuserInformation....
     */
    private void requestPublicKeyForAddress(String address){
        // A null or empty address sends nothing.
        if(!Validator.isNullOrEmpty(address)){

            // Keeps the text before the first "@", for example "1234@host" gives "1234"; an
            // address without "@" is used whole.
            String sipUsername = address.split("@")[0];

            CryptData data = new CryptData();

            User user = new User(mContext);
            data.setUsername(user.getUserName());
            data.setDeviceId(user.getDeviceId());
            data.setSipUsername(sipUsername);

            mProvider.requestCryptoKeys(this, data);
        }
    }

    @Override
    public void onRequestStarted(REQUEST_TYPE requestType, PROVIDER_TYPE providerType) {}

    @Override
    public void onRequestFinished(REQUEST_TYPE requestType, PROVIDER_TYPE providerType, int responseCode, String statusLine, Object value) {

        try {
            if(requestType == REQUEST_TYPE.CRYPTO_KEYS){
                switch (responseCode){
                    case HttpURLConnection.HTTP_OK:

                        // The reply value is treated as a JSON string; a non-string or malformed
                        // value throws, and the catch below only logs it.
                        JSONObject response = new JSONObject((String)value);

                        PublicKeyItem item = new PublicKeyItem();
                        item.setPublicKey(response.optString("public_key"));
                        // Only status 1 marks the key active; a missing status reads as 0 and
                        // gives false.
                        item.setStatus(response.optInt("status") == 1 ? true : false);
                        // The stored address is rebuilt from the reply's sipusername plus the
                        // configured XMPP domain, not from the requested address. A later lookup
                        // therefore matches only if callers use that domain.
                        item.setAddress(response.optString("sipusername") + "@" + ConfigurationPreferences.DOMAIN_XMPP_SERVICE_NAME);

                        mCrypt.addPublicKey(item);

                        break;
                    default:
                        Logger.d("", "### Unable to get save public key");
                        break;
                }
            }
        } catch (Exception e){
            Logger.d("", "#### Unable to save public ekey: " + e.getMessage());
        }
    }
}
