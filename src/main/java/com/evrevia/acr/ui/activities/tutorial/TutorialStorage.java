/*
 * Tutorial step that sets the storage target. It skips itself when Storage reports that the target
 * is not stale. Its main button sets the target to null and moves on, while the folder button
 * opens the system folder picker under request code 5050 and saves the picked tree URI before
 * moving on.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.IdIds;
import app.devices.LayoutIds;
import base.BaseActivity;
import navigation.TutorialNavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evrevia.acr.uafs.Storage;

public class TutorialStorage extends BaseActivity {
    public static boolean needsStorageTutorial(Context context) {
        return Storage.isTargetStale(context);
    }

    /**
     * A cancelled picker, or a result without data, keeps the user on this step to try again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 5050 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Storage.setTargetUri(this, resultData.getData());
                TutorialNavigator.navigateNext(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.tutorialStorage);
        findViewById(IdIds.mainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Storage.setTargetUri(TutorialStorage.this, null);
                TutorialNavigator.navigateNext(TutorialStorage.this);
            }
        });
        findViewById(IdIds.chooseFolderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_OPEN_DOCUMENT_TREE lets the user pick a directory, and the result comes
                // back to onActivityResult under code 5050.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 5050);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This step is skipped whenever needsStorageTutorial returns false.
        if (!needsStorageTutorial(this)) {
            TutorialNavigator.navigateNext(this);
        }
    }
}
