package box;

/**
 * A picture item of a catalog: bundled ones are read from "/<id>_3.png", others are fetched from
 * Trurl + resource; size is the image's length in bytes.
 */
final class Page {
    public int id;
    public boolean bundled;
    public String title;
    /**
     * Passed to Navigation.fetchBytes together with the resource.
     */
    public int size;
    public String resource;
}
