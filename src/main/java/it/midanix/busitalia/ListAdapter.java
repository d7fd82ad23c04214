/*
 * Feeds BusStop rows to a ListView. Stops are appended one at a time, and each add refreshes the
 * list. sortByDistance puts them in ascending order of distance. getView reuses row views through
 * a ViewHolder kept in the view tag, and shows code, name, routes and distance.
 */
package it.midanix.busitalia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.midanix.busitalia.singletons.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * The backing list. Positions in getItem, getItemId and getView index straight into it.
     */
    private ArrayList<BusStop> mData = new ArrayList();

    public ListAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public long getItemId(int position) {
        // The row id is just its position, so ids change after sorting.
        return position;
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public int getCount() {
        return mData.size();
    }

    public void addItem(final BusStop item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its four TextViews are looked up only when no recycled view is
        // passed in. Recycled rows reuse the holder kept in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.home_list_row, null);
            holder.stopNumberTextView = (TextView) convertView.findViewById(R.id.stopNumberTextView);
            holder.stopNameTextView = (TextView) convertView.findViewById(R.id.stopNameTextView);
            holder.stopRoutesTextView = (TextView) convertView.findViewById(R.id.stopRoutesTextView);
            holder.distanceTextView = (TextView) convertView.findViewById(R.id.distanceTextView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BusStop busStop = mData.get(position);

        holder.stopNumberTextView.setText(busStop.stop_code);
        holder.stopNameTextView.setText(busStop.stop_name);
        holder.stopRoutesTextView.setText(Common.getRouteListFromBusId(context, busStop.stop_id));

        // A distance of zero or less counts as unknown and leaves the text blank. For example,
        // 152.4 shows as "152m" in metric, and as 152.4 × 3.28084 ≈ 500 "500ft" otherwise.
        if (busStop.distance > 0) {
            SettingsManager sm = SettingsManager.getInstance(context);
            if (sm.getMetricSystem()) {
                holder.distanceTextView.setText(String.format("%.0fm", busStop.distance));
            }
            else {
                // Convert from meters to feet
                holder.distanceTextView.setText(String.format("%.0fft", busStop.distance * 3.28084f));
            }
        }
        else {
            holder.distanceTextView.setText("");
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView stopNumberTextView;
        public TextView stopNameTextView;
        public TextView stopRoutesTextView;
        public TextView distanceTextView;
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void sortByDistance() {
        // An empty list is left alone without a refresh.
        if (mData.size() > 0) {
            Comparator<BusStop> comparator = new Comparator<BusStop>() {
                @Override
                public int compare(BusStop object1, BusStop object2) {
                    // Sorts in ascending order of distance. For example, 120 against 80 returns 1,
                    // so the 80 m stop comes first, and equal distances return 0.
                    return (object1.distance >= object2.distance ? (object1.distance == object2.distance ? 0 : 1) : -1);
                }
            };
            Collections.sort(mData, comparator);

            notifyDataSetChanged();
        }
    }
}
