package unnamed;

/**
 * Marker for objects whose @DumpCommand methods DumpCenter2 registers as dump commands.
 */
public interface DumpCmdInterface {
}
