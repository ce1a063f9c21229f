package tv.belsario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient.SyncConnectionStatus;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncMessageState;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncStatefulExtension;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SeekMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.BelsarioError;
import tv.example.samplevideos.SampleApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sync rules the jobs rest on: the channel id a device controller fills in, messages that cross a
 * PubNub channel (over the relay stand-in) as their own kind, the hello handshake and the state the
 * stateful extension keeps from the receiver's messages. The receiver side is a second SDK channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class SyncRulesTest {

    @Test
    public void channelIdFromDeviceAndMessagesDecodedWithoutOwnEcho() throws Exception {
        SyncChannelConfig channel = rokuController().getSyncChannelConfig();
        // "ext_ip:int_ip": the config's external address, then the device's without its suffix
        assertEquals("127.0.0.1:192.0.2.5", channel.getChannelId());

        List<SyncMessage> atSender = new CopyOnWriteArrayList<>();
        List<SyncMessage> atPeer = new CopyOnWriteArrayList<>();
        BaseChannel sender = connected(channel, atSender);
        connected(channel, atPeer);
        VideoStatusMessage status = new VideoStatusMessage();
        status.setGUID("sample-1");
        status.setVideoStatus("PLAYING");
        sender.send(new SeekMessage(42000), null);
        sender.send(status, null);
        sender.send(new SyncMessage("custom"), null);
        TestHost.waitForInTime("three messages", () -> 3 == atPeer.size());
        assertTrue(atSender.isEmpty());
        for (SyncMessage m : atPeer) {
            assertEquals("android", m.getHeader().ss);
            if ("seek".equals(m.getName())) {
                assertTrue(m instanceof SeekMessage);
                assertEquals("42000", m.toJSON().optString("param"));
            } else if ("videoStatus".equals(m.getName())) {
                VideoStatusMessage got = (VideoStatusMessage) m;
                assertEquals("sample-1", got.getGUID());
                assertEquals("PLAYING", got.getStatus());
                assertEquals("", got.getTitle());
                assertEquals("UNKNOWN", got.getAdStatus());
            } else {
                assertEquals("custom", m.getName());
                assertEquals(SyncMessage.class, m.getClass());
            }
        }
    }

    @Test
    public void helloHandshakeOllehAndStateFromTheReceiver() throws Exception {
        DeviceController controller = rokuController();
        SyncChannelConfig channel = controller.getSyncChannelConfig();
        SyncStatefulExtension client = (SyncStatefulExtension) controller.getSyncVideoClient();
        List<SyncMessage> atPeer = new CopyOnWriteArrayList<>();
        BaseChannel peer = connected(channel, atPeer);

        // Nobody answers: on a reconnect the hellos are given 6 s, then the connect fails
        List<String> first = new CopyOnWriteArrayList<>();
        controller.connectToSync(channel, true, recorder(first));
        TestHost.waitForInTime("hello given up", () -> !first.isEmpty());
        assertTrue(first.toString(), first.get(0).startsWith("failure"));
        assertEquals(SyncConnectionStatus.NOT_CONNECTED, client.getConnectionStatus());
        assertTrue(atPeer.size() >= 2);
        // Given up, it sends no more hellos
        int hellos = atPeer.size();
        long later = System.currentTimeMillis() + 3000;
        TestHost.waitForInTime("3 s", () -> System.currentTimeMillis() > later);
        assertEquals(hellos, atPeer.size());

        // The receiver answers with its hello: connected, state out of it (position and volume bounded)
        SyncMessage answer = wire("hello", "rsp", "\"videoInProgress\":true,\"videoStatus\":\"PLAYING\","
                + "\"videoPosition\":650,\"videoDuration\":600,\"volumeLevel\":130");
        peer.addReceiver(m -> {
            if ("hello".equals(m.getName()) && "req".equals(m.getType())) {
                peer.send(answer, null);
            }
        });
        List<String> second = new CopyOnWriteArrayList<>();
        controller.connectToSync(channel, false, recorder(second));
        TestHost.waitForInTime("connected", () -> !second.isEmpty());
        assertEquals("success", second.get(0));
        assertEquals(SyncConnectionStatus.CONNECTED, client.getConnectionStatus());
        SyncMessageState state = client.getState();
        assertTrue(client.isVideoPlaying());
        assertEquals(600, state.mVideoPosition);
        assertEquals(100, state.mVolume);

        // A finished video is no longer in progress; the receiver's hello request is answered
        peer.send(wire("videoStatus", "", "\"videoStatus\":\"FINISHED\",\"videoDuration\":600"), null);
        TestHost.waitForInTime("finished", () -> !client.isVideoPlaying());
        atPeer.clear();
        peer.send(wire("hello", "req", ""), null);
        TestHost.waitForInTime("hello answered", () -> atPeer.stream().anyMatch(
                m -> m instanceof HelloMessage && "rsp".equals(m.getType())));

        // The receiver app exits: olleh ends the session
        peer.send(wire("olleh", "", ""), null);
        TestHost.waitForInTime("olleh", () -> second.size() > 1);
        assertEquals("disconnection SCREEN_EXIT_WITH_OLLEH", second.get(1));
        assertEquals(SyncConnectionStatus.NOT_CONNECTED, client.getConnectionStatus());
    }

    /** The controller the SDK's factory makes for the Roku stand-in, at an address with a suffix. */
    private static DeviceController rokuController() throws Exception {
        StandIns.startTv(StandInTv.Model.ROKU);
        TestHost.startActive();
        DeviceInstance tv = new DeviceInstance(TvTypesTest.discovered(DeviceType.ROKU));
        tv.mInternalIP = "192.0.2.5-8060";
        tv.mDeviceController = null;
        assertTrue(tv.setController());
        return tv.mDeviceController;
    }

    private static BaseChannel connected(SyncChannelConfig config, List<SyncMessage> received) {
        BaseChannel channel = SyncChannelFactory.create(config);
        List<String> status = new CopyOnWriteArrayList<>();
        channel.connect(recorder(status));
        TestHost.waitForInTime("channel connected", () -> !status.isEmpty());
        assertEquals("success", status.get(0));
        channel.addReceiver(received::add);
        return channel;
    }

    private static SyncMessage wire(String name, String type, String data) throws Exception {
        return SyncMessage.fromJSON("{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"data\":{" + data + "}}");
    }

    private static IChannelProvider.IChannelStatusCallback recorder(List<String> events) {
        return new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                events.add("success");
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                events.add("failure " + error.getError());
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                events.add("disconnection " + error.getError());
            }
        };
    }
}
