/*
 * Runs the app's main screen. onCreate wires the toolbar, the side bar, the drawer toggle and a
 * back-stack listener, and shows a BackupRefresher when there is no saved state. Side-bar clicks
 * swap content_frame to a preference fragment on a freshly reset back stack. onStart checks the
 * tutorial first and then the PIN, and onPause relocks only if this start got past the PIN check.
 * Work passed to runWhenAdsReady waits in pendingActions until ad SDK initialization reports back
 * on the UI thread. Activity results go to the fragments one by one until one of them handles the
 * result.
 */
package com.evrevia.acr.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ads.interstitial.BillingManager;
import base.BaseActivity;
import app.devices.AnalyticsTracker;
import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.StringIds;
import app.helpers.AppExecutors;
import app.helpers.ContactInfo;
import lock.PinStore;
import navigation.TutorialNavigator;
import app.misc.ActivityResultHandler;
import app.misc.BackupPreferencesFragment;
import app.misc.BackupRefresher;
import app.misc.CallPrefsFragment;
import app.misc.GeneralPrefsFragment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.tutorial.TutorialOfferForReview;
import com.evrevia.acr.ui.components.InterstitialAdManager;
import com.evrevia.acr.ui.components.SideBarDrawerToggle;
import com.evrevia.acr.ui.components.SideBarView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Hosts the side-bar screens in content_frame and shows the tutorial and PIN checks on every
 * start. It also drives interstitial ads through adManager. Most lifecycle methods dereference
 * drawerController and adManager, so onCreate must have run first.
 */
public class MainActivity extends BaseActivity {

    // ---------------------------------------------------------------------------------------------

    public interface StoppableFragment
    {
        /**
         * Called by onStop, but only on the fragment that is visible at that moment and only if it
         * implements this interface.
         */
        void onHostStop();
    }

    // views --------------------------------------------------------------------------------------
    private Toolbar toolbar;
    private View rootView = null;

    // other --------------------------------------------------------------------------------------
    private SideBarDrawerToggle drawerController;
    /**
     * True between onResume and onPause. The toolbar's navigation click does nothing while it is
     * false.
     */
    private boolean resumed;
    /**
     * Becomes true only when onStart gets past the PIN check. A start that launched
     * PinlockActivity leaves it false, so the following onPause does not call PinStore.lock.
     */
    private boolean pinChecked;

    // ads ----------------------------------------------------------------------------------------
    public interface PendingAction
    {
        /**
         * Runs on the UI thread. It runs immediately if the ad SDK is already initialized, and
         * otherwise when the initialization callback drains pendingActions.
         */
        public void execute();
    }
    /**
     * Created in setupAds during onCreate. onStart, onResume, onPause, onStop and onDestroy
     * forward to it without a null check.
     */
    private InterstitialAdManager adManager = null;
    /**
     * Written only inside the runOnUiThread block after MobileAds initialization. Nothing here
     * sets it back to false.
     */
    private boolean adsReady;
    /**
     * A raw list holding PendingAction objects queued before adsReady. It is run in insertion
     * order and then cleared.
     */
    private final ArrayList pendingActions = new ArrayList();
    
    /**
     * Returns the first non-null fragment that reports isVisible, in getFragments order, or null
     * if there is none. The ad host, showFragment and onStop all rely on it.
     */
    private Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for(Fragment fragment : fragments){
            if(fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }
     
    /**
     * adManager is created at once, but ad SDK initialization runs on a background executor.
     * adManager is enabled only after that initialization finishes.
     */
    private void setupAds() {
        adManager = new InterstitialAdManager(this, new InterstitialAdManager.AdHost(){
          @Override
          public boolean isAdAllowed(){
              // With no visible fragment, or one that is not a BackupRefresher, ads are allowed. A
              // visible BackupRefresher blocks them while isBusy returns true.
              Fragment fragment = getVisibleFragment();
              return (fragment instanceof BackupRefresher) ? !((BackupRefresher) fragment).isBusy(): true;
          }               
          @Override
          public void onAdShown() {
              Fragment fragment = getVisibleFragment();
              // After an ad has been shown, a visible BackupRefresher is told to refresh. Other
              // fragments are left alone.
              if(fragment instanceof BackupRefresher) ((BackupRefresher) fragment).refresh();              
          }    
        });
        // MobileAds.initialize is started from a background executor, and its completion is moved
        // back to the UI thread before any shared state is touched.
        AppExecutors.background.execute(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus adInitializationStatus) {
                        // If this method gets called from a different thread, make sure to run it on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // adsReady is set before the queue is drained. An action that
                                // calls runWhenAdsReady therefore executes at once and does not
                                // add to the list being iterated.
                                adsReady = true;
                                for(PendingAction action : (ArrayList<PendingAction>) pendingActions) action.execute();
                                // Clearing after the loop makes each queued action run exactly
                                // once.
                                pendingActions.clear();
                                // onDestroy has disabled the ads of a screen that is gone.
                                if(!isDestroyed()) adManager.enable();
                            }
                        });
                    }
                });
            }
        });
    }  
    /**
     * Example: two calls before initialization queue A then B, and both run in that order when it
     * completes. Any call after that runs its action synchronously.
     */
    public void runWhenAdsReady(PendingAction action) {
        if(adsReady) action.execute(); else this.pendingActions.add(action);
    }   

    //----------------------------------------------------------------------------------------------
    public interface LeaveListener
    {
        /**
         * showFragment calls this on the visible fragment before the replacement transaction is
         * built.
         */
        public void onLeave();
    }

    //----------------------------------------------------------------------------------------------

    private void popAllFragments(FragmentManager fragmentManager)
    {
        // entryCount is read once before the loop, so popBackStack is called exactly that many times.
        int i, entryCount = fragmentManager.getBackStackEntryCount();
        for(i=0;i<entryCount;i++) fragmentManager.popBackStack(); // pop()
    }

    /**
     * With asMain true, the back stack is emptied and the replacement is added as its only entry,
     * so the toolbar shows a back arrow and popping returns to the content below. With asMain
     * false, the content is replaced with no back-stack entry. Example: Settings opened, then
     * Records opened, still leaves one entry.
     */
    private void showFragment(Fragment fragment, boolean asMain)
    {
        Fragment visibleFragment;

        visibleFragment = getVisibleFragment();
        if(visibleFragment instanceof LeaveListener) ((LeaveListener) visibleFragment).onLeave();

        // The class's toString, such as "class …GeneralPrefsFragment", serves both as the fragment
        // tag and as the back-stack name. onActivityResult later finds fragments by that name.
        String fragmentName = fragment.getClass().toString();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.replace(IdIds.content_frame, fragment, fragmentName);
        if(asMain) {
            // The pops are queued before this transaction is committed, so the old entries are
            // removed before the new one is added.
            popAllFragments(fragmentManager);
            t.addToBackStack(fragmentName);
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        t.commit();
    }

    //----------------------------------------------------------------------------------------------

    private void updateNavigationIcon()
    {
        // Shows the menu icon when the back stack is empty and the back arrow otherwise. It runs
        // from onCreate, from onPostCreate and on every back-stack change.
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        toolbar.setNavigationIcon((entryCount == 0) ? DrawableIds.ic_menu: DrawableIds.ic_arrow_back);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestId, int resultCode, Intent data)
    {
        // For request code 5052 with RESULT_OK, the contact cache is cleared and all
        // BackupRefresher instances are refreshed. No fragment sees this result.
        if((requestId == 5052) && (resultCode == RESULT_OK))
        {
            ContactInfo.clearCache();
            BackupRefresher.refreshAll(this);
            return;
        }
        
        FragmentManager fragmentManager;

        fragmentManager = getSupportFragmentManager();
        // Builds a list without duplicates: first the attached fragments, then any fragment found
        // by a back-stack entry's name that is not already listed.
        List<Fragment> fragments = new LinkedList<Fragment>();
        List<Fragment> all_fragments = fragmentManager.getFragments();
        for(Fragment f : all_fragments) { if(!fragments.contains(f)) fragments.add(f); }
        for(int i=0;i<fragmentManager.getBackStackEntryCount();i++) {
            String fragmentName = fragmentManager.getBackStackEntryAt(i).getName();
            // Entries with a null name are skipped. The entries added by showFragment always carry
            // the class-name tag.
            if(fragmentName != null) {
                Fragment f = fragmentManager.findFragmentByTag(fragmentName);
                if((f != null) && !fragments.contains(f)) fragments.add(f);
            }
        }
 
        for(Fragment f : fragments) {
            // The first ActivityResultHandler that returns true ends the dispatch. The superclass
            // gets the result only if none of them claims it.
            if((f instanceof ActivityResultHandler) && ((ActivityResultHandler) f).handleActivityResult(requestId, resultCode, data)) return;
        }

        super.onActivityResult(requestId, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Relies on onCreate having built drawerController.
        drawerController.onConfigurationChanged(newConfig);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setupAds runs first so that adManager exists before onStart and onResume use it.
        setupAds();
        setContentView(LayoutIds.activity_main);
        // Root view watched for the keyboard
        View rootView = findViewById(IdIds.content_frame);
        // keyboardListener is a field initializer, so it already exists here even though it is
        // declared at the end of the class.
        keyboardListener.setView(rootView);
        // Install keyboard visibility listener
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        toolbar = findViewById(IdIds.toolbar);
        setSupportActionBar(toolbar);

        // After recreation the restored back stack may already hold entries, so the icon is set
        // before any change event arrives.
        updateNavigationIcon();

        toolbar.setNavigationContentDescription(StringIds.navigation_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!resumed) return;
                FragmentManager fragmentManager = getSupportFragmentManager();
                // On an empty back stack the tap opens the drawer. Otherwise one entry is popped.
                if(fragmentManager.getBackStackEntryCount() < 1) drawerController.openDrawer();
                else fragmentManager.popBackStack(); // pop()
            }
        });

        SideBarView sideBar = findViewById(IdIds.side_bar);
        sideBar.setSideBarListener(new SideBarView.SideBarListener() {
            @Override
            public void onSaveClicked() { showFragment(new GeneralPrefsFragment(), true); }
            @Override
            public void onRecordsClicked() { showFragment(new CallPrefsFragment(), true); }
            @Override
            public void onSettingsClicked() { showFragment(new BackupPreferencesFragment(), true); }
            @Override
            public SideBarDrawerToggle getDrawer() { return drawerController;};
        });

        drawerController = new SideBarDrawerToggle(this, findViewById(IdIds.drawer_layout), sideBar);

        // Keeps the navigation icon in step with every push or pop, including the ones made by the
        // toolbar click.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() { updateNavigationIcon(); }
        });

        // let the window draw the system bar backgrounds
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Only on a fresh creation. After recreation, the fragment manager restores content_frame
        // itself.
        if(savedInstanceState == null) showFragment(new BackupRefresher(), false);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy()
    {
        // The listener is removed from the same content_frame view it was added to. setView(null)
        // comes first, so any layout pass still in flight returns early.
        View activityRootView = findViewById(IdIds.content_frame);
        keyboardListener.setView(null);
        activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        // adManager is disabled here, and the initialization callback checks isDestroyed before
        // enabling it, so a late callback does not turn ads back on.
        adManager.disable();
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPause()
    {
        super.onPause();
        if(pinChecked) PinStore.lock();
        resumed = false;
        adManager.onPause();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator once the state has been restored, then refreshes the icon for
        // the back stack that was restored.
        drawerController.syncState();
        updateNavigationIcon();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
        super.onResume();
        drawerController.refreshSideBar();
        resumed = true;
        adManager.onResume();
        // tutorial -------------------------------------------------------------------------------
        PrefStore database = new PrefStore(this);
        // A new PrefStore is created on every resume and handed to the review-schedule update.
        TutorialOfferForReview.updateReviewSchedule(this, database);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStart()
    {
        super.onStart();

        // The tutorial takes precedence. When it is shown, the PIN check, purchase query,
        // analytics and adManager.onStart are all skipped for this start.
        if(TutorialNavigator.showTutorialIfNeeded(this)) return;

        // Reset on every start, so a start that is sent to PinlockActivity leaves it false.
        pinChecked = false;
        // While a PIN is required, this start ends after the launch. The purchase query, the
        // analytics event and adManager.onStart all wait for a start that passes the check.
        if(PinlockActivity.isPinRequired(this)) {
            PinlockActivity.launch(this);
            return;
        }
        pinChecked = true;
        BillingManager.getInstance(this).queryPurchases();
        AnalyticsTracker.trackEvent(AnalyticsTracker.EventType.ShowRecordsList);
        adManager.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Fragments implementing StoppableFragment get onHostStop only when they are visible.
        // Hidden or back-stacked fragments do not.
        adManager.onStop();

        Fragment fragment = getVisibleFragment();
        if(fragment instanceof StoppableFragment) ((StoppableFragment) fragment).onHostStop();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        // setTitle is only called when an action bar has been set.
        if(getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    //----------------------------------------------------------------------------------------------
    // Keyboard visibility
    //----------------------------------------------------------------------------------------------

    private class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * The view whose window frame is measured. It is null before setView and after onDestroy.
         */
        private View view;
        private boolean keyboardOpen = false;

        /**
         * Stores a new state only when it differs from the current one.
         */
        private void setKeyboardOpen(boolean open)
        {
            if(open != keyboardOpen) {
                keyboardOpen = open;
            }
        }

        public void setView(View v)
        {
            view = v;
            setKeyboardOpen(false);
        }

        @Override
        public void onGlobalLayout()
        {
            if(view == null) return;
            Rect r = new Rect();
            // r will be populated with the coordinates of our view area
            view.getWindowVisibleDisplayFrame(r);
            // Example: a root height of 2000 with r.bottom at 1200 gives 800, which is above 300
            // (15%), so the keyboard counts as open. With r.bottom at 1900 it gives 100, so it
            // counts as closed.
            int screenHeight = view.getRootView().getHeight();

            int keypadHeight = screenHeight - r.bottom;
            setKeyboardOpen(keypadHeight > screenHeight * 0.15); // 15% of total screen
       }
    }
    /**
     * Built when the activity object is constructed, so it is ready before onCreate runs.
     */
    private final KeyboardVisibilityListener keyboardListener = new KeyboardVisibilityListener();
}
