/*
 * Shows stores and refund offices as pins on a map and as a list, and lets the user narrow them by
 * city, nation, free text and category, or draw a walking route to a chosen pin. Point data
 * arrives asynchronously in customUserDelegate (tag 11 for stores, 12 for refunds) after
 * UserController requests, and is cached in Utils fields. Most view changes end in addPinmapToMap,
 * which redraws the markers, moves the camera and rebuilds the list. Startup runs onCreate,
 * InitializeControl, initializeMap, onMapReady, then a permission answer or
 * InitializeLocationManager, whose first fix picks the initial points.
 */
package it.brimeto.brimeto;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as UserController's delegate in onCreate, so replies to every request made here
 * come back through customUserDelegate, told apart by their tag.
 */
public class Where extends FragmentActivity implements CustomUserDelegate, CustomAlertDelegate, OnMapReadyCallback {
    CustomUserDelegate delegate = null;
    UserController user;
    Button btnRefundOffices;
    RadioGroup group;
    ImageButton cityMap;
    /**
     * Application context from GlobalContext, held statically so the static helpers and the static
     * route tasks can reach resources and build the geocoder.
     */
    static Context ctx;
    RelativeLayout relSlider;
    RelativeLayout top;
    RelativeLayout down;
    RelativeLayout main;
    static RelativeLayout bottom;
    User_Menu menu;
    ImageButton expandMap;
    SupportMapFragment mapFragment;
    static GoogleMap mMap;
    LinearLayout linTabs;
    ImageButton filterbyCategory;
    static EditText autosuggest;
    static RelativeLayout viewAutocomplete;
    static ImageButton btndraw;
    static ImageButton closeDraw;
    static ImageButton btnopenMaps;

    static ListView listSuggest;
    Button bnVip;
    View header;
    static EditText filterSearch;
    static TextView empty;
    /**
     * True while filterSearch holds text; addPinmapToMap then plots filteredArrayPlace instead of
     * the array it is given, so any caller passing another array while this is set still sees the
     * text-filtered points.
     */
    static boolean FILTER_PLACE = false;
    Button filterbyCity;
    static ListView list;
    static RelativeLayout relProgress;

    /**
     * Switched between the collapse and expand states by goToFullScreen and returnFromFullScreen;
     * each checks it first, so a repeated tap does not start a second animation in the same
     * direction.
     */
    String STATUSMAP = Utils.STATUS_MAP_COLLAPSE;
    String STATUS_ORIENTATION = Utils.STATUS_ORIENTATION_PORTRAIT;
    /**
     * Raw localizzazione objects from the last store and refund replies; moveMapToSpecificPinMap
     * rebuilds a group's members from them, so the matching reply must have arrived before a group
     * pin is picked.
     */
    JSONObject jRefundPoint = new JSONObject();
    JSONObject jStorePoint = new JSONObject();
    /**
     * Holds "Nothing" until a category filter is confirmed, then "filtered"; it is handed to
     * adapter_legend when the category grid opens and reset on cancel and on each tab change.
     */
    String valueCheck = "Nothing";
    EasyRatingDialog easyRatingDialog;
    /**
     * Passed to requestLocationUpdates as minimum time in milliseconds and minimum distance in
     * metres, so updates come at least 20 seconds and 50 metres apart.
     */
    private static final int LOCATION_INTERVAL = 20000;
    private static final float LOCATION_DISTANCE = 50f;
    /**
     * Set true once both providers were registered in InitializeLocationManager and false when the
     * permission is refused; when false, the store startup and the store tab fall back to the ROMA
     * points instead of a distance-based set.
     */
    boolean permissionLocation = false;
    /**
     * Whether GPS counts as on, taken at registration and from the listener's provider callbacks;
     * the reply handlers filter by distance around the user when it is true and use a default city
     * when it is false.
     */
    boolean statusgps = false;
    LocationListener[] mLocationListeners;
    public static LocationManager mLocationManager;
    /**
     * Result of the last text filter, kept statically so addPinmapToMap can plot it while
     * FILTER_PLACE is set.
     */
    static JSONArray filteredArrayPlace;
    /**
     * Markers from the last addPinmapToMap run, in pin-list order; the list is replaced on each
     * run, and it must exist before moveMapToSpecificPinMap or drawRouteFrom2point run.
     */
    static List<Marker> markers;
    /**
     * Size of the map container before it was expanded, saved by ResizeAnimation on expand and
     * used as the collapse target; height applies in portrait, width in landscape.
     */
    int initialWidthMap;
    int initialHeightMap;
    /**
     * Current mode, "store" or "refund"; it selects the source arrays, the pin label field, the
     * list adapter type (1 for stores, 2 for refunds) and which favourite list is read.
     */
    static String WS_CHIAMATA_MAP = "store";
    Button btnStore;
    GridView listCat;
    /**
     * City the points are limited to, empty for none; addPinmapToMap moves to this city's
     * favourite entry when it has one and otherwise fits the camera to all markers.
     */
    static String CITY_BY_FILTER = "";
    /**
     * 0 until a city is applied by compileAutoByList, which sets 1; both tab buttons put it back
     * to 0. The text and category filters read it to choose their starting set.
     */
    static int SearchType;
    /**
     * Title and snippet of the current route target, recorded by marker clicks and
     * moveMapToSpecificPinMap and handed back to moveMapToSpecificPinMap by closeDraw.
     */
    static String titoloDestination;
    static String indirizzoDestination;
    static Marker myPositionMarker;
    /**
     * Cities of the nation last chosen in compileCitybyNation; the city field's watcher searches
     * only these.
     */
    static JSONArray arrayCityDistinctSuggest;
    /**
     * Distinct refund cities with the favourite cities put first, written by the refund branch of
     * openSearch.
     */
    static JSONArray arrayCityDistinct;
    static JSONArray sourceLista = new JSONArray();
    /**
     * Nation list with favourite nations first, assigned only in openSearch; the nation field's
     * watcher filters it.
     */
    static JSONArray AllSortedNationRefund;
    static JSONArray allNationRefundSorted;
    static ListView listSuggestCityRefund;
    static RelativeLayout relCercaNazioneRefund;
    /**
     * Route line last added by ParserTask; showhideMap and moveMapToSpecificPinMap remove it.
     */
    static Polyline finalPoly;
    static RelativeLayout relSearchCat;
    /**
     * Categories confirmed in the category grid, applied only in store mode; the tab buttons
     * replace it with an empty array.
     */
    static JSONArray listaselezionati;
    static ListView listSuggestNationRefund;

    //search bar
    static Button searchFilterCity;
    RelativeLayout relcerca;
    /**
     * True once a route line was added, false after closeDraw.
     */
    static boolean roadDraw;
    static RelativeLayout viewAutocompleteRefund;
    static EditText autoNationRefund;
    static EditText autoCityRefund;
    /**
     * When true, the next refund openSearch fills the nation field with the user's country and
     * lists its cities; set by the refund tab and cleared after that one use.
     */
    static boolean precompileRefund = true;
    static ListView listSearchCityRefund;
    /**
     * Group points already accepted in the current filtering pass; checkGroupedPOI reads it to
     * keep one pin per shared address, so every pass must start with a new array, as
     * executeDistinctAllPointByData and CalculateDistanceBetweenTwopoints do.
     */
    static JSONArray groupedPOI = new JSONArray();
    RelativeLayout relGroupHeader;
    TextView lblGroupHeaderTitle;
    ImageButton btnCloseGroupHeader;
    /**
     * Set shown in the list before a group was opened; the group header's close button rebuilds
     * the list from it.
     */
    JSONArray fullList = new JSONArray();
    /**
     * Route target; while it is null, btndraw only centres the map on the user.
     */
    static LatLng destinationdraw;
    /**
     * True while the list panel is hidden and the map fills the screen.
     */
    static boolean mapIsVisible;
    static ImageButton showHideMap;
    /**
     * Last fix written by LocationListener; both stay 0 until a first fix arrives, and distance
     * filters, user markers and route requests read whatever is here.
     */
    static double userlatitude;
    static double userLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which comes a few lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.gialloSfondo));

        // The delegate is set before InitializeControl because that can already start the VIP
        // request, whose reply returns through customUserDelegate.
        user = UserController.getInstance();
        user.delegate = this;
        ctx = GlobalContext.getInstance().getContext();
        // The saved locale is applied before setContentView so the layout inflates with text in
        // that language.
        loadLanguage();
        setContentView(R.layout.where);
        InitializeControl();

        // Switches to store mode: restyles both tabs, clears the city, category, text and
        // route-target state, shows the list panel again and then plots the store set.
        btnStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button) v;
                b.setBackgroundColor(getResources().getColor(R.color.header_bg));
                b.setTextColor(getResources().getColor(R.color.bg_grey));
                btnRefundOffices.setBackgroundColor(getResources().getColor(R.color.menu_bg));
                btnRefundOffices.setTextColor(getResources().getColor(R.color.bluSfondo));
                filterbyCategory.setVisibility(View.VISIBLE);
                WS_CHIAMATA_MAP = "store";
                Utils.CHOOSE_MAP_PIN = "store";
                SearchType = 0;
                CITY_BY_FILTER = "";
                listaselezionati = new JSONArray();
                valueCheck = "Nothing";
                autosuggest.setText("");
                bottom.setVisibility(View.VISIBLE);
                showHideMap.setImageDrawable(getResources().getDrawable(R.mipmap.mapbtn));
                adapter_legend.list_cat = new JSONArray();
                searchFilterCity.setText("");
                // Setting filterSearch's text runs its watcher, which plots a set of its own; the
                // branch below then replots, so its result is what stays on screen.
                filterSearch.setText("");

                relcerca.setVisibility(View.VISIBLE);
                filterbyCategory.setVisibility(View.VISIBLE);
                searchFilterCity.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                relCercaNazioneRefund.setVisibility(View.GONE);
                FILTER_PLACE = false;

                // The store button shows only the city; the refund tab shows country and city.
                searchFilterCity.setText(user.USER_AREA.toUpperCase());
                btndraw.setVisibility(View.GONE);
                closeDraw.setVisibility(View.GONE);
                btnopenMaps.setVisibility(View.GONE);
                destinationdraw = null;
                mapIsVisible = false;

                // Without an initial set the store points are requested; customUserDelegate tag 11
                // plots them and hides the progress overlay.
                if (Utils.ALL_POINT_STORE_INITIAL == null || Utils.ALL_POINT_STORE_INITIAL.length() < 0) {
                    relProgress.setVisibility(View.VISIBLE);
                    user.tryReadStore_point(ctx, Where.this);
                } else {
                    JSONArray sourcelistaArray = Utils.ALL_POINT_STORE_INITIAL;
                    // Without location permission the set is limited to the ROMA points of the
                    // full store array, instead of the initial set.
                    if (!permissionLocation) {
                        CITY_BY_FILTER = "ROMA";
                        sourcelistaArray = executeDistinctAllPointByData(Utils.ALL_POINT_STORE, CITY_BY_FILTER);
                    }
                    addPinmapToMap(sourcelistaArray);
                    fullList = sourcelistaArray;
                    list.setAdapter(new adapter_location_where(Where.this, ctx, sourcelistaArray, 1));
                    relProgress.setVisibility(View.GONE);
                }

            }
        });

        // Mirrors the store tab for refund mode; the category controls are hidden because
        // categories are applied only to store points.
        btnRefundOffices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button a = (Button) v;
                a.setBackgroundColor(getResources().getColor(R.color.header_bg));
                a.setTextColor(getResources().getColor(R.color.bg_grey));

                btnStore.setBackgroundColor(getResources().getColor(R.color.menu_bg));
                btnStore.setTextColor(getResources().getColor(R.color.bluSfondo));
                filterbyCategory.setVisibility(View.GONE);
                WS_CHIAMATA_MAP = "refund";
                Utils.CHOOSE_MAP_PIN = "refund";
                SearchType = 0;
                CITY_BY_FILTER = "";
                FILTER_PLACE = false;
                listaselezionati = new JSONArray();
                valueCheck = "Nothing";
                autosuggest.setText("");
                mapIsVisible = false;
                bottom.setVisibility(View.VISIBLE);
                showHideMap.setImageDrawable(getResources().getDrawable(R.mipmap.mapbtn));
                adapter_legend.list_cat = new JSONArray();
                filterSearch.setText("");
                //AGGIUNGI NOME DELLA CITTÀ E NAZIONE SU PULSANTE REFUND
                searchFilterCity.setText(user.USER_AREA_COUNTRY.toUpperCase() + " - " + user.USER_AREA.toUpperCase());
                relcerca.setVisibility(View.GONE);
                filterbyCategory.setVisibility(View.GONE);
                btndraw.setVisibility(View.GONE);
                closeDraw.setVisibility(View.GONE);
                btnopenMaps.setVisibility(View.GONE);
                destinationdraw = null;
                searchFilterCity.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

                // Makes the next openSearch prefill the nation with the user's country and show
                // its cities.
                precompileRefund = true;
                autoCityRefund.setText("");
                if (Utils.ALL_POINT_REFUND_INITIAL == null || Utils.ALL_POINT_REFUND_INITIAL.length() < 0) {
                    relProgress.setVisibility(View.VISIBLE);
                    user.tryReadRefund_point(ctx, Where.this);
                } else {
                    // Sorted by preferiti in descending string order before being plotted and
                    // listed.
                    JSONArray l = sortRequired(Utils.ALL_POINT_REFUND_INITIAL);
                    addPinmapToMap(l);
                    fullList = l;
                    list.setAdapter(new adapter_location_where(Where.this, ctx, l, 2));
                    relProgress.setVisibility(View.GONE);
                }
            }
        });

        filterSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // 1 for stores and 2 for refunds tells adapter_location_where which row kind to
                // build.
                int MARKER_TYPE = 2;
                JSONArray sourcal = null;

                if (WS_CHIAMATA_MAP.equals("store")) {
                    MARKER_TYPE = 1;
                    if (SearchType == 0) {
                        // SearchType 0 means no city has been chosen, so the filter runs on the
                        // points first shown; SearchType 1, set by compileAutoByList, filters the
                        // points of CITY_BY_FILTER.
                        sourcal = Utils.ALL_POINT_STORE_INITIAL;
                    } else {
                        sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_STORE, CITY_BY_FILTER);
                    }

                    // Confirmed categories narrow the store set before the text filter; refund
                    // points have no category step.
                    if (listaselezionati != null && listaselezionati.length() > 0) {
                        sourcal = executeDistinctAllPointByCat(sourcal, listaselezionati);
                    }

                } else {
                    if (SearchType == 0) {
                        sourcal = Utils.ALL_POINT_REFUND_INITIAL;
                    } else {
                        sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_REFUND, CITY_BY_FILTER);
                    }
                }

                // The typed text is upper-cased before matching; which fields it is matched
                // against is decided in Utils.searchByFilterSuggestValue.
                filteredArrayPlace = Utils.searchByFilterSuggestValue(filterSearch.getText().toString().toUpperCase(), sourcal, WS_CHIAMATA_MAP);

                fullList = filteredArrayPlace;
                list.setAdapter(new adapter_location_where(Where.this, ctx, filteredArrayPlace, MARKER_TYPE));
                // An empty field means no text filter, so FILTER_PLACE drops back to false and
                // later plots use the array they are given.
                FILTER_PLACE = true;
                if (filterSearch.getText().toString().equals("")) {
                    FILTER_PLACE = false;
                }
                addPinmapToMap(filteredArrayPlace);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Each keystroke rebuilds the city suggestions from the distinct cities of the current
        // mode's full array.
        autosuggest.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                JSONArray sorcal = null;
                if (WS_CHIAMATA_MAP.equals("store")) {
                    sorcal = executeDistinctAllPoint(Utils.ALL_POINT_STORE);
                } else {
                    sorcal = executeDistinctAllPoint(Utils.ALL_POINT_REFUND);
                }

                if (sorcal != null) {
                    JSONArray arrayFiltered = Utils.searchByFilterSuggestJ(autosuggest.getText().toString(), sorcal);
                    listSuggest.setAdapter(new adapter_suggested_map(Where.this, ctx, arrayFiltered));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        autoNationRefund.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Typing shows the nation list filtered by the upper-cased text; afterTextChanged
                // then hides the city panel, so a nation must be chosen again before its cities
                // show.
                listSuggestNationRefund.setVisibility(View.VISIBLE);
                JSONArray filtered = Utils.searchByFilterSuggestNation(autoNationRefund.getText().toString().toUpperCase(), AllSortedNationRefund);
                if (filtered != null) {
                    listSuggestNationRefund.setAdapter(new adapter_suggested_nation(Where.this, ctx, filtered));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                relCercaNazioneRefund.setVisibility(View.GONE);

            }
        });

        // Gaining focus hides the city panel so it does not cover the nation suggestions.
        autoNationRefund.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    relCercaNazioneRefund.setVisibility(View.GONE);

                }
            }
        });

        // Filters only the cities of the chosen nation by substring on upper-cased names, e.g.
        // typing ila becomes ILA and matches MILANO.
        autoCityRefund.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if(arrayCityDistinctSuggest != null)
                {
                    JSONArray filtered = getSuggestCityRefund(autoCityRefund.getText().toString().toUpperCase(), arrayCityDistinctSuggest);
                    listSuggestCityRefund.setAdapter(new adapter_suggested_map(Where.this, ctx, filtered));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Without a target, zooms to level 20 on the last fix and adds a red user marker; with
        // one, starts the route and swaps btndraw for closeDraw and btnopenMaps.
        btndraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (destinationdraw == null) {
                    LatLng latlngLocation = new LatLng(userlatitude, userLongitude);
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlngLocation, 20));
                    myPositionMarker = mMap.addMarker(new MarkerOptions().position(latlngLocation).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).title(getResources().getString(R.string.user_position_pin_map)));
                } else {
                    drawRouteFrom2point();
                    closeDraw.setVisibility(View.VISIBLE);
                    btnopenMaps.setVisibility(View.VISIBLE);
                    btndraw.setVisibility(View.GONE);
                }
            }
        });

        // Leaves route mode by focusing the target again, which shows the hidden markers and
        // removes the route line.
        closeDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDraw.setVisibility(View.GONE);
                btnopenMaps.setVisibility(View.GONE);
                btndraw.setVisibility(View.VISIBLE);
                roadDraw = false;
                moveMapToSpecificPinMap(destinationdraw,titoloDestination,indirizzoDestination,null);
            }
        });

        // Hands the trip to an external map app through a view intent with the user's fix as start
        // and destinationdraw as end; this button is made visible only in btndraw's route branch,
        // where destinationdraw is set.
        btnopenMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+userlatitude+","+userLongitude+"&daddr="+destinationdraw.latitude+","+destinationdraw.longitude));
                startActivity(intent);
            }
        });

        // Restores the list saved in fullList with the adapter type of the current mode.
        btnCloseGroupHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relGroupHeader.setVisibility(View.GONE);
                if(WS_CHIAMATA_MAP.equalsIgnoreCase("store"))
                {
                    list.setAdapter(new adapter_location_where(Where.this, ctx, fullList, 1));
                }
                else
                {
                    list.setAdapter(new adapter_location_where(Where.this, ctx, fullList, 2));
                }
            }
        });
    }

    /**
     * Binds the views, marks the store tab as selected, keeps the progress overlay up until points
     * are plotted, starts the VIP check for logged-in users, highlights this screen in the side
     * menu and finally requests the map, so every view field is bound before the map callback can
     * use it.
     */
    public void InitializeControl() {
        relSlider = (RelativeLayout)findViewById(R.id.relSlideWrap);
        relSlider.setTranslationX(0);
        menu = (User_Menu)findViewById(R.id.menuView);
        top = (RelativeLayout)findViewById(R.id.top);
        bottom = (RelativeLayout)findViewById(R.id.bottom);
        linTabs = (LinearLayout)findViewById(R.id.linTabs);

        bnVip = (Button)findViewById(R.id.btnVip);
        header = findViewById(R.id.headerBar);
        main = (RelativeLayout)findViewById(R.id.rel);
        expandMap = (ImageButton)findViewById(R.id.btnFullScreen);
        easyRatingDialog = new EasyRatingDialog(this);
        cityMap = (ImageButton)header.findViewById(R.id.cityMap);
        list = (ListView)findViewById(R.id.list);
        btnRefundOffices = ((Button) findViewById(R.id.btnRefundOffices));
        btnStore = ((Button) findViewById(R.id.btnStore));
        btnStore.setBackgroundColor(getResources().getColor(R.color.header_bg));
        btnStore.setTextColor(Color.WHITE);
        viewAutocomplete = (RelativeLayout) findViewById(R.id.viewAutocomplete);
        listSuggest = (ListView) findViewById(R.id.listSuggest);
        autosuggest = (EditText) findViewById(R.id.autoSuggest);
        relProgress = (RelativeLayout) findViewById(R.id.relProgress);
        // Semi-transparent overlay shown from the start; a finished addPinmapToMap or reply
        // handler hides it.
        relProgress.setAlpha((float) 0.7);
        relProgress.setVisibility(View.VISIBLE);
        empty = (TextView) findViewById(R.id.empty);
        filterbyCategory = (ImageButton) findViewById(R.id.filterCategory);
        filterSearch = (EditText) findViewById(R.id.searchList);
        relSearchCat = (RelativeLayout) findViewById(R.id.viewSearchCat);
        listCat = (GridView) findViewById(R.id.listCat);
        showHideMap = (ImageButton) findViewById(R.id.showHideMap);

        //SEARCH BUTTONS
        searchFilterCity = (Button) findViewById(R.id.searchFilterEdit);
        relcerca = (RelativeLayout) findViewById(R.id.relCerca);
        //NATION REFUND
        viewAutocompleteRefund = (RelativeLayout) findViewById(R.id.viewAutocompleteRefund);
        relCercaNazioneRefund = (RelativeLayout) findViewById(R.id.relsearchNation);
        // listSearchCityRefund and listSuggestCityRefund are bound to the same view id, so both
        // fields refer to one list.
        listSearchCityRefund = (ListView) findViewById(R.id.listSuggestCityRefund);
        autoNationRefund = (EditText) findViewById(R.id.autoNationRefund);
        autoCityRefund = (EditText) findViewById(R.id.autoCityRefund);
        listSuggestCityRefund = (ListView) findViewById(R.id.listSuggestCityRefund);
        listSuggestNationRefund = (ListView) findViewById(R.id.listSuggestNationRefund);

        btndraw = (ImageButton) findViewById(R.id.Draw);
        closeDraw = (ImageButton) findViewById(R.id.closeDraw);
        btnopenMaps = (ImageButton) findViewById(R.id.openMaps);

        relGroupHeader = (RelativeLayout) findViewById(R.id.relGroupHeader);
        lblGroupHeaderTitle = (TextView) findViewById(R.id.lblGroupHeaderTitle);
        btnCloseGroupHeader = (ImageButton) findViewById(R.id.closeGroupList);

        if(user.USER_LOGGED == true)
        {
            checkVipDeskAsssistance();
        }

        RelativeLayout curr = (RelativeLayout)menu.findViewById(R.id.relWhere);
        curr.setBackground(getResources().getDrawable(R.drawable.focus_on_button_yellow));

        // Called last so that onMapReady, which may register location updates and plot points,
        // finds every view bound.
        initializeMap();
    }

    /**
     * Reads the saved language code from shared preferences and writes it into the base context's
     * configuration; it only affects views inflated after it runs.
     */
    public void loadLanguage() {

        String lang = Utils.CaricaShared("default_lang", ctx);

        Locale locale = new Locale(lang);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Opens the search panel of the current mode. Stores get an alphabetical city list with
     * favourite cities moved to the top in favourite order; refunds get the same favourite-first
     * treatment for nations and cities, and the nation list is shown unless a nation is already
     * typed.
     */
    public void openSearch(View v) {
        if (WS_CHIAMATA_MAP.equals("store")) {
            // This local shadows the static arrayCityDistinct; only the refund branch below writes
            // the field.
            JSONArray arrayCityDistinct = sortAlphabet(executeDistinctAllPoint(Utils.ALL_POINT_STORE), "citta");
            JSONArray arrayFavorite = Utils.FAVORITE_CITY_SEARCH;
            JSONArray newlist = executeRemoveFavoriteCity(arrayCityDistinct);
            // Inserting favourite i at index i keeps the favourites in their own order at the top:
            // with newlist [A, B] and favourites [F1, F2], step 0 gives [F1, A, B] and step 1
            // gives [F1, F2, A, B].
            for (int i = 0; i < arrayFavorite.length(); i++) {
                JSONObject u = new JSONObject();
                try {
                    u.put("citta", arrayFavorite.getJSONObject(i).getString("citta"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                addToPos(i, u, newlist);
            }
            viewAutocomplete.setVisibility(View.VISIBLE);
            listSuggest.setAdapter(new adapter_suggested_map(Where.this, ctx, newlist));

        } else {

            JSONArray arrayNationDistinct = sortAlphabet(executeDistinctAllPointNation(Utils.ALL_POINT_REFUND), "nazione");
            JSONArray arrayFavorite = Utils.FAVORITE_NATION_SEARCH_REFUND;
            AllSortedNationRefund = executeRemoveFavoriteNationRefund(arrayNationDistinct);

            listSuggestNationRefund.setVisibility(View.VISIBLE);
            relCercaNazioneRefund.setVisibility(View.GONE);

            for (int i = 0; i < arrayFavorite.length(); i++) {
                JSONObject u = new JSONObject();

                try {
                    // Favourite nations arrive as plain values, not objects, so each one is
                    // wrapped in a nazione object.
                    u.put("nazione", arrayFavorite.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                addToPos(i, u, AllSortedNationRefund);
            }

            arrayCityDistinct = executeDistinctAllPoint(Utils.ALL_POINT_REFUND);
            JSONArray arrayFavoriteCity = Utils.FAVORITE_CITY_SEARCH_REFUND;
            arrayCityDistinct = executeRemoveFavoriteCityRefund(arrayCityDistinct);

            for (int i = 0; i < arrayFavoriteCity.length(); i++) {
                JSONObject u = new JSONObject();
                try {
                    u.put("citta", arrayFavoriteCity.getJSONObject(i).getString("citta"));
                    // Favourite refund cities are wrapped with nazione ITALY, so getCitybynation
                    // lists them only under that nation.
                    u.put("nazione", "ITALY");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                addToPos(i, u, arrayCityDistinct);
            }

            //SHOW SEARCHBAR AND SUGGESTED NATIONS
            viewAutocompleteRefund.setVisibility(View.VISIBLE);
            listSuggestNationRefund.setAdapter(new adapter_suggested_nation(Where.this, ctx, AllSortedNationRefund));
            // With a nation already typed, its city search is shown instead of the nation list.
            if (!autoNationRefund.getText().toString().equals("")) {
                listSuggestNationRefund.setVisibility(View.GONE);
                relCercaNazioneRefund.setVisibility(View.VISIBLE);
            }
            // Runs once after each refund-tab switch: picks the user's country, which hides the
            // nation list and shows its cities.
            if(precompileRefund == true){
                compileCitybyNation(user.USER_AREA_COUNTRY.toUpperCase());
                precompileRefund = false;
            }
        }
    }

    public void closeSearch(View v) {
        viewAutocomplete.setVisibility(View.GONE);
        viewAutocompleteRefund.setVisibility(View.GONE);
    }

    /**
     * Applies a chosen city: hides the search panels, writes the city to the fields and button,
     * resets the text filter, takes the city's points (narrowed by confirmed categories in store
     * mode) and plots them. An empty city in store mode goes back to the initial set. SearchType
     * becomes 1 so later text and category filters start from this city's points.
     */
    public void compileAutoByList(String tex)
    {
        relGroupHeader.setVisibility(View.GONE);
        CITY_BY_FILTER = tex;
        viewAutocomplete.setVisibility(View.GONE);
        viewAutocompleteRefund.setVisibility(View.GONE);
        autosuggest.setText(tex);
        searchFilterCity.setText(tex);
        mMap.clear();
        // Cleared before plotting so addPinmapToMap draws filtered rather than the last text
        // result.
        FILTER_PLACE = false;
        // This setText runs filterSearch's watcher, which plots once while SearchType still holds
        // its old value; the plot at the end of this method replaces it.
        filterSearch.setText("");
        JSONArray filtered = null;
        if (WS_CHIAMATA_MAP.equals("store")) {
            if (!tex.equals("")) {
                filtered = executeDistinctAllPointByData(Utils.ALL_POINT_STORE, tex);
                if (listaselezionati != null && listaselezionati.length() > 0) {
                    filtered = executeDistinctAllPointByCat(filtered, listaselezionati);
                }
            } else {
                filtered = Utils.ALL_POINT_STORE_INITIAL;
                if (listaselezionati != null && listaselezionati.length() > 0) {
                    filtered = executeDistinctAllPointByCat(filtered, listaselezionati);
                }
            }
        } else {
            autoCityRefund.setText(tex);
            filtered = executeDistinctAllPointByData(Utils.ALL_POINT_REFUND, tex);
            // The refund button reads nation-city, e.g. ITALY-ROME.
            searchFilterCity.setText(autoNationRefund.getText().toString()+"-"+tex);
        }
        relProgress.setVisibility(View.VISIBLE);
        SearchType = 1;

        addPinmapToMap(filtered);
        // Hides the keyboard left open by the search fields.
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(relProgress.getWindowToken(), 0);
    }

    /**
     * Sets the nation, then switches from the nation list to the city panel; the order matters
     * because setText runs the nation watcher, which shows the nation list and hides the city
     * panel, and the next two lines undo that. Suggestions and pins are the first point of each
     * distinct city in that nation.
     */
    public void compileCitybyNation(String nation)
    {
        autoNationRefund.setText(nation);
        listSuggestNationRefund.setVisibility(View.GONE);
        relCercaNazioneRefund.setVisibility(View.VISIBLE);
        arrayCityDistinctSuggest = getCitybynation(executeDistinctAllPoint(Utils.ALL_POINT_REFUND), nation);
        if (arrayCityDistinct.length() > 0) {
            listSearchCityRefund.setAdapter(new adapter_suggested_map(Where.this, ctx, arrayCityDistinctSuggest));
        }
        addPinmapToMap(arrayCityDistinctSuggest);
    }

    /**
     * Inserts value at pos by shifting each later element one place right, working from the end so
     * nothing is overwritten: [a, b] with value x at pos 0 becomes [a, b, b], then [a, a, b], then
     * [x, a, b]. A pos past the end makes JSONArray pad the gap with nulls.
     */
    public static void addToPos(int pos, JSONObject value, JSONArray mJson) {
        try {
            for (int i = mJson.length(); i > pos; i--)
                mJson.put(i, mJson.get(i - 1));
            mJson.put(pos, value);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the category grid with the confirmed selection and valueCheck so adapter_legend can
     * mark what is chosen, and hides the keyboard.
     */
    public void openListCat(View v) {
        relSearchCat.setVisibility(View.VISIBLE);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        listCat.setAdapter(new adapter_legend(Where.this, ctx, Utils.ALL_CATEGORIES_LEGEND, valueCheck, listaselezionati));
    }

    /**
     * Cancelling drops the choices pending in adapter_legend's static list and resets valueCheck;
     * listaselezionati keeps the last confirmed selection.
     */
    public void closeCatSearch(View v) {
        relSearchCat.setVisibility(View.GONE);
        adapter_legend.list_cat = new JSONArray();
        valueCheck = "Nothing";
    }

    /**
     * Adopts the pending choices and replots: the base is the initial set or, once a city was
     * applied, that city's points, and categories narrow it only in store mode.
     */
    public void confirmFilterCat(View v) {
        relSearchCat.setVisibility(View.GONE);
        // From here listaselezionati is the same array object as adapter_legend.list_cat;
        // closeCatSearch gives list_cat a new array rather than emptying this one, so a later
        // cancel keeps the confirmed selection.
        listaselezionati = adapter_legend.list_cat;
        valueCheck = "filtered";
        JSONArray sourcal = null;
        if (WS_CHIAMATA_MAP.equals("store")) {
            if (SearchType == 0) {
                sourcal = Utils.ALL_POINT_STORE_INITIAL;
            } else {
                sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_STORE, CITY_BY_FILTER);
            }
            if (listaselezionati != null && listaselezionati.length() > 0) {
                sourcal = executeDistinctAllPointByCat(sourcal, listaselezionati);
            }
        } else {
            if (SearchType == 0) {
                sourcal = Utils.ALL_POINT_REFUND_INITIAL;
            } else {
                sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_REFUND, CITY_BY_FILTER);
            }
        }

        sourceLista = sourcal;
        addPinmapToMap(sourcal);
    }

    /**
     * Toggles between map and list. Showing the map hides the list panel and offers btndraw;
     * showing the list hides every route button and removes the route line, while destinationdraw
     * keeps its value.
     */
    public void showhideMap(View v)
    {
        if(!mapIsVisible)
        {
            bottom.setVisibility(View.GONE);
            mapIsVisible = true;
            showHideMap.setImageDrawable(getResources().getDrawable(R.mipmap.btnmaplist));
            btndraw.setVisibility(View.VISIBLE);
        }
        else{
            mapIsVisible = false;
            showHideMap.setImageDrawable(getResources().getDrawable(R.mipmap.mapbtn));
            btndraw.setVisibility(View.GONE);
            closeDraw.setVisibility(View.GONE);
            btnopenMaps.setVisibility(View.GONE);
            bottom.setVisibility(View.VISIBLE);
            if(finalPoly!=null)
            {
                finalPoly.remove();
            }
        }
    }

    /**
     * Returns a new array ordered by the string under chiave with String.compareTo, so the order
     * is case-sensitive and upper-case text sorts before lower-case: ROMA comes before milano.
     * Collections.sort is stable, so equal values keep their input order. The value must be a
     * String, since it is cast.
     */
    public static  JSONArray sortAlphabet(JSONArray jsonArr, final String chiave) {
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                jsonValues.add(jsonArr.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = new String();
                String valB = new String();

                try {
                    // A missing key leaves the value not yet read as an empty string; if a lacks
                    // it the pair compares equal, if only b lacks it a sorts after b.
                    valA = (String) a.get(chiave);
                    valB = (String) b.get(chiave);
                } catch (JSONException e) {
                }

                return valA.compareTo(valB);

            }
        });

        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    /**
     * Same copy-and-sort as sortAlphabet on preferiti, but the negated compareTo puts the greater
     * string first, e.g. "1" before "0"; ties keep their input order because the sort is stable.
     */
    public static JSONArray sortRequired(JSONArray jsonArr) {
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                jsonValues.add(jsonArr.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            private final static String KEY_NAME = "preferiti";
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = new String();
                String valB = new String();

                try {
                    valA = (String) a.get(KEY_NAME);
                    valB = (String) b.get(KEY_NAME);
                } catch (JSONException e) {
                }

                return -valA.compareTo(valB);
            }
        });

        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    /**
     * Focuses one point: shows every marker again, removes any route line, zooms to level 20,
     * hides the list panel, makes the point the route target and opens its marker's info window.
     * For a group pin it also lists the group's members under a group header.
     */
    public void moveMapToSpecificPinMap(LatLng _newPositionMap, String titolo, String indirizzo, JSONObject _group) {

        // Undoes drawRouteFrom2point, which hid every marker except the destination.
        if(markers.size() > 0)
        {
            for(Marker marker : markers)
            {
                marker.setVisible(true);
            }
        }

        if(finalPoly!=null)
        {
            finalPoly.remove();
        }

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(_newPositionMap, 20));
        mapIsVisible = true;
        bottom.setVisibility(View.GONE);
        showHideMap.setImageDrawable(ctx.getResources().getDrawable(R.mipmap.btnmaplist));


        double lat = _newPositionMap.latitude;
        double lng = _newPositionMap.longitude;

        destinationdraw = _newPositionMap;
        btndraw.setVisibility(View.VISIBLE);

        titoloDestination = titolo;
        indirizzoDestination = indirizzo;


        // Markers are matched by exact double equality, so only a marker placed from the same
        // coordinate values opens its info window.
        for(Marker marker : markers)
        {
            if(marker.getPosition().latitude == lat && marker.getPosition().longitude == lng) {
                marker.showInfoWindow();
                break;
            }
        }

        // Members are every point of the current mode whose indirizzo equals the group's, ignoring
        // case, read from the raw reply so points merged away by checkGroupedPOI are listed too;
        // any error leaves the list as it was.
        if(_group != null)
        {
            JSONArray groupReaded = new JSONArray();
            try {

                JSONArray sourcal = getDataFromLocationMap((WS_CHIAMATA_MAP.equals("store")) ? jStorePoint : jRefundPoint);
                for(int idx =0; idx <= sourcal.length()-1; idx++)
                {
                    if(sourcal.getJSONObject(idx).getString("indirizzo").equalsIgnoreCase(_group.getString("indirizzo")))
                    {
                        groupReaded.put(sourcal.getJSONObject(idx));
                    }
                }

                //BUILD LIST COSTATA AL NUOVO ARRAY RELATIVO AL GRUPPO
                list.setAdapter(new adapter_location_where(Where.this, ctx, groupReaded, 1));
                lblGroupHeaderTitle.setText(_group.getString("etichetta_cc"));

                //MOSTRO LA SOTTO HEADER UNA VOLTA SELEZIONATO IL GRUPPO DA LIST
                relGroupHeader.setVisibility(View.VISIBLE);
            }
            catch(Exception err)
            {

            }

        }

    }

    /**
     * Registers location updates again; the next fix moves the user marker and replots the points
     * around it. The city filter is cleared and the progress overlay stays up until that plot.
     */
    public void showUserPosition(View v) {

        InitializeLocationManager();
        CITY_BY_FILTER = "";
        if(mapIsVisible == true)
        {
            btndraw.setVisibility(View.VISIBLE);
        }
        closeDraw.setVisibility(View.GONE);
        btnopenMaps.setVisibility(View.GONE);
        relProgress.setVisibility(View.VISIBLE);
        destinationdraw = null;
    }

    /**
     * The map arrives asynchronously in onMapReady, so mMap stays null until then.
     */
    public void initializeMap() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * The listeners are built on the first call only; a later call registers the same pair again,
     * which replaces their earlier requests, so onDestroy and onLocationChanged remove them all.
     */
    public void InitializeLocationManager() {

        if (mLocationListeners == null) {
            mLocationListeners = new LocationListener[]{
                    new LocationListener(LocationManager.GPS_PROVIDER),
                    new LocationListener(LocationManager.NETWORK_PROVIDER)
            };
        }

        // The manager is static, so it is obtained once and reused by later instances of this
        // screen.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);

            // With GPS off, store points are loaded at once and tag 11 takes its default-city
            // branch; with GPS on, loading waits for the first fix in onLocationChanged.
            if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                statusgps = true;
            }
            else {
                statusgps = false;
                CITY_BY_FILTER = "ROMA";

                user.tryReadStore_point(ctx, Where.this);
            }

            // Reached only when both registrations succeeded; a SecurityException skips it and
            // leaves the flag as it was.
            permissionLocation = true;

        } catch (SecurityException ex) {
            String msg = ex.getMessage();
        }
    }

    /**
     * Code 1 is the request made in onMapReady. A grant starts location updates; a refusal sets a
     * default area (ROMA in store mode, ROME in refund mode, country ITALY), shows it on the
     * search button and requests the store points.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    InitializeLocationManager();
                } else {

                    if (WS_CHIAMATA_MAP.equals("store")) {
                        user.USER_AREA = "ROMA";
                        CITY_BY_FILTER = "ROMA";
                    } else {
                        user.USER_AREA = "ROME";
                        CITY_BY_FILTER = "ROME";
                    }
                    user.USER_AREA_COUNTRY = "ITALY";
                    //SET AUTOSEARCH
                    searchFilterCity.setText(user.USER_AREA);
                    user.tryReadStore_point(ctx, Where.this);
                    permissionLocation = false;
                }
                return;
            }
        }
    }

    /**
     * Expands the map: the container takes the whole space, header and tabs slide up by their own
     * heights (1000 ms and 700 ms) and ResizeAnimation grows the container over 1000 ms, with the
     * button icon switched when the resize ends. A tap while expanded collapses instead.
     */
    public void goToFullScreen(View v) {

        if (!STATUSMAP.equals(Utils.STATUS_MAP_COLLAPSE)) {
            returnFromFullScreen(v);
        } else {
            STATUSMAP = Utils.STATUS_MAP_EXPAND;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            top.setLayoutParams(params);

            ObjectAnimator animation = ObjectAnimator.ofFloat(header, "translationY", 0, -header.getHeight());
            ObjectAnimator animationLin = ObjectAnimator.ofFloat(linTabs, "translationY", 0, -linTabs.getHeight());

            animation.setDuration(1000);
            animationLin.setDuration(700);
            animation.setInterpolator(new DecelerateInterpolator());
            final AnimatorSet as = new AnimatorSet();
            as.playTogether(animation, animationLin);
            ResizeAnimation resizeAnimation = null;

            // The orientation is read now and stored so applyTransformation knows whether to
            // animate height or width.
            if (Utils.getRotation(ctx).equals(Utils.STATUS_ORIENTATION_PORTRAIT)) {
                resizeAnimation = new ResizeAnimation(top, Utils.STATUS_MAP_EXPAND, Utils.STATUS_ORIENTATION_PORTRAIT);
                STATUS_ORIENTATION = Utils.STATUS_ORIENTATION_PORTRAIT;
            } else {
                resizeAnimation = new ResizeAnimation(top, Utils.STATUS_MAP_EXPAND, Utils.STATUS_ORIENTATION_LANDSCAPE);
                STATUS_ORIENTATION = Utils.STATUS_ORIENTATION_LANDSCAPE;
            }

            resizeAnimation.setDuration(1000);
            top.startAnimation(resizeAnimation);
            as.start();

            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    expandMap.setImageDrawable(getResources().getDrawable(R.mipmap.reducesize));
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationStart(Animation arg0) {

                }
            });
        }
    }

    /**
     * Reverses the expansion: header and tabs slide back to translation 0 and the container
     * returns to the size saved on expand. Does nothing unless the map is expanded.
     */
    public void returnFromFullScreen(View v) {
        if (!STATUSMAP.equals(Utils.STATUS_MAP_EXPAND)) {
            return;
        } else {
            STATUSMAP = Utils.STATUS_MAP_COLLAPSE;


            ObjectAnimator animationLin = ObjectAnimator.ofFloat(linTabs, "translationY", 0);
            ObjectAnimator animation = ObjectAnimator.ofFloat(header, "translationY", 0);

            animationLin.setDuration(1000);
            animation.setDuration(700);
            animationLin.setInterpolator(new DecelerateInterpolator());

            final AnimatorSet as = new AnimatorSet();
            as.playTogether(animationLin, animation);
            ResizeAnimation resizeAnimation = null;
            if (Utils.getRotation(ctx).equals(Utils.STATUS_ORIENTATION_PORTRAIT)) {
                resizeAnimation = new ResizeAnimation(top, Utils.STATUS_MAP_COLLAPSE, Utils.STATUS_ORIENTATION_PORTRAIT);
                STATUS_ORIENTATION = Utils.STATUS_ORIENTATION_PORTRAIT;
            } else {
                resizeAnimation = new ResizeAnimation(top, Utils.STATUS_MAP_COLLAPSE, Utils.STATUS_ORIENTATION_LANDSCAPE);
                STATUS_ORIENTATION = Utils.STATUS_ORIENTATION_LANDSCAPE;
            }

            resizeAnimation.setDuration(1000);
            top.startAnimation(resizeAnimation);
            as.start();

            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    expandMap.setImageDrawable(getResources().getDrawable(R.mipmap.expand));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }

    public void showHideMenu(View v) {
        Utils.showHideMenu(this, relSlider, menu);
    }

    /**
     * Back first closes the side menu, seen as a positive translationX on the sliding wrapper,
     * then the store search panel, and only after that leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (relSlider.getTranslationX() > 0) {
            showHideMenu(null);
        } else {
            if (viewAutocomplete.getVisibility() == View.VISIBLE) {
                viewAutocomplete.setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Animates the map container between two sizes; in landscape startH, endH and diff hold
     * widths. Portrait example: top 600 px, main 1800 px and a 50 dp margin of 150 px give endH
     * 1650 and diff 1050, so halfway through the height is 600 + 525 = 1125.
     */
    public class ResizeAnimation extends Animation {
        final int startH;
        int endH;
        final int diff;


        View view;

        public ResizeAnimation(View view, String operation, String orientation) {
            this.view = view;
            if (orientation.equals(Utils.STATUS_ORIENTATION_PORTRAIT)) {
                if (operation.equals(Utils.STATUS_MAP_EXPAND)) {
                    // The size before expanding is saved in the activity, so the later collapse
                    // animation can return to it.
                    initialHeightMap = startH = top.getHeight();
                    // leave 50dp free below the expanded map
                    endH = main.getHeight() - Math.round(Utils.convertDpToPixel(50.0F, ctx));
                    diff = endH - startH;

                } else {
                    startH = top.getHeight();
                    endH = initialHeightMap;
                    diff = endH - startH;
                }
            } else {
                if (operation.equals(Utils.STATUS_MAP_EXPAND)) {
                    initialWidthMap = startH = top.getWidth();
                    // In landscape the container grows to main's full width, with no margin.
                    endH = main.getWidth();
                    diff = endH - startH;

                } else {
                    startH = top.getWidth();
                    endH = initialWidthMap;
                    diff = endH - startH;
                }
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Reads the activity's orientation field, set just before this animation was built,
            // rather than the constructor argument.
            if (STATUS_ORIENTATION.equals(Utils.STATUS_ORIENTATION_PORTRAIT)) {
                view.getLayoutParams().height = startH + (int) (diff * interpolatedTime);

            } else {
                view.getLayoutParams().width = startH + (int) (diff * interpolatedTime);

            }
            // requestLayout makes the new size apply on each frame of the animation.
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        easyRatingDialog.showIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
        easyRatingDialog.onStart();
    }

    /**
     * Stops location updates and drops the cached initial sets and pin data in Utils, so the next
     * instance requests points again; the full arrays ALL_POINT_STORE and ALL_POINT_REFUND are
     * left as they are.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListeners[0]);
            mLocationManager.removeUpdates(mLocationListeners[1]);
        }

        Utils.STORE_POINT_PIN = null;
        Utils.REFUND_POINT_PIN = null;
        Utils.ALL_POINT_STORE_INITIAL = null;
        Utils.ALL_POINT_REFUND_INITIAL = null;
        CITY_BY_FILTER = "";
    }

    /**
     * Stores the map, styles it from a raw resource (failures are only logged), records clicked
     * markers as route targets, and then either asks for location permission or starts updates at
     * once.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        mMap = gMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = mMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            ctx, R.raw.map_style));

            if (!success) {
                Log.e("MapsActivityRaw", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MapsActivityRaw", "Can't find style.", e);
        }

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                destinationdraw = marker.getPosition();
                indirizzoDestination = marker.getSnippet();
                titoloDestination = marker.getTitle();
                btndraw.setVisibility(View.VISIBLE);
                // Returning false keeps the default behaviour of centring on the marker and
                // opening its info window.
                return false;
            }
        });

        // Either fine or coarse permission counts as granted; the request asks for fine only, with
        // code 1, answered in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            InitializeLocationManager();
        }
    }

    /**
     * Sends the email and password saved in shared preferences.
     */
    public void getTravelData() {
        user.tryReadDataTravel(ctx, Utils.CaricaShared("login_email", ctx), Utils.CaricaShared("login_password", ctx), this);
    }

    /**
     * The reply arrives in customUserDelegate with tag 5.
     */
    public void checkVipDeskAsssistance() {
        if (user.USER_LOGGED == true) {
            user.tryReadVipAssistance(ctx, "", "", this);
        }
    }

    /**
     * Dispatches UserController replies by tag: 5 is the VIP desk check, 11 the store points, 12
     * the refund points. Any exception, such as a missing key, silently ends handling of that
     * reply, so the progress overlay stays up if it happens before the plot.
     */
    @Override
    public void customUserDelegate(JSONObject result, int tag) {
        try {
            if (tag == 5) {
                try {
                    // Any value other than the string false opens the VIP desk and requests the
                    // travel data.
                    if (!result.getString("vip_ass").equals("false")) {
                        user.VIP_DESK_OPEN = true;
                        getTravelData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (tag == 11) {
                // localizzazione maps keys to point objects; it is kept raw for group lookups and
                // flattened into the full store array.
                jStorePoint = result.getJSONObject("localizzazione");
                Utils.FAVORITE_CITY_SEARCH = getFavorite(result.getJSONObject("citta_preferite_ricerca"));
                Utils.ALL_POINT_STORE = getDataFromLocationMap(jStorePoint);
                fullList = Utils.ALL_POINT_STORE;
                Utils.ALL_CATEGORIES_LEGEND = getLegendFromPoint(result.getJSONObject("legenda"));
                JSONArray sourcal = new JSONArray();

                if (permissionLocation == true) {
                    if (statusgps == true) {
                        // With GPS, the initial set is every store closer than 10000 metres to the
                        // last fix, with one pin per group address.
                        sourcal = CalculateDistanceBetweenTwopoints(getDataFromLocationMap(jStorePoint));
                    } else {
                        CITY_BY_FILTER = "ROMA";
                        user.USER_AREA = "ROMA";
                        user.USER_AREA_COUNTRY = "ITALY";

                        sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_STORE, CITY_BY_FILTER);

                        //AUTOSEACH BAR
                        searchFilterCity.setText(CITY_BY_FILTER);
                    }
                } else {
                    CITY_BY_FILTER = "ROMA";
                    sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_STORE, CITY_BY_FILTER);

                    //AUTOSEACH BAR
                    searchFilterCity.setText(CITY_BY_FILTER);
                }

                // This becomes the initial set that the store tab and the text and category
                // filters start from while no city is applied.
                Utils.ALL_POINT_STORE_INITIAL = sourcal;
                addPinmapToMap(sourcal);
                relProgress.setVisibility(View.GONE);
            }

            if (tag == 12) {
                // localizzazione is kept raw for group lookups. raggio is multiplied by 1000
                // because CalculateDistanceBetweenTwopoints compares it with Location.distanceTo,
                // which returns metres: raggio 3 becomes 3000. zoom becomes Utils.ZOOM_MAP, which
                // addPinmapToMap passes as bounds padding.
                jRefundPoint = result.getJSONObject("localizzazione");

                //DEFAULT SEARCH RADIUS AND ZOOM
                Utils.RADIUS_KM = result.getJSONObject("default").getJSONObject("citta").getInt("raggio") * 1000;
                Utils.ZOOM_MAP = result.getJSONObject("default").getJSONObject("citta").getInt("zoom");
                Utils.ALL_POINT_REFUND = getDataFromLocationMap(jRefundPoint);
                fullList = Utils.ALL_POINT_REFUND;
                Utils.FAVORITE_CITY_SEARCH_REFUND = getFavorite(result.getJSONObject("citta_preferite_ricerca"));
                // Favourite nations arrive as a plain array, unlike favourite cities, which come
                // as an object keyed by city.
                Utils.FAVORITE_NATION_SEARCH_REFUND = result.getJSONArray("nazioni_preferite_ricerca");
                JSONArray sourcal = new JSONArray();

                if (permissionLocation == true) {
                    if (statusgps == true) {
                        sourcal = CalculateDistanceBetweenTwopoints(getDataFromLocationMap(jRefundPoint));
                    } else {
                        CITY_BY_FILTER = "ROME";
                        user.USER_AREA = "ROME";
                        user.USER_AREA_COUNTRY = "ITALY";

                        sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_REFUND, CITY_BY_FILTER);
                    }
                } else {
                    CITY_BY_FILTER = "ROME";
                    sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_REFUND, CITY_BY_FILTER);
                }
                // The initial set is stored unsorted; the refund tab sorts it by preferiti each
                // time it shows it.
                Utils.ALL_POINT_REFUND_INITIAL = sourcal;

                sourcal = sortRequired(sourcal);

                fullList = sourcal;
                addPinmapToMap(sourcal);

                relProgress.setVisibility(View.GONE);
            }

        } catch (Exception err) {
            String msg = err.getMessage();
        }
    }

    /**
     * Redraws the map from a point array and syncs the list with it; while FILTER_PLACE is set,
     * the text-filtered array is drawn instead. A favourite city moves the camera to its stored
     * coordinates and zoom, otherwise all markers are fitted. The list shows the same points, or
     * the empty label when there are none. A null pin list leaves the map cleared and markers,
     * list and progress overlay untouched.
     */
    public void addPinmapToMap(JSONArray _fullCollection) {

        try {
            mMap.clear();
            // clear() removed the user's position marker too, so it is put back where it was.
            if (myPositionMarker != null) {
                myPositionMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(userlatitude, userLongitude)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).title(getResources().getString(R.string.user_position_pin_map)));
            }
            JSONArray pinList = (FILTER_PLACE) ? filteredArrayPlace : _fullCollection;
            if (pinList != null) {
                markers = new ArrayList<>();
                for (int idx = 0; idx <= pinList.length() - 1; idx++) {
                    JSONObject o_point = pinList.getJSONObject(idx);
                    String FIELD_LABEL;
                    BitmapDescriptor pinRequested = BitmapDescriptorFactory.fromResource(R.mipmap.markermap);
                    // Points flagged raggruppa S share one group pin icon and are labelled with
                    // etichetta_cc.
                    if (o_point.has("raggruppa") && o_point.getString("raggruppa").equalsIgnoreCase("S")) {
                        FIELD_LABEL = "etichetta_cc";
                        pinRequested = BitmapDescriptorFactory.fromResource(R.mipmap.pinstoregroup);
                    } else {
                        // Store pins are labelled with insegna, or ragsoc when insegna is empty;
                        // refund pins use nome.
                        FIELD_LABEL = (WS_CHIAMATA_MAP.equals("store")) ? (o_point.getString("insegna").equalsIgnoreCase("")) ? "ragsoc" : "insegna" : "nome";
                    }
                    // Coordinates arrive as strings; a non-numeric one throws
                    // NumberFormatException, which the JSONException handler here does not catch.
                    markers.add(idx, mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(o_point.getString("lat")), Double.parseDouble(o_point.getString("long")))).anchor(0.5f, 0.5f).title(o_point.getString(FIELD_LABEL)).snippet(o_point.getString("indirizzo")).icon(pinRequested)));
                }

                if (!CITY_BY_FILTER.equals("")) {
                    //check if searched city is a favorite one, match coordinates only in this case
                    JSONArray fav = (WS_CHIAMATA_MAP.equals("store")) ? Utils.FAVORITE_CITY_SEARCH: Utils.FAVORITE_CITY_SEARCH_REFUND;
                    if (checkCityInFavorite(fav, CITY_BY_FILTER)) {
                        for (int i = 0; i < fav.length(); i++) {
                            if (CITY_BY_FILTER.equals(fav.getJSONObject(i).getString("citta"))) {
                                LatLng addressCoordinates = new LatLng(fav.getJSONObject(i).getDouble("lat"), fav.getJSONObject(i).getDouble("long"));
                                int zoomFav = fav.getJSONObject(i).getInt("zoom");
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(addressCoordinates, zoomFav));
                                break;
                            }
                        }
                    } else {
                        if (markers.size() > 0) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (Marker marker : markers) {
                                builder.include(marker.getPosition());
                            }
                            LatLngBounds bounds = builder.build();
                            // The second argument of newLatLngBounds is padding in pixels, so
                            // Utils.ZOOM_MAP acts as padding here, unlike the zoom read from a
                            // favourite entry.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Utils.ZOOM_MAP));
                        }
                    }
                } else {
                    if (markers.size() > 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker marker : markers) {
                            builder.include(marker.getPosition());
                        }
                        LatLngBounds bounds = builder.build();
                        // Without a city filter the markers are fitted with 50 pixels of padding.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                    }
                }

                // fullList and sourceLista follow the drawn set, so closing a group header brings
                // this set back.
                if (WS_CHIAMATA_MAP.equals("refund")) {
                    if (pinList.length() > 0) {
                        list.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                        fullList = pinList;
                        list.setAdapter(new adapter_location_where(Where.this, ctx, pinList, 2));
                        sourceLista = pinList;
                    } else {
                        list.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (pinList.length() > 0) {
                        list.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                        fullList = pinList;
                        list.setAdapter(new adapter_location_where(Where.this, ctx, pinList, 1));
                        sourceLista = pinList;
                    } else {
                        list.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                    }
                }
                relProgress.setVisibility(View.GONE);
            }
        } catch (JSONException err) {
            String msg = err.getMessage();
        }
    }

    /**
     * Picks the points near the last fix. In refund mode, if the user's area names a city that has
     * refund points, that city's points are returned and applied through compileAutoByList;
     * otherwise, and in store mode, points closer than the radius are kept, one pin per group
     * address. The radius is Utils.RADIUS_KM metres for refunds and 10000 metres for stores: a
     * store 9999 m away is kept, one at exactly 10000 m is not.
     */
    public JSONArray CalculateDistanceBetweenTwopoints(JSONArray ALL_POINT) {
        JSONArray mNewdata = new JSONArray();
        try {
            LatLng point1 = new LatLng(userlatitude, userLongitude);
            Location loc1 = new Location("point a");
            loc1.setLatitude(point1.latitude);
            loc1.setLongitude(point1.longitude);
            groupedPOI = new JSONArray();
            if (WS_CHIAMATA_MAP.equals("refund")) {

                // Point cities are upper-cased but USER_AREA is compared as it is, so it matches
                // only when it is upper-case already.
                JSONArray checkRefundCity = verifyIfCityExist(user.USER_AREA, ALL_POINT);
                if (checkRefundCity.length() > 0) {
                    mNewdata = executeDistinctAllPointByData(Utils.ALL_POINT_REFUND, user.USER_AREA);
                    // compileAutoByList plots this city itself; callers of this method then plot
                    // the returned set again.
                    compileAutoByList(user.USER_AREA);
                }
                else {
                    for (int idx = 0; idx <= ALL_POINT.length() - 1; idx++) {
                        LatLng point2 = new LatLng(Double.parseDouble(ALL_POINT.getJSONObject(idx).getString("lat")), Double.parseDouble(ALL_POINT.getJSONObject(idx).getString("long")));
                        Location loc2 = new Location("point b");
                        loc2.setLatitude(point2.latitude);
                        loc2.setLongitude(point2.longitude);

                        double distance = loc1.distanceTo(loc2);
                        if (distance < Utils.RADIUS_KM) {
                            if ((checkGroupedPOI(ALL_POINT.getJSONObject(idx)))) {
                                mNewdata.put(ALL_POINT.getJSONObject(idx));
                            }
                        }
                    }
                }
            } else {
                for (int idx = 0; idx <= ALL_POINT.length() - 1; idx++) {
                    LatLng point2 = new LatLng(Double.parseDouble(ALL_POINT.getJSONObject(idx).getString("lat")), Double.parseDouble(ALL_POINT.getJSONObject(idx).getString("long")));
                    Location loc2 = new Location("point b");
                    loc2.setLatitude(point2.latitude);
                    loc2.setLongitude(point2.longitude);

                    double distance = loc1.distanceTo(loc2);
                    if (distance < 10000) {
                        if((checkGroupedPOI(ALL_POINT.getJSONObject(idx)))) {
                            mNewdata.put(ALL_POINT.getJSONObject(idx));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mNewdata;
    }
    /**
     * Returns false only for a group point (raggruppa S, any case) whose indirizzo, ignoring case,
     * matches a group point already accepted in this pass; the first such point is recorded in
     * groupedPOI and accepted. Other points pass, and so does a point whose fields cannot be read,
     * since the exception is swallowed. Three group points at one address give one pin.
     */
    private static boolean checkGroupedPOI(JSONObject data)
    {
        try {
            boolean parentDuplicated = false;
            if (data.getString("raggruppa").equalsIgnoreCase("S")) {
                for (int idxDup = 0; idxDup <= groupedPOI.length() - 1; idxDup++) {
                    if (groupedPOI.getJSONObject(idxDup).getString("indirizzo").equalsIgnoreCase(data.getString("indirizzo"))) {
                        parentDuplicated = true;
                        break;
                    }
                }

                if (parentDuplicated == false) {
                    groupedPOI.put(data);
                } else {
                    return false;
                }
            }
        }
        catch(Exception err)
        {

        }
        return true;
    }

    /**
     * Flattens a keyed object into an array of its values, dropping the keys; a value that is not
     * an object ends the loop and the values gathered so far are returned.
     */
    public JSONArray getDataFromLocationMap(JSONObject jPoints) {
        JSONArray mNewdata = new JSONArray();
        try {
            Iterator<String> keys = jPoints.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                JSONObject currentObject = jPoints.getJSONObject(currentKey);
                mNewdata.put(currentObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mNewdata;
    }

    /**
     * Same flattening, but each category keeps its key as id; the objects are changed in place, so
     * the reply's own objects gain the id too.
     */
    public JSONArray getLegendFromPoint(JSONObject jcat) {
        JSONArray mNewdata = new JSONArray();
        try {
            Iterator<String> keys = jcat.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                JSONObject currentObject = jcat.getJSONObject(currentKey);
                currentObject.put("id", currentKey);
                mNewdata.put(currentObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mNewdata;
    }

    /**
     * Same flattening with the key stored as citta, so a favourite keyed ROMA becomes an object
     * whose citta is ROMA; the objects are changed in place.
     */
    public JSONArray getFavorite(JSONObject jFavorites) {
        JSONArray mNewdata = new JSONArray();
        try {
            Iterator<String> keys = jFavorites.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                JSONObject currentObject = jFavorites.getJSONObject(currentKey);
                currentObject.put("citta", currentKey);
                mNewdata.put(currentObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mNewdata;
    }

    /**
     * Keeps the first point of each distinct citta in input order, scanning the kept points for
     * each input point, so the work grows with the square of the count. Names are compared
     * exactly, so spellings that differ only in case count as different cities. A null input gives
     * an empty array.
     */
    public static JSONArray executeDistinctAllPoint(JSONArray byCity) {
        JSONArray mNewdata = new JSONArray();
        if (byCity != null) {
            try {
                for (int i = 0; i < byCity.length(); i++) {
                    boolean exist = false;
                    for (int y = 0; y < mNewdata.length(); y++) {
                        if (byCity.getJSONObject(i).getString("citta").equals(mNewdata.getJSONObject(y).getString("citta"))) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist == false) {
                        mNewdata.put(byCity.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mNewdata;
    }

    /**
     * Same as executeDistinctAllPoint, keyed on nazione.
     */
    public static JSONArray executeDistinctAllPointNation(JSONArray byCity) {
        JSONArray mNewdata = new JSONArray();
        if (byCity != null) {
            try {
                for (int i = 0; i < byCity.length(); i++) {
                    boolean exist = false;
                    for (int y = 0; y < mNewdata.length(); y++) {
                        if (byCity.getJSONObject(i).getString("nazione").equals(mNewdata.getJSONObject(y).getString("nazione"))) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist == false) {
                        mNewdata.put(byCity.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mNewdata;
    }

    /**
     * Returns the points whose citta equals tex exactly, case included, with group points merged
     * to one per address; groupedPOI is reset first so an earlier pass does not suppress groups
     * here. A null fullSource throws NullPointerException, which the JSONException handler does
     * not catch.
     */
    public static JSONArray executeDistinctAllPointByData(JSONArray fullSource, String tex) {
        groupedPOI = new JSONArray();
        JSONArray mNewdata = new JSONArray();
        try {
            for (int i = 0; i < fullSource.length(); i++) {
                if (fullSource.getJSONObject(i).getString("citta").equals(tex)) {
                    if ((checkGroupedPOI(fullSource.getJSONObject(i)))) {
                        mNewdata.put(fullSource.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mNewdata;
    }

    /**
     * Substring match of tex inside the upper-cased citta, so tex must already be upper-case, as
     * the city watcher passes it.
     */
    public static JSONArray getSuggestCityRefund(String tex, JSONArray sourceRefund) {
        JSONArray mNewDataDistinct = new JSONArray();
        try {
            for (int idx = 0; idx <= sourceRefund.length() - 1; idx++) {
                JSONObject result = sourceRefund.getJSONObject(idx);
                if (result.getString("citta").toUpperCase().contains(tex)) {
                    mNewDataDistinct.put(result);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mNewDataDistinct;
    }

    /**
     * Exact match of tex against the upper-cased citta; every matching point is returned, and the
     * caller reads only the count.
     */
    public static JSONArray verifyIfCityExist(String tex, JSONArray sourceRefund) {
        JSONArray mNewDataDistinct = new JSONArray();
        try {
            for (int idx = 0; idx <= sourceRefund.length() - 1; idx++) {
                JSONObject result = sourceRefund.getJSONObject(idx);
                if (result.getString("citta").toUpperCase().equals(tex)) {
                    mNewDataDistinct.put(result);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mNewDataDistinct;
    }

    /**
     * Case-insensitive search for the city in _list; any error, such as a null list, counts as not
     * found.
     */
    public static boolean checkCityInFavorite(JSONArray _list, String _city)
    {
        try{
            for(int i =0; i < _list.length();i++)
            {
                if(_list.getJSONObject(i).getString("citta").toUpperCase().equals(_city.toUpperCase()))
                {
                    return true;
                }
            }
        }
        catch(Exception err)
        {
            String msg = err.getMessage();
        }

        return false;
    }

    /**
     * Keeps each point having at least one cat_merce value equal, as text, to a selected category.
     * A point matching several categories, or repeating an earlier point's label and address
     * (ignoring case), is added once. An error, such as a point without cat_merce, ends the scan
     * and the points gathered so far are returned.
     */
    public static JSONArray executeDistinctAllPointByCat(JSONArray fullSource, JSONArray itemCat) {
        JSONArray mNewdata = new JSONArray();
        try {
            for (int i = 0; i <= fullSource.length() - 1; i++) {
                JSONArray catMerce = fullSource.getJSONObject(i).getJSONArray("cat_merce");
                if (catMerce.length() > 0) {
                    for (int jsonMerce = 0; jsonMerce < catMerce.length(); jsonMerce++) {
                        for (int itemCatIn = 0; itemCatIn < itemCat.length(); itemCatIn++) {
                            if (catMerce.get(jsonMerce).toString().equals(itemCat.get(itemCatIn).toString())) {
                                boolean skip = false;
                                // The label is insegna, or ragsoc when insegna is empty, for
                                // stores and nome for refunds, matching the pin labels.
                                String FIELD_LABEL = (WS_CHIAMATA_MAP.equals("store")) ? (fullSource.getJSONObject(i).getString("insegna").equals("")) ? "ragsoc" : "insegna" : "nome";
                                for (int exist = 0; exist < mNewdata.length(); exist++) {
                                    if (fullSource.getJSONObject(i).getString(FIELD_LABEL).toUpperCase().equals(mNewdata.getJSONObject(exist).getString(FIELD_LABEL).toUpperCase()) && fullSource.getJSONObject(i).getString("indirizzo").toUpperCase().equals(mNewdata.getJSONObject(exist).getString("indirizzo").toUpperCase())) {
                                        skip = true;
                                        break;
                                    }
                                }
                                if (skip == false) {
                                    mNewdata.put(fullSource.getJSONObject(i));
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mNewdata;
    }

    /**
     * Removes from newlist itself, not a copy, the first entry whose city equals each favourite
     * city ignoring case, and returns that same array; an error stops the removal where it
     * happened.
     */
    public static JSONArray executeRemoveFavoriteCity(JSONArray newlist) {
        try {
            for (int i = 0; i < Utils.FAVORITE_CITY_SEARCH.length(); i++) {

                String favoriteCity = Utils.FAVORITE_CITY_SEARCH.getJSONObject(i).getString("citta").toUpperCase();

                for (int y = 0; y < newlist.length(); y++) {
                    String city = newlist.getJSONObject(y).getString("citta").toUpperCase();

                    if (favoriteCity.equals(city)) {

                        newlist.remove(y);

                        break;

                    }

                }

            }

        } catch (Exception err) {
            String msg = err.getMessage();
        }


        return newlist;
    }


    /**
     * Same as executeRemoveFavoriteCity, using the refund favourite cities.
     */
    public static JSONArray executeRemoveFavoriteCityRefund(JSONArray newlist) {
        try {
            for (int i = 0; i < Utils.FAVORITE_CITY_SEARCH_REFUND.length(); i++) {

                String favoriteCity = Utils.FAVORITE_CITY_SEARCH_REFUND.getJSONObject(i).getString("citta").toUpperCase();

                for (int y = 0; y < newlist.length(); y++) {
                    String city = newlist.getJSONObject(y).getString("citta").toUpperCase();

                    if (favoriteCity.equals(city)) {

                        newlist.remove(y);

                        break;

                    }

                }

            }

        } catch (Exception err) {
            String msg = err.getMessage();
        }


        return newlist;
    }

    /**
     * Builds a new array without the favourite nations, comparing upper-cased, and leaves the
     * input unchanged; every entry matching a favourite is dropped.
     */
    public static JSONArray executeRemoveFavoriteNationRefund(JSONArray newlist) {
        JSONArray result = new JSONArray();
        try {
            for (int i = 0; i < newlist.length(); i++) {

                String nation = newlist.getJSONObject(i).getString("nazione").toUpperCase();
                boolean isFavorite = false;

                for (int y = 0; y < Utils.FAVORITE_NATION_SEARCH_REFUND.length(); y++) {
                    String favoriteNation = Utils.FAVORITE_NATION_SEARCH_REFUND.get(y).toString().toUpperCase();

                    if (nation.equals(favoriteNation)) {
                        isFavorite = true;
                        break;
                    }
                }
                if (!isFavorite) {
                    result.put(newlist.getJSONObject(i));
                }
            }

        } catch (JSONException err) {
            err.printStackTrace();
        }
        return result;
    }

    /**
     * nation has to be upper case, since only the stored nation is upper-cased before the
     * comparison.
     */
    public static JSONArray getCitybynation(JSONArray full_refund_point, String nation) {
        // Callers pass the distinct-city list, so the result holds one point per city of the
        // nation.
        JSONArray citybynation = new JSONArray();
        try {
            for (int i = 0; i < full_refund_point.length(); i++) {

                String pointNation = full_refund_point.getJSONObject(i).getString("nazione").toUpperCase();

                if (nation.equals(pointNation)) {
                    citybynation.put(full_refund_point.getJSONObject(i));
                }
            }

        } catch (JSONException err) {
            err.printStackTrace();
        }
        return citybynation;
    }

    /**
     * Returns a new array without the element at index, leaving from unchanged; index counts only
     * object elements because getList skips the rest, and an index out of range throws
     * IndexOutOfBoundsException.
     */
    public static JSONArray remove(final int index, final JSONArray from) {
        final List<JSONObject> objects = getList(from);
        objects.remove(index);
        final JSONArray ja = new JSONArray();
        for (final JSONObject obj : objects) {
            ja.put(obj);
        }

        return ja;
    }

    /**
     * Entries that are not objects are skipped, so the list can be shorter than the array.
     */
    public static List<JSONObject> getList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Every alert action passed to this delegate logs the user out.
     */
    @Override
    public void customAlertAction(String result)
    {
        user.performLogout(Where.this);
    }

    @Override
    public void customUserDelegateError(CustomError error) {

    }

    /**
     * Second stage of the route chain: parses the directions reply with DataParser off the main
     * thread into routes, each a list of points with lat and lng strings, then draws on the main
     * thread.
     */
    private static class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                // An empty reply from FetchUrl makes this constructor throw; the exception is
                // logged and null is returned, so nothing is drawn.
                jObject = new JSONObject(jsonData[0]);
                Log.d("ParserTask", jsonData[0]);
                DataParser parser = new DataParser();
                Log.d("ParserTask", parser.toString());
                routes = parser.parse(jObject);
                Log.d("ParserTask", "Executing routes");
                Log.d("ParserTask", routes.toString());
            } catch (Exception e) {
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
            }
            return routes;
        }
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points;
            PolylineOptions lineOptions = null;
            // Options are rebuilt for each route, so only the last route's points reach the map.
            for (int i = 0; result != null && i < result.size(); i++) {
                points = new ArrayList<>();
                lineOptions = new PolylineOptions();
                List<HashMap<String, String>> path = result.get(i);
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }
                lineOptions.addAll(points);
                lineOptions.width(10);
                lineOptions.color(Color.BLUE);
                Log.d("onPostExecute", "onPostExecute lineoptions decoded");
            }
            if (lineOptions != null) {
                // Stored so showhideMap and moveMapToSpecificPinMap can remove the line later.
                finalPoly = mMap.addPolyline(lineOptions);
                roadDraw = true;
            } else {
                Log.d("onPostExecute", "without Polylines drawn");
            }
        }
    }

    /**
     * First stage of the route chain: downloads the reply off the main thread, then starts
     * ParserTask from onPostExecute on the main thread; a failed download passes an empty string
     * on.
     */
    private static class FetchUrl extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            // For storing data from web service
            String data = "";
            try {
                data = downloadUrl(url[0]);
                Log.d("Background Task data", data);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParserTask parserTask = new ParserTask();
            parserTask.execute(result);
        }
    }

    /**
     * Builds a walking-mode directions request with JSON output from two points, each written as
     * latitude,longitude: origin (41.9, 12.5) becomes origin=41.9,12.5.
     */
    private static String getUrl(LatLng origin, LatLng dest) {
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        String sensor = "sensor=false";
        String mode = "mode=walking";
        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + mode;
        String output = "json";
        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
        url += "&key=YOUR_GOOGLE_MAPS_API_KEY";
        return url;
    }

    /**
     * Reads the whole response line by line and joins the lines without separators; any exception
     * is logged and the empty string returned.
     */
    private static String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            Log.d("downloadUrl", data);
            br.close();
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            // If the connection fails before the stream opens, iStream is null here.
            if (iStream != null) {
                iStream.close();
            }
            urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Starts the route request from the last fix to destinationdraw, hides every other marker,
     * adds a red user marker and pans to the destination at the current zoom; the line itself is
     * added later by ParserTask. destinationdraw and markers must be set.
     */
    public static void drawRouteFrom2point() {
        LatLng latlngLocation = new LatLng(userlatitude, userLongitude);
        String url = getUrl(latlngLocation, destinationdraw);
        new FetchUrl().execute(url);

        if (markers.size() > 0) {
            for (Marker marker : markers) {
                // Every marker differing from the destination in either coordinate is hidden.
                if(marker.getPosition().longitude != destinationdraw.longitude ||  marker.getPosition().latitude != destinationdraw.latitude ) {
                    marker.setVisible(false);
                }
            }
        }
        MarkerOptions options = new MarkerOptions()
                .position(latlngLocation)
                .title(ctx.getString(R.string.user_position_pin_map))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        // This marker is not kept in myPositionMarker, so only a later mMap.clear removes it.
        mMap.addMarker(options);
        mMap.animateCamera(CameraUpdateFactory.newLatLng(destinationdraw));
    }

    /**
     * Offers to open the system location settings; No closes the dialog, and any failure building
     * or showing it is ignored.
     */
    public void createLocationServiceError(final Activity activityObj) {
        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(Where.this);
            adb.setTitle("GPS");
            adb.setMessage(getResources().getString(R.string.gps_message));
            adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            adb.create().show();
        } catch (Exception e) {

        }
    }

    /**
     * One instance per provider; each fix updates the shared user position and then unregisters
     * both listeners, so every registration by InitializeLocationManager yields a single fix.
     */
    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;

        public LocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            mLastLocation.set(location);
            userlatitude = location.getLatitude();
            userLongitude = location.getLongitude();
            statusgps = true;

            JSONArray sourcal = null;
            LatLng userPosition = new LatLng(userlatitude, userLongitude);

            Geocoder geocoder;
            List<Address> addresses = null;
            // Reverse geocoding uses English, so the area and country names come back in English;
            // only the first address is read.
            geocoder = new Geocoder(ctx, Locale.ENGLISH);

            try {
                addresses = geocoder.getFromLocation(userlatitude, userLongitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addresses != null && addresses.size() > 0) {


                // getSubAdminArea may be null; the area is then left empty.
                user.USER_AREA = (addresses.get(0).getSubAdminArea() != null) ? addresses.get(0).getSubAdminArea() : "";
                user.USER_AREA_COUNTRY = addresses.get(0).getCountryName().toUpperCase();

                if(WS_CHIAMATA_MAP.equals("store")) {
                    searchFilterCity.setText(user.USER_AREA.toUpperCase());
                } else {
                    searchFilterCity.setText(user.USER_AREA_COUNTRY.toUpperCase() + " - "+user.USER_AREA.toUpperCase());
                }
            }

            // An existing user marker is moved; without one it is added, or the map is requested
            // again when it is not ready yet.
            if (myPositionMarker != null) {
                myPositionMarker.setPosition(userPosition);
            } else {
                if (mMap != null) {
                    myPositionMarker = mMap.addMarker(new MarkerOptions().position(userPosition).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).title(getResources().getString(R.string.user_position_pin_map)));
                } else {
                    initializeMap();
                }
            }

            // Removing both listeners here makes the update one-shot until the next registration.
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(mLocationListeners[0]);
                mLocationManager.removeUpdates(mLocationListeners[1]);
            }

            // With no store points yet they are requested now, and tag 11 then picks the set near
            // this fix.
            if (Utils.ALL_POINT_STORE == null || Utils.ALL_POINT_STORE.length() < 0) {
                relProgress.setVisibility(View.VISIBLE);
                user.tryReadStore_point(ctx, Where.this);
            } else {
                if (WS_CHIAMATA_MAP.equals("store")) {
                    if (statusgps == false) {
                        CITY_BY_FILTER = "ROMA";
                        sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_STORE, CITY_BY_FILTER);

                        //AUTOSEACH BAR
                        searchFilterCity.setText(CITY_BY_FILTER);
                        addPinmapToMap(sourcal);
                    } else {
                        // Plots the stores near the fix.
                        sourcal = CalculateDistanceBetweenTwopoints(Utils.ALL_POINT_STORE);
                        addPinmapToMap(sourcal);
                    }
                } else {
                    if (statusgps == false) {
                        CITY_BY_FILTER = "ROMA";
                        sourcal = executeDistinctAllPointByData(Utils.ALL_POINT_REFUND, CITY_BY_FILTER);

                        //AUTOSEACH BAR
                        searchFilterCity.setText("ITALY" + " - " + CITY_BY_FILTER);
                        addPinmapToMap(sourcal);
                    } else {
                        // In refund mode this may first apply the user's city through
                        // compileAutoByList.
                        sourcal = CalculateDistanceBetweenTwopoints(Utils.ALL_POINT_REFUND);
                        addPinmapToMap(sourcal);
                    }
                }
            }
        }

        /**
         * While registered, each listener clears statusgps when its provider is disabled and sets
         * it when enabled, so the network listener's callbacks change it too; the next reply
         * handler reads it.
         */
        @Override
        public void onProviderDisabled(String provider) {
            try {
                statusgps = false;
            } catch (Exception err){
                String msg = err.getMessage();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            statusgps = true;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }
}
