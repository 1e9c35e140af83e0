/*
 * Runs a local NanoHTTPD web server that serves files from two directories and accepts TinCan
 * statement and activity state requests. serve passes the request headers and URI to route, which
 * trims the URI, drops the query and dispatches by prefix. /content/ maps into rootDir, /bridge/
 * into bridgeDir, and /tincan/ goes to handleTinCan, whose responses get CORS headers. File routes
 * go through serveFileWithRange, which answers with the full file, a byte range, 304 or 416 based
 * on a computed ETag. Statements and states go to the cache services taken from the activity's
 * application when the server is built.
 */
package app.webserver;

import android.util.Log;

import app.model.ActivityState;

import com.obvotec.agylia.agylia.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public final class AppWebServer extends NanoHTTPD {

   private final File rootDir;
   private final File bridgeDir;
   private final StatementCacheService statementStore;
   private final StateCacheService stateStore;
   /**
    * Shared factory for responses that advertise byte-range support; its constructor is private,
    * so this is the only instance.
    */
   public static final AppWebServer.ResponseFactory responseFactory = new AppWebServer.ResponseFactory();
   private static final String tag = "AppWebServer";


   /**
    * Streams the whole file with its length as the fixed length; a missing file throws
    * FileNotFoundException for the caller to handle.
    */
   private final Response serveFile(File file, String mimeType) throws FileNotFoundException {
      FileInputStream fis = new FileInputStream(file);
      Response res = NanoHTTPD.newFixedLengthResponse(Status.OK, mimeType, fis, (int)file.length());
      res.addHeader("Accept-Ranges", "bytes");
      return res;
   }

   /**
    * Reads a text file as UTF-8 and joins its lines with the platform line separator, so a final
    * line break is not kept.
    */
   private final String readFileAsString(String file) throws FileNotFoundException {
      String lineSeparator = System.getProperty("line.separator");
      Intrinsics.checkNotNull(lineSeparator);
      return String.join(lineSeparator, FilesKt.readLines(new File(file), Charsets.UTF_8));
   }

   /**
    * Canonical paths resolve '..' and symbolic links before the comparison, so /content/../x
    * resolves outside rootDir and is refused. The separator suffix stops a sibling such as
    * /data/root2 from matching the base /data/root. A null base is compared against the current
    * directory, and an I/O error counts as outside.
    */
   private static boolean isWithin(File base, File file) {
      try {
         String basePath = (base != null ? base : new File("")).getCanonicalPath();
         String filePath = file.getCanonicalPath();
         String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
         return filePath.equals(basePath) || filePath.startsWith(prefix);
      } catch (IOException e) {
         return false;
      }
   }

   private final Response route(Map<String, String> header, IHTTPSession session, String uri) {
      // strip characters up to ' ' from both ends
      int end = uri.length() - 1;
      int start = 0;
      boolean startFound = false;

      // The loop first moves start past leading characters at or below space, then moves end back
      // past trailing ones. For " /a " it stops with start 1 and end 2, giving "/a". An all-blank
      // URI ends with start past end and an empty path, which falls through to the 404 route.
      while(start <= end) {
         boolean isBlank = uri.charAt(!startFound ? start : end) <= ' ';
         if(!startFound) {
            if(!isBlank) {
               startFound = true;
            } else {
               ++start;
            }
            continue;
         }

         if(!isBlank) {
            break;
         }

         --end;
      }

      // Turns platform separator characters into '/', then cuts off the query string, so
      // /content/a.js?v=2 looks up a.js.
      String path = uri.subSequence(start, end + 1).toString().replace(File.separatorChar, '/');
      if(path.indexOf('?') >= 0) {
         path = path.substring(0, path.indexOf('?'));
      }

      Log.i(tag, "respond: Handling " + session.getMethod() + " URI: " + path);
      if(path.startsWith("/content/")) {
         // Drops the nine-character "/content/" prefix and resolves the rest under rootDir.
         String relativePath = path.substring(9);
         File file = new File(this.rootDir, relativePath);
         // A missing file and a path that escapes the root both answer 404, so a client cannot
         // tell them apart.
         if(!file.exists() || !isWithin(this.rootDir, file)) {
            Log.i(tag, "respond: 404 - " + relativePath + " not found");
            return this.textResponse(Status.NOT_FOUND, "File not found");
         } else {
            // The MIME type comes from the file extension in the request path.
            String mime = NanoHTTPD.getMimeTypeForFile(path);
            Response response = this.serveFileWithRange(header, file, mime);
            // Gzip and chunking are turned off so the body length matches the Content-Length and
            // Content-Range headers set for it.
            response.setGzipEncoding(false);
            response.setChunkedTransfer(false);
            Log.i(tag, "respond: " + response.getStatus());
            return response;
         }
      } else if(path.startsWith("/bridge/")) {
         // Same handling as /content/, with the eight-character "/bridge/" prefix removed and
         // files resolved under bridgeDir.
         String relativePath = path.substring(8);
         File file = new File(this.bridgeDir, relativePath);
         if(!file.exists() || !isWithin(this.bridgeDir, file)) {
            Log.i(tag, "respond: 404 - " + relativePath + " not found");
            return this.textResponse(Status.NOT_FOUND, "File not found");
         } else {
            String mime = NanoHTTPD.getMimeTypeForFile(path);
            Response response = this.serveFileWithRange(header, file, mime);
            response.setGzipEncoding(false);
            response.setChunkedTransfer(false);
            Log.i(tag, "respond: " + response.getStatus());
            return response;
         }
      } else if(!path.startsWith("/tincan/")) {
         Log.i(tag, "respond: 404 - route not handled");
         return this.textResponse(Status.NOT_FOUND, "Route not found");
      } else {
         // Strips "/tincan/"; CORS headers are added to every TinCan response, including the
         // OPTIONS preflight reply.
         String tinCanPath = path.substring(8);
         Response response = this.handleTinCan(header, session, tinCanPath);
         this.addCorsHeaders(response);
         return response;
      }
   }

   private final void addAcceptRanges(Response response) {
      response.addHeader("Accept-Ranges", "bytes");
   }

   /**
    * Allows any origin and the headers an Experience API client sends, so pages from another
    * origin can call these routes.
    */
   private final void addCorsHeaders(Response response) {
      response.addHeader("Access-Control-Allow-Origin", "*");
      response.addHeader("Access-Control-Allow-Methods", "PUT,POST,GET");
      response.addHeader("Access-Control-Allow-Headers", "X-Experience-API-Version, Authorization, origin, content-type, etag");
   }

   private final Response textResponse(IStatus status, String message) {
      Response res = NanoHTTPD.newFixedLengthResponse(status, "text/plain", message);
      this.addAcceptRanges(res);
      return res;
   }

   private final Response handleTinCan(Map<String, String> header, IHTTPSession session, String uri) {
      Map<String, String> params = session.getParms();
      HashMap<String, String> files = new HashMap<>();
      // Preflight requests get an empty 204 without any body being read.
      if(session.getMethod() == Method.OPTIONS) {
         Response response = NanoHTTPD.newFixedLengthResponse("");
         response.setStatus(Status.NO_CONTENT);
         return response;
      } else {
         try {
            // NanoHTTPD stores a PUT body in a temporary file whose path is under "content", and a
            // raw POST body under "postData". Parse failures are only printed, and the request
            // goes on with whatever was read.
            session.parseBody(files);
         } catch (IOException e) {
            e.printStackTrace();
         } catch (NanoHTTPD.ResponseException e) {
            e.printStackTrace();
         }

         Method method = session.getMethod();
         String body = null;
         if(files.containsKey("content")) {
            try {
               body = this.readFileAsString(files.get("content"));
            } catch (IOException e) {
               e.printStackTrace();
            }
         } else if(files.containsKey("postData")) {
            body = files.get("postData");
         }

         // a POST may carry the real method and body as parameters
         if(method == Method.POST && params.containsKey("method")) {
            if(params.containsKey("content")) {
               body = params.get("content");
            }

            // Only GET, PUT and POST are recognised; any other value leaves the method as POST.
            String methodParam = params.get("method");
            if("GET".equals(methodParam)) {
               method = Method.GET;
            } else if("PUT".equals(methodParam)) {
               method = Method.PUT;
            } else if("POST".equals(methodParam)) {
               method = Method.POST;
            }
         }

         // The match is case-insensitive and can fall anywhere in the path, and statements are
         // checked before activity state.
         if(StringsKt.contains(uri, "statements", true)) {
            if(method == Method.POST) {
               if(body == null) {
                  Log.w(tag, "handleTinCanRequest: statements API with null statement?");
               }

               // A null body is logged above and then makes this check throw, so no statement is
               // saved.
               Intrinsics.checkNotNull(body);
               Log.d("AWS", "Received POST statement: " + body);
               // The statement is stored as the raw body text, with no parsing here.
               this.statementStore.saveStatement(body);
               return this.textResponse(Status.NO_CONTENT, "");
            }

            if(method == Method.PUT) {
               if(body == null) {
                  Log.w(tag, "handleTinCanRequest: statements API with null statement?");
               }

               StatementCacheService store = this.statementStore;
               Intrinsics.checkNotNull(body);
               store.saveStatement(body);
               return this.textResponse(Status.NO_CONTENT, "");
            }
         } else if(StringsKt.contains(uri, "activities/state", true)) {
            // registration is optional and is stored as an empty string when absent; without a
            // stateId the request falls through to the final 404.
            String activityId = params.get("activityId");
            String stateId = params.get("stateId");
            String registration = params.get("registration");
            String registrationOrEmpty = registration != null?registration:"";
            if(stateId != null) {
               if(method == Method.PUT || method == Method.POST) {
                  Intrinsics.checkNotNull(activityId);
                  // NanoHTTPD stores header names in lower case, which is why this lookup and the
                  // range lookups use lower-case keys; a missing content type throws instead of
                  // answering.
                  String contentType = header.get("content-type");
                  if(contentType == null) {
                     throw new IllegalStateException("");
                  }

                  Intrinsics.checkNotNull(body);
                  this.stateStore.saveState(activityId, stateId, registrationOrEmpty, contentType, body);
                  // no body with a 204: the client would read it as the start of its next answer
                  return this.textResponse(Status.NO_CONTENT, "");
               }

               if(method == Method.GET) {
                  Intrinsics.checkNotNull(activityId);
                  // States are keyed by activityId, stateId and registration; a hit is returned
                  // with the content type it was saved with.
                  ActivityState activityState = this.stateStore.getState(activityId, stateId, registrationOrEmpty);
                  return activityState == null?this.textResponse(Status.NOT_FOUND, "State not found"):NanoHTTPD.newFixedLengthResponse(Status.OK, activityState.getContentType(), activityState.getContent());
               }
            }
         }

         // Reached by statement GETs, other methods and unknown TinCan paths.
         return this.textResponse(Status.NOT_FOUND, "TinCan not implemented yet");
      }
   }

   // serves a file honouring Range, If-Range and If-None-Match request headers
   public final Response serveFileWithRange(Map<String, String> header, File file, String mime) {
      Response response;
      try {
         long endAt = -1L;
         // The ETag hashes the path, modification time and length, so rewriting or resizing the
         // file usually changes it.
         String eTag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "a" + file.length()).hashCode());
         String rangeHeader = header.get("range");
         long startFrom = 0L;
         // Parses "bytes=start-end": "bytes=100-199" gives 100 and 199. For "bytes=100-", the
         // empty end fails to parse after start is already set, leaving endAt -1 to mean
         // open-ended. A suffix range such as "bytes=-500" has its dash at index 0, so nothing is
         // parsed and start stays 0.
         if(rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            rangeHeader = rangeHeader.substring(6);
            int minus = rangeHeader.indexOf('-');
            if(minus > 0) {
               try {
                  String startText = rangeHeader.substring(0, minus);
                  startFrom = Long.parseLong(startText);
                  String endText = rangeHeader.substring(minus + 1);
                  endAt = Long.parseLong(endText);
               } catch (NumberFormatException e) {
                  ;
               }
            }
         }

         String ifRange = header.get("if-range");
         // If-Range permits a partial answer only when it is absent or equals this ETag.
         boolean headerIfRangeMissingOrMatching = ifRange == null || eTag.equals(ifRange);
         String ifNoneMatch = header.get("if-none-match");
         boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(eTag));
         long fileLen = file.length();
         // Any Range header whose start lies inside the file gets 206, unless If-None-Match
         // matches, which gets 304. Example: a 1000-byte file and "bytes=100-" set endAt to 999
         // and the length to 900, sent as "bytes 100-999/1000".
         if(headerIfRangeMissingOrMatching && rangeHeader != null && startFrom >= 0L && startFrom < fileLen) {
            if(!headerIfNoneMatchPresentAndMatching) {
               if(endAt < 0L) {
                  endAt = fileLen - 1L;
               }

               long newLen = endAt - startFrom + 1L;
               // A reversed range such as "bytes=500-100" would give a negative length, so the
               // length is clamped to zero.
               if(newLen < 0L) {
                  newLen = 0L;
               }

               FileInputStream fis = new FileInputStream(file);
               fis.skip(startFrom);
               Response res = NanoHTTPD.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, newLen);
               res.addHeader("Accept-Ranges", "bytes");
               res.addHeader("Content-Length", "" + newLen);
               res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
               res.addHeader("ETag", eTag);
               return res;
            }

            response = responseFactory.newResponse(Status.NOT_MODIFIED, mime, "");
         } else if(headerIfRangeMissingOrMatching && rangeHeader != null && startFrom >= fileLen) {
            response = responseFactory.newResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
            response.addHeader("Content-Range", "bytes */" + fileLen);
         } else if(rangeHeader == null && headerIfNoneMatchPresentAndMatching) {
            response = responseFactory.newResponse(Status.NOT_MODIFIED, mime, "");
         } else {
            // The full file is sent with 200 unless If-Range named another ETag while
            // If-None-Match matches, which gets 304.
            if(headerIfRangeMissingOrMatching || !headerIfNoneMatchPresentAndMatching) {
               Response fullResponse = this.serveFile(file, mime);
               fullResponse.addHeader("Content-Length", "" + fileLen);
               fullResponse.addHeader("ETag", eTag);
               return fullResponse;
            }

            response = responseFactory.newResponse(Status.NOT_MODIFIED, mime, "");
         }

         response.addHeader("ETag", eTag);
      } catch (IOException e) {
         // A failure to open or skip, including a file removed after the existence check, turns
         // into 403.
         response = this.forbiddenResponse("Reading file failed.");
      }

      return response;
   }

   @Override
   public Response serve(IHTTPSession session) {
      Map<String, String> header = session.getHeaders();
      String uri = session.getUri();
      // Wrapping the headers read-only keeps the routing code from changing the session's own map.
      return this.route(Collections.unmodifiableMap(header), session, uri);
   }

   protected final Response forbiddenResponse(String s) {
      return NanoHTTPD.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
   }

   /**
    * host and port go to NanoHTTPD; the statement and state stores are fetched once here from the
    * activity's application and kept in fields.
    */
   public AppWebServer(BaseActivity activity, String host, int port, File rootDir, File bridgeDir) {
      super(host, port);
      this.rootDir = rootDir;
      this.bridgeDir = bridgeDir;
      this.statementStore = activity.getAgyliaApplication().getStatementCacheService();
      this.stateStore = activity.getAgyliaApplication().getStateCacheService();
   }

   public static final class ResponseFactory {

      private ResponseFactory() {}

      public final Response newResponse(IStatus status, String mimeType, String message) {
         Response response = NanoHTTPD.newFixedLengthResponse(status, mimeType, message);
         response.addHeader("Accept-Ranges", "bytes");
         return response;
      }
   }
}
