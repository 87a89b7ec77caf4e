/*
 * Process-wide singleton for choosing a VPN line. init starts network monitoring and registers
 * NetworkChangeManager as its listener. Line-selection tasks are forwarded to LineSelectManager,
 * and saveSelectInfo stores a chosen line in SettingManager, which NetworkChangeManager later
 * reads back. postDNSTask resolves the monitor's candidate hosts and keeps the resolved addresses
 * in mHostAddress.
 */
package com.garsadex.ssl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.DNSTask;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectManager;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LineSelectionModel {

    private static final String TAG = "LineSelectionModel";

    public interface DNSResult {
        void afterDNSTask(boolean dnsParseSuccess);
    }

    private Context mContext;
    private List<String> mHostAddress;

    /**
     * The holder class is loaded on the first getInstance call, so the instance is built lazily,
     * and the JVM's class initialisation ensures it is built once.
     */
    private static class SingletonHolder {
        private static final LineSelectionModel INSTANCE = new LineSelectionModel();
    }

    public static final LineSelectionModel getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LineSelectionModel() {

    }


    /**
     * Call this before relying on network-change line selection. The monitor receives the
     * application context, while mContext keeps the context exactly as passed.
     */
    public void init(Context context) {
        mContext = context;
        NetworkMonitor.getInstance().startMonitor(context.getApplicationContext());
        NetworkChangeManager.getInstance().init();
    }

    public void postLineSelectTask(LineSelectionTask.TaskType type, SelectLineCallback callback) {
        String inputUrl = "";
        if (TextUtils.isEmpty(inputUrl)) {
            Log.error(TAG, "input url is null, no need line selection");
            return;
        }

        postLineSelectTask(inputUrl, type, callback, null);
    }

    /**
     * type must not be null, because its name is logged before delegating. handler may be null, as
     * NetworkChangeManager passes.
     */
    public void postLineSelectTask(String inputUrl, LineSelectionTask.TaskType type, SelectLineCallback callback, Handler handler) {
        Log.info(TAG, "start line select task, type:" + type.name() + "  input url:" + inputUrl);
        LineSelectManager.getInstance().doLineSelectTask(inputUrl, type, callback, handler);
    }

    public void doCancelLineTask(LineSelectionTask.TaskType type) {
        Log.info(TAG, "cancel line select task, type:" + type.name());
        LineSelectManager.getInstance().doCancelLineTask(type);
    }

    /**
     * Returns false when inputUrl, lineResult, selectUrl or vpnAddress is empty. If the inputUrl
     * parse below fails, key.string.L3VPN_HOST has already been written while the remaining keys
     * stay unchanged.
     */
    public boolean saveSelectInfo(String inputUrl, LineResult lineResult) {
        if (TextUtils.isEmpty(inputUrl) || lineResult == null 
                || TextUtils.isEmpty(lineResult.selectUrl) || TextUtils.isEmpty(lineResult.vpnAddress)) {
            Log.error(TAG, "Select line is empty");
            return false;
        }
        SettingManager settings = SettingManager.getInstance();

        try {
            //lineResult is not url address, like "host:port,port"
            String addr = lineResult.vpnAddress;
            if ( !addr.startsWith("https://") && !addr.startsWith("http://")) {
                addr = String.format(Locale.getDefault(), "https://%s", addr);
            }

            URL url = new URL(addr);
            String host = url.getHost();
            settings.setGlobalValue("key.string.L3VPN_HOST", host);
        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            return false;
        }

        try {
            String addr = inputUrl;
            if ( !addr.startsWith("https://") && !addr.startsWith("http://")) {
                addr = String.format(Locale.getDefault(), "https://%s", addr);
            }

            URL url = new URL(addr);
            String host = url.getHost();
            settings.setGlobalValue("twfid.host", host);
        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            return false;
        }

        // These keys are written only after both hosts have parsed. global_url is what
        // NetworkChangeManager reads back to rerun selection and to save later results.
        settings.setGlobalValue("global_url", inputUrl);
        settings.setGlobalValue("global_host_domain", lineResult.selectUrl);
        settings.setGlobalValue("global_host", lineResult.vpnAddress);
        // This value goes through set rather than setGlobalValue, so it lands in a different
        // SettingManager store from the keys above.
        settings.set("twfid.realLine", lineResult.vpnAddress);

        Log.info(TAG, "inputUrl:"+inputUrl+"\nselectUrl:"+lineResult.selectUrl+"\nvpnAddress:"+lineResult.vpnAddress);

        return true;
    }

    /**
     * Joins the candidate hosts with ';' and leaves no trailing separator. For example, {a, b, c}
     * gives "a;b;c" and an empty set gives "". The order follows the set's iteration order.
     */
    public String getCandidates() {
        StringBuilder sb = new StringBuilder();
        Set<String> domains = NetworkMonitor.getInstance().getCandidateHost();
        Iterator<String> iterator = domains.iterator();

        while (iterator.hasNext()) {
            String domain = iterator.next();
            if (iterator.hasNext()) {
                sb.append(domain).append(";");
            } else {
                sb.append(domain);
            }
        }

        return sb.toString();
    }

    /**
     * Returns null until a DNS task has completed. After that it holds the addresses from the most
     * recent task.
     */
    private List<String> getHostCandidates() {
        return mHostAddress;
    }

    /**
     * If there is no candidate set, failure is reported at once and no lookup starts. Otherwise
     * each finished task overwrites mHostAddress before dnsResult is told whether parsing
     * succeeded.
     */
    public void postDNSTask(final DNSResult dnsResult) {
        Set<String> domains = NetworkMonitor.getInstance().getCandidateHost();
        if (domains == null) {
            dnsResult.afterDNSTask(false);
            return;
        }
        DNSTask dnsTask = new DNSTask(domains, new DNSTask.DNSCallback() {
            @Override
            public void doAfterDNSTask(boolean dnsParseSuccess, List<String> hostAddress) {
                mHostAddress = hostAddress;
                dnsResult.afterDNSTask(dnsParseSuccess);
            }
        });
        dnsTask.execute();
    }
}
