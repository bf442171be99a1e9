/*
 * Renders three 256-by-256 PNG images of a parabola with Plotter, packs them into an in-memory zip
 * and posts it over HTTP from a background task. One PlotterBundle is reused for all three images,
 * and its flags and function map are changed between plots, so each image also depends on settings
 * left by the previous one.
 */
package org.brineto;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bordl.utils.HttpClient;
import org.bordl.utils.ZipUtils;
import org.bordl.utils.evaluation.UserFunction;

public class Generate {

    public static void graph(BrineTo activity, WorkspaceFragment workspace) {
        try {
            Editor editor = new Editor(activity, workspace);

            Map<String, Object> model = new HashMap<>();
            Map<String, UserFunction> functions = new HashMap<>();
            // (x-100)^2-10 has its minimum at x=100 and zeros at 100 plus or minus the square root
            // of 10, about 96.84 and 103.16, all near the centre set below.
            functions.put("y", new UserFunction("y", "Math.pow(x-100,2) - 10", "x"));
            List<String> functionsToPlot = new ArrayList<>();
            functionsToPlot.add("y");
            PlotterBundle pb = new PlotterBundle(activity, editor, model, functions, functionsToPlot);
            pb.setCenter(100, 0);
            pb.setZoomX(20);
            pb.setZoomY(10);
            pb.setDrawMaximums(true);
            pb.setDrawMinimums(false);
            pb.setDrawZeros(true);
            pb.setDrawNames(false);
            pb.setLineWidth(10);
            pb.setPointLineWidth(10);
            pb.setPointRadius(15);
            pb.setDrawAxisNumbers(false);
            // Alpha 00 makes the background fully transparent.
            pb.setBackgroundColor(Color.parseColor("#00000000"));
            Bitmap bitmap = Plotter.plot(256, 256, pb);

            ZipUtils.ZipBuilder zip = new ZipUtils.ZipBuilder();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            zip.append("zeros.png", out.toByteArray());

            // Zeros are turned off and minimums on, while maximums stay enabled from the first
            // setup.
            pb.setDrawZeros(false);
            pb.setDrawMinimums(true);
            bitmap = Plotter.plot(256, 256, pb);
            out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            zip.append("min.png", out.toByteArray());

            // The negated parabola peaks at (100, 10); update hands the replaced map to the
            // bundle, and the flags from min.png still apply.
            functions.put("y", new UserFunction("y", "-Math.pow(x-100,2) + 10", "x"));
            pb.update(model, functions);
            bitmap = Plotter.plot(256, 256, pb);
            out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            zip.append("max.png", out.toByteArray());

            ByteArrayOutputStream zipOut = new ByteArrayOutputStream();
            zip.zip(zipOut);

            // The upload runs in an AsyncTask because Android throws on network calls made from
            // the main thread; zipOut is effectively final, so the anonymous class can read it.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Stays 0 when the connection throws, so 0 is printed in that case.
                    int code = 0;
                    try {
                        code = HttpClient.connect("http://buffer.example/buffer/")
                                .method(HttpClient.ConnectionMethod.POST)
                                .addParameter("name", "icons.zip")
                                .data(zipOut.toByteArray(), HttpClient.ContentType.BINARY.text)
                                .post()
                                .getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    System.out.println(code);

                    return null;
                }
            }.execute();
        } catch(Exception e) {
            // A failure while plotting or zipping is only printed, and because execute is the last
            // step, nothing is uploaded.
            e.printStackTrace();
        }
    }
}
