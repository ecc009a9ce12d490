package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.syvidor.MainActivity;
import com.syvidor.R;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the phone's part under Robolectric, the app's host here. It starts the ad server
 * stand-in (on the inventory file given as its argument, else stubs/inventory.properties), points
 * the proxy at it, opens MainActivity, ends the ad's video once as the phone's player would,
 * pauses and resumes the activity, and prints the log, the view tree and a PNG of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] p_saArgs) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "20380");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        HttpServer oServer = AdServer.start(p_saArgs.length > 0 ? p_saArgs[0] : "stubs/inventory.properties");
        Result oResult = JUnitCore.runClasses(Start.class);
        oResult.getFailures().forEach(p_oFailure -> System.out.println(p_oFailure.getTrace()));
        oServer.stop(0);
        System.exit(oResult.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until p_oDone holds, for 20 s at most; returns whether it holds. */
    public static boolean runUntil(BooleanSupplier p_oDone) throws InterruptedException {
        for (int nIdx = 0; nIdx < 1000 && !p_oDone.getAsBoolean(); nIdx++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return p_oDone.getAsBoolean();
    }

    /** The ad's VideoView in the current layout_video, or null while none is shown. */
    public static VideoView shownVideo(MainActivity p_oActivity) {
        ViewGroup oLayout = p_oActivity.findViewById(R.id.layout_video);
        return oLayout.getChildCount() == 0 ? null : oLayout.getChildAt(0).findViewById(10006);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> oController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity oActivity = oController.get();
        System.out.println("ad shown: " + runUntil(() -> shownVideo(oActivity) != null));
        VideoView vvFirst = shownVideo(oActivity);
        if (vvFirst != null) {
            shadowOf(vvFirst).getOnCompletionListener().onCompletion(null);
            System.out.println("new ad shown: " + runUntil(() -> shownVideo(oActivity) != null && shownVideo(oActivity) != vvFirst));
        }
        View oWindow = oActivity.getWindow().getDecorView();
        oController.pause();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        System.out.println("view tree after pause:");
        printTree(oWindow, "");
        oController.resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        System.out.println("view tree after resume:");
        printTree(oWindow, "");

        Bitmap oBitmap = Bitmap.createBitmap(oWindow.getWidth(), oWindow.getHeight(), Bitmap.Config.ARGB_8888);
        oWindow.draw(new Canvas(oBitmap));
        try (FileOutputStream oOut = new FileOutputStream("target/start.png")) {
            oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oOut);
        }
        System.out.println("window drawn to target/start.png");
    }

    private static void printTree(View p_oView, String p_szIndent) {
        String szVisibility = p_oView.getVisibility() == View.VISIBLE ? "visible"
                : p_oView.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.println(p_szIndent + p_oView.getClass().getSimpleName() + " id=" + p_oView.getId() + " "
                + p_oView.getWidth() + "x" + p_oView.getHeight() + " " + szVisibility);
        if (p_oView instanceof ViewGroup) {
            for (int nIdx = 0; nIdx < ((ViewGroup) p_oView).getChildCount(); nIdx++) {
                printTree(((ViewGroup) p_oView).getChildAt(nIdx), p_szIndent + "  ");
            }
        }
    }
}
