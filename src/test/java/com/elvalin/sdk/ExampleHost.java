package com.elvalin.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An example host app, with Robolectric as its phone: it starts the SDK and opens the offer flow
 * against the offer server that config.json names, then prints what the user sees and saves a
 * screenshot to target/example-offer.png. It is not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    @Test
    public void showAnOffer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What a phone has: mounted external storage the app may write to, and a SIM.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");

        // The host app's part.
        MagnoliaSDK.initialize(app);
        MagnoliaSDK.setShouldAskForPostalCode(false);
        MagnoliaSDK.showOffer(app);

        // Android's part: start the activity the SDK asked for, and run its main thread.
        Intent intent = shadowOf(app).getNextStartedActivity();
        OfferActivity activity = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
        View title = null;
        for (int i = 0; i < 1500 && title == null && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            title = activity.findViewById(DialogViewFactory.ViewId.CONTENT_TITLE.getCode());
            Thread.sleep(10);
        }
        assertNotNull("no offer shown: is the offer server running? See the README.", title);
        // A moment more for the advertiser logo.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/example-offer.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/example-offer.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("[field: " + ((EditText) view).getHint() + "]");
        } else if (view instanceof Button) {
            System.out.println("[button: " + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
