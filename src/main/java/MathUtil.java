/**
 * Fixed-point maths with 8 fractional bits: 256 is 1.0. Angles are degrees << 8.
 */
public final class MathUtil {
    private MathUtil() {
    }

    public static int toWhole(int f) {
        return f >> 8;
    }

    // (a * b) >> 8: the product of two fixed-point numbers.
    public static int scale(int a, int b) {
        return (a * b) >> 8;
    }

    // a / b as a fixed-point number, rounded to the nearest.
    public static int divRound(int a, int b) {
        return (int) Math.floor(a * 256.0 / b + 0.5);
    }

    public static int sqrtOf(int f) {
        return (int) Math.sqrt(f * 256.0);
    }

    // Sine of an angle in degrees << 8, from -256 to 256.
    public static int sin(int a) {
        return (int) Math.floor(Math.sin(Math.toRadians(a / 256.0)) * 256 + 0.5);
    }

    public static int cos(int a) {
        return (int) Math.floor(Math.cos(Math.toRadians(a / 256.0)) * 256 + 0.5);
    }

    /**
     * The angle of the point (x, y) seen from the origin, in degrees << 8, from -180 to 180 degrees.
     * CLDC has no arctangent, so the angle whose tangent matches is found by halving.
     */
    public static int atan2(int y, int x) {
        if (x == 0 && y == 0)
            return 0;
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        double ratio = Math.min(ax, ay) / Math.max(ax, ay);
        double lo = 0;
        double hi = 45;
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) / 2;
            if (Math.tan(Math.toRadians(mid)) < ratio)
                lo = mid;
            else
                hi = mid;
        }
        double deg = ay > ax ? 90 - lo : lo;
        if (x < 0)
            deg = 180 - deg;
        if (y < 0)
            deg = -deg;
        return (int) Math.floor(deg * 256 + 0.5);
    }
}
