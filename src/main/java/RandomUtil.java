/*
 * Shared static state: sound and music flags, screen size, a selected index, one shared Random and
 * constant float tables. randomFloat draws from the shared generator, while randomInt builds a new
 * one per call.
 */
import java.util.Random;

public class RandomUtil {

    public static boolean soundOn = true;

    public static boolean musicOn = true;
    /**
     * Zero until assigned. The int and float sizes are separate fields, and nothing here keeps
     * them in step.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;
    static float screenWidthF = 0.0f;
    static float screenHeightF = 0.0f;
    public static Random random = new Random();

    public static int selectedIndex = 0;


    /**
     * Has 38 entries, the same count as yOffsets.
     */
    public static final float[] xOffsets = {-0.954F, -0.869F, -0.704F, -0.579F, -0.444F, -0.459F, -0.549F, -0.309F,
            -0.199F, -0.199F, -0.309F, -0.185F, -0.029F, 0.145F, 0.145F, -0.029F, -0.029F, 0.339F, 0.294F, 0.379F,
            0.279F, 0.324F, 0.624F, 0.549F, 0.549F, 0.549F, 0.679F, 0.679F, 0.679F, 0.879F, 0.944F, 0.944F, 0.944F,
            0.879F, 0.879F, 0.909F, 0.059F, 0.914F};

    public static final float[] yOffsets = {-0.374F, -0.374F, -0.32F, -0.284F, -0.249F, -0.439F, -0.439F, -0.269F,
            -0.269F, -0.349F, -0.349F, -0.484F, -0.219F, -0.219F, -0.344F, -0.344F, -0.464F, -0.289F, -0.374F, -0.374F,
            -0.474F, -0.474F, -0.135F, -0.229F, -0.329F, -0.434F, -0.434F, -0.329F, -0.229F, -0.209F, -0.209F, -0.264F,
            -0.329F, -0.329F, -0.264F, -0.409F, -0.125F, -0.14F};

    /**
     * angles and angleDeltas have 4 entries each; tiltValues and tiltDeltas have 3 each.
     */
    public static final float[] angles = {-0.694F, -0.314F, 0.129F, 0.409F};

    public static final float[] angleDeltas = {-0.459F, -0.484F, -0.479F, -0.479F};

    public static final float[] tiltValues = {0.549F, 0.674F, -0.654F};

    public static final float[] tiltDeltas = {-0.549F, -0.534F, -0.539F};


    public static final float[][] sizeSteps = {{0.03F, 0.065F, 0.065F}, {0.015F, 0.05F, 0.04F}};

    /**
     * Two rows of 7 values each, matching the shape of curveWeights.
     */
    public static final float[][] curvePoints = {{-0.904F, -0.599F, -0.254F, 0.05F, 0.344F, 0.609F, 0.914F},
            {-0.385F, -0.389F, -0.349F, -0.269F, -0.379F, -0.269F, -0.254F}};

    public static final float[][] curveWeights = {{0.085F, 0.174F, 0.135F, 0.169F, 0.11F, 0.169F, 0.09F},
            {0.059F, 0.135F, 0.14F, 0.239F, 0.13F, 0.239F, 0.169F}};

    public static final float[][] wavePoints = {{-0.909F, -0.534F, -0.03F, 0.159F, 0.734F}, {-0.269F, -0.164F, -0.015F, -0.015F, -0.01F}};

    public static final float[] startOffsets = {-0.954F, -0.889F, -0.399F, -0.195F};

    public static final float[] endOffsets = {-0.169F, -0.2F, -0.364F, -0.095F};



    /**
     * Uniform in [min, max), since nextFloat gives a value in [0, 1).
     */
    public static float randomFloat(float min, float max) {
        // With min 2, max 5 and nextFloat 0.5, this gives 0.5 * 3 + 2 = 3.5.
        return (random.nextFloat() * (max - min)) + min;
    }


    // Inclusive range; uses a fresh generator rather than the shared one.
    public static int randomInt(int min, int max) {

        // With min 1, max 6, nextInt(6) yields 0 to 5, and adding 1 gives 1 to 6. If max is below
        // min, the bound is zero or less and nextInt throws IllegalArgumentException.
        return new Random().nextInt((max - min) + 1) + min;
    }
}
