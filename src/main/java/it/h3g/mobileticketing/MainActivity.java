/*
 * Hosts the app's screens in one fragment container and moves between them through a four-item
 * bottom bar, a custom action bar with bell and back icons, and calls from fragments through the
 * activity-communication interface. Every screen change goes through the support FragmentManager
 * back stack, and each entry is named after its fragment's class name, so
 * checkIfFragmentIsInBackStack can find a screen by name and pop back to it instead of stacking a
 * second copy. onResume registers the activity with the application and calls inflateFragment,
 * which fills the container from the checked bottom item only when the container is empty;
 * onBackPressed re-checks the bottom item that matches the entry being returned to. Permission
 * requests pass through static fields that hold the pending listener and fragment state until the
 * system delivers the answer, and that answer also records in shared preferences whether the SMS
 * permissions were granted.
 */
package it.h3g.mobileticketing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.h3g.mobileticketing.contentmanager.TargheContentManager;
import it.h3g.mobileticketing.fragments.EntertainmentFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniAvanzateFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniCondizioniUsoFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniCreditsFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniMieTargheFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniNotificheFragment;
import it.h3g.mobileticketing.fragments.MenuFragment;
import it.h3g.mobileticketing.fragments.MieiAcquistiDetailFragment;
import it.h3g.mobileticketing.fragments.MieiAcquistiDetailSostaConRicaricaFragment;
import it.h3g.mobileticketing.fragments.MieiAcquistiDetailTrasportiUrbaniFragment;
import it.h3g.mobileticketing.fragments.MieiAcquistiDetailZtlFragment;
import it.h3g.mobileticketing.fragments.MieiAcquistiFragment;
import it.h3g.mobileticketing.fragments.NotificheFragment;
import it.h3g.mobileticketing.fragments.ParcheggiFragment;
import it.h3g.mobileticketing.fragments.PreferitiFragment;
import it.h3g.mobileticketing.fragments.PreferitiParcheggiSelectedFragment;
import it.h3g.mobileticketing.fragments.PreferitiSostaConRicaricaSelectedFragment;
import it.h3g.mobileticketing.fragments.PreferitiTrasportiUrbaniSelectedFragment;
import it.h3g.mobileticketing.fragments.PreferitiZtlSelectedFragment;
import it.h3g.mobileticketing.fragments.SceltaCittaFragment;
import it.h3g.mobileticketing.fragments.SceltaServizioAfterSceltaCittaFragment;
import it.h3g.mobileticketing.fragments.SceltaServizioFragment;
import it.h3g.mobileticketing.fragments.TrasportiUrbaniFragment;
import it.h3g.mobileticketing.fragments.WebViewFragment;
import it.h3g.mobileticketing.fragments.ZtlFragment;
import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.interfaces.IRequestPermissionCommunication;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.PermissionUtils;
import it.h3g.mobileticketing.utils.Utils;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        IActivityCommunication, IRequestPermissionCommunication {
    /**
     * Tag for every log call; it is static because the static requestPermission logs with it too.
     */
    private static final String S_TAG = MainActivity.class.getSimpleName();

    /**
     * The bar's first child is the menu view; its item views are resized here, and their checked
     * state drives both inflateFragment and onBackPressed.
     */
    private BottomNavigationView bottom_navigation_view;
    /**
     * Stays null until onCreate finds it, which is why pbVisibility checks for null.
     */
    private ProgressBar pb;

    private JSONObject content = new JSONObject();
    /**
     * Static so that the static requestPermission can store the listener for the instance method
     * onRequestPermissionsResult to read. Only one request can be pending: a second call before
     * the answer arrives overwrites the listener and the state.
     */
    private static IRequestPermissionCommunication permissionListener;
    /**
     * Fragment state saved by requestPermission and passed back unchanged to the pending listener
     * together with the answer.
     */
    private static int permissionFragmentState;
    /**
     * Set through setOnBackPressedListener; when non-null it takes over back presses on the root
     * menu screen, and openFragment gives it -1 as the search position.
     */
    private OnBackPressedListener onBackPressedListener;
    /**
     * Fragment state sent with the READ_SMS request that onActivityResult starts after a cancelled
     * result.
     */
    private static final int FRAGMENT_STATE_REQUEST_PERMISSION_READ_SMS = 3;

    /**
     * Callback that a fragment registers: doBack replaces the exit alert when MenuFragment is the
     * only back-stack entry, and setSearchViewPosition receives -1 from openFragment.
     */
    public interface OnBackPressedListener {
        void doBack();
        void setSearchViewPosition(int scrollToTop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(S_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The openPurchases action is only logged; the screen shown still comes from
        // inflateFragment in onResume.
        if (getIntent() != null && "openPurchases".equals(getIntent().getAction())) {
            Log.d(S_TAG, "intent is openPurchases");
        }
        setToolbar();

        //empty the fragment container
        FrameLayout fl_container = (FrameLayout) findViewById(R.id.fl_container);
        // Removing all views leaves a child count of 0, and inflateFragment only adds a screen
        // when the container is empty.
        fl_container.removeAllViews();

        pb = (ProgressBar) findViewById(R.id.pb);
        //colorize the progressBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pb.setIndeterminate(true);
            pb.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
            pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary2), PorterDuff.Mode.MULTIPLY);
        }

        bottom_navigation_view = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        // Must run before disableShiftMode: this method sets shifting mode to true on each item
        // and disableShiftMode then sets it to false, so the order of the two calls decides the
        // final mode.
        setBottomNavigationSizes();

        // All four items follow one pattern. If a back-stack entry named after the target class
        // exists, popBackStackImmediate with flag 0 pops every entry above it, so that entry
        // becomes the top again. Otherwise the fragment is added as a new entry. Returning true
        // lets the bar mark the item as selected; an unknown id returns false.
        bottom_navigation_view.setOnNavigationItemSelectedListener (new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Log.d(S_TAG, "bottom_navigation_view clicked");
                switch (item.getItemId()) {
                    case R.id.action_item1:
                        // Example: with the stack [Menu, MieiAcquisti, MieiAcquistiDetail], the
                        // lookup returns 0, and the pop removes the two entries above, leaving
                        // Menu on top.
                        int index = checkIfFragmentIsInBackStack(MenuFragment.class.getName());
                        Log.d(S_TAG, "action_item1 " + ((index < 0) ? "is not in fragmentManager, instantiate it" : "is in fragmentManager, reload it"));

                        if (index < 0) {
                            // commitAllowingStateLoss still commits after the activity state has
                            // been saved, where a plain commit would throw.
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fl_container, new MenuFragment(), MenuFragment.class.getName())
                                    .addToBackStack(MenuFragment.class.getName())
                                    .commitAllowingStateLoss();
                        } else {
                            getSupportFragmentManager().popBackStackImmediate(MenuFragment.class.getName(), 0);
                        }

                        return true;
                    case R.id.action_item2:
                        Log.d(S_TAG, "action_item2 clicked");

                        index = checkIfFragmentIsInBackStack(MieiAcquistiFragment.class.getName());
                        Log.d(S_TAG, "action_item2 " + ((index < 0) ? "is not in fragmentManager, instantiate it" : "is in fragmentManager, reload it"));

                        if (index < 0) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fl_container, new MieiAcquistiFragment(), MieiAcquistiFragment.class.getName())
                                    .addToBackStack(MieiAcquistiFragment.class.getName())
                                    .commitAllowingStateLoss();
                        } else
                            getSupportFragmentManager().popBackStackImmediate(MieiAcquistiFragment.class.getName(), 0);

                        return true;
                    case R.id.action_item3:
                        Log.d(S_TAG, "action_item3 clicked");
                        index = checkIfFragmentIsInBackStack(PreferitiFragment.class.getName());
                        Log.d(S_TAG, "action_item3 " + ((index < 0) ? "is not in fragmentManager, instantiate it" : "is in fragmentManager, reload it"));

                        if (index < 0) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fl_container, new PreferitiFragment(), PreferitiFragment.class.getName())
                                    .addToBackStack(PreferitiFragment.class.getName())
                                    .commitAllowingStateLoss();
                        } else
                            getSupportFragmentManager().popBackStackImmediate(PreferitiFragment.class.getName(), 0);

                        return true;
                    case R.id.action_item4:
                        Log.d(S_TAG, "a action_item4 clicked");
                        index = checkIfFragmentIsInBackStack(ImpostazioniFragment.class.getName());
                        Log.d(S_TAG, "action_item4 " + ((index < 0) ? "is not in fragmentManager, instantiate it" : "is in fragmentManager, reload it"));

                        if (index < 0) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fl_container, new ImpostazioniFragment(), ImpostazioniFragment.class.getName())
                                    .addToBackStack(ImpostazioniFragment.class.getName())
                                    .commitAllowingStateLoss();
                        } else
                            getSupportFragmentManager().popBackStackImmediate(ImpostazioniFragment.class.getName(), 0);

                        return true;
                }
                return false;
            }
        });

        disableShiftMode();
    }

    private void setToolbar() {
        // With DISPLAY_SHOW_CUSTOM as the only option, the title and home views are hidden, so
        // only the inflated layout shows.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View customView = LayoutInflater.from(this).inflate(R.layout.actionbar_textview_layout, null);
        getSupportActionBar().setCustomView(customView);

        //level the actionBar
        getSupportActionBar().setElevation(0);

        //remove padding Actionbar
        Toolbar parent = (Toolbar) customView.getParent();
        // Zero insets let the custom view span the whole toolbar width; the cast requires the
        // custom view's parent to be a Toolbar.
        parent.setContentInsetsAbsolute(0,0);

        //bell clicked
        customView.findViewById(R.id.iv_notifiche).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the top back-stack entry, so at least one entry must be present. If the
                // top is not NotificheFragment, a new one is pushed, even when another sits deeper
                // in the stack. If it is, the lookup finds it and popping to it with flag 0 leaves
                // the stack as it is.
                if (!getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equalsIgnoreCase(NotificheFragment.class.getName())) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_container, new NotificheFragment(), NotificheFragment.class.getName())
                            .addToBackStack(NotificheFragment.class.getName())
                            .commitAllowingStateLoss();
                }else {
                    int index = checkIfFragmentIsInBackStack(NotificheFragment.class.getName());
                    if (index < 0) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fl_container, new NotificheFragment(), NotificheFragment.class.getName())
                                .addToBackStack(NotificheFragment.class.getName())
                                .commitAllowingStateLoss();
                    } else
                        getSupportFragmentManager().popBackStackImmediate(NotificheFragment.class.getName(), 0);
                }
            }
        });

        //arrow back clicked
        getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the bottom-item sync and the handling of the root
                // screen apply as they do for the system back key.
                onBackPressed();
            }
        });
    }

    @SuppressLint("RestrictedApi")
    private void setBottomNavigationSizes() {
        // Child 0 of the BottomNavigationView is the menu view holding one item view per menu
        // entry. These are support-library internal classes, hence the RestrictedApi suppression.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottom_navigation_view.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            final View iconView = menuView.getChildAt(i).findViewById(R.id.icon);
            // Logs the icon's scale type before it is replaced.
            Log.d(S_TAG, "" + ((ImageView) iconView).getScaleType());
            ((ImageView) iconView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            final ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // icon height
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
            // icon width
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;

            // The FrameLayout cast above already needs FrameLayout params, which extend
            // MarginLayoutParams, so the margins are cleared as well.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams)
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
            // Setting the params again makes the icon request a layout with the new size.
            iconView.setLayoutParams(layoutParams);

            ((BottomNavigationItemView) menuView.getChildAt(i)).setShiftingMode(true);
        }
    }

    @Override
    protected void onResume() {
        Log.d(S_TAG, "onResume");
        super.onResume();

        // Runs on every resume, so the application's current listener is always the activity in
        // front.
        GoQuickApplication.setCurrentCommunicationActivityListener(this);

        inflateFragment();
    }

    /**
     * Scans the stack from the bottom (index 0) and returns the first entry whose name matches,
     * ignoring case, or -1 when no entry matches or the stack is empty. Example: with the stack
     * [Menu, Preferiti] and the name Preferiti, it returns 1. Callers only test whether the result
     * is negative.
     */
    private int checkIfFragmentIsInBackStack(String fragmentName) {
        //check if fragment needed is not present in fragment manager (BackStack)
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equalsIgnoreCase(fragmentName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @SuppressLint("RestrictedApi")
    private void inflateFragment() {
        // Stays at the first item when no item view reports itself checked.
        int selectedMenu = 0;
        //find selected bottom menu
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottom_navigation_view.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i ++) {
            BottomNavigationItemView itemView = (BottomNavigationItemView)menuView.getChildAt(i);
            if (itemView.getItemData().isChecked() == true) {
                selectedMenu = i;
                break;
            }
        }

        FrameLayout fl_container = (FrameLayout) findViewById(R.id.fl_container);
        int count = fl_container.getChildCount();
        Log.d(S_TAG, "inflateFragment children count " + count);
        // A child in the container means a screen is already showing, as on an ordinary resume, so
        // nothing is added; without this, each onResume would push another entry.
        if (count > 0) {
            return;
        }
        int index;
        // Cases 0 to 2 do the same as the bar listener for the first three items; case 3 differs.
        switch (selectedMenu) {
            case 0:
                index = checkIfFragmentIsInBackStack(MenuFragment.class.getName());
                Log.d(S_TAG, "action_item1 " + ((index < 0) ? "is not in fragmentManager, instantiate it" : "is in fragmentManager, reload it"));

                if (index < 0) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_container, new MenuFragment(), MenuFragment.class.getName())
                            .addToBackStack(MenuFragment.class.getName())
                            .commitAllowingStateLoss();
                } else {
                    getSupportFragmentManager().popBackStackImmediate(MenuFragment.class.getName(), 0);
                }
                break;
            case 1:
                index = checkIfFragmentIsInBackStack(MieiAcquistiFragment.class.getName());
                Log.d(S_TAG, "action_item2 " + ((index < 0) ? "is not in fragmentManager, instantiate it" : "is in fragmentManager, reload it"));

                if (index < 0) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_container, new MieiAcquistiFragment(), MieiAcquistiFragment.class.getName())
                            .addToBackStack(MieiAcquistiFragment.class.getName())
                            .commitAllowingStateLoss();
                } else
                    getSupportFragmentManager().popBackStackImmediate(MieiAcquistiFragment.class.getName(), 0);
                break;
            case 2:
                Log.d(S_TAG, "action_item3 clicked");
                index = checkIfFragmentIsInBackStack(PreferitiFragment.class.getName());
                Log.d(S_TAG, "action_item3 " + ((index < 0) ? "is not in fragmentManager, instantiate it" : "is in fragmentManager, reload it"));

                if (index < 0) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_container, new PreferitiFragment(), PreferitiFragment.class.getName())
                            .addToBackStack(PreferitiFragment.class.getName())
                            .commitAllowingStateLoss();
                } else
                    getSupportFragmentManager().popBackStackImmediate(PreferitiFragment.class.getName(), 0);
                break;
            case 3:
                Log.d(S_TAG, "action_item4 clicked");
                // For the fourth item the lookup is for ImpostazioniNotificheFragment. When that
                // entry is absent, it is pushed. When present, ImpostazioniFragment is shown
                // instead: popped to if it is on the stack, pushed if not.
                index = checkIfFragmentIsInBackStack(ImpostazioniNotificheFragment.class.getName());
                Log.d(S_TAG, "action_item4 " + ((index < 0) ? "is not in fragmentManager, instantiate it" : "is in fragmentManager, reload it"));

                if (index < 0) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_container, new ImpostazioniNotificheFragment(), ImpostazioniNotificheFragment.class.getName())
                            .addToBackStack(ImpostazioniNotificheFragment.class.getName())
                            .commitAllowingStateLoss();
                } else {
                    if (checkIfFragmentIsInBackStack(ImpostazioniFragment.class.getName()) < 0) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fl_container, new ImpostazioniFragment(), ImpostazioniFragment.class.getName())
                                .addToBackStack(ImpostazioniFragment.class.getName())
                                .commitAllowingStateLoss();
                    } else
                        getSupportFragmentManager().popBackStackImmediate(ImpostazioniFragment.class.getName(), 0);
                }
                break;
        }
    }

    @SuppressLint("RestrictedApi")
    private void disableShiftMode() {
        try {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottom_navigation_view.getChildAt(0);
            // Reads the private mShiftingMode field of the menu view by reflection and writes
            // false into it. If the support library has no field by that name,
            // NoSuchFieldException is logged and the bar keeps its default behaviour.
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Resets the accessible flag on the Field object after the write.
            shiftingMode.setAccessible(false);
            // Each item also gets shifting mode off and its checked state set again, since the
            // existing comment notes that setting it again updates the view.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e(S_TAG, "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e(S_TAG, "Unable to change value of shift mode", e);
        } catch (Exception e) {
            // Any other failure, such as a ClassCastException when child 0 is not a
            // BottomNavigationMenuView, is only logged, so onCreate carries on.
            Log.e(S_TAG, "Unable to get shift mode field", e);
        }
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; calls made before onCreate finds the bar are ignored.
     */
    public void pbVisibility(int value) {
        if (pb != null)
            pb.setVisibility(value);
    }

    @Override
    public void setPbVisibility(int value) {
        // Entry point for fragments through IActivityCommunication; it does the same as
        // pbVisibility.
        pbVisibility(value);
    }

    @Override
    public void launchWebFragment(String url, @Nullable String title) {
        // The indicator is shown and hidden within this one call, because the transaction below is
        // only scheduled; any page loading inside the web fragment is not covered here.
        pbVisibility(View.VISIBLE);
        //open WebViewFragment containing the html page
        Bundle bundle = new Bundle();
        // The fragment gets the page under the key "URL", and the key "title" only when a title is
        // given.
        bundle.putString("URL", url);
        if (title != null)
            bundle.putString("title", title);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setWebViewFragmentListener(new WebViewFragment.WebViewFragmentListener() {
            @Override
            public void onErrorWebView() {
                // On a load error, popBackStack removes the top entry (normally this web page)
                // asynchronously, and then an alert is shown.
                getSupportFragmentManager().popBackStack();
                Utils.showAlert(MainActivity.this, getString(R.string.alert_title_no_html), getString(R.string.alert_message_no_html));
            }
        });
        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_container, fragment, WebViewFragment.class.getName())
                .addToBackStack(WebViewFragment.class.getName())
                .commitAllowingStateLoss();
        pbVisibility(View.GONE);
    }

    @Override
    public void openFragment(Class clazz, @Nullable Bundle bundle) {
        pbVisibility(View.VISIBLE);

        // Every class except the two SceltaServizio fragments resets the registered listener's
        // search position with -1; with no listener this step is skipped.
        if (clazz != SceltaServizioAfterSceltaCittaFragment.class && clazz != SceltaServizioFragment.class)
            if (onBackPressedListener != null)
                onBackPressedListener.setSearchViewPosition(-1);

        // Utils.getFragmentToOpen builds the instance. Its actual class name, not clazz, becomes
        // the tag and the back-stack name, so checkIfFragmentIsInBackStack and onBackPressed match
        // on it.
        Fragment fragment = Utils.getFragmentToOpen(clazz);

        if (bundle != null)
            fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_container, fragment, fragment.getClass().getName())
                .addToBackStack(fragment.getClass().getName())
                .commitAllowingStateLoss();

        // After the commit is scheduled, the application's last-fragment record is cleared and
        // this fragment is added; onRequestPermissionsResult reads that record to update
        // ImpostazioniAvanzateFragment.
        pbVisibility(View.GONE);

        ((GoQuickApplication) getApplication()).clearLastFragmentOpened();
        ((GoQuickApplication) getApplication()).addFraggment(fragment);
    }

    @Override
    public void onBackPressed() {
        int countfragment = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(S_TAG, "onBackPressed getBackStackEntryCount " + countfragment);
        // When MenuFragment is the only entry, back does not pop it: the registered listener
        // handles the press, or an exit alert is shown when none is set.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 &&
                getSupportFragmentManager().getBackStackEntryAt(0).getName().equalsIgnoreCase(MenuFragment.class.getName())) {
            if (onBackPressedListener != null) {
                onBackPressedListener.doBack();
            } else
                Utils.showExitAlert(this);
            return;
        }
        // Before popping, the entry at count-2 is the screen about to show, and its class name
        // picks the bottom item to check. Example: with [Menu, Preferiti, PreferitiZtlSelected],
        // the previous entry is Preferiti, so item 2 is checked. A name in none of the lists
        // leaves the selection unchanged.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            String previous = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2).getName();
            if (previous.equals(MenuFragment.class.getName()) ||
                    previous.equals(TrasportiUrbaniFragment.class.getName()) ||
                    previous.equals(ParcheggiFragment.class.getName()) ||
                    previous.equals(ZtlFragment.class.getName()) ||
                    previous.equals(EntertainmentFragment.class.getName()) ||
                    previous.equals(SceltaCittaFragment.class.getName()))
                bottom_navigation_view.getMenu().getItem(0).setChecked(true);
            else if (previous.equals(MieiAcquistiFragment.class.getName()) ||
                    previous.equals(MieiAcquistiDetailFragment.class.getName()) ||
                    previous.equals(MieiAcquistiDetailTrasportiUrbaniFragment.class.getName()) ||
                    previous.equals(MieiAcquistiDetailZtlFragment.class.getName()) ||
                    previous.equals(MieiAcquistiDetailSostaConRicaricaFragment.class.getName()))
                bottom_navigation_view.getMenu().getItem(1).setChecked(true);
            else if (previous.equals(PreferitiFragment.class.getName()) ||
                    previous.equals(PreferitiParcheggiSelectedFragment.class.getName()) ||
                    previous.equals(PreferitiTrasportiUrbaniSelectedFragment.class.getName()) ||
                    previous.equals(PreferitiSostaConRicaricaSelectedFragment.class.getName()) ||
                    previous.equals(PreferitiZtlSelectedFragment.class.getName()))
                bottom_navigation_view.getMenu().getItem(2).setChecked(true);
            else if (previous.equals(ImpostazioniFragment.class.getName()) ||
                    previous.equals(ImpostazioniMieTargheFragment.class.getName()) ||
                    previous.equals(ImpostazioniCondizioniUsoFragment.class.getName()) ||
                    previous.equals(ImpostazioniCreditsFragment.class.getName()) ||
                    previous.equals(ImpostazioniNotificheFragment.class.getName()))
                bottom_navigation_view.getMenu().getItem(3).setChecked(true);
        }
        // The default handling pops the top back-stack entry, or finishes the activity when the
        // stack is empty.
        super.onBackPressed();
    }

    /**
     * Static so that any AppCompatActivity can call it. When the permission is already held, the
     * listener is called at once with PERMISSION_GRANTED and the given state, and the static
     * fields stay untouched. Otherwise the state and listener are saved, and the system request is
     * made through PermissionUtils.
     */
    public static void requestPermission(AppCompatActivity callingActivity, String permission, int requestCode, int fragmentState, IRequestPermissionCommunication listener) {
        Log.d(S_TAG, "requestPermission");
        if (!PermissionUtils.isPermissionGranted(callingActivity, permission)) {
            // Permission is not granted
            Log.d(S_TAG, "requestPermission permission " + permission + " not granted, ask it");
            permissionFragmentState = fragmentState;
            permissionListener = listener;
            PermissionUtils.requestPermission(callingActivity, requestCode,
                    new String[]{permission}, R.string.rationale_permission_message, false);
        } else {
            // Permission has been granted
            listener.onRequestPermissionsResult(requestCode, permission, PackageManager.PERMISSION_GRANTED, fragmentState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // manage_sms becomes true only when READ_SMS, RECEIVE_SMS and SEND_SMS all appear in one
        // result and all are granted. A result that refuses any of them stores false; any other
        // result leaves it as it is.
        int smsGranted = 0;
        // Example: READ_SMS, RECEIVE_SMS and SEND_SMS with results granted, denied, granted give 3
        // asked and 2 granted, so false is stored. A result holding only READ_SMS, granted, gives
        // 1 and 1, so neither branch runs. Names match ignoring case, and a missing entry in
        // grantResults counts as not granted.
        int smsAsked = 0;
        for (int i = 0; i < permissions.length; i ++) {
            if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_SMS) ||
                    permissions[i].equalsIgnoreCase(Manifest.permission.RECEIVE_SMS) ||
                    permissions[i].equalsIgnoreCase(Manifest.permission.SEND_SMS)) {
                smsAsked++;
                if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    smsGranted++;
                }
            }
        }
        if (smsGranted == 3) {
            // commit writes synchronously, so the value is stored before the switch update at the
            // end of this method reads it.
            getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit().putBoolean("manage_sms", true).commit();
        } else if (smsGranted < smsAsked) {
            getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit().putBoolean("manage_sms", false).commit();
        }

        // The pending request of requestPermission gets the user's answer; it may start a new one.
        IRequestPermissionCommunication listener = permissionListener;
        // Clearing before the call keeps a new request started inside the callback from being
        // wiped out afterwards.
        permissionListener = null;
        // Only the first permission and its result are forwarded, with the saved fragment state.
        // Empty arrays skip the callback, and the listener is dropped anyway.
        if (listener != null && permissions.length > 0 && grantResults.length > 0)
            listener.onRequestPermissionsResult(requestCode, permissions[0], grantResults[0], permissionFragmentState);

        Fragment lastFragmentOpened = ((GoQuickApplication) getApplication()).getLastFragmentOpened();
        if (lastFragmentOpened == null)
            return;
        // When the last opened fragment is ImpostazioniAvanzateFragment, its switch follows the
        // stored manage_sms flag, which reads as false when nothing has been stored.
        if (lastFragmentOpened instanceof ImpostazioniAvanzateFragment)
            ((ImpostazioniAvanzateFragment) lastFragmentOpened).setSwitch(getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getBoolean("manage_sms", false));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int result, int fragmentState) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any cancelled result, whatever its requestCode, asks for READ_SMS again with this
        // activity as listener and passes null to TargheContentManager.setTargheForSendSms.
        // RESULT_OK is only logged.
        if (resultCode == RESULT_CANCELED) {
            Log.d(S_TAG, "onActivityResult " + requestCode + ", RESULT_CANCELED");

            requestPermission(this, Manifest.permission.READ_SMS, Constants.READ_SMS_REQUEST_CODE, FRAGMENT_STATE_REQUEST_PERMISSION_READ_SMS, this);
            TargheContentManager.setTargheForSendSms(null);
        } else if (resultCode == RESULT_OK) {
            Log.d(S_TAG, "onActivityResult " + requestCode + ", RESULT_OK");
        }
    }

    /**
     * Holds one listener at a time: a later call replaces the earlier one, and passing null brings
     * back the exit alert on the root screen.
     */
    public void setOnBackPressedListener(OnBackPressedListener backPressedListener) {
        this.onBackPressedListener = backPressedListener;
    }
}
