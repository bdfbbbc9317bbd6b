/*
 * Builds the home menu view either from a Home model or from a bundled JSON asset. It splits
 * elements into visible buttons, shown in a grid, and visible banners, shown in a horizontal
 * snapping strip, both inflated from one layout. The JSON path first turns the asset into model
 * objects through a chain of small parsers that return null instead of throwing. Both paths end in
 * fillFromHomeObject or fill, which read the static context and write the static lists and span
 * map. A constructor or getViewFromHomeObject(Context, IHomeListener) must therefore set context
 * before any build.
 */
package it.h3g.mobileticketing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.ixretro.model.welcomeapp.Action;
import it.ixretro.model.welcomeapp.Background;
import it.ixretro.model.welcomeapp.Card;
import it.ixretro.model.welcomeapp.Container;
import it.ixretro.model.welcomeapp.Element;
import it.ixretro.model.welcomeapp.Home;
import it.ixretro.model.welcomeapp.Position;
import it.h3g.mobileticketing.contentmanager.HomeContentManager;
import it.h3g.mobileticketing.interfaces.IHomeListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMenuUILayout {

    public CreateMenuUILayout(Context context, JSONObject jsonSource) {
        this (context);
    }

    /**
     * Stores the context in the static field, so creating any instance replaces the context that
     * every static builder inflates with.
     */
    public CreateMenuUILayout(Context context) {

        this.context = context;
    }

    private void init() {

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        llp.setMargins(3,3,3,3);
    }

    /**
     * Reads goquick_menu_draft.json from assets and builds the menu from it. Returns null if the
     * asset can't be read or parsed, or if the build fails. Needs the static context already set.
     */
    public static View setSourceFromSaved () {

        JSONObject object = getJsonFromAssets();
        return fill (object);
    }

    /**
     * On API 21 and below the view is built and delivered on the calling thread. Above that it is
     * built on a new thread, and listener.onResult runs on that thread. The result can be null
     * when there is no Home or the build fails.
     */
    public static void getViewFromHomeObject(final Context context, final IHomeListener listener) {
        // Set before either branch because fillFromHomeObject inflates with it.
        CreateMenuUILayout.context = context;
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
            listener.onResult(fillFromHomeObject(HomeContentManager.getHome()));
        }
        else {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    listener.onResult(fillFromHomeObject(HomeContentManager.getHome()));
                }
            });
            t.start();
        }
    }

    /**
     * Builds synchronously on the caller's thread, using whatever context was stored last.
     */
    public static View getViewFromHomeObject (Home home) {
        return  fillFromHomeObject(home);
    }

    /**
     * Builds off the UI thread, then attaches the result to parent on the UI thread, filling it in
     * both directions. context must be an Activity for the runOnUiThread cast to succeed. A null
     * result adds nothing.
     */
    public void getViewFromHomeObject (final FrameLayout parent, final Home content) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                final View v = fillFromHomeObject(content);
                if (v!=null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            v.setLayoutParams(flp);
                            parent.addView(v);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Returns null for a null Home. Through the catch it also returns null for any failure during
     * the build, such as a null element list, position, mode, state or background, or a color that
     * Color.parseColor rejects.
     */
    private static View fillFromHomeObject (Home home) {

        if (home==null) return null;

        try {
            Container co = home.getContainer();
            Element[] elements = new Element[home.getElements().size()];
            home.getElements().toArray(elements);
            // Orders elements by row, then by column within a row. Row 1 column 2 sorts before row
            // 2 column 0, which sorts before row 2 column 3. The button and banner lists keep this
            // order.
            Arrays.sort(elements, new Comparator<Element>() {
                @Override
                public int compare(Element element, Element other) {

                    if (element.getPosition().getRow()!=other.getPosition().getRow()) {
                        return (element.getPosition().getRow() - other.getPosition().getRow());
                    }
                    else {
                        return (element.getPosition().getColumn() - other.getPosition().getColumn());
                    }
                }
            });

            List<Element> buttons = new ArrayList<>();
            List<Element> banners = new ArrayList<>();

            // A fresh map for each build. Its keys are indexes into buttons, not into the sorted
            // element array, so they match grid adapter positions.
            cardRowsWithSpan = new HashMap<>();

            for (int i=0; i<elements.length; i++) {
                if (elements[i].getMode().equalsIgnoreCase("BUTTON") && elements[i].getState().equalsIgnoreCase("VISIBLE")) {
                    buttons.add(elements[i]);
                    // Spans of 1 are recorded here too, while fill keeps only spans above 1. The
                    // lookup returns 1 for a missing key, so both give the same grid. Example:
                    // buttons at indexes 0 and 1 with spans 2 and 1 give {0=2, 1=1}.
                    if (elements[i].getPosition().getSpan()>=1) {
                        cardRowsWithSpan.put(buttons.size()-1, elements[i].getPosition().getSpan());
                    }
                }
                if (elements[i].getMode().equalsIgnoreCase("BANNER") && elements[i].getState().equalsIgnoreCase("VISIBLE")) {
                    banners.add(elements[i]);
                }
            }
            // Inflated with a null parent, so layout params are set by whoever attaches it, as the
            // Activity path does.
            View v = LayoutInflater.from(context).inflate(R.layout.menu_grid_layout, null);
            // A missing or empty color keeps the layout's own background. Any other color must be
            // one Color.parseColor accepts, such as #RRGGBB, or the build returns null.
            if (co.getBackground().getColor()!=null && !co.getBackground().getColor().equals("")) {
                View flContent = v.findViewById(R.id.fl_content);
               flContent.setBackgroundColor(Color.parseColor(co.getBackground().getColor()));
            }
            recyclerView =(RecyclerView) v.findViewById(R.id.rv);
            // setElevation exists only from API 21.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                recyclerView.setElevation(0);
            }
            // The column count comes from the container. A null count fails on unboxing, and
            // GridLayoutManager rejects counts below 1; either case ends the build with null.
            GridLayoutManager glm = new GridLayoutManager(context, co.getColumns());
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {

                    // Reads the static map at each call, so it uses the map stored by the most
                    // recent build. With {0=2}, position 0 spans 2 columns and every other
                    // position spans 1.
                    if(cardRowsWithSpan.containsKey(position)) {
                        return cardRowsWithSpan.get(position);
                    }
                    else {
                        return 1;
                    }
                }
            });
            recyclerView.setLayoutManager(glm);
            recyclerView.setNestedScrollingEnabled(false);

            // The adapter receives the same map instance that the span lookup reads.
            RecyclerViewAdapter adapter = new RecyclerViewAdapter( context, buttons, cardRowsWithSpan);
            recyclerView.setAdapter(adapter);

            headerRecyclerView = (RecyclerView) v.findViewById(R.id.rv_header);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                headerRecyclerView.setElevation(0);
            }
            headerRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // The decoration gets the display density and screen width from system resources, plus
            // a top margin from the app's dimension resources.
            headerRecyclerView.addItemDecoration(new LinePagerIndicatorDecoration(Resources.getSystem().getDisplayMetrics().density, Resources.getSystem().getDisplayMetrics().widthPixels, context.getResources().getDimension(R.dimen.view_pager_indicator_margin_top)));
            // Makes the banner strip settle on the nearest item after a drag or fling.
            new LinearSnapHelper().attachToRecyclerView(headerRecyclerView);
            HeaderRecyclerViewAdapter headerAdapter = new HeaderRecyclerViewAdapter( context, banners);
            headerRecyclerView.setAdapter(headerAdapter);

            return v;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds from raw JSON without sorting, so elements keep their array order. Returns null on
     * any exception, like fillFromHomeObject: a null element, array or container, a null field
     * such as mode, or a color that does not parse.
     */
    private static View fill (JSONObject jobj) {

        if(jobj == null) {

            return null;
        }
        try {
            // Like the other parsers, returns null on failure; a null container then throws when
            // its background is read, and the build returns null.
            Container cont = ContainerFromJsonObject(jobj.getJSONObject ("container"));
            // A null array from the parser makes elements.length throw, which ends in null.
            Element[] elements = ElementFromJsonArray(jobj.getJSONArray ("elements"));
            List<Element> buttons = new ArrayList<>();
            List<Element> banners = new ArrayList<>();

            cardRowsWithSpan = new HashMap<>();

            for (int i=0; i<elements.length; i++) {
                if (elements[i].getMode().equalsIgnoreCase("BUTTON") && elements[i].getState().equalsIgnoreCase("VISIBLE")) {
                    buttons.add(elements[i]);
                    if (elements[i].getPosition().getSpan()>1) {

                        // keyed by adapter position of the button
                        cardRowsWithSpan.put(buttons.size()-1, elements[i].getPosition().getSpan());
                    }
                }
                if (elements[i].getMode().equalsIgnoreCase("BANNER") && elements[i].getState().equalsIgnoreCase("VISIBLE")) {
                    banners.add(elements[i]);
                }
            }
            View v = LayoutInflater.from(context).inflate(R.layout.menu_grid_layout, null);
            if (cont.getBackground().getColor()!=null && !cont.getBackground().getColor().equals("")) {
                View flContent = v.findViewById(R.id.fl_content);
                flContent.setBackgroundColor(Color.parseColor(cont.getBackground().getColor()));
            }
            // Unlike fillFromHomeObject, this path leaves elevation on both lists as the layout
            // sets it.
            recyclerView =(RecyclerView) v.findViewById(R.id.rv);
            GridLayoutManager glm = new GridLayoutManager(context, cont.getColumns());
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {

                    if(cardRowsWithSpan.containsKey(position)) {
                        return cardRowsWithSpan.get(position);
                    }
                    else {
                        return 1;
                    }
                }
            });
            recyclerView.setLayoutManager(glm);
            recyclerView.setNestedScrollingEnabled(false);

            RecyclerViewAdapter adapter = new RecyclerViewAdapter( context, buttons, cardRowsWithSpan);
            recyclerView.setAdapter(adapter);

            headerRecyclerView = (RecyclerView) v.findViewById(R.id.rv_header);
            headerRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            headerRecyclerView.addItemDecoration(new LinePagerIndicatorDecoration(Resources.getSystem().getDisplayMetrics().density, Resources.getSystem().getDisplayMetrics().widthPixels, context.getResources().getDimension(R.dimen.view_pager_indicator_margin_top)));
            new LinearSnapHelper().attachToRecyclerView(headerRecyclerView);
            HeaderRecyclerViewAdapter headerAdapter = new HeaderRecyclerViewAdapter( context, banners);
            headerRecyclerView.setAdapter(headerAdapter);

            return v;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null array or if reading any entry throws. An entry whose parser returns
     * null stays null in the array.
     */
    private static Element[] ElementFromJsonArray (JSONArray jelements) {

        if (jelements==null) return null;
        try {
            Element[] rv = new Element[jelements.length()];
            for (int i = 0; i < jelements.length(); i++) {
                JSONObject jobj = jelements.getJSONObject(i);
                rv[i] = ElementFromJsonObject(jobj);
            }
            return rv;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Absent keys leave the field null. A nested parser that fails gives a null field, but a value
     * that isn't an object or array where getJSONObject or getJSONArray reads one throws here and
     * makes the whole element null.
     */
    private static Element ElementFromJsonObject (JSONObject jobj) {

        try {
            Element element = new Element();
            if (jobj.has("mode")) {
                element.setMode(jobj.getString("mode"));
            }
            if (jobj.has("state")) {
                element.setState(jobj.getString("state"));
            }
            if (jobj.has("position")) {
                element.setPosition(PositionFromJsonObject(jobj.getJSONObject("position")));
            }
            if (jobj.has("cards")) {
                element.setCards(CardsFromJsonArray(jobj.getJSONArray("cards")));
            }

            return element;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * A null or unreadable array returns null rather than an empty list. A card whose parser fails
     * is added as null.
     */
    private static List<Card> CardsFromJsonArray (JSONArray jcards) {

        try {
            List<Card> rv = new ArrayList<>();
                for (int i = 0; i < jcards.length(); i++) {
                    rv.add(CardFromJsonObject(jcards.getJSONObject(i)));
                }
            return rv;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Only background, logo, action and state are read, so title and description stay null on this
     * path.
     */
    private static Card CardFromJsonObject (JSONObject jobj) {

        try {
            Card rv = new Card();
            if (jobj.has("background")) {
                rv.setBackground(BackgroundFromJsonObject(jobj.getJSONObject("background")));
            }
            if (jobj.has("logo")) {
                rv.setLogo(jobj.getString("logo"));
            }
            if (jobj.has("action")) {
                rv.setAction(ActionFromJsonObject(jobj.getJSONObject("action")));
            }
            if (jobj.has("state")) {
                rv.setState(jobj.getString("state"));
            }

            return rv;
        } catch (Exception e) {

        }
        return null;
    }

    private static Action ActionFromJsonObject (JSONObject jobj) {

        try {
            Action rv = new Action();
            if (jobj.has("mode")) {
                rv.setMode(jobj.getString("mode"));
            }
            if (jobj.has("launch")) {
                rv.setLaunch(jobj.getString("launch"));
            }
            return rv;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * columns is read with getInt, so a value that can't be read as an int makes the whole
     * container null, which fill then turns into a null view.
     */
    private static Container ContainerFromJsonObject (JSONObject jobj) {

        if (jobj==null) return null;
        try {
            Container rv = new Container();
            if (jobj.has("columns")) {
                rv.setColumns(jobj.getInt("columns"));
            }
            if (jobj.has("state")) {
                rv.setState(jobj.getString("state"));
            }
            if (jobj.has("background")) {
                rv.setBackground(BackgroundFromJsonObject(jobj.getJSONObject("background")));
            }
            return rv;
        } catch (Exception e) {

        }
        return null;
    }

    private static Background BackgroundFromJsonObject (JSONObject jobj) {

        try {
            Background rv = new Background();
            if (jobj.has("image")) {
                rv.setImage(jobj.getString("image"));
            }
            if (jobj.has("color")) {
                rv.setColor(jobj.getString("color"));
            }
            return rv;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * If row, column or span can't be read as an int, the whole Position is null.
     */
    private static Position PositionFromJsonObject (JSONObject jobj) {

        try {
            Position rv = new Position();
            if (jobj.has("row")) {
                rv.setRow(jobj.getInt("row"));
            }
            if (jobj.has("column")) {
                rv.setColumn(jobj.getInt("column"));
            }
            if (jobj.has("span")) {
                rv.setSpan(jobj.getInt("span"));
            }
            return rv;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Joins lines without separators. Valid JSON stays valid because line breaks only appear as
     * whitespace between tokens. An IOException leaves jsonString null, and the reader is closed
     * in finally either way.
     */
    private static JSONObject getJsonFromAssets() {

        String jsonString = null;
        BufferedReader reader = null;
        try {
            reader =
                    new BufferedReader(
                            new InputStreamReader(context.getAssets().open("goquick_menu_draft.json"), "UTF-8"));

            // read the whole asset line by line
            StringBuilder sb = new StringBuilder();
            String mLine = reader.readLine();
            while (mLine != null) {
                sb.append(mLine);
                mLine = reader.readLine();
            }
            jsonString = sb.toString();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        try {
            // Returns null for an unread asset, and null after printing the error for malformed
            // JSON.
            return jsonString!=null ? new JSONObject(jsonString) : null;
        } catch (JSONException je) {
            je.printStackTrace();
            return null;
        }
    }

    /**
     * Hold the views of the most recent build; every build overwrites them.
     */
    private static RecyclerView recyclerView;
    private static RecyclerView headerRecyclerView;
    private static Context context;
    /**
     * Maps a button index to its span. Each build replaces the map rather than clearing it.
     */
    private static Map<Integer, Integer> cardRowsWithSpan;
}
