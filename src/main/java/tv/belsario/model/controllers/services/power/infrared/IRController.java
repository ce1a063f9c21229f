package tv.belsario.model.controllers.services.power.infrared;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import java.util.ArrayList;
import java.util.HashMap;

import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * Powers a TV on through the phone's IR emitter (ConsumerIrManager; the app needs the TRANSMIT_IR
 * permission). The codes are the makers' discrete "power on" codes, so sending one again while the
 * TV is starting does not turn it off.
 */
public class IRController {

    private static final String LOG_TAG = IRController.class.getSimpleName();

    private static final class IRCode {
        final int mFrequency;
        final int[] mPattern;

        IRCode(int frequency, int[] pattern) {
            mFrequency = frequency;
            mPattern = pattern;
        }
    }

    private static final HashMap<DeviceType, IRCode> POWER_ON_CODES = new HashMap<DeviceType, IRCode>();
    static {
        IRCode lg = new IRCode(38000, nec(0x20DF23DC, 9000));
        IRCode samsung = new IRCode(38000, nec(0xE0E09966, 4500));
        IRCode sony = new IRCode(40000, sony12(0x750));
        POWER_ON_CODES.put(DeviceType.LG_NETCAST, lg);
        POWER_ON_CODES.put(DeviceType.LG_WEBOS, lg);
        POWER_ON_CODES.put(DeviceType.SAMSUNGTV_SMART, samsung);
        POWER_ON_CODES.put(DeviceType.SAMSUNGTV_TIZEN, samsung);
        POWER_ON_CODES.put(DeviceType.SONYTV_2014, sony);
        POWER_ON_CODES.put(DeviceType.SONY_ANDROID_TV, sony);
    }

    private ConsumerIrManager mIrManager;

    public IRController(Context context) {
        mIrManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    public boolean canBePoweredOn(DeviceType deviceType) {
        return null != mIrManager && mIrManager.hasIrEmitter() && POWER_ON_CODES.containsKey(deviceType);
    }

    public boolean powerOn(DeviceType deviceType) {
        if (!canBePoweredOn(deviceType)) {
            return false;
        }
        IRCode code = POWER_ON_CODES.get(deviceType);
        mIrManager.transmit(code.mFrequency, code.mPattern);
        Logger.v(LOG_TAG, "Sent IR power on for " + deviceType);
        return true;
    }

    /**
     * NEC-style frame (NEC, Samsung): header, 32 bits sent from the top bit down, stop mark. Times
     * in microseconds.
     */
    private static int[] nec(int code, int headerMark) {
        ArrayList<Integer> pattern = new ArrayList<Integer>();
        pattern.add(headerMark);
        pattern.add(4500);
        for (int bit = 31; bit >= 0; bit--) {
            pattern.add(560);
            pattern.add(((code >>> bit) & 1) == 1 ? 1690 : 560);
        }
        pattern.add(560);
        return toArray(pattern);
    }

    /**
     * Sony SIRC 12-bit frame, sent three times as Sony TVs require.
     */
    private static int[] sony12(int code) {
        ArrayList<Integer> pattern = new ArrayList<Integer>();
        for (int repeat = 0; repeat < 3; repeat++) {
            pattern.add(2400);
            pattern.add(600);
            for (int bit = 11; bit >= 0; bit--) {
                pattern.add(((code >>> bit) & 1) == 1 ? 1200 : 600);
                pattern.add(bit > 0 ? 600 : 25000);
            }
        }
        return toArray(pattern);
    }

    private static int[] toArray(ArrayList<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
