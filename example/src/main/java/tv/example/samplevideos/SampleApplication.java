package tv.example.samplevideos;

import android.app.Application;
import android.util.Log;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioOptions;
import tv.belsario.api.ISDKInitCallback;
import tv.belsario.utils.BelsarioError;

/**
 * The host app: starts the SDK with its app id and its video adapter.
 */
public class SampleApplication extends Application {

    public static final String APP_ID = "sample-app";

    public final SampleVideos videos = new SampleVideos();

    @Override
    public void onCreate() {
        super.onCreate();
        BelsarioContext.getInstance().init(this);
        BelsarioContext.getInstance().start(APP_ID, videos, new BelsarioOptions.Builder().build(), new ISDKInitCallback() {
            @Override
            public void onSuccess() {
                Log.i("SampleApplication", "Casting SDK is active");
            }

            @Override
            public void onFailure(BelsarioError error) {
                Log.w("SampleApplication", "Casting SDK failed to start: " + error.getMessage());
            }
        });
    }
}
