/*
 * Callback that HttpTask calls from onPostExecute; the response is null when the request failed.
 */
package network;

public interface ResponseListener {
    void onComplete(boolean wasCancelled, HttpResponse responseObject);
}
