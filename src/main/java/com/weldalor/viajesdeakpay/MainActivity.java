/*
 * Main screen: a toolbar, a side drawer listing Categories, Favorites and Contact, and a content
 * area where the chosen fragment is swapped in. onCreate builds the drawer entries, wires their
 * clicks to onOptionSelected and opens categories first. onOptionSelected tracks the current
 * option, so picking it again only closes the drawer. Empty favorites leave the content unchanged.
 * The toolbar's contact, favorite and share buttons are hidden whenever a fragment attaches and
 * are driven through the Listener methods at the end. Their enabled flag also governs the back
 * key.
 */
package com.weldalor.viajesdeakpay;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.viajesdeakpay.Categories.CategoriesFragment;
import com.weldalor.viajesdeakpay.Contact.ContactFragment;
import com.weldalor.viajesdeakpay.Offers.OffersActivity;
import com.weldalor.viajesdeakpay.Offers.OffersFragment;
import com.weldalor.viajesdeakpay.Workers.Config;

import java.util.ArrayList;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity implements OffersFragment.Listener {

    private final String TAG = "[MAIN_ACTIVITY]";

    /**
     * Holds the activity for building dialogs inside the option switch.
     */
    private Activity _this;

    private DrawerLayout _drawer;

    /**
     * Container of the three toolbar buttons. It is null until onCreate sets it, which
     * onAttachFragment checks.
     */
    private LinearLayout buttonsToolbarLinear;
    private TextView _contactButton;
    private TextView _favButton;
    private TextView _shareButton;

    private class SideOption {
        public Drawable icon;
        public String title;

        SideOption(Drawable icon, String title) {
            this.icon = icon;
            this.title = title;
        }
    }

    /**
     * The resource id passed to super is 0 because getView inflates main_side_menu_option itself.
     * A recycled convertView is reused, and only its icon and title are reset.
     */
    private class SideOptionsAdapter extends ArrayAdapter<SideOption> {

        SideOptionsAdapter(Context context, ArrayList<SideOption> items) {
            super(context, 0, items);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull  ViewGroup parent) {
            View v = convertView;

            if (v == null)
                v = LayoutInflater.from(getContext()).inflate(R.layout.main_side_menu_option, parent, false);

            ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);

            SideOption option = getItem(position);
            // When getItem returns null, the row is returned without updating its icon or title.
            if (option != null) {
                ivIcon.setImageDrawable(option.icon);
                tvTitle.setText(option.title);
            }

            return v;
        }
    }


    // ACTIVITY

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _this = this;

        setContentView(R.layout.main_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);

            // Hiding default toolbar title
            ab.setDisplayShowTitleEnabled(false);
        }

        buttonsToolbarLinear = (LinearLayout) findViewById(R.id.main_activity_fav_buttons_linear);
        _contactButton = (TextView) findViewById(R.id.contact_button);
        _favButton = (TextView) findViewById(R.id.favorite_button);
        _shareButton = (TextView) findViewById(R.id.share_button);

        _drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Default the navigation drawer to be enabled - this can be changed as needed later on
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, _drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        _drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to whether the drawer is currently open.
        toggle.syncState();

        // Entries are added in the order Categories, Favorites, Contact. The favorites entry is
        // only added when its icon resolves.
        ArrayList<SideOption> options = new ArrayList<>();
        options.add( new SideOption( ResourcesCompat.getDrawable(getResources(), R.drawable.ic_categorias, null), getResources().getString(R.string.title_activity_categories)) );

        Drawable favIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_favorito_blanco_menu, null);
        if (favIcon != null) {
            // El png en esta opción sí debe estar coloreado
            favIcon.clearColorFilter();

            options.add( new SideOption( favIcon, getResources().getString(R.string.opcion_favoritos)) );
        }
        options.add( new SideOption( ResourcesCompat.getDrawable(getResources(), R.drawable.ic_contacto_blanco, null), getResources().getString(R.string.opcion_contacto)) );

        SideOptionsAdapter adapter = new SideOptionsAdapter(this, options);

        ListView listView = (ListView) findViewById(R.id.left_drawer);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                onOptionSelected(position);
            }
        });

        // Shows categories on start. Because _currentOption starts at -1, this always builds the
        // fragment.
        onOptionSelected(0);
    }

    @Override
    public void onAttachFragment(Fragment fragment){
        // After being hidden here, the toolbar buttons come back only through showButtonsToolbar.
        super.onAttachFragment(fragment);

        // En cualquier fragment que no sea el de ofertas del dealer, ocultamos los botones del toolbar
        // (los fragments restaurados en super.onCreate llegan antes de que exista el toolbar)
        if (buttonsToolbarLinear != null)
            buttonsToolbarLinear.setVisibility(View.GONE);
    }

    /**
     * The first back press opens the drawer. With the drawer already open, back falls through to
     * the default behaviour only while the toolbar buttons are enabled; otherwise it is ignored.
     */
    @Override
    public void onBackPressed() {
        // Volver atrás abre el drawer
        if ( !_drawer.isDrawerOpen(Gravity.START))
            _drawer.openDrawer(Gravity.START);
        else if(_toolbarButtonsEnabled)
            super.onBackPressed();
    }

    /**
     * -1 matches no option, so the first selection is never treated as a repeat.
     */
    private int _currentOption = -1;
    /**
     * Changed through toggleToolbarButtonsEnabled. While it is false, back with the drawer open
     * does nothing.
     */
    private boolean _toolbarButtonsEnabled = true;

    private void onOptionSelected(int option) {
        Fragment f = null;

        // Reselecting the option already shown only closes the drawer and builds no new fragment.
        if (_currentOption == option)
            _drawer.closeDrawer(Gravity.START);
        else {

            switch (option) {
                case 0:
                    Log.i(TAG,"Seleccionada: 'Categorías'");
                    f = new CategoriesFragment();
                    break;

                case 1:
                    Log.i(TAG,"Seleccionada: 'Favoritos'");

                    JSONArray fav = Config.instance().getFavorites();

                    // With no favorites, a dialog is shown and f stays null, so the current
                    // content and _currentOption stay as they were. Picking favorites again shows
                    // the dialog again.
                    if( fav.length() == 0){
                        Log.i(TAG,"No hay favoritos todavía!");
                        new SweetAlertDialog(_this, SweetAlertDialog.NORMAL_TYPE)
                                .setTitleText(getResources().getString(R.string.opcion_favoritos))
                                .setContentText(getResources().getString(R.string.sin_favoritos_msg))
                                .show();
                    } else {
                        // The favorites are handed over as a JSON string, with true marking
                        // favorites mode.
                        f = OffersFragment.newInstance(fav.toString(), true);
                    }

                    break;

                case 2:
                    Log.i(TAG,"Seleccionada: 'Contacto'");
                    f = new ContactFragment();
                    break;
            }

            _drawer.closeDrawer(Gravity.START);

            if (f != null)
                try {
                    // Updated only when a fragment is actually shown.
                    _currentOption = option;
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // replace removes whatever fragment was in main_content. Any exception from
                    // building or committing the transaction is only printed.
                    fragmentManager.beginTransaction().replace(R.id.main_content, f).commit();
                }catch(Exception e){
                    e.printStackTrace();
                }
        }
    }

    // VISIBILITY

    private void gotoOffers(JSONArray data, boolean favoritesMode){
        Log.i(TAG, "-> Activity Ofertas");
        Intent offersScreen = new Intent(this, OffersActivity.class);
        offersScreen.putExtra("data", data.toString());
        offersScreen.putExtra("favoritesMode", favoritesMode);
        startActivity(offersScreen);
    }

    // INTERFASE LISTENER

    @Override
    public void showButtonsToolbar() {
        // Part of OffersFragment.Listener; it undoes the hiding done in onAttachFragment.
        buttonsToolbarLinear.setVisibility(View.VISIBLE);
    }

    @Override
    public void setAlphaTopbarButtons(float alpha){
        // The same alpha goes to all three buttons, so they fade together.
        _contactButton.setAlpha(alpha);
        _favButton.setAlpha(alpha);
        _shareButton.setAlpha(alpha);
    }

    @Override
    public void toggleToolbarButtonsEnabled(boolean enabled){
        // Also read by onBackPressed, so disabling the buttons also blocks leaving with back while
        // the drawer is open.
        _toolbarButtonsEnabled = enabled;
        _contactButton.setEnabled(enabled);
        _favButton.setEnabled(enabled);
        _shareButton.setEnabled(enabled);
    }

    @Override
    public TextView getContactButton(){
        return _contactButton;
    }

    @Override
    public TextView getFavButton(){
        return _favButton;
    }

    @Override
    public TextView getShareButton(){
        return _shareButton;
    }
}
