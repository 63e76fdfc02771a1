/*
 * Turns the phone's active SIM subscriptions into SimItem values, each holding the subscription
 * id, the zero-based slot and an Arabic label for a picker. The result comes back in the order
 * SubscriptionManager lists the subscriptions.
 */
package ps.salvation.tayarsender.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ps.salvation.tayarsender.model.SimItem;

public final class SimUtil {
    private SimUtil() {}

    /** The active SIMs; empty without READ_PHONE_STATE or when no SIM is in. */
    public static List<SimItem> getActiveSims(Context context) {
        List<SimItem> sims = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return sims;
        }
        SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
        // Either the service or its list can be null, and both cases end in an empty result
        // instead of an exception.
        List<SubscriptionInfo> infos = manager == null ? null : manager.getActiveSubscriptionInfoList();
        if (infos == null) return sims;

        for (SubscriptionInfo info : infos) {
            int slot = info.getSimSlotIndex();
            CharSequence carrier = info.getCarrierName();
            // Slots are numbered from one in the label, so slot 0 becomes SIM 1. A null or empty
            // carrier name leaves the label as the slot text alone.
            String label = "الشريحة " + (slot + 1)
                    + (carrier == null || carrier.length() == 0 ? "" : " — " + carrier);
            // Keeps the subscription id separate from the slot. Phone.sims gives slot 1 the id 12,
            // and SendTest expects the second SIM's messages on subscription 12.
            sims.add(new SimItem(info.getSubscriptionId(), slot, label));
        }
        return sims;
    }
}
