/*
 * The start: Robolectric stands in for an Android device. Builds MainActivity as the launcher
 * does and prints its title, then every text the window shows, top to bottom.
 * Run with: mvn -q test -Dtest=Launch
 */
package com.fenrenia.promptforge;

import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle());
        for (TextView t : MainActivityTest.all(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println(s);
        }
    }
}
