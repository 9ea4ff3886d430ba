/*
 * Holds a kind byte, a size and a long time value.
 */
package box;

final class PlayState {
	public byte kind;
	public int size;
	public long time;
}
