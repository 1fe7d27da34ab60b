/*
 * Adapts a list of ShopModel entries into rows showing name, optional distance and a formatted
 * address, with at most one row marked as selected. A click records that row's position and
 * rebinds every row, so the earlier selection clears. Distances are shown only when the caller
 * says a real location, not a default one, was used.
 */
package com.weldalor.viajesdeakpay.Contact;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalor.viajesdeakpay.R;

import java.util.List;
import java.util.Locale;

class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.ViewHolder> {

    private List<ShopModel> _data;
    private Activity _activity;
    private boolean _usingDefaultLocation;
    /**
     * A value of -1 means no row is selected. Otherwise it holds the adapter position of the
     * clicked row.
     */
    private int _selectedItem = -1;

    ShopListAdapter(Activity activity, List<ShopModel> data, boolean usingDefaultLocation) {
        this._activity = activity;
        this._data = data;
        this._usingDefaultLocation = usingDefaultLocation;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(_activity).inflate(R.layout.contact_shop_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        // Both the row and its checkbox image take the selected state, so their drawables can
        // reflect it.
        final boolean isSelected = (position == _selectedItem);
        holder.itemView.setSelected(isSelected);
        holder.checkbox.setSelected(isSelected);

        ShopModel item = _data.get(position);

        holder.title.setText(item.getNombrea());

        String distanceStr = "";
        if (!_usingDefaultLocation) {
            // The distance is converted to a double and shown with one decimal in the device
            // locale, e.g. 12.36 becomes "12.4 km", or "12,4 km" under a Spanish locale. With the
            // default location the field is left empty.
            double distance = Double.valueOf(item.getDistance());
            distanceStr = String.format(Locale.getDefault(), "%.1f km", distance);
        }
        holder.distance.setText(distanceStr);

        String address = item.getDireccion();
        String cp = item.getCp();
        String town = item.getLocalidad();
        String province = item.getProvincia();
        // For example, "Main St 5", "28801", "Alcala" and "Madrid" give "Main St 5\n28801 - Alcala
        // (Madrid)". The province is added only when it differs from the town.
        address+="\n" + cp + " - " + town;
        if (!town.equals(province)) {
            address+=" (" + province + ")";
        }

        holder.address.setText(address);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds all rows, which is what clears the checkbox on the
                // previously selected row.
                _selectedItem = position;
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list rather than failing.
        return _data != null ? _data.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView checkbox;
        TextView title;
        TextView distance;
        TextView address;

        ViewHolder(View v) {
            super(v);

            checkbox = (ImageView) v.findViewById(R.id.ivCheckbox);
            title = (TextView) v.findViewById(R.id.tvTitle);
            distance = (TextView) v.findViewById(R.id.tvDistance);
            address = (TextView) v.findViewById(R.id.tvAddress);
        }
    }
}
