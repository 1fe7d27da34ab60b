/*
 * Keeps the app's settings in one shared object: API address, keys and default coordinates are
 * read from the bundled config.json into static fields, and user choices are stored in
 * SharedPreferences. The stored choices are the tutorial flags, the phone and email, the group
 * flag, the favourite shop (one JSON object) and the favourite offers (one JSON array). Callers
 * must run init(context) on the instance from instance() before any preference getter or save
 * call. Until then _preferences is null and those calls throw. Shop helpers read single fields
 * from a shop JSON object, and setRoundedCorners styles views.
 */
package com.weldalor.viajesdeakpay.Workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.weldalor.viajesdeakpay.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Config
{
    /**
     * Created on the first instance() call and then reused; Network reaches Config through this
     * same object.
     */
    private static Config _instance = null;
    private final String TAG = "[CONFIG]";

    /**
     * Replaced by parseConfigFile when config.json has an "api" section. Network reads these three
     * values to build each request URL and its KEY and HASH headers.
     */
    static String api_url = "http://app.agency-api.example";
    static String api_public_key = "";
    static String api_secret_key = "";
    /**
     * Stays null unless the config has "coordenadas_defecto" with exactly two comma-separated
     * numbers.
     */
    public static Location default_coordinates;

    private final String TUTORIAL_OFFERS_KEY = "[TUTORIAL_OFFERS_key]";
    private final String TUTORIAL_OFFERS_DETAIL_KEY = "[TUTORIAL_OFFERS_DETAIL_key]";
    private final String TELEFONO_USUARIO_KEY = "[TELEFONO_USUARIO_key]";
    private final String EMAIL_USUARIO_KEY = "[EMAIL_USUARIO_key]";
    private final String ES_UN_GRUPO_KEY = "[ES_UN_GRUPO_key]";
    private final String AGENCIA_FAVORITA_KEY = "[AGENCIA_FAVORITA_key]";
    private final String OFERTAS_FAVORITAS_KEY = "[OFERTAS_FAVORITAS_key]";

    /**
     * Assigned only in init; every getter and savePreferences use it directly.
     */
    private SharedPreferences _preferences;

    //////////////////// To get the only existing instance
    public static Config instance()
    {
        if( _instance == null )
        {
            _instance = new Config();
        }
        return _instance;
    }

    /**
     * A Config built here rather than through instance() shares the static API fields but has its
     * own _preferences, which stays null until its own init.
     */
    public Config()
    {
    }

    public void init( Context context )
    {
        Log.i(TAG, "Init");

        parseConfigFile( context );

        // Load shared preferences
        this._preferences = context.getSharedPreferences( context.getResources().getString( R.string.app_name )
                , Context.MODE_PRIVATE );
    }

    private void parseConfigFile( Context context )
    {
        // A null result means the asset could not be read, so the static fields keep their
        // defaults.
        String json = loadConfigFile( context );
        if( json != null )
        {
            try
            {
                JSONObject jsonobj = new JSONObject( json );

                // getJSONObject and getString throw JSONException on a missing key, which is
                // caught below. Fields assigned before the missing key keep their new values and
                // later ones keep the old ones. For example, if secret_key is missing, url and
                // public_key are updated but the secret key stays as before.
                JSONObject api = jsonobj.getJSONObject("api");
                api_url = api.getString("url");
                api_public_key = api.getString("public_key");
                api_secret_key = api.getString("secret_key");

                String defCoor = api.getString("coordenadas_defecto");
                if( defCoor != null )
                {
                    // Example: "40.4,-3.7" splits into two parts, giving latitude 40.4 and
                    // longitude -3.7. A value with one or three parts leaves default_coordinates
                    // as it was.
                    String[] p = defCoor.split(",");
                    if (p.length == 2)
                    {
                        default_coordinates = new Location("");
                        default_coordinates.setLatitude(Double.valueOf(p[0]));
                        default_coordinates.setLongitude(Double.valueOf(p[1]));
                    }
                }

                Log.i(TAG, "Config file parsed");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private String loadConfigFile( Context context )
    {
        String config = "";
        try
        {
            InputStream is = context.getAssets().open("config.json");
            int size = is.available();
            byte[] buffer = new byte[size];

            int res = is.read(buffer);

            Log.d(TAG, String.format("res = %s", res));

            is.close();

            // The bytes are decoded as UTF-8. An IOException returns null instead, so the caller
            // skips parsing.
            config = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }

        Log.i(TAG, "Loaded config file:");
        return config;
    }

    public void saveTutorialOffers()
    {
        savePreferences( TUTORIAL_OFFERS_KEY, true );
    }

    public boolean isTutorialOffers()
    {
        return _preferences.getBoolean( TUTORIAL_OFFERS_KEY, false );
    }

    public void saveTutorialDetailOffers()
    {
        savePreferences( TUTORIAL_OFFERS_DETAIL_KEY, true );
    }

    public boolean isTutorialDetailOffers()
    {
        return _preferences.getBoolean( TUTORIAL_OFFERS_DETAIL_KEY, false );
    }

    public void saveUserPhoneNumber( String phoneNumber )
    {
        // Spaces are removed before storing, so "600 123 456" is saved as "600123456"; a null
        // argument throws here.
        phoneNumber = phoneNumber.replace(" ", "");
        savePreferences( TELEFONO_USUARIO_KEY, phoneNumber );
    }

    public String getUserPhoneNumber()
    {
        // Returns an empty string when no number has been saved; Network sends this value as
        // tlfcliente or tlf.
        return _preferences.getString( TELEFONO_USUARIO_KEY, "" );
    }

    public void saveUserEmail( String email )
    {
        savePreferences( EMAIL_USUARIO_KEY, email );
    }

    public String getUserEmail()
    {
        return _preferences.getString( EMAIL_USUARIO_KEY, "" );
    }

    public void saveEsUnGrupo( boolean esUnGrupo )
    {
        savePreferences( ES_UN_GRUPO_KEY, esUnGrupo );
    }

    public boolean esUnGrupo()
    {
        return _preferences.getBoolean( ES_UN_GRUPO_KEY, false );
    }

    public void saveFavoriteShop( JSONObject shopData )
    {
        // The whole shop object is stored as JSON text and replaces any earlier favourite.
        savePreferences( AGENCIA_FAVORITA_KEY, shopData.toString() );
    }

    @Nullable
    public JSONObject getFavoriteShopData()
    {
        // An empty string means no favourite is stored. Text that no longer parses also ends up
        // returning null.
        String agencia = _preferences.getString( AGENCIA_FAVORITA_KEY, "" );
        if( !agencia.isEmpty() )
        {
            try
            {
                return new JSONObject( agencia );
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getFavoriteShopId()
    {
        JSONObject favoriteShop = getFavoriteShopData();
        // Returns an empty string when there is no favourite shop or it has no "idbf" field,
        // because getShopField accepts null.
        return getShopField( favoriteShop, "idbf" );
    }

    public String getShopName( JSONObject shopData )
    {
        return getShopField( shopData, "nombrea" );
    }

    public String getShopStreet( JSONObject shopData )
    {
        return getShopField( shopData, "direccion" );
    }

    public String getShopAddress( JSONObject shopData )
    {
        String street = getShopStreet( shopData );
        String zc = getShopField( shopData, "cp" );
        String town = getShopField( shopData, "localidad" );
        String province = getShopField( shopData, "provincia" );

        // Example: direccion "Calle X", cp "28001", localidad "Illescas", provincia "Toledo" gives
        // "Calle X\n28001 - Illescas (Toledo)". When localidad equals provincia, the bracketed
        // part is left out. Missing fields appear as empty strings.
        String address = street + "\n" + zc + " - " + town;
        if( !town.equals(province) )
        {
            address += " (" + province + ")";
        }

        return address;
    }

    /**
     * Package-private because Network uses it to fill the provincia request parameter.
     */
    String getShopProvinceId( JSONObject shopData )
    {
        return getShopField( shopData, "provinciaid" );
    }

    public String getShopPhoneNumber( JSONObject shopData )
    {
        return getShopField( shopData, "tlf" );
    }

    public String getShopEmail( JSONObject shopData )
    {
        return getShopField( shopData, "email" );
    }

    public String getShopFacebookLink( JSONObject shopData )
    {
        return getShopField( shopData, "facebook" );
    }

    public String getShopTwitterLink( JSONObject shopData )
    {
        return getShopField( shopData, "twitter" );
    }

    public LatLng getShopCoordinates( JSONObject shopData )
    {
        // shopData must hold numeric lat and lon values. Otherwise the empty-string fallback
        // reaches Double.valueOf and a NumberFormatException is thrown.
        double lat = Double.valueOf( getShopField(shopData, "lat") );
        double lng = Double.valueOf( getShopField(shopData, "lon") );
        return new LatLng( lat, lng );
    }

    // Returns an empty string if the shop data is null or the field cannot be found
    private String getShopField( @Nullable JSONObject shopData, String key )
    {
        if( shopData != null )
        {
            try
            {
                return shopData.getString( key );
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return "";
    }

    public JSONArray getFavorites()
    {
        String favs = _preferences.getString( OFERTAS_FAVORITAS_KEY, "" );
        // Returns a new empty array when nothing is stored or the stored text fails to parse, so
        // callers never get null.
        JSONArray arr = new JSONArray();
        if( !favs.isEmpty() )
        {
            try
            {
                arr = new JSONArray( favs );
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return arr;
    }

    public void saveFavorite( JSONObject offer )
    {
        // Appends without checking for an existing entry, so saving the same offer twice stores it
        // twice. removeFavorite later drops every entry with that id.
        JSONArray fav = getFavorites();
        fav.put( offer );

        savePreferences( OFERTAS_FAVORITAS_KEY, fav.toString() );
    }

    public void removeFavorite( JSONObject offer )
    {
        try
        {
            // If the offer or any stored entry lacks "id", the JSONException stops the method
            // before saving, leaving the stored list unchanged.
            String idToSearch = offer.getString("id");

            JSONArray oldFav = getFavorites();
            JSONArray newFav = new JSONArray();
            // Builds a new array of the entries whose id differs, because the org.json JSONArray
            // here is only appended to.
            for( int i = 0; i < oldFav.length(); i++ )
            {
                JSONObject o = oldFav.getJSONObject(i);
                String id = o.getString("id");
                if( !id.equals(idToSearch) )
                {
                    newFav.put( o );
                }
            }

            savePreferences( OFERTAS_FAVORITAS_KEY, newFav.toString() );
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isFavorite( JSONObject offer )
    {
        String fav = getFavorites().toString();
        // If the offer has no "id", the method searches for this placeholder text instead.
        String idToSearch = "XXX";
        try
        {
            idToSearch = offer.getString("id");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Matches on the serialized favourites text. An offer counts as a favourite when the text
        // contains "id":"<its id>", so only ids stored as JSON strings are found.
        return fav.contains("\"id\":\"" + idToSearch + "\"");
    }


    private void savePreferences( String key, boolean value )
    {
        // apply() writes to disk in the background, but the new value is visible to the getters at
        // once.
        SharedPreferences.Editor e = _preferences.edit();
        e.putBoolean( key, value );
        e.apply();
    }

    private void savePreferences( String key, String value )
    {
        SharedPreferences.Editor e = _preferences.edit();
        e.putString( key, value );
        e.apply();
    }

    public void setRoundedCorners( View v, int cornerRadius, int backgroundColorId )
    {
        // Uses a zero border width, with the border colour set to the background colour.
        setRoundedCorners( v, cornerRadius, backgroundColorId, 0, backgroundColorId );
    }

    /**
     * cornerRadius and borderWidth are in pixels; the colour arguments are resource ids resolved
     * through the view's context. Each call installs a new drawable, replacing the view's current
     * background.
     */
    public void setRoundedCorners( View v, int cornerRadius, int backgroundColorId, int borderWidth, int borderColorId )
    {
        Context c = v.getContext();

        GradientDrawable gd = new GradientDrawable();
        gd.setColor( ContextCompat.getColor(c, backgroundColorId) );
        gd.setStroke( borderWidth, ContextCompat.getColor(c, borderColorId) );
        gd.setShape( GradientDrawable.RECTANGLE );
        gd.setCornerRadius( cornerRadius );

        v.setBackground(gd);
    }

}
