/*
 * The start command's entry: signs in as -Dmember (when given), opens MainActivity on its host, lets it run, taps in turn the labels
 * given in -Dpress (comma separated, a few seconds passing after each), prints the screen's texts
 * and writes target/screen.png.
 */
package org.evnobex.choirmaster.preview;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Host host = new Host();
        if (!System.getProperty("member", "").isEmpty()) host.signIn(System.getProperty("member"));
        host.open();
        host.pass(4000);
        for (String label : System.getProperty("press", "").split(",")) {
            if (label.trim().isEmpty()) continue;
            host.tap(label.trim());
            host.pass(4000);
        }
        for (String text : host.texts()) System.out.println(text);
        host.screenshot(new File("target/screen.png"));
        System.out.println("Screenshot: target/screen.png");
        host.close();
    }
}
