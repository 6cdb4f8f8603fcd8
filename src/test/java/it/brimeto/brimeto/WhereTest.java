/*
 * Tests the Where map and list of stores and refund offices under Robolectric. A shadow Geocoder
 * answers every lookup with one Italian address, whose sub-admin area the test sets, and the
 * seeded server supplies the points. Tests reach Where through the home side menu, either granting
 * location and simulating a fix at Rome's centre or refusing the permission, then wait until
 * Utils.ALL_POINT_STORE_INITIAL is filled. Where and Utils keep this state in static fields, so
 * resetWhere clears them before each test; otherwise points, filters and markers from one test
 * would carry into the next. The assertions compare the map's pin titles with the list rows and
 * read markers, polylines and camera updates from the test map.
 */
package it.brimeto.brimeto;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = WhereTest.RomeGeocoder.class)
public class WhereTest extends AppTestBase {

    /**
     * NEAR is the expected order of stores near Rome's centre, and ROMA adds the outlet that only
     * the city-wide view includes.
     */
    static final List<String> NEAR = Arrays.asList("BOUTIQUE CONDOTTI", "GIOIELLERIA TEVERE SPA", "GALLERIA ESEDRA",
            "PASTICCERIA TREVI");
    /**
     * Copied into an ArrayList, because Arrays.asList is fixed-size and NEAR must stay without the
     * outlet.
     */
    static final List<String> ROMA = new ArrayList<>(NEAR);

    static {
        ROMA.add("CASTEL ROMANO OUTLET"); // in Rome, 21 km from its centre
    }

    /** The device's geocoder (Where makes its own, so Robolectric's per-instance answer can't reach it). */
    @Implements(Geocoder.class)
    public static class RomeGeocoder {
        /**
         * Static, so a value a test sets reaches whichever Geocoder instance Where creates. Null
         * gives an address with no sub-admin area.
         */
        static String subAdminArea;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.ENGLISH);
            a.setSubAdminArea(subAdminArea);
            a.setCountryName("Italy");
            return Collections.singletonList(a);
        }
    }

    @Before
    public void resetWhere() {
        RomeGeocoder.subAdminArea = "Rome";
        // All four point caches are set to null, so the waits on the *_INITIAL fields pass only
        // once this test's own server read has filled them.
        Utils.ALL_POINT_STORE = Utils.ALL_POINT_STORE_INITIAL = Utils.ALL_POINT_REFUND = Utils.ALL_POINT_REFUND_INITIAL = null;
        Utils.FAVORITE_CITY_SEARCH = new JSONArray();
        Utils.FAVORITE_CITY_SEARCH_REFUND = new JSONArray();
        Utils.FAVORITE_NATION_SEARCH_REFUND = new JSONArray();
        Utils.ALL_CATEGORIES_LEGEND = new JSONArray();
        adapter_legend.list_cat = new JSONArray();
        // Nulled so that Where sets them again on opening; moveUser and pinMarkers read them only
        // after that.
        Where.mLocationManager = null;
        Where.myPositionMarker = null;
        Where.WS_CHIAMATA_MAP = "store";
        Where.CITY_BY_FILTER = "";
        Where.SearchType = 0;
        Where.FILTER_PLACE = false;
        Where.listaselezionati = null;
        Where.destinationdraw = null;
        Where.mapIsVisible = false;
        UserController.getInstance().USER_AREA = UserController.getInstance().USER_AREA_COUNTRY = null;
    }

    /** Where as the guest's side menu opens it. */
    static Where open() {
        // Each call starts a new Home and Where; ratingPromptOnTheThirdLaunch counts these as
        // separate launches.
        return menu(Screens.open(new Intent(RuntimeEnvironment.getApplication(), Home.class)), R.id.btnWhere);
    }

    /** Location granted, the user at the centre of Rome; returns once the stores are shown. */
    static Where openInRome() {
        // Granted before open(), unlike openDenied, where Where asks for the permission itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Where where = open();
        // Where.mLocationManager exists only once Where has opened, so the fix can be simulated
        // only after open().
        moveUser(41.9028, 12.4964);
        assertTrue(Screens.waitFor(() -> Utils.ALL_POINT_STORE_INITIAL != null, 10000));
        return where;
    }

    /** A location fix at lat, lng. */
    static void moveUser(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(Where.mLocationManager).simulateLocation(here);
    }

    /** The user refuses the location permission Where asks for; returns once the stores are shown. */
    static Where openDenied() {
        Where where = open();
        // Where must have asked with request code 1. Robolectric delivers no answer by itself, so
        // the callback is called directly with that code and a denial.
        assertEquals(1, shadowOf(where).getLastRequestedPermission().requestCode);
        where.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Screens.waitFor(() -> Utils.ALL_POINT_STORE_INITIAL != null, 10000));
        return where;
    }

    static Where showRefunds(Where where) {
        where.findViewById(R.id.btnRefundOffices).performClick();
        // Waits on the refund offices' own cache, which is separate from the store caches.
        assertTrue(Screens.waitFor(() -> Utils.ALL_POINT_REFUND_INITIAL != null, 10000));
        return where;
    }

    static View row(AdapterView<?> list, int i) {
        // Builds the row view straight from the adapter; i must be below the adapter's count.
        return list.getAdapter().getView(i, null, list);
    }

    static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) row(list, i).findViewById(R.id.lblTitle)).getText().toString());
        return out;
    }

    static void tap(Where where, int listId, String title) {
        AdapterView<?> list = where.findViewById(listId);
        // Rows are found by their lblTitle text, so the title must be listed, and where two rows
        // share a title the first one is tapped.
        row(list, rows(list).indexOf(title)).findViewById(R.id.btnGo).performClick();
    }

    /** The points' pins: every marker but the user's own position. */
    static List<Marker> pinMarkers() {
        List<Marker> out = new ArrayList<>(Where.mMap.getMarkers());
        // Removes the user's position marker. The remaining markers keep the map's order, which
        // assertShown compares with the list rows.
        out.remove(Where.myPositionMarker);
        return out;
    }

    static List<String> pins() {
        List<String> out = new ArrayList<>();
        for (Marker m : pinMarkers())
            out.add(m.getTitle());
        return out;
    }

    /** The user's position is on the map once, at lat, lng. */
    static void assertUserAt(Where where, double lat, double lng) {
        int shown = 0;
        for (Marker m : Where.mMap.getMarkers())
            if (m.getTitle().equals(where.getString(R.string.user_position_pin_map))) shown++;
        assertEquals(1, shown);
        assertTrue(Where.mMap.getMarkers().contains(Where.myPositionMarker));
        // A 1e-9 tolerance means the marker must sit at the simulated fix itself, not at a nearby
        // point.
        assertEquals(lat, Where.myPositionMarker.getPosition().latitude, 1e-9);
        assertEquals(lng, Where.myPositionMarker.getPosition().longitude, 1e-9);
    }

    /** The same points as pins and as list rows. */
    static void assertShown(Where where, List<String> titles) {
        // Order matters: pins and rows must list the same titles in the same sequence.
        assertEquals(titles, pins());
        assertEquals(titles, rows(where.findViewById(R.id.list)));
    }

    static String text(Where where, int id) {
        return ((TextView) where.findViewById(id)).getText().toString();
    }

    @Test
    public void storesNearTheUserAreListedAndPinned() {
        Where where = openInRome();
        assertShown(where, NEAR);
        // The search field shows the geocoder's sub-admin area upper-cased, so Rome becomes ROME.
        assertEquals("ROME", text(where, R.id.searchFilterEdit));
    }

    @Test
    public void addressWithoutSubAdminAreaStillListsTheStoresNearTheUser() {
        // With no sub-admin area, the stores near the fix must still be listed while the field
        // stays empty.
        RomeGeocoder.subAdminArea = null;
        Where where = openInRome();
        assertShown(where, NEAR);
        assertEquals("", text(where, R.id.searchFilterEdit));
    }

    @Test
    public void usersPositionStaysShownAndFollowsAFixAfterTwoTaps() {
        Where where = openInRome();
        assertUserAt(where, 41.9028, 12.4964);
        where.findViewById(R.id.btnMyPosition).performClick();
        where.findViewById(R.id.btnMyPosition).performClick();
        // After the two taps, a new fix elsewhere in Rome must move the single position marker.
        // Idling the main looper runs the work the fix posts.
        moveUser(41.9011, 12.4832);
        shadowOf(Looper.getMainLooper()).idle();
        assertUserAt(where, 41.9011, 12.4832);
        assertShown(where, NEAR);
        // No location requests may remain registered on either the GPS or the network provider,
        // even though the marker followed the fix.
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER))
            assertTrue(shadowOf(Where.mLocationManager).getLocationRequests(provider).isEmpty());
    }

    @Test
    public void refundOfficesOfTheUsersCityPreferredFirst() {
        Where where = showRefunds(openInRome());
        // FIUMICINO T3 must come before ROME CITY OFFICE. The field joins country and city with "
        // - ", unlike the "FRANCE-PARIS" form a manual refund search gives.
        assertShown(where, Arrays.asList("FIUMICINO T3", "ROME CITY OFFICE"));
        assertEquals("ITALY - ROME", text(where, R.id.searchFilterEdit));
    }

    @Test
    public void deniedLocationShowsRomaAtItsFavouriteView() {
        Where where = openDenied();
        assertShown(where, ROMA);
        assertEquals("ROMA", text(where, R.id.searchFilterEdit));
        // With the permission refused, the camera goes to the same point openInRome simulates, at
        // zoom 12.
        CameraUpdate camera = Where.mMap.getLastCameraUpdate();
        assertEquals(41.9028, camera.target.latitude, 1e-9);
        assertEquals(12.4964, camera.target.longitude, 1e-9);
        assertEquals(12f, camera.zoom, 0f);
    }

    @Test
    public void citySearchListsFavouritesFirstAndShowsTheChosenCity() {
        Where where = openDenied();
        where.findViewById(R.id.searchFilterEdit).performClick();
        // Tapping the field with nothing typed lists the favourite cities in this order.
        assertEquals(Arrays.asList("ROMA", "MILANO", "FIRENZE"), rows(where.findViewById(R.id.listSuggest)));
        tap(where, R.id.listSuggest, "MILANO");
        assertShown(where, Arrays.asList("MODA MONTENAPOLEONE", "ELETTRONICA DUOMO SRL"));
        // Picking a city shows only that city's stores and hides the autocomplete panel.
        assertEquals(View.GONE, where.findViewById(R.id.viewAutocomplete).getVisibility());
    }

    @Test
    public void refundSearchByNationThenCity() {
        Where where = showRefunds(openDenied());
        where.findViewById(R.id.searchFilterEdit).performClick();
        ((EditText) where.findViewById(R.id.autoNationRefund)).setText("");
        assertEquals(Arrays.asList("ITALY", "FRANCE"), rows(where.findViewById(R.id.listSuggestNationRefund)));
        tap(where, R.id.listSuggestNationRefund, "FRANCE");
        // Choosing a nation narrows the city list to that nation's cities.
        assertEquals(Collections.singletonList("PARIS"), rows(where.findViewById(R.id.listSuggestCityRefund)));
        tap(where, R.id.listSuggestCityRefund, "PARIS");
        assertShown(where, Arrays.asList("CHARLES DE GAULLE T2E", "PARIS CITY OFFICE"));
        assertEquals("FRANCE-PARIS", text(where, R.id.searchFilterEdit));
    }

    @Test
    public void categoryFilterWithItsFamily() throws Exception {
        Where where = openDenied();
        where.findViewById(R.id.filterCategory).performClick();
        AdapterView<?> cats = where.findViewById(R.id.listCat);
        // The category rows follow ALL_CATEGORIES_LEGEND's order, so legend index i names row i,
        // and only the row with id 4_2 is ticked.
        for (int i = 0; i < cats.getAdapter().getCount(); i++)
            if (Utils.ALL_CATEGORIES_LEGEND.getJSONObject(i).getString("id").equals("4_2")) // wine: all of family 4_
                row(cats, i).findViewById(R.id.btnOk).performClick();
        ((ViewGroup) where.findViewById(R.id.rowCatButtons)).getChildAt(1).performClick();
        // Among the Roma stores, only the pastry shop has a category in family 4.
        assertShown(where, Collections.singletonList("PASTICCERIA TREVI"));
    }

    @Test
    public void categoryWithoutAnIconShowsNoneAndTheOthersKeepTheirs() throws Exception {
        Where where = openDenied();
        // The reply names a category "5" that has no icon in the app, on the legend and on a store.
        Utils.ALL_CATEGORIES_LEGEND.put(new JSONObject().put("id", "5").put("desc", "Toys"));
        // The cached store JSON is edited in place after loading. This works because the list
        // reads the cache only when getView builds each row.
        for (int i = 0; i < Utils.ALL_POINT_STORE.length(); i++)
            if (Utils.ALL_POINT_STORE.getJSONObject(i).getString("insegna").equals("BOUTIQUE CONDOTTI"))
                Utils.ALL_POINT_STORE.getJSONObject(i).getJSONArray("cat_merce").put("5");
        AdapterView<?> list = where.findViewById(R.id.list);
        ViewGroup icons = (ViewGroup) ((ViewGroup) row(list, rows(list).indexOf("BOUTIQUE CONDOTTI")).findViewById(R.id.linCategorie)).getChildAt(0);
        // One icon only: category 5 adds none, and the store's category 1 keeps categoria_1.
        assertEquals(1, icons.getChildCount());
        // getCreatedFromResId tells which resource produced the drawable.
        assertEquals(R.mipmap.categoria_1, shadowOf(((ImageView) icons.getChildAt(0)).getDrawable()).getCreatedFromResId());

        where.findViewById(R.id.filterCategory).performClick();
        AdapterView<?> cats = where.findViewById(R.id.listCat);
        for (int i = 0; i < cats.getAdapter().getCount(); i++) {
            String id = Utils.ALL_CATEGORIES_LEGEND.getJSONObject(i).getString("id");
            Drawable icon = ((ImageView) row(cats, i).findViewById(R.id.imgIcona)).getDrawable();
            if (id.equals("5"))
                assertNull(icon);
            else
                assertEquals(where.getResources().getIdentifier("categoria_" + id, "mipmap", where.getPackageName()),
                        shadowOf(icon).getCreatedFromResId());
        }
    }

    @Test
    public void textFilterAndItsClearing() {
        Where where = openDenied();
        EditText search = where.findViewById(R.id.searchList);
        // Typing filters pins and rows together. Clearing the text must restore the whole Roma set
        // in its original order.
        search.setText("corso");
        assertShown(where, Collections.singletonList("GIOIELLERIA TEVERE SPA"));
        search.setText("");
        assertShown(where, ROMA);
    }

    @Test
    public void groupedAddressOpensItsGroupList() {
        Where where = openDenied();
        // GALLERIA ESEDRA is a grouped address: tapping it replaces the list with its three shops
        // under a header, and closing the group restores the Roma list.
        tap(where, R.id.list, "GALLERIA ESEDRA");
        assertEquals(View.VISIBLE, where.findViewById(R.id.relGroupHeader).getVisibility());
        assertEquals("GALLERIA ESEDRA", text(where, R.id.lblGroupHeaderTitle));
        assertEquals(Arrays.asList("TECNO ESEDRA", "SAPORI DI ROMA", "ENOTECA ESEDRA"), rows(where.findViewById(R.id.list)));
        where.findViewById(R.id.closeGroupList).performClick();
        assertEquals(ROMA, rows(where.findViewById(R.id.list)));
    }

    @Test
    public void fullScreenMapToggles() {
        Where where = open();
        View header = where.findViewById(R.id.headerBar), top = where.findViewById(R.id.top);
        int height = top.getHeight();
        where.findViewById(R.id.btnFullScreen).performClick();
        // Advances the main looper by 1100 ms so the toggle's animation has ended. After that, the
        // header must sit up by its whole height and top must be taller; the second toggle must
        // restore both exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(-header.getHeight(), header.getTranslationY(), 0.5f);
        assertTrue(top.getHeight() > height);
        where.findViewById(R.id.btnFullScreen).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0f, header.getTranslationY(), 0f);
        assertEquals(height, top.getHeight());
    }

    @Test
    public void routeToTheChosenPinIsDrawn() {
        Where where = openInRome();
        // Pins and markers share the same order, so the title's index in pins() picks the matching
        // marker.
        Marker shop = pinMarkers().get(pins().indexOf("BOUTIQUE CONDOTTI"));
        // The clicked marker becomes the destination that Draw routes to.
        Where.mMap.clickMarker(shop);
        where.findViewById(R.id.Draw).performClick();
        assertTrue(Screens.waitFor(() -> Where.mMap.getPolylines().size() == 1, 10000));
        List<LatLng> line = Where.mMap.getPolylines().get(0).getPoints();
        // The line must start at the simulated fix and end at the pin, within 1e-5 degrees, which
        // matches the five-decimal precision of encoded polylines.
        assertEquals(41.9028, line.get(0).latitude, 1e-5);
        assertEquals(12.4964, line.get(0).longitude, 1e-5);
        assertEquals(shop.getPosition().latitude, line.get(line.size() - 1).latitude, 1e-5);
        assertEquals(shop.getPosition().longitude, line.get(line.size() - 1).longitude, 1e-5);
        assertEquals(View.VISIBLE, where.findViewById(R.id.closeDraw).getVisibility());
    }

    @Test
    public void openInMapsSendsTheRoute() {
        Where where = openInRome();
        // This time the destination is chosen by tapping the list row rather than the marker.
        tap(where, R.id.list, "BOUTIQUE CONDOTTI");
        where.findViewById(R.id.Draw).performClick();
        assertTrue(Screens.waitFor(() -> Where.mMap.getPolylines().size() == 1, 10000));
        where.findViewById(R.id.openMaps).performClick();
        // The started view intent must carry the fix as saddr and the store's position as daddr.
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=41.9028,12.4964&daddr=41.9055,12.4803", maps.getDataString());
    }

    @Test
    public void ratingPromptOnTheThirdLaunch() {
        open();
        open();
        // Two opens give no prompt, and the third shows the rating dialog. The launch count lives
        // in shared preferences, which persist across the open() calls within this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Where where = open();
        assertEquals(where.getString(R.string.rating_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void directionsParserDecodesGooglesExampleAndGivesNothingForBadInput() throws Exception {
        // A minimal reply with one route, one leg and one step; %s takes the encoded polyline.
        String reply = "{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"%s\"}}]}]}]}";
        List<List<HashMap<String, String>>> routes = new DataParser().parse(new JSONObject(String.format(reply, "_p~iF~ps|U_ulLnnqC_mqNvxq`@")));
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
        assertEquals(1, routes.size());
        // One route of three points, each a map holding lat and lng as strings.
        assertEquals(3, routes.get(0).size());
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], Double.parseDouble(routes.get(0).get(i).get("lat")), 1e-9);
            assertEquals(expected[i][1], Double.parseDouble(routes.get(0).get(i).get("lng")), 1e-9);
        }
        // A polyline cut down to its first characters gives no routes, and so does a reply with no
        // routes key.
        assertTrue(new DataParser().parse(new JSONObject(String.format(reply, "_p~iF"))).isEmpty());
        assertTrue(new DataParser().parse(new JSONObject("{\"status\":\"ZERO_RESULTS\"}")).isEmpty());
    }
}
