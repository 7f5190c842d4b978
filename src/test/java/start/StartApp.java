/*
 * Launches SplashScreenActivity and follows each started intent by building and setting up the
 * activity it names, until a screen starts nothing further. The last screen's visible texts are
 * printed. Its decor view is then measured, laid out and drawn into a bitmap at the configured
 * 360×640 dp xhdpi size, and saved as a PNG under target.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (mvn -q test -Dtest=StartApp): launches the app like the launcher does, follows
 * the screens it opens until one stays, prints that screen's texts and saves a picture of it.
 * With -Dfinished=true the user has been through the tutorial, so the main screen stays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        // Boolean.getBoolean reads the system property finished, so it is false unless
        // -Dfinished=true is given.
        if (Boolean.getBoolean("finished"))
            ActivityTestSupport.finishTutorial(RuntimeEnvironment.getApplication());
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The walk ends on a null intent and also on one without a component, since no activity
        // class can be built from it.
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null && next.getComponent() != null;
                next = shadowOf(screen).getNextStartedActivity()) {
            System.out.println("-> " + next.getComponent().getShortClassName());
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the intent lets the new screen see its extras; idling the main looper then
            // runs posted work before the next intent is read.
            screen = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);

        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // Views must be measured and laid out before draw, or they have no size; at xhdpi the
        // 360×640 dp display is 720×1280 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels; PNG is lossless, so the quality 100
        // has no effect.
        root.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        // The target folder is created if missing, so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown also requires every ancestor to be visible, so hidden subtrees are skipped;
        // empty texts are not printed.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
