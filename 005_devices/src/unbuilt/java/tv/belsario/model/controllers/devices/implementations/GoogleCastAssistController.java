/*
 * Routes app-install checks and Play Store launches for a cast device through an HTTP helper
 * service that the phone finds on the local network with DNS-SD. The constructor starts discovery,
 * and the resolve listener stores the resolved host and port in mAssistServiceUrl, which every
 * request method reads when it builds its URL. isAppInstalled and launchAppStore each send one
 * asynchronous request and report to the caller's callback. pollAppInstalled repeats the status
 * query every second until the reply says the app is installed or the retry limit runs out.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GoogleCastAssistController extends GoogleCastController {

    private static final String LOG_TAG = GoogleCastAssistController.class.getSimpleName();
    /**
     * Null until the first service resolves, and each later resolve overwrites it, so requests go
     * to the helper that resolved most recently.
     */
    private String mAssistServiceUrl ;

    public GoogleCastAssistController(DeviceInstance deviceInstance) {
        super(deviceInstance);

        // Discover the assist service on the local network; its URL is set once resolved
        Context context = BelsarioContext.getInstance().getApplicationContext();
        NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        MyDiscoveryListener mDiscoveryListener = new MyDiscoveryListener(nsdManager);
        // This service type must match the string compared in onServiceFound, or found services
        // are never resolved and the URL stays null.
        nsdManager.discoverServices("_vzb-assist._tcp.", NsdManager.PROTOCOL_DNS_SD,mDiscoveryListener);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback)
    {
        String packageName = mDeviceInstance.getDeviceType().getDeviceConfig()
                .mPackageName;
        String appStatusUrl = mAssistServiceUrl + "/appStatus?packageName=" + packageName;

        Logger.v(LOG_TAG, "Querying app status URl = " + appStatusUrl);

        AsyncHttp.getInstance().get(appStatusUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Only a 2xx status reads the body. Any other status delivered through onSuccess
                // yields false rather than an error, while a transport failure reaches onFailure
                // and becomes a GENERIC_ERROR.
                if (statusCode >= 200 && statusCode < 300) {
                    String str = null;
                    try {
                        if(null != response)
                            str = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Logger.d(LOG_TAG, "appStatus " + str);
                    // The body must equal "AppInstalled" exactly, so an empty body, a null body or
                    // any surrounding whitespace counts as not installed.
                    if ((null != str) && (str.equals("AppInstalled"))) {
                        // The true result is posted through AsyncManager.runOnUI.
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(true);
                            }
                        });
                    } else {
                        callback.onSuccess(false);
                    }
                } else {
                    Logger.w(LOG_TAG, "ASSIST launch failed (got success but status code > 300)");
                    callback.onSuccess(false);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ASSIST launch error"));
            }
        });
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app store");

        // Covers calls made before discovery has resolved the helper: the caller gets a
        // GENERIC_ERROR at once and no request is sent.
        if (mAssistServiceUrl == null) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ASSIST launch error"));
            return;
        }

        Uri appStoreAssistUri = Uri.parse(mAssistServiceUrl).buildUpon()
                .appendEncodedPath("launchPlayStore").build();

        final String appAssistUrl = appStoreAssistUri.toString();

        Logger.v(LOG_TAG, "Launching app with ASSIST URL: " + appAssistUrl);

        String packageName = mDeviceInstance.getDeviceType().getDeviceConfig()
                .mPackageName;

        // The POSTed body is {"packageName": <package>}. If the package name is null, put removes
        // the key and the body is sent as {}.
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttp.getInstance().postJSON(appAssistUrl, json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Unlike isAppInstalled, a non-2xx status here is reported as a failure, not as a
                // false result.
                if (statusCode >= 200 && statusCode < 300) {
                    Logger.d(LOG_TAG, "ASSIST launch succeeded with statusCode=" + statusCode);
                    // True only reflects a 2xx reply from the helper. Whether the app actually got
                    // installed is checked separately by the status queries.
                    callback.onSuccess(true);
                } else {
                    Logger.w(LOG_TAG, "ASSIST launch failed (got success but status code > 300)");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ASSIST launch error unknown"));
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                Logger.w(LOG_TAG, "ASSIST launch failed with statusCode=" + statusCode);
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "ASSIST launch error"));
            }
        });


    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "cmdPollAppInstalled invoked");

        // One-second period; together with MAX_TRIES of 180 this gives roughly three minutes
        // before the poll times out.
        final long rate = 1000L;

        Timer t = new Timer();

        // Delay 0 makes the first query run at once. The Timer is handed to the task so the task
        // can cancel it, and each call creates its own Timer and task, so separate polls share no
        // counters. Each tick sends an asynchronous GET and returns immediately, so if the helper
        // answers slower than a second, several requests can be in flight together.
        t.scheduleAtFixedRate(new PollAppInstallTask(t, callback), 0, rate);
    }

    // ===========================
    // Inner classes for Poll app installed
    // ===========================

    final private class PollAppInstallTask extends TimerTask
    {
        /**
         * The check in onIsAppAvailableFailure is mTries > MAX_TRIES, so the timeout fires on the
         * 181st failed response, not the 180th.
         */
        private int MAX_TRIES = 180;

        Timer mTimer;

        ICommandCallback<Boolean> mCallback;

        /**
         * Counts failed or not-installed responses rather than timer ticks, so ticks whose replies
         * have not yet arrived do not count.
         */
        private int mTries = 0;

        /**
         * Set once a result has been delivered. It is read and written under the task's own
         * monitor by both the success path and onIsAppAvailableFailure, so the callback fires at
         * most once.
         */
        private boolean mDone = false;

        public PollAppInstallTask(Timer timer, ICommandCallback<Boolean> callback) {

            mTries = 0;
            mCallback = callback;
            mTimer = timer;
        }

        @Override
        public void run() {
            String packageName = mDeviceInstance.getDeviceType().getDeviceConfig()
                    .mPackageName;
            // The URL is rebuilt on every tick from the current mAssistServiceUrl, so a helper
            // resolved after polling started is used by later ticks.
            String assistAppStatusUrl = mAssistServiceUrl + "/appStatus?packageName=" + packageName;
            Logger.v(LOG_TAG, "ASSIST URL = " + assistAppStatusUrl);
            AsyncHttp.getInstance().get(assistAppStatusUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    if (statusCode >= 200 && statusCode < 300) {
                        String str = null;
                        try {
                            if(null != response)
                                str = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Logger.d(LOG_TAG, "appStatus " + str);
                        if ((null != str) && (str.equals("AppInstalled"))) {
                            // Locks the same task object as the synchronized
                            // onIsAppAvailableFailure. A late success therefore cannot report
                            // after a timeout was reported, and two overlapping successes report
                            // only once.
                            synchronized (PollAppInstallTask.this) {
                                if (mDone) return;
                                mDone = true;
                            }
                            // Cancelling stops further ticks but not requests already sent; their
                            // replies are dropped by the mDone check.
                            mTimer.cancel();
                            AsyncManager.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    mCallback.onSuccess(true);
                                }
                            });
                        } else {
                            // A not-installed body, a non-2xx status and a transport failure each
                            // count as one failed try.
                            onIsAppAvailableFailure();
                        }
                    } else {
                        Logger.w(LOG_TAG, "ASSIST launch failed (got success but status code > 300)");
                        onIsAppAvailableFailure();
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    onIsAppAvailableFailure();
                }
            });
        }

        /**
         * Trace: after 180 failures mTries is 180 and polling goes on. The 181st failure makes it
         * 181 > 180, which sets mDone, stops the Timer and posts EXCEEDED_TIMEOUT on the UI
         * thread.
         */
        private synchronized void onIsAppAvailableFailure() {
            if (mDone) return;
            mTries++;

            if (mTries > MAX_TRIES) {
                mDone = true;
                mTimer.cancel();
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Timed out polling for ASSIST installed app availability"));
                    }
                });
            } else {
                // Still under the limit, so it only logs; the next timer tick sends the next
                // query.
                Logger.d(LOG_TAG, "Polling for app with package = " + mDeviceInstance.getDeviceType().getDeviceConfig().mPackageName +"; retry = " + mTries + " prev call failed");
            }
        }
    }

    /**
     * Receives DNS-SD discovery events, resolves each service of the helper's type, and keeps the
     * resolved entries in serviceList.
     */
    private class MyDiscoveryListener implements NsdManager.DiscoveryListener {
        private NsdManager nsdManager;
        private List<NsdServiceInfo> serviceList = new ArrayList<>();

        public MyDiscoveryListener(NsdManager nsdManager) {
            this.nsdManager = nsdManager;
        }

        @Override
        public void onStartDiscoveryFailed(String s, int i) {
            // A discovery failure is only logged. mAssistServiceUrl then stays null, so
            // launchAppStore keeps failing immediately.
            Logger.e(LOG_TAG, "Discovery failed: " + i);
        }

        @Override
        public void onStopDiscoveryFailed(String s, int i) {
            Logger.e(LOG_TAG, "Discovery stopped: " + i);
        }

        @Override
        public void onDiscoveryStarted(String s) {
            Logger.d(LOG_TAG, "Discovery started");
        }

        @Override
        public void onDiscoveryStopped(String s) {
            Logger.d(LOG_TAG, "Discovery stopped");
        }

        @Override
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
            Logger.d(LOG_TAG, "Service found: name - " + nsdServiceInfo.getServiceName() + " host " + nsdServiceInfo.getHost() + " port " + nsdServiceInfo.getPort());
            // Each matching service gets its own resolve listener, so if several helpers resolve,
            // the last one to finish sets the URL.
            if (nsdServiceInfo.getServiceType().equals("_vzb-assist._tcp.")) {
                nsdManager.resolveService(nsdServiceInfo, new MyResolveListener());
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
            Logger.d(LOG_TAG, "Service lost: " + nsdServiceInfo.getServiceName());
            // Only the list entry is removed; mAssistServiceUrl keeps pointing at the lost host.
            serviceList.remove(nsdServiceInfo);
        }


        public List<NsdServiceInfo> getServiceList() {
            // Returns the list itself, not a copy, so callers see later additions and removals.
            return serviceList;
        }

        private class MyResolveListener implements NsdManager.ResolveListener {

            @Override
            public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
                // On failure the URL keeps its previous value, which is null if nothing has
                // resolved yet.
                Logger.e(LOG_TAG, "Resolve failed: " + i);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                Logger.d(LOG_TAG, "Service resolved: name - " + nsdServiceInfo.getServiceName() + " host " + nsdServiceInfo.getHost() + " port " + nsdServiceInfo.getPort());
                // The host's string form starts with "/", completing the "http://" prefix
                mAssistServiceUrl = "http:/" + nsdServiceInfo.getHost() + ":" + nsdServiceInfo.getPort();
                Logger.d(LOG_TAG, "ASSIST url after resolving the service " + mAssistServiceUrl);
                // Entries are added only after resolution, so the list holds services whose host
                // and port are filled in.
                serviceList.add(nsdServiceInfo);
            }
        }
    }

}
