package tv.belsario.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's carriers from TelephonyManager: the SIM's (registered) carrier and the network
 * operator currently serving it. Empty lists without telephony or context.
 */
public class CarrierInfo {

    private final TelephonyManager mTelephonyManager;

    public CarrierInfo(Context context) {
        mTelephonyManager = null == context ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public List<String> getRegisteredCarriers() {
        return asList(null == mTelephonyManager ? null : mTelephonyManager.getSimOperatorName());
    }

    public List<String> getCurrentCarriers() {
        return asList(null == mTelephonyManager ? null : mTelephonyManager.getNetworkOperatorName());
    }

    private static List<String> asList(String carrier) {
        List<String> carriers = new ArrayList<>();
        if (null != carrier && !carrier.isEmpty()) carriers.add(carrier);
        return carriers;
    }
}
