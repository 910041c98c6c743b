/*
 * Pairs a numeric code with its display label for catalog lookups.
 */
package app.alert;

public class AlertType {
    public int code;
    public String label;

    public AlertType(int i, String str) {
        this.code = i;
        this.label = str;
    }
}
