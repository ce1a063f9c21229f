/*
 * Stand-in for the receiver app on the TV, which the SDK drives over its sync channel. It joins the
 * PubNub channels the SDK may name for its TV through the relay stand-in (SyncRelay), answers on the
 * one the SDK speaks on, and answers as a receiver does, from what it
 * was sent: hello "req" -> hello "rsp" with its video status; start -> LOADING, then PLAYING with a
 * position that advances each second until the video's length (FINISHED); play, pause, seek, stop,
 * closedCaptions -> the matching status; exit -> olleh, then the app quits (onExit closes it on the
 * TV) and answers nothing more. Custom events are kept for the caller to read.
 */
package standin;

import com.google.gson.JsonParser;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.UserId;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Receiver {

    private volatile String channel;      // the channel the SDK last spoke on
    private final long videoDuration;
    private final PubNub pubnub;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final Runnable onExit;      // closes the app on the TV

    private JSONObject video;           // the start message's data, null while no video is loaded
    private String status = "UNKNOWN";
    private long position;              // at positionTime
    private long positionTime;
    private String captionsTrack = "";
    private boolean exited;

    /** Joins the channels with the keys and relay origin that the app's config names. */
    public Receiver(String origin, String publishKey, String subscribeKey, List<String> channels, long videoDuration,
                    Runnable onExit) throws PubNubException {
        this.channel = channels.get(0);
        this.videoDuration = videoDuration;
        this.onExit = onExit;
        PNConfiguration config = new PNConfiguration(new UserId("receiver-" + channel));
        config.setPublishKey(publishKey);
        config.setSubscribeKey(subscribeKey);
        config.setOrigin(origin);
        config.setSecure(false);
        pubnub = new PubNub(config);
        pubnub.addListener(new SubscribeCallback.BaseSubscribeCallback() {
            @Override
            public void status(PubNub pn, PNStatus pnStatus) {
            }

            @Override
            public void message(PubNub pn, PNMessageResult message) {
                try {
                    onMessage(message.getChannel(), new JSONObject(message.getMessage().toString()));
                } catch (JSONException e) {
                    // not a sync message
                }
            }
        });
        pubnub.subscribe().channels(channels).execute();
        ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    public String getChannel() {
        return channel;
    }

    /** Every message received from the SDK, oldest first. */
    public List<JSONObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public synchronized String getStatus() {
        return status;
    }

    public synchronized boolean hasExited() {
        return exited;
    }

    public void stop() {
        ticker.shutdownNow();
        pubnub.unsubscribeAll();
        pubnub.destroy();
    }

    private synchronized void onMessage(String on, JSONObject message) throws JSONException {
        JSONObject header = message.optJSONObject("header");
        if (exited || null == header || !"android".equals(header.optString("ss"))) {
            return; // our own messages come back on the channel
        }
        channel = on;
        received.add(message);
        String param = message.optString("param");
        switch (message.optString("name")) {
            case "hello":
                if ("req".equals(message.optString("type"))) {
                    JSONObject data = statusData().put("videoInProgress", null != video);
                    send("hello", "rsp", data);
                }
                return;
            case "start":
                video = message.optJSONObject("data");
                captionsTrack = "";
                setPosition(video.optLong("videoPosition"));
                sendStatus("LOADING");
                status = "PLAYING";
                break;
            case "play":
                setPosition(currentPosition());
                status = "PLAYING";
                break;
            case "pause":
                setPosition(currentPosition());
                status = "PAUSED_BY_USER";
                break;
            case "seek":
                setPosition(Math.min(Long.parseLong(param), videoDuration));
                break;
            case "closedCaptions":
                captionsTrack = param;
                break;
            case "stop":
                setPosition(currentPosition());
                status = "INTERRUPTED";
                break;
            case "exit":
                exited = true;
                send("olleh", "", new JSONObject());
                ticker.execute(onExit); // after the olleh, outside this lock
                return;
            default:
                return; // events and others are only kept
        }
        if (null != video) {
            sendStatus(status);
        }
    }

    private synchronized void tick() {
        if (exited || null == video || !"PLAYING".equals(status)) {
            return;
        }
        try {
            if (currentPosition() >= videoDuration) {
                setPosition(videoDuration);
                status = "FINISHED";
            }
            sendStatus(status);
        } catch (JSONException e) {
            // nothing to send
        }
    }

    private long currentPosition() {
        long elapsed = "PLAYING".equals(status) ? System.currentTimeMillis() - positionTime : 0;
        return Math.min(position + elapsed, videoDuration);
    }

    private void setPosition(long newPosition) {
        position = newPosition;
        positionTime = System.currentTimeMillis();
    }

    private JSONObject statusData() throws JSONException {
        JSONObject data = new JSONObject().put("videoStatus", null == video ? "UNKNOWN" : status);
        if (null != video) {
            data.put("guid", video.optString("guid")).put("title", video.optString("title"))
                    .put("videoURL", video.optString("videoURL")).put("isLive", video.optBoolean("isLive"))
                    .put("imageURL", video.optString("imageURL")).put("videoPosition", currentPosition())
                    .put("videoDuration", videoDuration).put("mayPlayPause", true)
                    .put("maySeekForward", true).put("maySeekBackward", true).put("mayShowCaptions", true)
                    .put("closedCaptions", new JSONObject().put("currentTrack", captionsTrack.isEmpty() ? null
                            : new JSONObject().put("trackId", captionsTrack)));
        }
        return data;
    }

    private void sendStatus(String videoStatus) throws JSONException {
        send("videoStatus", "", statusData().put("videoStatus", videoStatus));
    }

    private void send(String name, String type, JSONObject data) throws JSONException {
        JSONObject message = new JSONObject().put("name", name).put("type", type).put("data", data)
                .put("header", new JSONObject().put("ss", "receiver").put("senderID", "receiver-" + channel));
        final String to = channel;
        // Published one after another, in the order they were made
        ticker.execute(() -> {
            try {
                pubnub.publish().channel(to).message(JsonParser.parseString(message.toString())).sync();
            } catch (PubNubException e) {
                // the relay is gone
            }
        });
    }
}
