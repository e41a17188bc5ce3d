/*
 * Runs SysatorQtActivity as a program. main puts its arguments into the launch.extras system
 * property and runs the launch test through JUnitCore, so the Robolectric runner sets up the
 * Android environment before the test reads the property back.
 */
package net.sysator;

import android.content.Intent;

import net.sysator.app.SysatorQtActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, the app's Android host here, creates SysatorApplication from the manifest,
 * then launches SysatorQtActivity with the extras given as key=value arguments through create,
 * start, resume, pause and stop, and this prints what came back. Run by the README's start command
 * (exec:exec), not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    public static void main(String[] args)
    {
        // Arguments are joined with spaces here and split on spaces again, so no value can contain
        // a space.
        System.setProperty("launch.extras", String.join(" ", args));
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when the test passed. Failures print their stack traces first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), SysatorQtActivity.class);
        for (String extra : System.getProperty("launch.extras", "").split(" ")) {
            // Tokens without = are skipped, including the single empty token that an empty
            // property splits into. The key ends at the first =, so mode=a=b gives key mode and
            // value a=b.
            if (extra.contains("="))
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        SysatorQtActivity activity = Robolectric.buildActivity(SysatorQtActivity.class, intent)
            .create().start().resume().pause().stop().get();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // The colour prints as eight hex digits, alpha first.
        System.out.printf("status bar colour: #%08X%n", activity.getStatusBarColor());
        Object[] extras = NativeSide.received("forwardIntentExtras");
        System.out.println("native side received forwardIntentExtras: " + (extras == null ? "nothing" : extras[1]));
    }
}
