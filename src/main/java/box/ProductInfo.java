/*
 * Holds a product's kind, size, duration, title, text and id.
 */
package box;

final class ProductInfo {
    public byte kind;
    public int size;
    public int duration;
    public String title;
    public String text;
    public int id;
}
