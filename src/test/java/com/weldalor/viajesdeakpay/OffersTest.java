/*
 * Covers the offer screens: the pager of a category's offers with its first-time tutorial, the
 * zoomable detail picture, favourites and sharing. escapadas() chooses an agency and opens a
 * category, keeping the main activity in _main for the side-menu checks. shownPicture finds the
 * page the pager shows and waits for its picture, and touch builds the finger events that drive
 * the swipe, pinch and drag gestures. DeviceMediaStore takes the place of the device's media
 * store, so sharing can save its picture into a file the test can check.
 */
package com.weldalor.viajesdeakpay;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalor.viajesdeakpay.Helpers.TouchImageView;
import com.weldalor.viajesdeakpay.Helpers.viewpagerindicator.CirclePageIndicator;
import com.weldalor.viajesdeakpay.Offers.OfferPageFragment;
import com.weldalor.viajesdeakpay.Offers.OfferShowActivity;
import com.weldalor.viajesdeakpay.Offers.OffersActivity;
import com.weldalor.viajesdeakpay.Offers.OffersFragment;
import com.weldalor.viajesdeakpay.Workers.Config;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the offers, seeing one in detail, keeping favourites, sharing. */
public class OffersTest extends AppTestCase {

    /**
     * Set by escapadas() and used where the side menu of the main screen is needed.
     */
    private MainActivity _main;

    private OffersActivity escapadas() {
        _main = chooseAgency("Viajes de Akpay Alicante Centro");
        return escapadas(_main);
    }

    private static ImageView shownPicture(Fragment offers) {
        // The page on screen is the one with a true user-visible hint.
        for (Fragment page : offers.getChildFragmentManager().getFragments())
            if (page instanceof OfferPageFragment && page.getUserVisibleHint()) {
                ImageView picture = (ImageView) page.getView().findViewById(R.id.offer_image);
                waitFor("the offer's picture", () -> picture.getDrawable() != null);
                return picture;
            }
        // No visible offer page means the pager shows nothing.
        throw new AssertionError("no offer shown");
    }

    private static Fragment offersOf(android.support.v4.app.FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static MotionEvent touch(long time, int action, float... xy) {
        // The coordinates come in x, y pairs, so four floats make two pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Each pointer's id is its index, so pointer 1 is the second x, y pair.
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The down time and event time are the same, and the remaining arguments are left at zero
        // or one.
        return MotionEvent.obtain(time, time, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] matrix(ImageView view) {
        float[] values = new float[9];
        // The nine values of the 3x3 image matrix, row by row.
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void browsesTheOffersCountingEachShownOneWithTheTutorialOnlyTheFirstTime() {
        OffersActivity offers = escapadas();
        ViewPager pager = (ViewPager) offers.findViewById(R.id.offers_pager);
        // The category holds four offers.
        assertEquals(4, pager.getAdapter().getCount());
        shownPicture(offersOf(offers, R.id.offers_activity_container));
        // The first offer shown counts one view.
        waitForRequest("POST /estadisticas/", "\"id\":\"23\"", "\"vistas\":\"1\"");

        ViewPager tutorial = (ViewPager) offers.findViewById(R.id.offers_tutorial_pager);
        CirclePageIndicator indicator = (CirclePageIndicator) offers.findViewById(R.id.offers_tutorial_pager_indicator);
        assertEquals(3, tutorial.getAdapter().getCount());
        tutorial.setCurrentItem(1);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // The tutorial is only marked as seen on its last page.
        assertFalse(Config.instance().isTutorialOffers());
        tutorial.setCurrentItem(2);
        // Reaching the last page hides the tutorial and its indicator.
        assertEquals(View.GONE, tutorial.getVisibility());
        assertEquals(View.GONE, indicator.getVisibility());
        assertTrue(Config.instance().isTutorialOffers());

        View root = pager.getRootView();
        // The touches run along the middle of the screen.
        float y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 300, y));
        for (int i = 1; i <= 8; i++)
            root.dispatchTouchEvent(touch(t + 10 * i, MotionEvent.ACTION_MOVE, 300 - 20 * i, y));
        // The buttons are checked half-faded while the finger is still down.
        assertTrue("the buttons fade while swiping", offers.findViewById(R.id.favorite_button).getAlpha() < 0.5f);
        root.dispatchTouchEvent(touch(t + 100, MotionEvent.ACTION_UP, 140, y));
        // The swipe leaves the first offer, so the next one is counted as shown.
        waitForRequest("POST /estadisticas/", "\"id\":\"24\"");
        assertEquals(1, pager.getCurrentItem());

        offers.finish();
        OffersActivity again = escapadas();
        // On a second visit the tutorial is not set up at all.
        assertNull(((ViewPager) again.findViewById(R.id.offers_tutorial_pager)).getAdapter());
    }

    @Test
    public void aDoubleTapOpensTheOfferPictureThatZoomsAndPans() {
        OffersActivity offers = escapadas();
        ((ViewPager) offers.findViewById(R.id.offers_tutorial_pager)).setCurrentItem(2);
        ImageView picture = shownPicture(offersOf(offers, R.id.offers_activity_container));
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart make a double tap.
        tap(picture, t);
        tap(picture, t + 150);

        OfferShowActivity detail = nextActivity(OfferShowActivity.class);
        // The detail is opened with the shown offer's picture.
        assertTrue(detail.getIntent().getStringExtra("imageURL").endsWith("/img/oferta23.png"));
        TouchImageView zoomable = (TouchImageView) detail.findViewById(R.id.offer_image);
        waitFor("the detail picture", () -> zoomable.getDrawable() != null);

        ViewPager tutorial = (ViewPager) detail.findViewById(R.id.offers_tutorial_pager);
        // The detail tutorial has two pages and is marked as seen on its last.
        assertEquals(2, tutorial.getAdapter().getCount());
        tutorial.setCurrentItem(1);
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(Config.instance().isTutorialDetailOffers());

        // The scale before the pinch, when the picture fits the view.
        float fit = matrix(zoomable)[Matrix.MSCALE_X];
        float cy = zoomable.getHeight() / 2f;
        zoomable.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 60, cy));
        // The second finger goes down, with pointer index 1 encoded in the action.
        zoomable.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, cy, 260, cy));
        for (int i = 1; i <= 4; i++)
            zoomable.dispatchTouchEvent(touch(t + 10 + 10 * i, MotionEvent.ACTION_MOVE, 60 - 10 * i, cy, 260 + 10 * i, cy));
        // The second finger lifts at the final positions, 20 and 300.
        zoomable.dispatchTouchEvent(touch(t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, cy, 300, cy));
        zoomable.dispatchTouchEvent(touch(t + 70, MotionEvent.ACTION_UP, 20, cy));
        float[] zoomed = matrix(zoomable);
        assertTrue(zoomed[Matrix.MSCALE_X] > fit * 1.1f);

        zoomable.dispatchTouchEvent(touch(t + 100, MotionEvent.ACTION_DOWN, 100, cy));
        zoomable.dispatchTouchEvent(touch(t + 110, MotionEvent.ACTION_MOVE, 90, cy));
        zoomable.dispatchTouchEvent(touch(t + 120, MotionEvent.ACTION_UP, 90, cy));
        // A one-finger drag of 10 pixels left moves the zoomed picture 10 pixels left.
        assertEquals(zoomed[Matrix.MTRANS_X] - 10, matrix(zoomable)[Matrix.MTRANS_X], 0.01f);
        zoomable.dispatchTouchEvent(touch(t + 200, MotionEvent.ACTION_DOWN, 100, cy));
        // A 300-pixel drag right would pass the picture's left edge, so the translation stops at
        // 0.
        zoomable.dispatchTouchEvent(touch(t + 210, MotionEvent.ACTION_MOVE, 400, cy));
        assertEquals("never past the picture's edge", 0, matrix(zoomable)[Matrix.MTRANS_X], 0.01f);

        detail.findViewById(R.id.close_button).performClick();
        // The close button finishes the detail screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void keepsFavouritesAndShowsThemFromTheSideMenu() throws Exception {
        OffersActivity offers = escapadas();
        TextView favourite = (TextView) offers.findViewById(R.id.favorite_button);
        assertEquals("Guardar", favourite.getText().toString());
        ListView menu = (ListView) _main.findViewById(R.id.left_drawer);
        // Item 1 of the side menu shows the favourites, with none saved yet.
        menu.performItemClick(null, 1, 1);
        SweetAlertDialog none = waitForDialog();
        assertEquals("Aún no has guardado ninguna oferta.", none.getContentText());
        confirm(none);

        favourite.performClick();
        // Tapping saves the shown offer and the button changes its text.
        assertEquals("Favorito", favourite.getText().toString());
        ((ViewPager) offers.findViewById(R.id.offers_pager)).setCurrentItem(2);
        // On another offer, two taps save it and remove it, so only the first offer stays saved.
        favourite.performClick();
        favourite.performClick();
        assertEquals("Guardar", favourite.getText().toString());
        assertEquals(1, Config.instance().getFavorites().length());
        assertEquals("23", Config.instance().getFavorites().getJSONObject(0).getString("id"));

        menu.performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With a favourite saved, item 1 opens an offers screen in the main screen.
        OffersFragment kept = (OffersFragment) offersOf(_main, R.id.main_content);
        assertEquals(View.VISIBLE, _main.findViewById(R.id.main_activity_fav_buttons_linear).getVisibility());
        assertEquals(1, ((ViewPager) kept.getView().findViewById(R.id.offers_pager)).getAdapter().getCount());
        // On the favourites screen the button offers to remove the offer.
        assertEquals("Quitar", ((TextView) _main.findViewById(R.id.favorite_button)).getText().toString());
    }

    /** The device's media store, where the shared picture is saved. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Set when the app opens a file to write the picture, so the test can check its size.
         */
        private File _picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert gets id 1, so the shared picture's address ends in 1.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            _picture = new File(getContext().getCacheDir(), "shared.jpg");
            // The file opens in the mode the caller asks for.
            return ParcelFileDescriptor.open(_picture, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are acknowledged as one row without storing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries get no cursor.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    @Test
    public void sharesTheShownOfferWithItsPicture() {
        // Set up before the offers screen, so sharing reaches it.
        DeviceMediaStore media = Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        OffersActivity offers = escapadas();
        // With storage allowed, the share goes ahead without asking for permission.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shownPicture(offersOf(offers, R.id.offers_activity_container));
        offers.findViewById(R.id.share_button).performClick();

        Intent chooser = shadowOf(offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text has the offer's title, the agency and its phone, one per line.
        assertEquals("Escapada a Granada, 2 noches\nDisponible en: Viajes de Akpay Alicante Centro\nTlf: 965123456\n",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", share.getType());
        // The stream is the address that insert returned.
        assertEquals("content://media/external/images/media/1", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The picture was actually written to the file.
        assertTrue(media._picture.length() > 0);
    }

    @Test
    public void warnsWhenTheStorageIsRefusedForSharing() {
        OffersActivity offers = escapadas();
        offers.findViewById(R.id.share_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(offers).getLastRequestedPermission();
        // Sharing without the permission first asks for storage read access.
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        offers.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Sin ese permiso no es posible continuar.", waitForDialog().getContentText());
        // Takes every launched activity until none is left and checks that none is the share
        // chooser.
        for (Intent next; (next = shadowOf(offers).getNextStartedActivity()) != null; )
            assertFalse(Intent.ACTION_CHOOSER.equals(next.getAction()));
    }
}
