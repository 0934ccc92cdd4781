/*
 * Three parallel arrays that are read with the same index, so they must keep equal length. All
 * three are empty here, so every lookup finds nothing.
 */
package unnamed;

/**
 * The built-in GIF table: entry i is the GIF at gifPaths[i] whose file id is fileIds[i]
 * (dailyFileIds[i] in the daily environment); MessageConverter matches incoming ".gif" md5 names
 * against it. The file ids are assigned by the file server; this program ships no built-in GIF,
 * so the table is empty and such messages go the ordinary image way.
 */
public class GifResources {
    public static String[] fileIds = new String[0];
    public static String[] dailyFileIds = new String[0];
    public static String[] gifPaths = new String[0];
}
