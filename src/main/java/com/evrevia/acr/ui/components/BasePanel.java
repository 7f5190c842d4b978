package com.evrevia.acr.ui.components;

import android.view.View;

/**
 * Panel shown when shouldShow is true. Subclasses report to the listener when they are dismissed or
 * their state changes.
 */
public abstract class BasePanel {
    private final BasePanel.PanelListener listener;

    protected BasePanel(BasePanel.PanelListener listener) {
        this.listener = listener;
    }

    protected BasePanel.PanelListener getListener() {
        return listener;
    }

    public void onResume() {}

    public void onPause() {}

    public abstract View createView();

    public abstract boolean shouldShow();

    public interface PanelListener {
        void onPanelDismissed(BasePanel sender);

        void onPanelChanged(BasePanel sender);
    }
}
