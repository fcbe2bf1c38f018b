/**
 * Static tables shared across the game: direction step vectors, shop stock lists, and data arrays
 * that stay null until other code assigns them.
 */
public class GameData {
    /**
     * Index d steps by (DX[d], DY[d]), so 0 is +x, 1 is +y, 2 is -x and 3 is -y.
     */
    static final byte[] DX = new byte[] {1, 0, -1, 0};
    static final byte[] DY = new byte[] {0, 1, 0, -1};
    public static ItemInfo[] itemInfos;
    public static Stats[] monsterTypes;
    public static CombatantStats[] itemTypes;
    public static Character playerInfo;
    public static Frame[] materials;
	/**
	 * Indexed as [shop][list][entry]. There are five shops, each with exactly seven lists of ids,
	 * and several of those lists are empty.
	 */
	public static final short shopStock[][][]= new short[][][] {
{
new short[] { 37, 38, 40, 47, 48, 55, 56, 57, 62, 63, 69, 71, 75, 76, },
new short[] { 83, 84, 85, 91,  93, },
new short[] {0, 1, },
new short[] { 1068,  1073 },
new short[0], new short[0], new short[0],
},
{
new short[] { 38, 39, 47, 48, 49, 55, 62, 69, 70, 75, 77, },
new short[] {  83, 84, 85, 91, 92,  },
new short[] {0, 1, }, new short[] { 1054, 1055, 1060, },
new short[0], new short[0], new short[0],
},
{
new short[] { 40, 43, 51, 59, 65, 72,  77, 78,}, new short[] { 85,  87, 94, },
new short[] { 2, 3, 5, 6, }, new short[] { 1083,}, new short[0],
new short[0], new short[0],
},
{
new short[] { 41, 42, 50, 58, 64, 71,  78, 79, },
new short[] {  85, 86,  92, },
new short[] { 2, 3, 6, 7, 23, 27, 31, 21, 25, 29,  },
new short[] {  187,   },
new short[0],
new short[] {  1093, 1095, 1097,   1117, },
new short[] {  1000, 1005, 1010, 1015, 1020, 1025,   }
},
{
new short[] { 44, 52, 60, 66, 73,  80, },
new short[] { 88, 95, },
new short[] { 4, 8, },
new short[] {},
new short[] { 1129,  },
new short[] {  1121,  },
new short[] {  1130, 1134, 1140, 1145, 1148, 1151, }
}

	};
}
