/*
 * Holds the launching intent for EvdeNorMessageViewActivity; its onCreate sets it, and onStart
 * reads it to choose what to show.
 */
package com.evdenor.manager.iam.ui;

import android.content.Intent;

import androidx.lifecycle.ViewModel;

public class PIOMessageViewModel extends ViewModel {

    public Intent getSavedIntent() {

        return savedIntent;
    }

    public void setSavedIntent(Intent intent) {

        this.savedIntent = intent;
    }

    private Intent savedIntent;
}
