package beldetia.common.util;

/**
 * Float vector arithmetic on vectors addressed by int handles. Handles live in a per-thread ring
 * of slots, so they are meant for short calculations only.
 */
public final class GeomCalc {
    private static final int SLOTS = 4096;

    /**
     * Each thread has its own pool, so a handle means something only on the thread that created
     * it.
     */
    private static final ThreadLocal<float[][]> POOL = ThreadLocal.withInitial(() -> new float[SLOTS][3]);
    private static final ThreadLocal<int[]> NEXT = ThreadLocal.withInitial(() -> new int[1]);

    private GeomCalc() {
    }

    private static float[] v(int h) {
        return POOL.get()[h];
    }

    public static int newVector(float x, float y, float z) {
        int[] n = NEXT.get();
        int h = n[0];
        // Handles wrap after 4096 vectors. A handle kept across 4096 further newVector calls on
        // the same thread points to a reused slot.
        n[0] = (h + 1) % SLOTS;
        float[] a = v(h);
        a[0] = x;
        a[1] = y;
        a[2] = z;
        return h;
    }

    public static float dot(int a, int b) {
        float[] u = v(a), w = v(b);
        return u[0] * w[0] + u[1] * w[1] + u[2] * w[2];
    }

    /** Multiplies vector a by s in place. */
    public static void scale(int a, float s) {
        float[] u = v(a);
        u[0] *= s;
        u[1] *= s;
        u[2] *= s;
    }

    /** Returns a new vector a - b. */
    public static int sub(int a, int b) {
        float[] u = v(a), w = v(b);
        // Uses a new slot and leaves a and b unchanged, unlike scale and increase.
        return newVector(u[0] - w[0], u[1] - w[1], u[2] - w[2]);
    }

    /** Adds vector b to a in place. */
    public static void increase(int a, int b) {
        float[] u = v(a), w = v(b);
        u[0] += w[0];
        u[1] += w[1];
        u[2] += w[2];
    }

    public static float length(int a) {
        return (float) Math.sqrt(dot(a, a));
    }
}
