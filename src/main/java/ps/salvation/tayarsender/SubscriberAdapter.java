/*
 * Renders subscriber billing entries in a RecyclerView, one row each, with a checkbox that toggles
 * the entry's selected flag. submit replaces the whole visible list and redraws it.
 * onBindViewHolder writes checkbox changes straight into the shared SubscriberMessage objects and
 * then notifies the listener, so callers read the selection back from getVisibleItems or their own
 * references. Entries already marked sent get a disabled, faded checkbox and a sent badge, and
 * their rows cannot change selection.
 */
package ps.salvation.tayarsender;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ps.salvation.tayarsender.model.SubscriberMessage;

public class SubscriberAdapter extends RecyclerView.Adapter<SubscriberAdapter.Holder> {
    /**
     * Fired after each checkbox change on an unsent row, with no arguments; the listener reads the
     * current state from the items themselves.
     */
    public interface SelectionListener { void onSelectionChanged(); }

    private final List<SubscriberMessage> visibleItems = new ArrayList<>();
    private final SelectionListener selectionListener;

    public SubscriberAdapter(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Only references are copied, so later changes to the caller's list don't affect the adapter,
     * but the item objects are shared; notifyDataSetChanged rebinds every row.
     */
    public void submit(List<SubscriberMessage> items) {
        visibleItems.clear();
        visibleItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, not a copy, so changing it bypasses notification.
     */
    public List<SubscriberMessage> getVisibleItems() {
        return visibleItems;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscriber, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        SubscriberMessage item = visibleItems.get(position);
        holder.name.setText(item.name);
        holder.meta.setText("الهاتف: " + item.phone + "  |  الطبلون: " + safe(item.meterNumber));
        // Amounts go through clean, e.g. 12.0 shows as "12" and 3.50 as "3.5"; the date segment is
        // left out when the date is null or empty.
        holder.reading.setText("السحب: " + clean(item.consumption) + "  |  القيمة: " + clean(item.totalAmount) + "ش" + ((item.readingDate == null || item.readingDate.isEmpty()) ? "" : "  |  " + item.readingDate));
        // The old listener is removed before setChecked, so restoring a recycled row's state
        // doesn't run the previous item's listener, overwrite its selected flag or fire
        // onSelectionChanged.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(item.selected);
        holder.check.setEnabled(!item.sent);
        holder.check.setAlpha(item.sent ? 0.45f : 1.0f);
        if (item.sent) {
            holder.status.setText("تم الإرسال");
            holder.status.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.green_dark));
            holder.status.setBackgroundResource(R.drawable.bg_badge_sent);
        } else {
            holder.status.setText("لم يتم الإرسال");
            holder.status.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.red));
            holder.status.setBackgroundResource(R.drawable.bg_badge_unsent);
        }
        // The lambda captures this row's item, so each toggle updates exactly the entry shown.
        holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!item.sent) {
                item.selected = isChecked;
                if (selectionListener != null) selectionListener.onSelectionChanged();
            }
        });
        // Tapping anywhere on an unsent row flips the checkbox, which then goes through the
        // listener above.
        holder.itemView.setOnClickListener(v -> {
            if (!item.sent) holder.check.setChecked(!holder.check.isChecked());
        });
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Null or blank text is replaced by a dash.
     */
    private static String safe(String s) { return s == null || s.trim().isEmpty() ? "—" : s; }
    /**
     * Whole values print through a long cast with no decimals; others are rounded to two places
     * with a dot separator whatever the device locale, then trailing zeros and a bare dot are
     * stripped: 7.456 gives "7.46", 7.4 gives "7.40" then "7.4", and 7.999 gives "8.00" then "8".
     */
    private static String clean(double value) {
        if (Math.floor(value) == value) return String.valueOf((long) value);
        String s = String.format(Locale.US, "%.2f", value);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Caches the five child views, looked up once per inflated row.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView name;
        final TextView meta;
        final TextView reading;
        final TextView status;
        Holder(@NonNull View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.itemCheck);
            name = itemView.findViewById(R.id.itemName);
            meta = itemView.findViewById(R.id.itemMeta);
            reading = itemView.findViewById(R.id.itemReading);
            status = itemView.findViewById(R.id.itemStatus);
        }
    }
}
