/*
 * Resolves each domain to one address on an AsyncTask background thread, collecting host address
 * strings into a list that onPostExecute hands to the callback. The first unresolvable domain
 * stops the loop, and the whole task then reports failure with a null list, even if earlier
 * domains resolved.
 */
package com.garsadex.ssl.service.line;

import android.os.AsyncTask;

import com.garsadex.bugreport.logger.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DNSTask extends AsyncTask<Void, Void, Boolean>{

    private static final String TAG = "DNSTask";

    private Collection<String> mDomains;

    private DNSCallback mCallback = null;

    private InetAddress mInetAddress = null;

    private List<String> mAddresses = new ArrayList<>();

    public interface DNSCallback {
        void doAfterDNSTask(boolean isSuccess, List<String> inetAddrs);
    }

    public DNSTask(Collection<String> domains, DNSCallback callback) {
        mDomains = domains;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        try {
            for (String domain : mDomains) {
                // getByName yields one address per name; for a literal IP string it only checks
                // the format and does no lookup.
                mInetAddress = InetAddress.getByName(domain);
                if (mInetAddress != null) {
                    mAddresses.add(mInetAddress.getHostAddress());
                }
            }
        }
        catch (UnknownHostException e) {
            Log.error(TAG, "Unknown Host. ", e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.info(TAG, "DNS parse over, result is:" + mInetAddress);

        // An empty domain collection leaves mInetAddress null, so it is reported as failure even
        // though doInBackground returned true.
        if (result && mInetAddress != null && mAddresses != null) {
            mCallback.doAfterDNSTask(true, mAddresses);
        } else {
            mCallback.doAfterDNSTask(false, null);
        }
    }
}
