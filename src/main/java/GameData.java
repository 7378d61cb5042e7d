/**
 * Holds the game's fixed codes and lookup tables as static fields, with no methods and no instance
 * state. The codes cover actions, directions, sides, kinds, layers, phases, stages and players.
 * The tables hold sprite ids and names, map and spark coordinates, stage ordering, unlock rules,
 * score thresholds and per-charset font glyphs. Several tables are read together by position:
 * SPRITE_IDS with SPRITE_NAMES, thresholds with defaultScores, and largeFontChars with
 * smallFontChars. An edit to one of a pair must keep the other aligned. The array references are
 * final, but their elements can still be assigned.
 */
public final class GameData {

    /**
     * Action codes are negative, apart from the kinds used as positive values elsewhere.
     */
    public static final byte ACTION_NONE = -2;
    /**
     * The sequence skips -10 and -12, so no action here uses those values, and -1 is left to
     * DIR_NONE.
     */
    public static final byte ACTION_WAIT = -3;
    public static final byte ACTION_FALL = -4;
    public static final byte ACTION_JUMP = -5;
    public static final byte ACTION_SWIM = -6;
    public static final byte ACTION_FLY = -7;
    public static final byte ACTION_HIT = -8;
    public static final byte ACTION_DIE = -9;
    public static final byte ACTION_SPAWN = -11;
    public static final byte ACTION_COLLECT = -13;
    public static final byte ACTION_EAT = -14;
    public static final byte ACTION_SHOOT = -15;
    public static final byte ACTION_HURT = -16;
    public static final byte ACTION_IDLE = -17;
    public static final byte ACTION_WALK = -18;
    public static final byte ACTION_RUN = -19;
    public static final byte ACTION_CLIMB = -20;
    public static final byte ACTION_BOUNCE = -21;
    public static final byte ACTION_GLIDE = -22;

    /**
     * DIR_NONE is -1, below the real directions 0 to 2 and above every action code, so it matches
     * neither set.
     */
    public static final byte DIR_NONE = -1;
    public static final byte DIR_DOWN = 0;
    public static final byte DIR_LEFT = 1;
    public static final byte DIR_RIGHT = 2;

    /**
     * Sides use 0 to 2 like DIR_DOWN to DIR_RIGHT, so a bare byte does not show which of the two
     * sets it came from.
     */
    public static final byte SIDE_LEFT = 0;
    public static final byte SIDE_CENTER = 1;
    public static final byte SIDE_RIGHT = 2;

    /**
     * Every TYPE value also appears in SPRITE_IDS. The values skip 43 to 45, and all of them stay
     * clear of the negative action codes.
     */
    public static final byte TYPE_42 = 42;
    public static final byte TYPE_46 = 46;
    public static final byte TYPE_47 = 47;
    public static final byte TYPE_48 = 48;
    public static final byte TYPE_49 = 49;
    public static final byte TYPE_50 = 50;
    public static final byte TYPE_51 = 51;
    public static final byte TYPE_52 = 52;
    public static final byte TYPE_53 = 53;
    public static final byte TYPE_54 = 54;
    public static final byte TYPE_55 = 55;
    public static final byte TYPE_56 = 56;
    public static final byte TYPE_57 = 57;
    public static final byte TYPE_58 = 58;
    public static final byte TYPE_59 = 59;
    public static final byte TYPE_60 = 60;
    public static final byte TYPE_61 = 61;
    public static final byte TYPE_62 = 62;

    /**
     * Layers are declared out of value order: the even values 2 to 10 first, then 3 and 5.
     */
    public static final byte LAYER_2 = 2;
    public static final byte LAYER_4 = 4;
    public static final byte LAYER_6 = 6;
    public static final byte LAYER_8 = 8;
    public static final byte LAYER_10 = 10;
    public static final byte LAYER_3 = 3;
    public static final byte LAYER_5 = 5;
    /**
     * LAYER_5_ALT equals LAYER_5, so a test against one also matches the other.
     */
    public static final byte LAYER_5_ALT = 5;

    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;

    public static final int STAGE_1 = 1;
    public static final int STAGE_2 = 2;
    public static final int STAGE_3 = 3;

    /**
     * Player codes are 0, 4 and 5, and no constant is declared for 1 to 3.
     */
    public static final byte PLAYER_0 = 0;
    public static final byte PLAYER_4 = 4;
    public static final byte PLAYER_5 = 5;

    /**
     * Entries pair by position with SPRITE_NAMES, so both arrays must stay the same length and
     * order: 51 entries each.
     */
    public static final short[] SPRITE_IDS = new short[]{
            0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,
            29,30,31,32,33,62,34,35,36,
            42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,
            60,61};

    /**
     * SPRITE_IDS is not ascending and skips 22 to 28 and 37 to 41, so past index 21 an id differs
     * from its index. For example, id 62 sits at index 27, so its name is SPRITE_NAMES[27],
     * "shayu", and id 34 follows at index 28.
     */
    public static final String[] SPRITE_NAMES = new String[]{
            "houzi","qiqiu1","qiqiu2","texiao1","sprite_shuiguo1",
            "sprite_shuiguo2","sprite_shuiguo3","sprite_shuiguo4",
            "sprite_shuiguo5","sprite_shuiguo6",
            "sprite_huaduo","sprite_yezi","texiao2","texiao3",
            "sprite_xingxing1","texiao_yanhuo1","sprite_xingxing2",
            "texiao_yanhuo2","sprite_xingxing3","texiao_yanhuo3",
            "sprite_xingxing4","texiao_yanhuo4","yazi_youyong",
            "xiaoyu1","xiaoyu2","xiaoyu3","eyu","shayu",
            "shirenyu1","shirenyu2","yazi_fei","houzi_tiao",
            "sprite_yezi2","texiao8",
            "ban","qie","bingkuai1","bingkuai2","bingkuai3",
            "qie_pao","zhuzi1","zhuzi2","zhuzi3","zhuzi4",
            "zhuzi5","qie_move","liwu1","liwu2","liwu3","zhong","liwu4"};

    /**
     * mapImagePositions and npcPositions each hold sixteen values, so one index range covers both.
     */
    public static final short[] mapImagePositions = new short[]{
            35,46,35,83,26,112,53,151,82,109,126,118,121,78,91,25};
    public static final short[] npcPositions = new short[]{
            68,83,93,110,67,145,100,180,116,144,149,146,141,107,134,75};
    /**
     * Holds twenty-eight values, which form seven groups of four.
     */
    public static final short[] sparkAreas = new short[]{
            35,89,77,21,24,121,57,24,62,155,65,24,83,118,41,32,
            131,116,37,27,119,85,45,26,93,43,61,30};

    /**
     * Each row holds four byte values; rows are indexed 0 to 7.
     */
    public static final byte[][] mapNeighbors = new byte[][]{
        {0,8,2,0},{1,7,3,0},{2,5,4,0},{5,0,0,3},{2,6,4,3},{7,0,0,5},{8,0,6,2},{0,0,7,1}
    };

    /**
     * Four rows of four cells holding each number from 1 to 16 once.
     */
    public static final byte[][] stageOrder = new byte[][]{
        {11,12,15,1},{10,3,6,2},{16,14,5,9},{8,7,13,4}
    };

    /**
     * Has eight rows of three, the same row count as mapNeighbors. In rows 0 to 6 the third value
     * is twice the row number plus 2. The second value repeats the third value of the row two
     * above, and the first repeats the third value of the row four above, or is 0 where no such
     * row exists. Row 5, {4,8,12}, takes 8 from row 3 and 4 from row 1. Row 7 is all zeros.
     */
    public static final byte[][] unlockRequirements = new byte[][]{
        {0,0,2},{0,0,4},{0,2,6},{0,4,8},{2,6,10},{4,8,12},{6,10,14},{0,0,0}
    };

    /**
     * Sixteen rows of four values each, matching the sixteen rows of defaultScores.
     */
    public static final short[][] thresholds = new short[][]{
        {5000,2500,500,100},{2000,1000,300,100},{3000,1200,300,60},
        {2500,1000,250,30},{4000,1200,400,100},{4500,2000,1000,300},
        {3000,1500,600,60},{5000,2000,800,30},{2500,1000,250,30},
        {3000,1200,300,50},{4500,2300,1000,500},{2500,1000,250,30},
        {2500,1000,250,30},{4500,2300,900,450},{2500,1000,250,30},{2500,1000,250,30}
    };

    /**
     * Each row gives three values that decrease along the row.
     */
    public static final short[][] defaultScores = new short[][]{
        {3000,2000,1500},{3500,2500,1500},{3000,2000,1000},{2500,2000,1500},
        {4000,3000,1500},{4000,3000,2000},{5000,4000,3000},{4000,3000,1500},
        {2500,2000,1000},{3000,2000,1000},{3000,2500,2000},{3500,3000,2000},
        {2000,1500,1000},{3000,2000,1000},{1500,1000,500},{2500,2000,1000}
    };

    /**
     * Each set begins with the same twelve symbols as BitmapFont's default, so symbol glyph
     * indices agree for every charset; sets 1 to 4 append their extra characters.
     */
    public static final char[][] largeFontChars = new char[][]{
        {'.',',','/','?','!','@','[',']',':','$','-',';'},
        {'.',',','/','?','!','@','[',']',':','$','-',';',
        '\u00c2','\u00c0','\u00c7','\u00ca','\u00cb','\u00c9','\u00c8','\u00ce','\u00cf',
        '\u00d4','\u0152','\u00db','\u00dc','\u00d9','\''},
        {'.',',','/','?','!','@','[',']',':','$','-',';','\u00c0','\u00c8','\u00d2','\u00cc','\'','\u00d9'},
        {'.',',','/','?','!','@','[',']',':','$','-',';','\u00c4','\u00cb','\u00d6','\u00dc','\u00df','\''},
        {'.',',','/','?','!','@','[',']',':','$','-',';','\u00c1','\u00c9','\u00cd','\u00d3','\u00da','#','&','_'}
    };

    /**
     * Row order matches largeFontChars, one row per charset index.
     */
    public static final char[][] smallFontChars = new char[][]{
        {'\u00c2'},
        {'\u00c2','\u00c0','\u00c7','\u00ca','\u00cb','\u00c9','\u00c8','\u00ce','\u00cf',
        '\u00d4','\u0152','\u00db','\u00dc','\u00d9','\''},
        {'\u00c0','\u00c8','\u00d2','\u00cc','\'','\u00d9'},
        {'\u00c4','\u00cb','\u00d6','\u00dc','\u00df','\''},
        {'\u00c1','\u00c9','\u00cd','\u00d3','\u00da','?','#'}
    };
}
