/*
 * Writes a list of SubscriberMessage as one JSON array string under a single SharedPreferences
 * key, and rebuilds the list from that string. This lets a whole list pass between components
 * without putting it in an Intent. save always replaces the entire stored queue, load returns an
 * empty list when nothing is stored, and clear drops the key. The five JSON field names that save
 * writes are the ones load reads back.
 */
package ps.salvation.tayarsender.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ps.salvation.tayarsender.model.SubscriberMessage;

/** Hands the send queue from HomeActivity to SmsSendService through SharedPreferences. */
public final class QueueStore {
    private static final String PREFS = "tayar_queue";
    private static final String KEY_QUEUE = "queue";

    private QueueStore() {}

    public static void save(Context context, List<SubscriberMessage> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (SubscriberMessage item : items) {
            JSONObject o = new JSONObject();
            o.put("subscriber_id", item.subscriberId);
            o.put("reading_id", item.readingId);
            o.put("name", item.name);
            o.put("phone", item.phone);
            o.put("message", item.message);
            array.put(o);
        }
        // Uses commit rather than apply, so the array has been written before save returns and a
        // reader in another component finds it.
        prefs(context).edit().putString(KEY_QUEUE, array.toString()).commit();
    }

    public static List<SubscriberMessage> load(Context context) throws JSONException {
        // The "[]" default makes load return an empty list when nothing is saved. A missing id
        // throws JSONException through getInt. Missing text fields instead come back as empty
        // strings through optString.
        JSONArray array = new JSONArray(prefs(context).getString(KEY_QUEUE, "[]"));
        List<SubscriberMessage> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            SubscriberMessage item = new SubscriberMessage();
            item.subscriberId = o.getInt("subscriber_id");
            item.readingId = o.getInt("reading_id");
            item.name = o.optString("name");
            item.phone = o.optString("phone");
            item.message = o.optString("message");
            items.add(item);
        }
        return items;
    }

    public static void clear(Context context) {
        // Uses apply, so the removal reaches disk in the background. Reads through the same
        // preferences already see the key gone.
        prefs(context).edit().remove(KEY_QUEUE).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
