/*
 * Feeds a category grid from a JSON array that is requested once through Network when the adapter
 * is built. Until that request succeeds, categoriesData stays null and getItemCount reports zero,
 * so the grid is empty. On success the array is stored and the whole list is refreshed; on failure
 * a warning dialog appears and the grid stays empty. Each item's "tamano" value picks its view
 * type and layout, and binding fills the image, name and offer count from its "img", "nombre" and
 * "numofertas" fields.
 */
package com.weldalor.viajesdeakpay.Categories;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.viajesdeakpay.R;
import com.weldalor.viajesdeakpay.Workers.Network;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ADAPTER

@SuppressWarnings("WeakerAccess")
class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {

    /**
     * Used to inflate rows, to load images with Picasso and to read colors and dimensions.
     */
    private Activity _activity;
    /**
     * Package-visible so CategoriesFragment can read the same array for tap handling and span
     * sizes. It is null until the first successful response.
     */
    JSONArray categoriesData;

    /**
     * Constructor que conecta con la API para obtener las categorías.
     *
     * @param activity vista en la que aparecerá el dialog de error
     */
    CategoriesAdapter(final Activity activity) {

        _activity = activity;

        // Iniciamos la carga de las categorías
        Network.instance().getCategories(new Network.ApiCallback() {
            @Override
            public void onResponse(boolean success, JSONArray data) {
                if (success) {
                    categoriesData = data;
                    notifyDataSetChanged();

                } else {
                    // The dialog cannot be cancelled with back or an outside touch, so the only
                    // way out is the confirm button, which dismisses it with an animation.
                    SweetAlertDialog d = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(activity.getResources().getString(R.string.title_activity_categories))
                            .setContentText(activity.getResources().getString(R.string.sin_categorias_msg))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            });
                    d.setCancelable(false);
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                }
            }
        });
    }

    /**
     * Un view holder sencillo. El item view y sus hijos ya
     * fueron inflados de donde los obtuvimos *
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView count;

        ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            title = (TextView) v.findViewById(R.id.title);
            count = (TextView) v.findViewById(R.id.count);
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // The "tamano" value doubles as the view type. A value of 2 selects the double layout
            // in onCreateViewHolder, and CategoriesFragment's lookup also uses it as the span
            // size. A missing or non-integer field falls back to 1.
            return categoriesData.getJSONObject(position).getInt("tamano");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 1;
    }

    // CALLBACKS

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.categories_grid_simple_item;

        if (viewType == 2)
            layout = R.layout.categories_grid_double_item;

        View v = LayoutInflater.from(_activity).inflate(layout, parent, false);

        // Half of the name bar height, so a bar of that height gets fully rounded ends. For
        // example, a 40 px bar gets a 20 px radius.
        int cornerRadius = _activity.getResources().getDimensionPixelSize(R.dimen.categories_grid_item_name_height) / 2;

        TextView title = ((TextView) v.findViewById(R.id.title));
        setRoundedCorners(title, cornerRadius);

        TextView count = ((TextView) v.findViewById(R.id.count));
        setRoundedCorners(count, cornerRadius);


        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            final JSONObject item = categoriesData.getJSONObject(position);

            Picasso.with(_activity).load(item.getString("img")).into(holder.image);
            holder.title.setText(item.getString("nombre"));
            holder.count.setText(item.getString("numofertas"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero while no data has arrived, which keeps the other callbacks from reading the
        // null array.
        return categoriesData != null ? categoriesData.length() : 0;
    }

    /**
     * Builds a new drawable for each view so each background is independent. It paints the primary
     * color as a solid rounded rectangle.
     */
    private void setRoundedCorners(View view, int cornerRadius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ContextCompat.getColor(_activity, R.color.colorPrimary)); // Changes this drawbale to use a single color instead of a gradient
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(cornerRadius);
        view.setBackground(gd);
    }
}
