/*
 * Groups a key string with its value; both start null.
 */
package box;

final class NameValuePair {
    String key;
    String value;
}
