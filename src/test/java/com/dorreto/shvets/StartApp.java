/*
 * Asks the package manager for every activity of this package that answers ACTION_MAIN with the
 * launcher category, loads each class by name, and launches it through Host. Each decor view is
 * drawn into a full-size ARGB bitmap using native graphics and written as a PNG named after the
 * class. Its title and the file path are printed. Nothing is asserted: the run fails only if a
 * launch, a draw or a write throws.
 */
package com.dorreto.shvets;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric: each launcher activity of the manifest is created, the services
 * it starts or binds are run by the Host, and each screen is drawn to target/screens/NAME.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        File folder = new File("target/screens");
        // The result of mkdirs is ignored, and an existing folder is fine.
        folder.mkdirs();
        for (ResolveInfo screen : screens) {
            // The class name comes from the manifest and is cast unchecked to an Activity
            // subclass.
            Class<? extends Activity> activityClass = (Class<? extends Activity>)
                    Class.forName(screen.activityInfo.name);
            Activity activity = Host.launch(activityClass).get();
            View root = activity.getWindow().getDecorView();
            // Sized from the decor view as laid out under the class's 411x731 dp qualifiers; a
            // zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(folder, activityClass.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activityClass.getSimpleName() + ": " + activity.getTitle()
                    + " -> " + file);
        }
    }
}
