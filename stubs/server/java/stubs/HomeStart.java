// Stand-in for the device, the README's start command: under Robolectric (the host) it starts the stand-in servers
// (the REST stand-in, with the chat stand-in at /chat/) on a free port of 127.0.0.1, points the server setting at
// them, starts the launcher (HomeActivity) as Android would, and prints what the home shows, the texts of its view
// tree from top to bottom; it saves the screen to target/home.png (Robolectric's native graphics).
//     mvn -B -q test -Dtest=HomeStart -DfailIfNoTests=false
// Its name is no test's, so the normal test run leaves it out.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.manager.ServerManager;
import com.ralmevan.geclassifiedkit.ui.HomeActivity;

import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public final class HomeStart {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    @Test
    public void start() throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        Robolectric.setupContentProvider(PicassoProvider.class);
        RestServer server = new RestServer().start(0);
        ServerManager.getInstance().setBaseUrl(server.url());
        System.out.println("Stand-in servers at " + server.url() + " (chat: " + server.url().replace("http", "ws") + "/chat/)");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager banners = home.findViewById(R.id.banner_pager);
        ViewPager categories = home.findViewById(R.id.category_pager);
        View screen = home.getWindow().getDecorView();
        // the lists, then the first banner's picture
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && (categories.getAdapter().getCount() == 0
                || banners.getAdapter().getCount() == 0 || ((ImageView) banners.findViewById(R.id.image_view)).getDrawable() == null)) {
            Thread.sleep(10);
            screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, WIDTH, HEIGHT);
            // the clock moves on, so that Picasso's batched results reach the main thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        System.out.println("The home (" + WIDTH + "x" + HEIGHT + "): " + banners.getAdapter().getCount() + " banner pages, "
                + categories.getAdapter().getCount() + " category pages");
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        server.stop();
    }

    /** The texts on the screen, in the view tree's order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
