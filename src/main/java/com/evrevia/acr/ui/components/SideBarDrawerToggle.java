/*
 * Extends ActionBarDrawerToggle to follow the start-side drawer through four states and keep the
 * side bar menu in step: updateMenu runs when the drawer starts opening and onMenuRefresh once it
 * has fully closed. The constructor registers the toggle as the drawer listener, and syncState
 * resets the state from the drawer's actual position.
 */
package com.evrevia.acr.ui.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import app.devices.StringIds;

public class SideBarDrawerToggle extends ActionBarDrawerToggle {
    private final DrawerLayout drawerLayout;
    /**
     * Closed and Opened are set from drawer events or the drawer's actual position; Opening and
     * Closing are set on the first slide after Closed or Opened.
     */
    private DrawerState drawerState;
    private SideBarView sideBar;

    public SideBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, SideBarView sideBar) {
        super(activity, drawerLayout, StringIds.drawer_open, StringIds.drawer_close);
        this.drawerState = DrawerState.Closed;
        this.sideBar = sideBar;
        this.drawerLayout = drawerLayout;

        drawerLayout.addDrawerListener(this);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        drawerState = DrawerState.Opened;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        drawerState = DrawerState.Closed;
        hideSideBar();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        // A drag let go springs back without an open or close event, so the settled state is
        // read here.
        if (newState == DrawerLayout.STATE_IDLE)
            drawerState = drawerLayout.isDrawerOpen(Gravity.START) ? DrawerState.Opened : DrawerState.Closed;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);

        // The first slide after being open marks the drawer as closing; later slides leave that
        // state as it is.
        if (drawerState == DrawerState.Opened)
            drawerState = DrawerState.Closing;

        // Only the first slide from closed updates the menu, not every slide frame; later slides
        // stay in Opening until an open or close event.
        if (drawerState == DrawerState.Closed) {
            drawerState = DrawerState.Opening;
            showSideBar();
        }
    }

    @Override
    public void syncState() {
        super.syncState();
        // Reads the real position, since the drawer may have been opened or closed while no events
        // reached this toggle.
        drawerState = drawerLayout.isDrawerOpen(Gravity.START) ? DrawerState.Opened : DrawerState.Closed;
    }

    public void closeDrawer(boolean animate) {
        drawerLayout.closeDrawer(Gravity.START, animate);
    }

    public void refreshSideBar() {
        // Only an opening or open drawer gets its menu rebuilt; a closed one is refreshed when it
        // next starts to open.
        if (drawerState == DrawerState.Opening || drawerState == DrawerState.Opened)
            sideBar.updateMenu();
    }

    public void hideSideBar() {
        sideBar.onMenuRefresh();
    }

    public void showSideBar() {
        sideBar.updateMenu();
    }
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    private enum DrawerState {Closed, Opening, Opened, Closing}
}
