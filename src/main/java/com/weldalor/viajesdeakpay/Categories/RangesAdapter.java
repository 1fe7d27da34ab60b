/*
 * Builds a list of price ranges from a JSON array: a title row first, one row per array entry, and
 * a final "all" row. Entry rows show the entry's text and, when above zero, its offer count.
 * Clicks report the entry's preciomin and preciomax, or -1 and -1 from the final row, to the
 * Callback supplied by the caller. The row type is derived only from the position, so
 * getItemViewType, onBindViewHolder and getItemCount all rely on the same layout of positions.
 */
package com.weldalor.viajesdeakpay.Categories;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalor.viajesdeakpay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions are shifted by one for the title row: with a three-element array there are five rows,
 * where position 0 is the title, positions 1 to 3 are array indices 0 to 2, and position 4 is the
 * "all" row.
 */
public class RangesAdapter extends RecyclerView.Adapter<RangesAdapter.ViewHolder> {
    private Context context;
    private JSONArray data;
    private Callback callback;

    private static final int ROW_TITLE = 0;
    private static final int ROW_NORMAL = 1;
    private static final int ROW_ALL = 2;

    public RangesAdapter(Context context, JSONArray data, Callback callback) {
        this.context = context;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ROW_TITLE;
        } else if (position == data.length() + 1) {
            return ROW_ALL;
        } else {
            return ROW_NORMAL;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than title or normal gets the "all" layout.
        return viewType == ROW_TITLE ?
                new TitleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_range_title, parent, false)) :
                viewType == ROW_NORMAL ?
                        new NormalViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_range, parent, false)) :
                        new AllViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_range_all, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof NormalViewHolder) {
            final NormalViewHolder viewHolder = (NormalViewHolder) holder;
            try {
                // Subtracting one skips the title row, so position 1 reads array index 0.
                JSONObject jsonObject = data.getJSONObject(position - 1);
                final int preciomin = jsonObject.getInt("preciomin");
                final int preciomax = jsonObject.getInt("preciomax");
                String txt = jsonObject.getString("txt");
                int count = jsonObject.getInt("numofertas");
                viewHolder.prices.setText(txt);
                // A count of zero or less hides the label with GONE, so it takes no space in the
                // row. The text is also cleared, because recycled holders may still show an
                // earlier count.
                if (count > 0) {
                    viewHolder.count.setText("(" + count + " " + context.getResources().getString(R.string.offers) + ")");
                    viewHolder.count.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.count.setText("");
                    viewHolder.count.setVisibility(View.GONE);
                }
                // The min and max are captured as finals when the row is bound, so a click reports
                // the values of the entry shown in that row.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onRangeClick(preciomin, preciomax);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (holder instanceof AllViewHolder) {
            AllViewHolder viewHolder = (AllViewHolder) holder;
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The -1, -1 pair is how the final row tells the callback that no price range
                    // was chosen.
                    callback.onRangeClick(-1, -1);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Adds the title row and the "all" row to the array's entries.
        return data.length() + 2;
    }

    abstract class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    class TitleViewHolder extends ViewHolder {
        public TitleViewHolder(View itemView) {
            super(itemView);
        }
    }

    class NormalViewHolder extends ViewHolder {
        TextView prices;
        TextView count;
        public NormalViewHolder(View itemView) {
            super(itemView);
            prices = (TextView) itemView.findViewById(R.id.item_range_prices);
            count = (TextView) itemView.findViewById(R.id.item_range_count);
        }
    }

    class AllViewHolder extends ViewHolder {
        public AllViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * This is the only way the adapter reports choices. Either both arguments come from one JSON
     * entry, or both are -1.
     */
    interface Callback {
        void onRangeClick(int minPrice, int maxPrice);
    }
}
