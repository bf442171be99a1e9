package org.brineto;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the host: `mvn -q test -Dtest=BrineToLauncher#start -Dlines="a=3+4|a*2"`. Each line
 * goes into its own editor as a person would put it there, typed key by key; it prints each
 * line's text and answer and writes a screenshot of the window to target/brineto.png. Not a test:
 * surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrineToLauncher {

    @Test
    public void start() throws Exception {
        BrineTo activity = Ui.start();
        Ui.lines(activity, System.getProperty("lines", "a=3+4|a*2").split("\\|"));
        BrineTo.Solver solver = Ui.workspace().getSolver();
        for (int i = 0; i < solver.list.size(); i++) {
            System.out.println(solver.getEditor(i).getText() + "    -> " + solver.getEditor(i).getAnswer());
        }
        // The first frame lets the editors find their heights; the second shows them laid out.
        Ui.draw(activity.getWindow().getDecorView());
        Bitmap bitmap = Ui.draw(activity.getWindow().getDecorView());
        File file = new File("target/brineto.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Generates the icons and posts them: `mvn -q test -Dtest=BrineToLauncher#generate
     * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8099` with stubs/receiver.py listening there.
     */
    @Test
    public void generate() throws Exception {
        BrineTo activity = Ui.start();
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = executor.getCompletedTaskCount();
        Generate.graph(activity, Ui.workspace());
        for (int i = 0; i < 300 && executor.getCompletedTaskCount() == done; i++) {
            Ui.idle();
            Thread.sleep(100);
        }
    }
}
