package tv.belsario;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioOptions;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.api.BelsarioStatus;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.RequestCallback;
import tv.belsario.api.ScreenType;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.session.BelsarioScreen;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;
import tv.example.samplevideos.SampleVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** smartPlay in its three forms, to the TV or back to the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class SmartPlayTest {

    static final String ROKU = "Roku Ultra (stand-in)";

    /** The host's callback of one request: where the video ended up. */
    static class Outcome implements RequestCallback {
        final List<BelsarioStatus> onPhone = new ArrayList<>();
        final List<BelsarioScreen> onTv = new ArrayList<>();

        @Override
        public void doPlayOnPhone(BelsarioStatus status) {
            onPhone.add(status);
        }

        @Override
        public void didPlayOnTV(BelsarioScreen screen) {
            onTv.add(screen);
        }
    }

    /** The host keeps its requests while the SDK works on them (the SDK holds them weakly). */
    private static final List<BelsarioRequest> HELD = new ArrayList<>();

    static BelsarioRequest request(int video, Outcome outcome) {
        SampleVideos.Video v = SampleVideos.VIDEOS.get(video);
        BelsarioRequest request = new BelsarioRequest(v, v.guid, 0);
        request.setCallback(outcome);
        HELD.add(request);
        return request;
    }

    static boolean receiverStarted(String guid) {
        return null != StandIns.receiver && StandIns.receiver.getReceived().stream()
                .anyMatch(m -> "start".equals(m.optString("name")) && m.toString().contains(guid));
    }

    /** The host's adapter for a catalogue whose streams can't be resolved. */
    static class NoStreams extends SampleVideos {
        @Override
        public void getStreamingInfoFromVideo(Object appVideo, ScreenType screenType, ICommandCallback<VideoStreamInfo> callback) {
            callback.onFailure(BelsarioError.newError("No stream"));
        }
    }

    private static ActivityController<SampleActivity> hostScreen;
    private static ActivityController<RemoteActivity> cardScreen;

    /** The host's screen, shown as the user's visible one. */
    static SampleActivity showHost() {
        hostScreen = Robolectric.buildActivity(SampleActivity.class).setup();
        return hostScreen.get();
    }

    /** Waits until the SDK asks for its screen of cards, and shows it over the host's. */
    static RemoteActivity openCards() {
        TestHost.waitForInTime("SDK screen", () -> null != shadowOf(TestHost.app()).peekNextStartedActivity());
        return openCards(shadowOf(TestHost.app()).getNextStartedActivity());
    }

    /** Shows the SDK's screen, opened with the intent, over the host's. */
    static RemoteActivity openCards(android.content.Intent intent) {
        hostScreen.pause();
        cardScreen = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
        return cardScreen.get();
    }

    static boolean cardsClosed() {
        return cardScreen.get().isFinishing();
    }

    /** The user leaves the SDK's screen (if the SDK has not closed it): the host's is visible again. */
    static void backToHost() {
        if (!cardsClosed()) {
            cardScreen.get().finish();
        }
        cardScreen.pause().stop().destroy();
        hostScreen.resume();
        TestHost.idle();
    }

    /** Taps the TV of that name in the device list of the card on screen. */
    static void pickDevice(RemoteActivity remote, String name) {
        TestHost.waitFor(name + " listed", () -> null != remote.findViewById(R.id.deviceList_list)
                && rowOf(remote.findViewById(R.id.deviceList_list), name) >= 0);
        ListView list = remote.findViewById(R.id.deviceList_list);
        list.performItemClick(null, rowOf(list, name), 0);
        TestHost.idle();
    }

    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DeviceInstance && name.equals(((DeviceInstance) item).mFriendlyName)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void smartPlayStartsVideoOnTvElsePlaysOnPhone() throws Exception {
        StandInTv tv = StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        tv.powerOff();
        SampleActivity host = showHost();
        BelsarioContext sdk = BelsarioContext.getInstance();

        // SDK inactive (no Wi-Fi yet): the request goes back to the phone, the plain form refuses
        Outcome inactive = new Outcome();
        sdk.smartPlay(host, request(0, inactive));
        assertEquals(BelsarioStatus.CONFIG_FORCES_TO_PLAY_ON_PHONE, inactive.onPhone.get(0).getStatusCode());
        assertFalse(sdk.smartPlay(host, SampleVideos.VIDEOS.get(0), 0));

        // Active, but no TV answers: phone
        TestHost.startActive();
        Outcome noTv = new Outcome();
        sdk.smartPlay(host, request(0, noTv), new SmartPlayOptions());
        assertEquals(1, noTv.onPhone.size());
        assertTrue(noTv.onTv.isEmpty());

        // The TV comes on; the app's config shows the smart play card on every play
        tv.powerOn();
        TestHost.waitFor("Roku found", () -> DeviceCache.getInstance().getAllowedDeviceCount() > 0);
        LayoutsConfig layouts = LayoutsConfig.getDefaultLayoutForBelsarioFutura();
        layouts.setSmartPlayCardFrequency(1);
        sdk.setUiConfig(layouts);

        // The user taps a video's play button: the smart play card lists the Roku; picking it
        // launches the receiver, which gets the video
        TestHost.findText(host.getWindow().getDecorView(), SampleVideos.VIDEOS.get(0).title).performClick();
        RemoteActivity remote = openCards();
        pickDevice(remote, ROKU);
        TestHost.waitForInTime("video 1 started on TV", () -> receiverStarted("sample-1"));

        // With the TV connected, a request goes straight to it and the host hears didPlayOnTV
        Outcome onTv = new Outcome();
        sdk.smartPlay(host, request(1, onTv));
        TestHost.waitForInTime("video 2 started on TV", () -> receiverStarted("sample-2") && !onTv.onTv.isEmpty());
        assertEquals(ROKU, onTv.onTv.get(0).getScreenInfo().getFriendlyName());
        assertTrue(onTv.onPhone.isEmpty());

        // The start fails when the host can't resolve the stream: the video goes to the phone
        sdk.start(SampleApplication.APP_ID, new NoStreams(), new BelsarioOptions.Builder().build());
        Outcome failed = new Outcome();
        sdk.smartPlay(host, request(2, failed), new SmartPlayOptions());
        TestHost.waitForInTime("video 3 back to phone", () -> !failed.onPhone.isEmpty());
        assertTrue(failed.onTv.isEmpty());
        assertFalse(receiverStarted("sample-3"));
    }
}
