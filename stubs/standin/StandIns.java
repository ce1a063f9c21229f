/*
 * Starts the stand-ins of stubs/ in-process on 127.0.0.1 and points the SDK's settings at them: the
 * sync relay (the PubNub network), the config server, and one stand-in TV at a time, whose launched
 * app starts a receiver-app stand-in on the channel the SDK joins. Used by the example and the tests.
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.tv.StandInTv;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.URLMode;
import tv.belsario.model.controllers.services.power.wol.WakeOnLanController;
import tv.belsario.model.controllers.services.rendezvous.RSVP;
import tv.belsario.model.discovery.scanners.samsungmsf.MSFSocket;
import tv.belsario.model.discovery.scanners.ssdp.SSDPSocket;

public final class StandIns {

    public static final String APP_ID = "sample-app";

    /** How long the receiver finds each video to be, in ms. */
    public static long videoDuration = 60000;

    public static SyncRelay relay;
    public static ConfigServer config;
    public static StandInTv tv;
    public static volatile Receiver receiver;

    private StandIns() {
    }

    /** Starts the relay and the config server once, and points ConfigManager at the latter. */
    public static synchronized void start() throws Exception {
        if (null == relay) {
            relay = new SyncRelay(0).start();
            config = new ConfigServer(0, relay.getOrigin()).start();
            ConfigManager.setBaseURL(URLMode.PRODUCTION, config.getBaseURL());
            ConfigManager.setBaseURL(URLMode.STAGING, config.getBaseURL());
            // Discovery searches stay on this machine even before a TV is started.
            SSDPSocket.sAddress = "127.0.0.1";
            MSFSocket.sAddress = "127.0.0.1";
            RSVP.sSetURL = config.getBaseURL() + "/screen/set";
        }
    }

    /**
     * Starts a stand-in TV of the model (stopping the one before) with the given apps installed, each
     * an array of the ids it is known by, and points the SDK's SSDP, MSF discovery and Wake-on-LAN at it.
     */
    public static synchronized StandInTv startTv(StandInTv.Model model, String[]... apps) throws Exception {
        start();
        stopTv();
        tv = new StandInTv(model).start();
        for (String[] ids : apps) {
            tv.installApp(ids);
        }
        SSDPSocket.sAddress = "127.0.0.1";
        SSDPSocket.sPort = tv.getSsdpPort();
        if (tv.getMsfDiscoveryPort() > 0) {
            MSFSocket.sPort = tv.getMsfDiscoveryPort();
        }
        WakeOnLanController.sBroadcastAddress = "127.0.0.1";
        WakeOnLanController.sPort = tv.getWolPort();
        tv.setOnLaunch(StandIns::startReceiver);
        return tv;
    }

    public static synchronized void stopTv() {
        if (null != tv) {
            tv.stop();
            tv = null;
        }
        if (null != receiver) {
            receiver.stop();
            receiver = null;
        }
    }

    /**
     * The launched receiver app joins the channels the SDK may name for this TV: the device id it was
     * launched with, else the id of a rendezvous set for this TV (an id the SDK derives from
     * the TV's UDN); and "<phone's external address>:<TV's address>". When it exits, the app closes
     * on the TV.
     */
    private static void startReceiver(String appId, Map<String, String> params) {
        try {
            if (null != receiver) {
                receiver.stop();
            }
            List<String> channels = new ArrayList<>();
            if (params.containsKey("deviceid")) {
                channels.add(params.get("deviceid"));
            }
            for (JSONObject set : config.getRendezvous()) {
                if (channels.isEmpty() && set.optString("screen_device_id").contains(tv.getUdn())) {
                    channels.add(set.getString("screen_device_id"));
                }
            }
            channels.add("127.0.0.1:127.0.0.1");
            JSONObject keys = config.getSyncChannel(APP_ID);
            StandInTv launchedTv = tv;
            int launch = launchedTv.getLaunches().size();
            Runnable quit = () -> {
                synchronized (launchedTv) { // unless the app was launched again since, with a receiver of its own
                    if (launch == launchedTv.getLaunches().size()) {
                        launchedTv.close(appId);
                    }
                }
            };
            receiver = new Receiver(keys.getString("origin"), keys.getString("publishKey"),
                    keys.getString("subscribeKey"), channels, videoDuration, quit);
        } catch (Exception e) {
            throw new IllegalStateException("receiver stand-in failed to start", e);
        }
    }
}
