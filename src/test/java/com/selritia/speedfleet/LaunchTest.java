/*
 * Launches the app the way a home screen does, resolving the launcher activity from the package
 * manager instead of naming it, then checks the login fields and saves the drawn screen as a PNG.
 * NATIVE graphics mode is what makes drawing the decor view fill real pixels.
 */
package com.selritia.speedfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher does, through the manifest's MAIN/LAUNCHER intent, and
 * writes what the screen shows to target/login-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends FleetTestCase {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName returns Class<?>, so the cast to an Activity class is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // visible() attaches the window so the decor view gets laid out; with a zero width or
        // height createBitmap would throw.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup().visible();
        Activity activity = controller.get();

        assertEquals(LoginActivity.class, activity.getClass());
        assertNotNull((EditText) activity.findViewById(R.id.txtUsername));
        assertNotNull((EditText) activity.findViewById(R.id.txtPassword));
        assertEquals("Entrar", ((Button) activity.findViewById(R.id.btnLogin)).getText().toString());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/login-screen.png");
        // The target directory must already exist or the stream fails to open; try-with-resources
        // closes it after the write.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
