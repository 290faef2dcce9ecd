package cyralix.servo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.ReplacementServer;

/**
 * The start: starts the replacement server (stubs/server) in-process and points the app at it, places the device
 * near the seed offers, runs the launcher activity under Robolectric (which lists the offers near the device), clicks
 * the views named by id in -Dclick=a,b, prints the view tree (visible views) and draws the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        ReplacementServer server = ReplacementServer.start(0);
        MyApplication.serverUrl = MyApplication.thirdPartyHost = server.getUrl();
        System.out.println("replacement server at " + server.getUrl());
        MainScreen.placeDeviceAt(MainScreen.LAT, MainScreen.LON);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        // The main screen searches the offers near the device in the background, then loads their pictures.
        MainScreen.idleUntil(() -> !MainActivity2.offers.isEmpty(), 10000);
        MainScreen.idleUntil(() -> false, 1500);
        String clicks = System.getProperty("click", "");
        for (String name : clicks.split(",")) {
            if (name.trim().isEmpty() || name.startsWith("$")) continue;
            int id = activity.getResources().getIdentifier(name.trim(), "id", "cyralix.offeria");
            View view = activity.findViewById(id);
            System.out.println("click " + name + (view == null ? ": no such view" : ""));
            if (view != null) view.performClick();
            MainScreen.idleUntil(() -> false, 3000);
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window drawn to target/screen.png");
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void print(View view, String indent) {
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getVisibility() != View.VISIBLE) return;
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
