/*
 * Holds a name, a path, an index, a length and a loaded flag.
 */
package box;

final class ResourceInfo {
	public String name;
	public String path;
	public int index;
	public int length;
	public boolean loaded;
}
