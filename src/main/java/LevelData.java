/**
 * Plain holder for a 2D short tile grid and 3D int layers.
 */
public class LevelData {
    short[][] tiles;
    int[][][] layers;
}
