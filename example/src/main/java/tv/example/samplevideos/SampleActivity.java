package tv.example.samplevideos;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.MiniCastBarFragment;
import tv.belsario.api.RemoteButton;

/**
 * The host app's screen: the SDK's cast button, a play button per sample video (SmartPlay) and the
 * SDK's mini cast bar.
 */
public class SampleActivity extends FragmentActivity {

    public RemoteButton castButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Belsario);
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        castButton = new RemoteButton(this);
        screen.addView(castButton);
        for (final SampleVideos.Video video : SampleVideos.VIDEOS) {
            Button play = new Button(this);
            play.setText(video.title);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false: the SDK does not take the video, so the app plays it on the phone
                    if (!BelsarioContext.getInstance().smartPlay(SampleActivity.this, video, 0)) {
                        ((SampleApplication) getApplication()).videos.playOnLocalDevice(SampleActivity.this, video, 0, true);
                    }
                }
            });
            screen.addView(play);
        }
        FrameLayout miniCastBar = new FrameLayout(this);
        miniCastBar.setId(View.generateViewId());
        screen.addView(miniCastBar);
        setContentView(screen);
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction().add(miniCastBar.getId(), new MiniCastBarFragment()).commit();
        }
    }
}
