/*
 * Logs a fixed message and returns null; both arguments are ignored.
 */
package cyralix.servo;

import android.util.Log;

public class AmazonRequest {
    public static String sendRequest(String methodName, int pageNum){
        Log.i("Rou", "Amazon request is: ");
        return null;
    }
}
