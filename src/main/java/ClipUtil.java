/*
 * Loads animation data from ".anj" resources and their images, answers lookups on that data, and
 * draws animation frames clipped to a shared viewport. A load takes a list of type keys, parks the
 * previously loaded set in the cached fields, and reuses any cached animation or image whose type
 * or name matches before reading the rest from the stream. loadResources does the whole load at
 * once; load spreads the same work over stages 3 to 16 so a caller can do it a step at a time.
 * Each AnimationData reads its file through the shared dataStream and registers its image names in
 * one deduplicated name table, which then picks the images that drawFrame uses.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipUtil {
    /**
     * The first int of every ".anj" stream must equal this value, or loading stops.
     */
    public static final int VERSION = 1634349568;

    /**
     * Open only while one ".anj" file is being read; AnimationData.readData and readString both
     * read from it, so only one file can be loaded at a time.
     */
    private DataInputStream dataStream;
    private String currentFile;

    private int resourceCount;
    /**
     * Parallel to animations: entry i is the type key that was used to load animations[i].
     */
    private short[] resourceTypes;
    private AnimationData[] animations;
    private int stringCount;
    /**
     * Deduplicated image names gathered from every loaded animation; images[i] is the image for
     * resourceNames[i]. Only the first stringCount entries are in use, and the array grows by one
     * slot when full.
     */
    private String[] resourceNames;
    private Image[] images;

    /**
     * The previous loaded set, filled by cacheCurrent at the start of a load so matching entries
     * can be reused, and dropped by clearCache at the end.
     */
    private int cachedCount;
    private short[] cachedTypes;
    private AnimationData[] cachedAnimations;
    private int cachedStringCount;
    private String[] cachedNames;
    private Image[] cachedImages;

    private String lastString;
    private int currentFrame;
    private int currentPart;
    private Runtime runtime;
    /**
     * Free memory before a load minus free memory after it, so a positive value is the bytes the
     * load took.
     */
    private long memoryDelta;
    private long totalMemory;
    /**
     * Image loader kept across staged calls from stage 10 until stage 15 clears it.
     */
    ImageLoader sharedAnimation;

    /**
     * Viewport rectangle as x, y, width, height. Every part drawn by drawFrame is clipped to it,
     * and setClip replaces it.
     */
    static int[] typeKeys = {0, 0, 240, 320};

    /**
     * Runs a full load in one call: it parks the current set, copies the first count keys from
     * types, then fills animations, the name table and images in that order. The order matters
     * because the images array is sized from stringCount, and that count is only final once every
     * animation has added its names.
     */
    public void loadResources(int count, short[] types) {
        cacheCurrent();
        resourceCount = count;
        resourceTypes = new short[count];
        animations = new AnimationData[count];
        resourceNames = new String[count];
        for (int i = 0; i < count; i++) {
            resourceTypes[i] = types[i];
        }
        runtime = Runtime.getRuntime();
        // Collecting garbage first makes the free-memory figure below a steadier baseline. The >>
        // 10 converts bytes to KB, e.g. 5120 >> 10 is 5.
        System.gc();
        totalMemory = runtime.freeMemory();
        System.out.println(new StringBuffer().append("total:").append(totalMemory).append("B (").append(totalMemory >> 10).append("KB)").toString());
        System.out.println("//===========================================//");
        System.out.println("//             ANJ Memory State              //");
        System.out.println("//===========================================//");

        loadAnimations();
        loadImages();
        clearCache();
    }

    /**
     * First pass reuses cached animations with a matching type key. The shared object's
     * stringIndices are rewritten in place with the indices its names get in the new name table,
     * because that table is rebuilt from empty on each load.
     */
    private void loadAnimations() {
        for (int i = 0; i < resourceCount; i++) {
            int j = 0;
            while (j < cachedCount) {
                if (resourceTypes[i] == cachedTypes[j]) {
                    animations[i] = cachedAnimations[j];
                    for (int k = 0; k < cachedAnimations[j].stringRefCount; k++) {
                        animations[i].stringIndices[k] = addString(cachedNames[cachedAnimations[j].stringIndices[k]]);
                    }
                    break;
                }
                j++;
            }
        }
        // Cleared after the reuse pass so that cached animations not carried over can be collected
        // before new files are read.
        cachedAnimations = null;

        // Second pass reads a file for each entry the cache did not supply; the file name is the
        // sprite name for the type key plus ".anj".
        for (int i = 0; i < resourceCount; i++) {
            if (animations[i] == null) {
                animations[i] = new AnimationData();
                currentFile = getTypeName(resourceTypes[i]);

                try {
                    InputStream in = getClass().getResourceAsStream(new StringBuffer().append(currentFile).append(".anj").toString());
                    if (in == null) {
                        throw new IOException();
                    }
                    dataStream = new DataInputStream(in);
                } catch (Exception exception) {
                    System.out.println(new StringBuffer().append(currentFile).append(".anj not exist!").toString());
                    // A missing file leaves the entry null, which later skips the version check
                    // and the data read.
                    animations[i] = null;
                }

                try {
                    // If opening the stream failed, the entry is null and the read is skipped.
                    if (animations[i] != null && dataStream.readInt() != VERSION) {
                        System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");
                        dataStream.close();
                        dataStream = null;
                        // A version mismatch ends the whole load at once: this entry keeps an
                        // empty AnimationData and later entries stay null.
                        return;
                    }
                } catch (IOException e) {
                }

                // Garbage collection before and after readData makes the free-memory difference
                // roughly the size of this one file's data.
                System.gc();
                memoryDelta = runtime.freeMemory();
                if (animations[i] != null) {
                    try {
                        animations[i].readData();
                    } catch (Exception exception) {
                    }
                }
                System.gc();
                memoryDelta -= runtime.freeMemory();
                System.out.println(new StringBuffer().append(currentFile).append(".anj used ").append(memoryDelta).append("B (").append(memoryDelta >> 10).append("KB)").toString());
                try {
                    dataStream.close();
                    dataStream = null;
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Fills images to match the name table: it first copies cached images whose names match, then
     * loads the rest and logs the memory each one takes.
     */
    private void loadImages() {
        ImageLoader loader = new ImageLoader();
        images = new Image[stringCount];

        for (int i = 0; i < stringCount; i++) {
            for (int j = 0; j < cachedStringCount; j++) {
                if (resourceNames[i].equals(cachedNames[j])) {
                    images[i] = cachedImages[j];
                    break;
                }
            }
        }
        cachedImages = null;

        for (int i = 0; i < stringCount; i++) {
            if (images[i] == null) {
                System.gc();
                memoryDelta = runtime.freeMemory();
                images[i] = loader.loadImage(resourceNames[i]);
                System.gc();
                memoryDelta -= runtime.freeMemory();
                System.out.println(new StringBuffer().append(resourceNames[i]).append(" used ").append(memoryDelta).append("B (").append(memoryDelta >> 10).append("KB)").toString());
            }
        }
        loader = null;
    }

    /**
     * Does the same work as loadResources, split by stage: 3 sets up the new set, 4 reuses cached
     * animations, 5 to 8 each read a quarter of the animation files, 10 reuses cached images, 11
     * to 14 each load a quarter of the images, 15 drops the loader and 16 drops the cache. Other
     * values below 16 do nothing. Callers must step through in increasing order, because later
     * stages read arrays and counts that earlier ones set.
     */
    public void load(int count, short[] types, int stage) {
        if (stage == 3) {
            cacheCurrent();
            resourceCount = count;
            resourceTypes = new short[count];
            animations = new AnimationData[count];
            resourceNames = new String[count];
            for (int i = 0; i < count; i++) {
                resourceTypes[i] = types[i];
            }
            runtime = Runtime.getRuntime();
            System.gc();
            totalMemory = runtime.freeMemory();
            System.out.println(new StringBuffer().append("total:").append(totalMemory).append("B (").append(totalMemory >> 10).append("KB)").toString());
            System.out.println("//===========================================//");
            System.out.println("//             ANJ Memory State              //");
            System.out.println("//===========================================//");
        } else if (stage < 10) {
            loadAnimationStage(stage);
        } else if (stage < 16) {
            loadImageStage(stage);
        } else if (stage == 16) {
            clearCache();
        }
    }

    /**
     * Stage 4 is the cache-reuse pass of loadAnimations. Stages 5 to 8 split the entries into four
     * ranges using integer division. For resourceCount 10 the ranges are [0,2), [2,5), [5,6) and
     * [6,10), so together they cover every entry exactly once.
     */
    private void loadAnimationStage(int stage) {
        if (stage == 4) {
            for (int i = 0; i < resourceCount; i++) {
                int j = 0;
                while (j < cachedCount) {
                    if (resourceTypes[i] == cachedTypes[j]) {
                        animations[i] = cachedAnimations[j];
                        for (int k = 0; k < cachedAnimations[j].stringRefCount; k++) {
                            animations[i].stringIndices[k] = addString(cachedNames[cachedAnimations[j].stringIndices[k]]);
                        }
                        break;
                    }
                    j++;
                }
            }
            cachedAnimations = null;
        } else {
            // Stages that match no branch keep start and end at 0, so the loop reads nothing.
            int start = 0;
            int end = 0;

            if (stage == 5) {
                start = 0;
                end = resourceCount / 4;
            } else if (stage == 6) {
                start = resourceCount / 4;
                end = resourceCount / 2;
            } else if (stage == 7) {
                start = resourceCount / 2;
                end = resourceCount / 4 * 3;
            } else if (stage == 8) {
                start = resourceCount / 4 * 3;
                end = resourceCount;
            }

            for (int i = start; i < end; i++) {
                if (animations[i] == null) {
                    animations[i] = new AnimationData();
                    currentFile = getTypeName(resourceTypes[i]);

                    try {
                        InputStream in = getClass().getResourceAsStream(new StringBuffer().append(currentFile).append(".anj").toString());
                        if (in == null) {
                            throw new IOException();
                        }
                        dataStream = new DataInputStream(in);
                    } catch (Exception exception) {
                        System.out.println(new StringBuffer().append(currentFile).append(".anj not exist!").toString());
                        animations[i] = null;
                    }

                    try {
                        if (animations[i] != null && dataStream.readInt() != VERSION) {
                            System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");
                            dataStream.close();
                            dataStream = null;
                            // As in loadAnimations, a version mismatch returns from this stage
                            // only; later stages still run over their own ranges.
                            return;
                        }
                    } catch (IOException e) {
                    }

                    System.gc();
                    memoryDelta = runtime.freeMemory();

                    if (animations[i] != null) {
                        try {
                            animations[i].readData();
                        } catch (Exception exception) {
                        }
                    }

                    System.gc();
                    memoryDelta -= runtime.freeMemory();
                    System.out.println(new StringBuffer().append(currentFile).append(".anj used ").append(memoryDelta).append("B (").append(memoryDelta >> 10).append("KB)").toString());

                    try {
                        dataStream.close();
                        dataStream = null;
                    } catch (Exception exception) {
                    }
                }
            }
        }
    }

    /**
     * Stage 10 sizes images from the name table, which must be final by then, and copies matching
     * cached images. Stages 11 to 14 load quarters of the names the same way the animation stages
     * split entries.
     */
    private void loadImageStage(int stage) {
        if (stage == 10) {
            sharedAnimation = new ImageLoader();
            images = new Image[stringCount];

            for (int i = 0; i < stringCount; i++) {
                for (int j = 0; j < cachedStringCount; j++) {
                    if (resourceNames[i].equals(cachedNames[j])) {
                        images[i] = cachedImages[j];
                        break;
                    }
                }
            }
            cachedImages = null;
        } else {
            int start = 0;
            int end = 0;

            if (stage == 11) {
                start = 0;
                end = stringCount / 4;
            } else if (stage == 12) {
                start = stringCount / 4;
                end = stringCount / 2;
            } else if (stage == 13) {
                start = stringCount / 2;
                end = stringCount / 4 * 3;
            } else if (stage == 14) {
                start = stringCount / 4 * 3;
                end = stringCount;
            }

            for (int i = start; i < end; i++) {
                if (images[i] == null) {
                    System.gc();
                    memoryDelta = runtime.freeMemory();
                    images[i] = sharedAnimation.loadImage(resourceNames[i]);
                    System.gc();
                    memoryDelta -= runtime.freeMemory();
                    System.out.println(new StringBuffer().append(resourceNames[i]).append(" used ").append(memoryDelta).append("B (").append(memoryDelta >> 10).append("KB)").toString());
                }
            }

            // Stage 15 matches no range above, so it only releases the loader.
            if (stage == 15) {
                sharedAnimation = null;
            }
        }
    }

    /**
     * Drops the loaded set and resets the counts. Calling any getter or drawFrame
     * after this fails until the next load.
     */
    public void release() {
        resourceCount = 0;
        stringCount = 0;
        animations = null;
        resourceTypes = null;
        resourceNames = null;
        images = null;
        System.gc();
    }

    /**
     * Reads exactly length bytes and decodes them with the platform default charset. The result is
     * also kept in lastString.
     */
    private String readString(int length) throws Exception {
        byte[] buffer = new byte[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = dataStream.readByte();
        }
        lastString = new String(buffer, 0, length);
        return lastString;
    }

    /**
     * Linear search of GameData.SPRITE_IDS; the name is taken from GameData.SPRITE_NAMES at the
     * same index. It returns null after logging when the key is absent.
     */
    private String getTypeName(short typeKey) {
        int i = 0;
        while (typeKey != GameData.SPRITE_IDS[i]) {
            i++;
            if (i == GameData.SPRITE_IDS.length) {
                System.out.println(new StringBuffer().append("Type Key Error:").append(typeKey).append(" doesn't exit in type table.").toString());
                return null;
            }
        }
        return GameData.SPRITE_NAMES[i];
    }

    /**
     * Returns the index of value in the name table and appends it if it is absent, so equal names
     * share one index and one image. With names {a, b}, adding "b" returns 1, and adding "c"
     * stores it at 2 and returns 2.
     */
    private int addString(String value) {
        int i = 0;
        if (stringCount != 0) {
            // The search stops at stringCount, so any slots past the used entries are never
            // compared.
            while (!value.equals(resourceNames[i])) {
                i++;
                if (i == stringCount) {
                    break;
                }
            }
            if (i == stringCount) {
                // When the array is full it is copied into one a single slot longer, so each new
                // name past the initial capacity costs one copy.
                if (stringCount == resourceNames.length) {
                    String[] oldArray = resourceNames;
                    resourceNames = new String[oldArray.length + 1];
                    for (int j = 0; j < oldArray.length; j++) {
                        resourceNames[j] = oldArray[j];
                    }
                    oldArray = null;
                }
                resourceNames[i] = value;
                stringCount++;
            }
            return i;
        }
        // The first name always goes in slot 0, which needs a name table of at least one slot.
        resourceNames[0] = value;
        stringCount++;
        return i;
    }

    /**
     * Moves the loaded set into the cached fields and empties the live fields, so the next load
     * starts from zero counts. On the first load there is nothing to move, and the cache keeps
     * whatever it already held.
     */
    private void cacheCurrent() {
        if (animations == null) {
            return;
        }
        cachedCount = resourceCount;
        cachedTypes = resourceTypes;
        cachedAnimations = animations;
        cachedStringCount = stringCount;
        cachedNames = resourceNames;
        cachedImages = images;

        resourceCount = 0;
        stringCount = 0;
        resourceTypes = null;
        animations = null;
        resourceNames = null;
        images = null;
    }

    private void clearCache() {
        cachedCount = 0;
        cachedTypes = null;
        cachedAnimations = null;
        cachedStringCount = 0;
        cachedNames = null;
        cachedImages = null;
    }

    /**
     * Returns the position of typeKey in the loaded keys, or 0 after logging when it was not
     * loaded.
     */
    public int indexOfSprite(short typeKey) {
        int i = 0;
        while (typeKey != resourceTypes[i]) {
            i++;
            if (i == resourceCount) {
                System.out.println(new StringBuffer().append("Resource Type ").append(typeKey).append(" haven't load.").toString());
                return 0;
            }
        }
        return i;
    }

    /**
     * Finds the action whose id is actionKey in the given animation by scanning actionIds up to
     * the animation's action count (frameCount). It returns 0 after logging if the id is absent.
     */
    public int indexOfAction(int resourceIndex, int actionKey) {
        int i = 0;
        while (actionKey != animations[resourceIndex].actionIds[i]) {
            i++;
            if (i == animations[resourceIndex].frameCount) {
                System.out.println(new StringBuffer().append("Action ").append(actionKey).append(" not found in ").append(getTypeName(resourceTypes[resourceIndex])).toString());
                return 0;
            }
        }
        return i;
    }

    /**
     * The number of frames in the action, which bounds frameIndex for the box getters and
     * drawFrame.
     */
    public int getFrameCount(int resourceIndex, int actionIndex) {
        return animations[resourceIndex].actionFrameCounts[actionIndex];
    }

    /**
     * Looks up which frame record the action frame uses, then searches that record's sub-part ids
     * for partKey. It returns -1 if the record has no sub-parts or no id matches.
     */
    public int getBoxIndex(int resourceIndex, int actionIndex, int frameIndex, int partKey) {
        if (animations[resourceIndex].partSubCounts[animations[resourceIndex].frameIndices[actionIndex][frameIndex]] == 0) {
            return -1;
        }

        int i = 0;
        while (partKey != animations[resourceIndex].subPartIds[animations[resourceIndex].frameIndices[actionIndex][frameIndex]][i]) {
            i++;
            if (i == animations[resourceIndex].partSubCounts[animations[resourceIndex].frameIndices[actionIndex][frameIndex]]) {
                return -1;
            }
        }
        return i;
    }

    /**
     * Sub-part positions are stored as centres; subtracting half the width gives the left edge,
     * e.g. x 20 and width 10 give 15. The cast to byte wraps results outside -128 to 127.
     */
    public byte getBoxX(int resourceIndex, int actionIndex, int frameIndex, int partIndex) {
        return (byte)(animations[resourceIndex].subPartX[animations[resourceIndex].frameIndices[actionIndex][frameIndex]][partIndex] - (animations[resourceIndex].subPartW[animations[resourceIndex].frameIndices[actionIndex][frameIndex]][partIndex] >> 1));
    }

    /**
     * Same conversion vertically: the centre y minus half the height gives the top edge.
     */
    public byte getBoxY(int resourceIndex, int actionIndex, int frameIndex, int partIndex) {
        return (byte)(animations[resourceIndex].subPartY[animations[resourceIndex].frameIndices[actionIndex][frameIndex]][partIndex] - (animations[resourceIndex].subPartH[animations[resourceIndex].frameIndices[actionIndex][frameIndex]][partIndex] >> 1));
    }

    public short getBoxWidth(int resourceIndex, int actionIndex, int frameIndex, int partIndex) {
        return animations[resourceIndex].subPartW[animations[resourceIndex].frameIndices[actionIndex][frameIndex]][partIndex];
    }

    public short getBoxHeight(int resourceIndex, int actionIndex, int frameIndex, int partIndex) {
        return animations[resourceIndex].subPartH[animations[resourceIndex].frameIndices[actionIndex][frameIndex]][partIndex];
    }

    /**
     * Returns the last frame whose start is at or below tick: with starts {0, 5, 12}, tick 7 gives
     * 1 and tick 20 gives 2. A tick before the first start gives -1.
     */
    public short getFrameAt(int resourceIndex, int actionIndex, int tick) {
        short i;
        for (i = 0; i < animations[resourceIndex].actionFrameCounts[actionIndex]; i++) {
            if (tick < animations[resourceIndex].frameStarts[actionIndex][i]) {
                return (short)(i - 1);
            }
        }
        return (short)(i - 1);
    }

    /**
     * Replaces the viewport that applyClip and drawFrame intersect against.
     */
    static void setClip(int a, int b, int c, int d) {
        typeKeys[0] = a;
        typeKeys[1] = b;
        typeKeys[2] = c;
        typeKeys[3] = d;
    }

    /**
     * Sets the graphics clip to the part of the rectangle that lies inside the viewport.
     */
    static void applyClip(Graphics g, int x, int y, int w, int h) {
        intersectClip(g, x, y, w, h, typeKeys[0], typeKeys[1], typeKeys[2], typeKeys[3]);
    }

    /**
     * Sets g's clip to the overlap of the two rectangles. The test compares twice the distance
     * between centres with the summed sizes on each axis (shift binds looser than minus, so the
     * shift doubles x1 - x2). For x1 0, w1 10 and x2 5, w2 10, |-10| is below 20, so they overlap.
     * The left edge is x2 = 5 and the width is w1 - (x2 - x1) = 5.
     */
    static void intersectClip(Graphics g, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (Math.abs((x1 - x2 << 1) + w1 - w2) < w1 + w2 && Math.abs((y1 - y2 << 1) + h1 - h2) < h1 + h2) {
            int[] clip = {0, 0, 0, 0};
            if (x1 < x2) {
                clip[0] = x2;
                if (x1 + w1 < x2 + w2) {
                    clip[2] = w1 - (x2 - x1);
                } else {
                    clip[2] = w2;
                }
            } else {
                clip[0] = x1;
                if (x1 + w1 < x2 + w2) {
                    clip[2] = w1;
                } else {
                    clip[2] = w2 - (x1 - x2);
                }
            }
            if (y1 < y2) {
                clip[1] = y2;
                if (y1 + h1 < y2 + h2) {
                    clip[3] = h1 - (y2 - y1);
                } else {
                    clip[3] = h2;
                }
            } else {
                clip[1] = y1;
                if (y1 + h1 < y2 + h2) {
                    clip[3] = h1;
                } else {
                    clip[3] = h2 - (y1 - y2);
                }
            }
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
        } else {
            g.setClip(0, 0, 0, 0);
        }
    }

    /**
     * Draws one frame: each part's image is offset so the region starting at partX, partY lands at
     * the part's screen position. The clip is first set to that position with the part's partFlags
     * and partAlphas as width and height, intersected with the viewport, so only that region of
     * the image shows. The clip is left as set by the last drawn part.
     */
    public void drawFrame(Graphics g, int screenX, int screenY, int resourceIndex, int actionIndex, int frameIndex) {
        // An out-of-range frame is logged, with a 1-based frame number, and frame 0 is drawn
        // instead.
        if (frameIndex >= animations[resourceIndex].actionFrameCounts[actionIndex]) {
            System.out.println("Action Frame Overflow:");
            System.out.println(new StringBuffer().append("type: ").append(getTypeName(resourceTypes[resourceIndex])).toString());
            System.out.println(new StringBuffer().append("action: ").append(animations[resourceIndex].actionIds[actionIndex]).toString());
            System.out.println(new StringBuffer().append("frame state: ").append(frameIndex + 1).append("/").append(animations[resourceIndex].actionFrameCounts[actionIndex]).toString());
            frameIndex = 0;
        }
        currentFrame = animations[resourceIndex].frameIndices[actionIndex][frameIndex];
        int partCount = animations[resourceIndex].partCounts[currentFrame];
        for (int i = 0; i < partCount; i++) {
            currentPart = animations[resourceIndex].partIndices[currentFrame][i];
            // A part's partTypes value picks an entry in the animation's stringIndices, which
            // picks the image; parts whose image did not load are skipped.
            if (images[animations[resourceIndex].stringIndices[animations[resourceIndex].partTypes[currentPart]]] != null) {
                intersectClip(g,
                    screenX + animations[resourceIndex].frameOffsetX[currentFrame] + animations[resourceIndex].partOffsetX[currentFrame][i],
                    screenY + animations[resourceIndex].frameOffsetY[currentFrame] + animations[resourceIndex].partOffsetY[currentFrame][i],
                    animations[resourceIndex].partFlags[currentPart],
                    animations[resourceIndex].partAlphas[currentPart],
                    typeKeys[0], typeKeys[1], typeKeys[2], typeKeys[3]);
                g.drawImage(images[animations[resourceIndex].stringIndices[animations[resourceIndex].partTypes[currentPart]]],
                    screenX + animations[resourceIndex].frameOffsetX[currentFrame] + animations[resourceIndex].partOffsetX[currentFrame][i] - animations[resourceIndex].partX[currentPart],
                    screenY + animations[resourceIndex].frameOffsetY[currentFrame] + animations[resourceIndex].partOffsetY[currentFrame][i] - animations[resourceIndex].partY[currentPart],
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Non-static so that readData can use the outer class's dataStream and addString while a file
     * is being loaded.
     */
    private final class AnimationData {
        private byte stringRefCount;
        /**
         * Maps this animation's image references to indices in the outer name table; partTypes
         * values index this array.
         */
        private int[] stringIndices;
        private short partCount;
        private byte[] partTypes;
        private short[] partX;
        private short[] partY;
        private short[] partFlags;
        private short[] partAlphas;
        private short frameRecordCount;
        private byte[] frameOffsetX;
        private byte[] frameOffsetY;
        private byte[] partCounts;
        private byte[][] partIndices;
        private byte[][] partOffsetX;
        private byte[][] partOffsetY;
        private byte[][] partDeltaX;
        private byte[] partSubCounts;
        private byte[][] subPartIds;
        private short[][] subPartX;
        private short[][] subPartY;
        private short[][] subPartW;
        private short[][] subPartH;
        /**
         * Holds the number of action records, which is the length of actionIds, actionFrameCounts,
         * frameStarts and frameIndices.
         */
        private int frameCount;
        private short[] actionIds;
        private short[] actionFrameCounts;
        /**
         * For each action, the tick at which each of its frames starts; getFrameAt expects these
         * in ascending order.
         */
        private short[][] frameStarts;
        /**
         * For each action, the frame record that each of its frames uses; the box getters and
         * drawFrame index the per-record arrays with it.
         */
        private short[][] frameIndices;

        private AnimationData() {
        }

        /**
         * Reads one file body in a fixed order: image names, part records, frame records, then
         * actions. Each count comes right before its records, so the order of reads must match the
         * file exactly. Any read failure throws, and the load loops swallow it, leaving the arrays
         * read so far.
         */
        private void readData() throws Exception {
            stringRefCount = dataStream.readByte();
            stringIndices = new int[stringRefCount];
            for (int i = 0; i < stringRefCount; i++) {
                // Each name's length is the short read from the stream minus 3; the name is added
                // to the shared table at once, so stringIndices holds table indices rather than
                // local ones.
                stringIndices[i] = addString(readString(dataStream.readShort() - 3));
            }

            // The part count is read unsigned, so up to 255 parts are possible. Their fields are
            // also read unsigned, into shorts.
            partCount = (short)dataStream.readUnsignedByte();
            partTypes = new byte[partCount];
            partX = new short[partCount];
            partY = new short[partCount];
            partFlags = new short[partCount];
            partAlphas = new short[partCount];
            for (int i = 0; i < partCount; i++) {
                partTypes[i] = dataStream.readByte();
                partX[i] = (short)dataStream.readUnsignedByte();
                partY[i] = (short)dataStream.readUnsignedByte();
                partFlags[i] = (short)dataStream.readUnsignedByte();
                partAlphas[i] = (short)dataStream.readUnsignedByte();
            }

            frameRecordCount = dataStream.readShort();
            frameOffsetX = new byte[frameRecordCount];
            frameOffsetY = new byte[frameRecordCount];
            partSubCounts = new byte[frameRecordCount];
            subPartIds = new byte[frameRecordCount][];
            subPartX = new short[frameRecordCount][];
            subPartY = new short[frameRecordCount][];
            subPartW = new short[frameRecordCount][];
            subPartH = new short[frameRecordCount][];
            partCounts = new byte[frameRecordCount];
            partIndices = new byte[frameRecordCount][];
            partOffsetX = new byte[frameRecordCount][];
            partOffsetY = new byte[frameRecordCount][];
            partDeltaX = new byte[frameRecordCount][];
            for (int i = 0; i < frameRecordCount; i++) {
                frameOffsetX[i] = dataStream.readByte();
                frameOffsetY[i] = dataStream.readByte();
                partSubCounts[i] = dataStream.readByte();

                // Frames with no sub-parts leave the sub-part arrays null, and getBoxIndex
                // checks the count before it indexes them.
                if (partSubCounts[i] > 0) {
                    subPartIds[i] = new byte[partSubCounts[i]];
                    subPartX[i] = new short[partSubCounts[i]];
                    subPartY[i] = new short[partSubCounts[i]];
                    subPartW[i] = new short[partSubCounts[i]];
                    subPartH[i] = new short[partSubCounts[i]];
                    for (int j = 0; j < partSubCounts[i]; j++) {
                        subPartIds[i][j] = dataStream.readByte();
                        subPartX[i][j] = (short)dataStream.readUnsignedByte();
                        subPartY[i][j] = (short)dataStream.readUnsignedByte();
                        subPartW[i][j] = (short)dataStream.readUnsignedByte();
                        subPartH[i][j] = (short)dataStream.readUnsignedByte();
                    }
                }

                // Unlike sub-parts, the part arrays are always created, even with a count of zero,
                // so drawFrame can loop over every frame record.
                partCounts[i] = dataStream.readByte();
                partIndices[i] = new byte[partCounts[i]];
                partOffsetX[i] = new byte[partCounts[i]];
                partOffsetY[i] = new byte[partCounts[i]];
                partDeltaX[i] = new byte[partCounts[i]];
                for (int j = 0; j < partCounts[i]; j++) {
                    partIndices[i][j] = dataStream.readByte();
                    partOffsetX[i][j] = dataStream.readByte();
                    partOffsetY[i][j] = dataStream.readByte();
                    partDeltaX[i][j] = dataStream.readByte();
                }
            }

            // The action count is read as a signed byte, so values above 127 read as negative and
            // the array allocation throws.
            frameCount = dataStream.readByte();
            actionIds = new short[frameCount];
            actionFrameCounts = new short[frameCount];
            frameStarts = new short[frameCount][];
            frameIndices = new short[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                actionIds[i] = dataStream.readShort();
                actionFrameCounts[i] = dataStream.readShort();
                frameStarts[i] = new short[actionFrameCounts[i]];
                frameIndices[i] = new short[actionFrameCounts[i]];
                for (int j = 0; j < actionFrameCounts[i]; j++) {
                    frameStarts[i][j] = dataStream.readShort();
                    frameIndices[i][j] = dataStream.readShort();
                }
            }
        }
    }
}
