/*
 * Holds a private table of nine label strings and a static report method that takes an int index
 * and a string value.
 */
package jp.norvemex.mb.tdrl.util;

public class LockLabels {

    private final static String[] labels = {
            "Lock Password",
            "SMS(Encrypt)",
            "SMS Decrypt Result",
            "Body Data",
            "URL",
            "NFC Lock Result (App)",
            "NFC Lock App",
            "Lock Result",
            "Felica Lock Result"
    };

    public final static void report(final int index, final String value) {
    }
}
