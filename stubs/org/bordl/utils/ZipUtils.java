// Stand-in for the org.bordl library's ZipUtils (not served by any registry): a small working
// replacement with only the members this project calls, handing on to java.util.zip.ZipOutputStream.
package org.bordl.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static class ZipBuilder {
        private final Map<String, byte[]> entries = new LinkedHashMap<>();

        public ZipBuilder append(String name, byte[] data) {
            entries.put(name, data);
            return this;
        }

        /** Writes the entries in order as a zip archive; the caller's stream is finished, not closed. */
        public void zip(OutputStream out) throws IOException {
            ZipOutputStream zos = new ZipOutputStream(out);
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
            zos.finish();
            zos.flush();
        }
    }
}
