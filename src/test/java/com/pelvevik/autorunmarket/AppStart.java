package com.pelvevik.autorunmarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.market.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run by the README command (mvn -B test -Dtest=AppStart): Robolectric hosts the app
 * the way the launcher starts it, with the market server stand-in serving it. It prints what the
 * main screen shows and writes target/start.png. It is the host only and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Upper bound in each wait for the splash to move on and for the first tab to fill.
     */
    private static final long WAIT = 30000;

    @Test
    public void start() throws Exception {
        TestEnv.market();
        Application app = RuntimeEnvironment.getApplication();

        // Same action and category the home launcher sends, aimed straight at WelcomeActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        System.out.println("splash: " + ((TextView) welcome.findViewById(R.id.ver)).getText());
        // Peeking leaves the intent queued for the next line. If the wait runs out, next is null
        // and the run ends without failing, since this class asserts nothing.
        TestEnv.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, WAIT);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            System.out.println("the splash did not open the market");
            return;
        }

        // Bound before MainActivity is built, as every test here does before opening a market
        // screen.
        TestEnv.bindInstallService(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // rows(pager) stays null until the pager has an adapter and the first fragment has a view.
        TestEnv.waitFor(() -> rows(pager) != null && rows(pager).getChildCount() > 0, WAIT);
        // lets the icons arrive
        TestEnv.waitFor(() -> false, 3000);

        System.out.println("title: " + ((TextView) main.findViewById(R.id.head_title)).getText());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Tab texts are joined with " | " and no leading separator, e.g. "A | B | C".
            names.append(i == 0 ? "" : " | ").append(texts(tabs.getChildAt(i)));
        }
        System.out.println("tabs: " + names);
        ViewGroup rows = rows(pager);
        // rows can be null here, and then no row is printed.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            String row = texts(rows.getChildAt(i));
            // Rows with nothing visible are skipped, so blank spacer rows do not print.
            if (row.length() > 0) {
                System.out.println("row: " + row);
            }
        }

        View decor = main.getWindow().getDecorView();
        // The qualifiers give 2 px per dp, so the screen is 720 x 1280 px. A decor with zero width
        // or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, so target must already exist or the stream fails to
        // open.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The rows of the first tab: the hot sections or the list's rows. */
    private static ViewGroup rows(ViewPager pager) {
        // Null until an adapter is set and the first fragment's view exists.
        View page = pager.getAdapter() == null ? null
                : ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        if (page == null) {
            return null;
        }
        // The first tab shows either the hot sections or the list. contentLay is tried first.
        View hot = page.findViewById(R.id.contentLay);
        return (ViewGroup) (hot != null ? hot : page.findViewById(R.id.listView));
    }

    /** The texts of the shown TextViews under v, in order. */
    private static String texts(View v) {
        // Both INVISIBLE and GONE views give "", which also hides everything under them.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Checked before ViewGroup, so a TextView's own text is taken as one piece.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().trim();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                if (t.length() > 0) {
                    // Non-empty texts are joined with " / ", e.g. "Name / Size", with no separator
                    // before the first.
                    sb.append(sb.length() == 0 ? "" : " / ").append(t);
                }
            }
        }
        return sb.toString();
    }
}
