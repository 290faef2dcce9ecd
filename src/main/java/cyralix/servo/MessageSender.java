/*
 * Sends chat messages to the server's /send endpoint as URL-encoded form posts and records sent
 * messages locally. Each call builds a parameter map and checks both registration ids. Unless the
 * message is a read receipt, it then stores the finished message and a conversation archive row
 * through the content resolver before posting. Images arrive in chunks that build up in the static
 * imageBuffer until the last one. postWithRetry drives postForm, which encodes the body and hands
 * it to PostFormTask; the HTTP exchange and its error toast happen on that task.
 */
package cyralix.servo;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import app.model.UserProfile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MessageSender {
  /**
   * Shared across calls: chunks of one image must come in order and must not interleave with
   * another image's chunks, since all append to this one buffer; chunk 0 resets it.
   */
  static String imageBuffer = "";

  /**
   * Returns as soon as the task is queued, so the HTTP result is handled by PostFormTask; only a
   * malformed URL (as IllegalArgumentException) or an encoding failure escapes from here.
   */
  private static void postForm(String urlPath, Map<String,String> params) throws IOException
  {
    try {
      new java.net.URL(urlPath);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(
          "invalid url: " + urlPath);
    }
    StringBuilder bodyBuilder = new StringBuilder();
    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

    // constructs the POST body using the parameters
    while (iterator.hasNext()) {
      // A null value becomes the text "null" through String.valueOf; a msg of "hi & bye" is sent
      // as msg=hi+%26+bye.
      Map.Entry<String, String> param = iterator.next();
      // Values are form-encoded, so '&', '+' and '%' in the text and the base64 image arrive as sent.
      bodyBuilder.append(param.getKey()).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
      // The separator goes only between pairs, so the body has no trailing '&'.
      if (iterator.hasNext()) {
        bodyBuilder.append('&');
      }
    }

    String body = bodyBuilder.toString();
    new PostFormTask().execute(new String[] {urlPath, body});
  }

  /**
   * Tries up to attempts times with a linearly growing wait between tries: with 5 attempts the
   * waits are 1500, 3000, 4500 and 6000 ms, 15 s in all. The last failure is rethrown; an
   * interrupt restores the flag and returns quietly.
   */
  private static void postWithRetry(String urlPath, Map<String, String> params, int attempts)
      throws IOException {
    final long initialBackoff = 1500;
    long backoff = initialBackoff;
    int attempt = 1;

    while (attempt <= attempts) {
      try {
        postForm(urlPath, params);
        return;
      } catch (IOException e) {
        if (attempt == attempts) {
          throw e;
        } else {
          try {
            Thread.sleep(backoff);
          } catch (InterruptedException e1) {
            // Activity finished before we complete - exit.
            Thread.currentThread().interrupt();
            return;
          }
          backoff += initialBackoff;
          attempt++;
        }
      } catch (IllegalArgumentException e) {
        // A bad URL will not improve with retries, so it is reported at once as an IOException.
        throw new IOException(e.getMessage(), e);
      }
    }
  }

  public static void sendMessage(String msg, String imageBase64, String fromRegId,
                                 String toRegId, String fromName, String toUserName,
                                 String fromEmail, String toEmail, long messageOfferId) {
    // Plain message: no pickup URI and no read receipt.
    sendMessageDetailed(msg, imageBase64, fromRegId,
        toRegId, fromName, toUserName,
        fromEmail, toEmail, messageOfferId, "", "");
  }

  public static void sendMessageDetailed(String msg, String imageBase64, String fromRegId,
    String toRegId, String fromName, String toUserName,
    String fromEmail, String toEmail, long messageOfferId, String marketPlaceJsonUri, String readReceiptJson) {
    String uri = MyApplication.getServerUrl() + "/send";
    Map<String, String> params = new HashMap<String, String>();
    params.put("msg", msg);
    params.put("img", imageBase64);
    // Without a read receipt the server gets the text "false" in its place.
    params.put("read_receipt", AppHelper.isNullOrEmpty(readReceiptJson) ? "false" : readReceiptJson);
    params.put("from_reg_id", fromRegId);
    params.put("from_name", fromName);
    params.put("from_email", fromEmail);
    params.put("to_reg_id", toRegId);
    params.put("to_name", toUserName);
    params.put("to_email", toEmail);
    params.put("message_offer_id", messageOfferId + "");
    params.put("pickup_uri", marketPlaceJsonUri);
    params.put("app_version", MyApplication.versionCode + "");
    params.put("platform", AppHelper.getClientTag());
    Log.i("Rou", "sending message fromName=" + fromName + " fromEmail=" + fromEmail + " toEmail=" + toEmail + " msg=" + msg);

    // The parameter map is built first, but a missing registration id on either side ends the call
    // with nothing stored or posted.
    if (fromRegId == null || fromRegId.isEmpty()) {
      Log.e("Rou", "fromRegId was null!");
      return;
    }
    if (toRegId == null || toRegId.isEmpty()) {
      Log.e("Rou", "toRegId was null!");
      return;
    }
    Boolean endOfMessage = false;
    // Read receipts skip the local store and are only posted.
    if (AppHelper.isNullOrEmpty(readReceiptJson)) {
      if (!AppHelper.isNullOrEmpty(imageBase64)) {
        // the image comes in chunks prefixed with "index/last:"
        String cursor = imageBase64.substring(0, imageBase64.indexOf(":"));
        String[] pageNumberChunks = cursor.split("/");
        if (pageNumberChunks[0].equals("0")) {
          imageBuffer = "";
        }
        Log.i("Rou", pageNumberChunks[0] + "/" + pageNumberChunks[1] + " " + msg);
        String cursorless = imageBase64.substring(imageBase64.indexOf(":") + 1);  // skip ":"
        imageBuffer = imageBuffer + cursorless;
        if (pageNumberChunks[0].equals(pageNumberChunks[1])) {
          endOfMessage = true;
        }
      } else {
        // No image: the message is complete as is, stored with an empty image.
        endOfMessage = true;
        imageBuffer = "";
      }

      // Only the last chunk stores a row, holding the whole buffer; every chunk is still posted on
      // its own below, prefix included.
      if (endOfMessage) {
        ContentValues cv = new ContentValues(4);
        cv.put("msg", msg);
        cv.put("img", imageBuffer);
        cv.put("email2", toEmail);
        cv.put("email", fromEmail);
        MainActivity.currentActivity.getApplicationContext().getContentResolver().insert(DataProvider.getMessagesUri(), cv);

        // The archive row is keyed by the other party's email, and is_unread is 0 because the
        // sender wrote the message.
        cv = new ContentValues(7);
        cv.put("email", toEmail);
        cv.put("my_email", fromEmail);
        cv.put("name", toUserName);
        cv.put("reg_id", toRegId);
        cv.put("offer_id", messageOfferId);
        cv.put("last_timestamp", AppHelper.currentTimestamp());
        cv.put("is_unread", 0);

        MainActivity.currentActivity.getApplicationContext().getContentResolver().insert(DataProvider.getArchiveUri(), cv);
      }
    }

    try {
      // Five attempts; a final failure is only printed.
      postWithRetry(uri, params, 5);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * getCreatorName fills the name slots and getName fills the email slots.
   */
  public static void sendOfferMessage(String msg, String imageBase64, UserProfile fromUser,
                                      UserProfile toUser, long messageOfferId) {
    sendMessageDetailed(msg, imageBase64, fromUser.getRegId(),
        toUser.getRegId(), fromUser.getCreatorName(), toUser.getCreatorName(),
        fromUser.getName(), toUser.getName(), messageOfferId, "", "");
  }

  public static void sendOfferMessageWithPickup(String msg, String imageBase64, UserProfile fromUser,
                                                UserProfile toUser, long messageOfferId, String uri) {
    sendMessageDetailed(msg, imageBase64, fromUser.getRegId(),
        toUser.getRegId(), fromUser.getCreatorName(), toUser.getCreatorName(),
        fromUser.getName(), toUser.getName(), messageOfferId, uri, "");
  }

  /**
   * Posts the form asynchronously.
   */
  static class PostFormTask extends AsyncTask<String, Void, Exception> {
    /**
     * Should be called in a non-UI thread.
     */
    protected Exception doInBackground(String... args) {
      try {
        String url = args[0];
        String params = args[1];
        URL urlInstance = new URL(url);
        // getBytes uses the default charset, which gives the same bytes as UTF-8 here because the
        // URL-encoded body is plain ASCII.
        byte[] bodyBytes = params.getBytes();
        HttpURLConnection conn = null;
        try {
          // These setProperty calls change process-wide networking settings, not just this
          // connection.
          System.setProperty("http.keepAlive", "false");
          System.setProperty("java.net.preferIPv4Stack", "true");

          conn =
              (HttpURLConnection) urlInstance.openConnection();
          conn.setDoInput(true);
          conn.setDoOutput(true);
          conn.setUseCaches(false);
          // Fixed-length mode means exactly bodyBytes.length bytes must be written, which the
          // single write below does.
          conn.setFixedLengthStreamingMode(bodyBytes.length);
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

          // A server that does not connect or answer within 3 seconds fails the post.
          conn.setConnectTimeout(3000);
          conn.setReadTimeout(3000);
          conn.connect();
          OutputStream out = conn.getOutputStream();

          out.write(bodyBytes);
          out.flush();
          out.close();

          int status = conn.getResponseCode();
          // should be 200
          if (status != HttpURLConnection.HTTP_OK) {
            // Caught below and reported in onPostExecute; nothing retries from here.
            throw new IOException("Post failed with error code " + status);
          }
        } finally {
          // Disconnect runs on success and on failure alike.
          if (conn != null) {
            conn.disconnect();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Any failure is returned rather than thrown, so onPostExecute sees it on the UI thread.
        return e;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Exception failure) {
      // The sender has moved on by now, so a failed post is told to the user here.
      if (failure != null) {
        Toast.makeText(MainActivity.currentActivity.getApplicationContext(),
            "An error occurred sending the message.", Toast.LENGTH_LONG).show();
      }
    }
  }
}
