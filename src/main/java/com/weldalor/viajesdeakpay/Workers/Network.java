/*
 * Sends the app's API requests and reports each result through ApiCallback. Each public method
 * builds a parameter map and passes it to get or post, which both lead to executeRequest.
 * executeRequest puts GET parameters in the query string or POST parameters in a JSON body. It
 * adds a KEY header and a SHA-256 HASH header built from the URL and Config's secret key, then
 * starts a new NetworkAsyncTask. Several requests read the favourite shop, phone and email from
 * Config, so Config.init must already have run. getOffers sends one request per category and
 * merges the answers into one callback.
 */
package com.weldalor.viajesdeakpay.Workers;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Network
{
    /**
     * Created lazily by instance(); the private constructor keeps other code from making more.
     */
    private static Network _instance = null;
    private final String TAG = "[NETWORK]";

    public interface ApiCallback
    {
        /**
         * data is null for POST requests and for any failure; it is a non-empty array for a
         * successful GET.
         */
        void onResponse( boolean success, JSONArray data );
    }

    //////////////////// To get the only existing instance
    public static Network instance()
    {
        if( _instance == null )
        {
            _instance = new Network();
        }
        return _instance;
    }

    private Network()
    {
    }

    public void getShops( Location location, ApiCallback callback )
    {
        // The shop search always uses a radius of 0.0.
        getShops( location, 0.0f, callback );
    }

    public void getCitas( String agencia, ApiCallback callback )
    {
        Map<String, String> params = new HashMap<>();
        params.put( "agencia", agencia );
        get( "citas", params, callback );
    }

    public void sendCita( String oferta, String fecha, ApiCallback callback )
    {
        Map<String, String> params = new HashMap<>();
        // These values come from Config preferences and are empty strings if nothing was saved.
        params.put( "agencia", Config.instance().getFavoriteShopId() );
        params.put( "oferta", oferta );
        params.put( "tlfcliente", Config.instance().getUserPhoneNumber() );
        params.put( "mailcliente", Config.instance().getUserEmail() );
        params.put( "fechacita", fecha );
        post( "citas", params, callback );
    }

    private void getShops( Location location, Float radius, ApiCallback callback )
    {
        Map<String, String> params = new HashMap<>();
        params.put( "radio", radius.toString() );
        // Coordinates are formatted with six decimals in the device locale, then any comma becomes
        // a dot. A decimal-comma locale therefore still sends "40.416775" rather than "40,416775".
        params.put( "lat", String.format(Locale.getDefault(), "%.6f", location.getLatitude()).replace( ',', '.' ) );
        params.put( "lng", String.format(Locale.getDefault(), "%.6f", location.getLongitude()).replace( ',', '.' ) );
        get( "agencias", params, callback );
    }

    public void getCategories( ApiCallback callback )
    {
        Map<String, String> params = new HashMap<>();

        String provinciaID = Config.instance().getShopProvinceId( Config.instance().getFavoriteShopData() );
        // The value is empty when there is no favourite shop or it lacks provinciaid, and then the
        // fixed "3" is sent.
        if( provinciaID.isEmpty() )
        {
            provinciaID = "3"; // default province when there is no favourite shop
        }
        params.put( "provincia", provinciaID);
        get( "items", params, callback );

    }

    public void getOffers( String category, String lastUpdate, int minAmount, int maxAmount, ApiCallback callback )
    {
        final String[] categories = category.split(",");
        // Tracks categories whose response has not arrived. Each callback removes one occurrence,
        // and the merged result is delivered when the list empties. Example: with "a,a" the list
        // holds two entries, so the caller is called back once, after both replies.
        final List<String> remainCategories = new ArrayList<>( Arrays.asList(categories) );
        final JSONArray finalData = new JSONArray();

        // Separators are stripped, so "YYYY-MM-DD hh:mm:ss" becomes "YYYYMMDDhhmmss".
        lastUpdate = lastUpdate.replace(" ", "");
        lastUpdate = lastUpdate.replace("-", "");
        lastUpdate = lastUpdate.replace(":", "");
        final String fromDateStr = lastUpdate;

        for( final String oneCategory : categories )
        {
            Map<String, String> params = new HashMap<>();
            params.put( "filtro", oneCategory );
            params.put( "fecha", fromDateStr );

            String provinciaID = Config.instance().getShopProvinceId( Config.instance().getFavoriteShopData() );
            if( provinciaID.isEmpty() )
            {
                provinciaID = "3"; // default province when there is no favourite shop
            }
            params.put( "provincia", provinciaID );

            // Price limits are sent only when both are zero or more; passing -1 for either leaves
            // out both.
            if( minAmount > -1 && maxAmount > -1 )
            {
                params.put( "preciomin", String.valueOf(minAmount) );
                params.put( "preciomax", String.valueOf(maxAmount) );
            }

            get( "ofertas", params, new ApiCallback()
            {
                @Override
                public void onResponse( boolean success, JSONArray data )
                {
                    // A failed category does not stop the others; it just adds no items.
                    if( success )
                    {
                        for( int i = 0; i < data.length(); i++ )
                        {
                            try
                            {
                                // These callbacks run from onPostExecute on the main thread, one
                                // at a time, so finalData is never appended to concurrently.
                                finalData.put(data.get(i));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    remainCategories.remove( oneCategory );
                    if( remainCategories.size() == 0 )
                    {
                        // Success is true only if at least one item arrived across all categories.
                        // The array passed is never null but may be empty.
                        callback.onResponse( finalData.length() > 0, finalData );
                    }
                }
            });
        }
    }

    public void sendOfferStatistics( String id, int vistas, ApiCallback callback )
    {
        Map<String, String> params = new HashMap<>();
        params.put( "id", id );
        params.put( "vistas", String.valueOf(vistas) );
        post("estadisticas", params, callback);
    }

    public void sendCallStatistics( String id, ApiCallback callback )
    {
        Map<String, String> params = new HashMap<>();
        params.put("oferta", id);
        params.put("agencia", Config.instance().getFavoriteShopId() );
        // Sends the fixed value "-1" where sendCallMeRequest sends the user's phone number.
        params.put("tlf", "-1" );
        post("solicitudes", params, callback);
    }

    public void sendCallMeRequest( String id, ApiCallback callback )
    {
        Map<String, String> params = new HashMap<>();
        params.put("oferta", id);
        params.put("agencia", Config.instance().getFavoriteShopId() );
        params.put("tlf", Config.instance().getUserPhoneNumber() );
        post("solicitudes", params, callback);
    }

    private void get( String api, Map<String, String> urlParams, ApiCallback callback )
    {
        executeRequest( "GET", api, urlParams, callback );
    }

    private void post( String api, Map<String, String> body, ApiCallback callback )
    {
        executeRequest( "POST", api, body, callback );
    }

    private void executeRequest( String method, String api, Map<String, String> params, ApiCallback callback )
    {
        String request_url = Config.api_url + "/" + api + "/";
        String body = null;
        if( params != null && !params.isEmpty() )
        {
            if( method.equals( "GET" ) )
            {
                // Build URI with Uri.Builder
                Uri.Builder builder = Uri.parse( request_url ).buildUpon();
                // Uri.Builder encodes each pair as a query parameter. HashMap order decides the
                // parameter order, and the hash below is computed over this same string.
                for( Map.Entry<String, String> param : params.entrySet() )
                {
                    builder.appendQueryParameter( param.getKey(), param.getValue() );
                }
                request_url = builder.build().toString();
            }
            else if( method.equals( "POST" ) )
            {
                // POST parameters become a flat JSON object of strings. The URL stays unchanged,
                // so the hash covers the URL but not the body.
                JSONObject o = new JSONObject( params );
                body = o.toString();
            }
        }
        Log.i( TAG, request_url );

        Map<String, String> headers = new HashMap<>();
        headers.put( "KEY", Config.api_public_key );
        // The hash input is the URL with every "https" replaced by "http", followed by the secret
        // key. The request itself still goes to the unmodified URL.
        String req = request_url.replace( "https", "http" );
        String hash = getHash( req + Config.api_secret_key );
        headers.put( "HASH", hash );


        // A new task is created for each call because an AsyncTask can run only once.
        new NetworkAsyncTask( method, headers, body, callback ).execute( request_url );
    }

    private String getHash( String req )
    {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        if( md != null )
        {
            md.reset();
            byte[] buffer = req.getBytes();
            byte[] digest = md.digest(buffer);
            BigInteger bigInt = new BigInteger( 1, digest );
            // The digest is formatted as positive hex padded to twice its byte length, so a
            // 32-byte SHA-256 digest always gives 64 characters.
            return String.format( "%0" + (digest.length*2) + "x", bigInt );
        }
        // Returned only when SHA-256 is unavailable; the HASH header then holds null.
        return null;
    }

    private class NetworkAsyncTask extends AsyncTask<String, Void, String>
    {
        private final String _method;
        private final Map<String, String> _headers;
        private final String _body;
        private final ApiCallback _callback;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background results
         * visible on the main thread.
         */
        private boolean _result = false;
        private JSONArray _data = null;

        NetworkAsyncTask( String method, Map<String, String> headers, String body, ApiCallback callback )
        {
            this._method = method;
            this._headers = headers;
            this._body = body;
            this._callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // GET requests keep HttpURLConnection's default method, since setRequestMethod is
            // called only for POST.
            boolean isPost = _method.equals( "POST" );
            _result = false;
            _data = null;

            try
            {
                // prepare the url and the connection
                String urlString = params[0];
                URL url = new URL( urlString );
                HttpURLConnection urlConnection = ( HttpURLConnection ) url.openConnection();

                // prepare headers
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                for( Map.Entry<String, String> header : _headers.entrySet() )
                {
                    urlConnection.setRequestProperty( header.getKey(), header.getValue() );
                }

                // set data input
                urlConnection.setDoInput( true );

                if( isPost )
                {
                    // set data output
                    urlConnection.setDoOutput( true );

                    // set request method
                    urlConnection.setRequestMethod( _method );

                    // write data
                    OutputStreamWriter writer = new OutputStreamWriter( urlConnection.getOutputStream() );
                    writer.write( _body );
                    writer.flush();
                    writer.close();
                }

                // get response
                int resCode = urlConnection.getResponseCode();
                Log.i( TAG, "ResponseCode: " + resCode );

                // Only status 200 is parsed. Any other code is logged, and the callback receives
                // false and null.
                if( resCode == HttpURLConnection.HTTP_OK )
                {
                    InputStream stream = new BufferedInputStream( urlConnection.getInputStream() );
                    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( stream, "UTF-8" ) );
                    StringBuilder stringBuilder = new StringBuilder();
                    String inputString;
                    while( ( inputString = bufferedReader.readLine() ) != null )
                    {
                        stringBuilder.append( inputString );
                    }

                    Log.i( TAG, stringBuilder.toString() );

                    JSONObject json = new JSONObject( stringBuilder.toString() );
                    String status = json.getString("status");
                    // A POST succeeds on status "OK" alone. A GET also needs a non-empty "data"
                    // array, so an empty result is reported as failure with null data.
                    if( status.equals("OK") )
                    {
                        if( isPost )
                        {
                            _result = true;
                        }
                        else
                        {
                            JSONArray dataArr = json.getJSONArray("data");
                            if( dataArr.length() > 0 )
                            {
                                _data = dataArr;
                                _result = true;
                            }
                        }
                    }
                }
                else
                {
                    // with no error body the stream is null: read it as empty
                    InputStream stream = urlConnection.getErrorStream();
                    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( stream != null ? stream : new ByteArrayInputStream( new byte[0] ), "UTF-8" ) );
                    StringBuilder stringBuilder = new StringBuilder();
                    String inputString;
                    while( ( inputString = bufferedReader.readLine() ) != null )
                    {
                        stringBuilder.append( inputString );
                    }
                    String responseStr = stringBuilder.toString();
                    Log.i( TAG, "Error devuelto por el servidor: " );
                    Log.i( TAG, responseStr );
                }

                urlConnection.disconnect();
            }
            catch ( IOException | JSONException e)
            {
                e.printStackTrace();
            }
            // The result travels through _result and _data rather than this return value, which
            // onPostExecute ignores.
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // Runs on the main thread. IOException and JSONException are caught in doInBackground,
            // so in those cases the callback still gets false and null.
            _callback.onResponse( _result, _data );
        }
    }
}
