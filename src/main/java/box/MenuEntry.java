/*
 * Holds one catalog text item: its id and text, as loadCatalog fills them.
 */
package box;

final class MenuEntry {
    
    public String text;
    public int id;

}
