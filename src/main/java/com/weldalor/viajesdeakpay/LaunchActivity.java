/*
 * Splash screen that hides the system bars, waits one second on a background thread, prepares
 * Config and then asks the user to pick a shop. The shop dialog appears only when two flags are
 * both true: a pending flag set after the wait, and a resumed flag kept by onResumeFragments and
 * onPause. Whichever event comes last shows it, so a user who leaves during the wait sees the
 * dialog on return. Choosing a shop opens MainActivity and closes this screen.
 */
package com.weldalor.viajesdeakpay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.weldalor.viajesdeakpay.Contact.ShopListFragment;
import com.weldalor.viajesdeakpay.Workers.Config;

import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity implements ShopListFragment.ShopListFragmentInterface {

    private final String TAG = "[LAUNCH_ACTIVITY]";
    private boolean _resumed = false;
    private boolean _showShopsPending = false;

    // ACTIVITY

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Oculta la barra de estado y de navegación del sistema
        View decorView = getWindow().getDecorView();
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // The delay runs off the UI thread. The finally block makes the Config setup and the
        // dialog request happen even if the sleep is interrupted.
        Thread timerThread = new Thread() {
            public void run(){
                try{
                    sleep(1000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }finally{

                    // Intentamos recuperar el id de la tienda anterior
                    Config.instance().init(getApplicationContext());
                    // The returned id is not used here.
                    Config.instance().getFavoriteShopId();

                    // The flags and the fragment manager are only touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _showShopsPending = true;
                            showShopsTable();
                        }
                    });
                }
            }
        };
        timerThread.start();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Marks the screen as in front and retries any dialog that was left pending while the
        // activity was paused.
        _resumed = true;
        showShopsTable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _resumed = false;
    }

    // VISIBILITY

    private void showShopsTable(){
        // Solo con la pantalla delante: si el usuario ha salido, se muestra al volver
        if (!_showShopsPending || !_resumed)
            return;
        // Cleared before showing, so later resumes do not open the dialog again.
        _showShopsPending = false;
        ShopListFragment.showDialog(getSupportFragmentManager(), getResources().getString(R.string.elige_agencia_title), this);
    }

    private void gotoCategories(){
        Intent categoriesScreen = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(categoriesScreen);
        // Finishing removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }

    // INTERFACE

    @Override
    public void onShopSelected(int shopId, JSONObject obj) {
        Log.i(TAG, "Tienda seleccionada: " + shopId);
        gotoCategories();
    }
}
