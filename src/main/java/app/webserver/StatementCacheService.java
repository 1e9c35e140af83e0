package app.webserver;

import android.util.Log;

import com.obvotec.agylia.agylia.AgyliaApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the xAPI statements the content sends to the local server (AppWebServer), one file per
 * statement body under files/statements, named by the time it arrived.
 */
public final class StatementCacheService {

   private static final String tag = "StatementCacheService";
   private final File folder;
   private long lastName;

   public StatementCacheService(AgyliaApplication application) {
      this.folder = new File(application.getFilesDir(), "statements");
   }

   public synchronized void saveStatement(String json) {
      // names keep the arrival order, even for two statements within one millisecond
      this.lastName = Math.max(this.lastName + 1, System.currentTimeMillis());
      File file = new File(this.folder, this.lastName + ".json");
      // The name is taken before the folder check, so a failed mkdirs still uses one up.
      if (!this.folder.isDirectory() && !this.folder.mkdirs()) {
         Log.e(tag, "saveStatement: cannot create " + this.folder);
         return;
      }
      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(json.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
         // A failed write is logged and the statement is dropped.
         Log.e(tag, "saveStatement: cannot write " + file, e);
      }
   }
}
