/*
 * Plain data holder with public mutable fields and no behaviour. Callers fill and read the fields
 * directly, so an unset field stays null or zero.
 */
package mk.mking;

/**
 * A map exit: where it stands, the map, background map and role file it leads to, the spawn point
 * there, and the chapter and stage of that map. Positions are in pixels.
 */
public final class SpriteData {
    public String mapFile;
    public String bgmFile;
    public String roleFile;
    public int x;
    public int y;
    public int spawnX;
    public int spawnY;
    public int chapter;
    public int stage;
}
