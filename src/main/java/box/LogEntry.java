package box;

/**
 * One statistics record: its type (1 start, 2 exit), its time in seconds and a value, 0 for none.
 */
final class LogEntry {
    /**
     * The start test expects 1 as the type of the last pending entry.
     */
    public byte type;
    public long time;
    public int value;
}
