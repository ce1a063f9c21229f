package tv.belsario;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIns;
import standin.tv.StandInTv;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioOptions;
import tv.belsario.api.IAuthenticationAdapter;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.VideoMetadata;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.example.samplevideos.SampleActivity;
import tv.example.samplevideos.SampleApplication;
import tv.example.samplevideos.SampleVideos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Videos for members only wait for the host's sign-in, then play on the TV. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplication.class)
public class AuthTest {

    /** The host's catalogue where every video is for signed-in members. */
    static class MembersOnly extends SampleVideos {
        @Override
        public void getMetadataFromVideo(Object appVideo, final ICommandCallback<VideoMetadata> callback) {
            super.getMetadataFromVideo(appVideo, new ICommandCallback<VideoMetadata>() {
                @Override
                public void onSuccess(VideoMetadata metadata) {
                    metadata.setAuthenticationRequired(true);
                    callback.onSuccess(metadata);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    callback.onFailure(error);
                }
            });
        }
    }

    /** The host's sign-in. */
    static class SignIn implements IAuthenticationAdapter {
        Object user;
        Activity startedFrom;

        @Override
        public Object getUserAuthenticationStatus() {
            return user;
        }

        @Override
        public void startUserAuthentication(Activity activity) {
            startedFrom = activity;
        }
    }

    @Test
    public void signInGatesVideoAndResumesFlow() throws Exception {
        StandIns.startTv(StandInTv.Model.ROKU, new String[]{"123456"});
        BelsarioContext sdk = BelsarioContext.getInstance();
        SignIn signIn = new SignIn();
        sdk.start(SampleApplication.APP_ID, new MembersOnly(),
                new BelsarioOptions.Builder().setAuthenticationAdapter(signIn).build());
        SampleActivity host = SmartPlayTest.showHost();
        TestHost.startActive();
        TestHost.waitFor("Roku found", () -> DeviceCache.getInstance().getAllowedDeviceCount() > 0);
        LayoutsConfig layouts = LayoutsConfig.getDefaultLayoutForBelsarioFutura();
        layouts.setSmartPlayCardFrequency(1);
        sdk.setUiConfig(layouts);

        // Signed out: picking the TV for a members' video starts the host's sign-in, nothing plays
        SmartPlayTest.Outcome outcome = new SmartPlayTest.Outcome();
        sdk.smartPlay(host, SmartPlayTest.request(1, outcome));
        RemoteActivity remote = SmartPlayTest.openCards();
        SmartPlayTest.pickDevice(remote, SmartPlayTest.ROKU);
        TestHost.waitForInTime("sign-in started", () -> null != signIn.startedFrom);
        assertSame(remote, signIn.startedFrom);
        assertFalse(SmartPlayTest.receiverStarted("sample-2"));

        // A failed sign-in resumes nothing; a completed one plays the video on the TV picked
        sdk.onUserAuthCompleted(remote, false);
        TestHost.idle();
        assertNull(StandIns.receiver);
        signIn.user = "member";
        sdk.onUserAuthCompleted(remote, true);
        TestHost.waitForInTime("video 2 started on TV", () -> SmartPlayTest.receiverStarted("sample-2"));
        SmartPlayTest.backToHost();

        // An authorization adapter may let a signed-out user play one video and not another
        signIn.user = null;
        signIn.startedFrom = null;
        sdk.setAuthenticationAndAuthorizationAdapters(signIn, video -> "sample-3".equals(((SampleVideos.Video) video).guid));
        SmartPlayTest.Outcome authorized = new SmartPlayTest.Outcome();
        sdk.smartPlay(host, SmartPlayTest.request(2, authorized));
        TestHost.waitForInTime("video 3 started on TV",
                () -> SmartPlayTest.receiverStarted("sample-3") && !authorized.onTv.isEmpty());
        assertNull(signIn.startedFrom);
        SmartPlayTest.Outcome gated = new SmartPlayTest.Outcome();
        sdk.smartPlay(host, SmartPlayTest.request(0, gated));
        TestHost.waitForInTime("sign-in started", () -> null != signIn.startedFrom);
        // The request waits on the sign-in: it is told of no play, on the TV or on the phone
        TestHost.idle();
        assertFalse(SmartPlayTest.receiverStarted("sample-1"));
        assertTrue(gated.onTv.isEmpty());
        assertTrue(gated.onPhone.isEmpty());
    }
}
