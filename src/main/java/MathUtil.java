/**
 * CLDC 1.1's Math has no atan; this one is built from what it has.
 */
public class MathUtil {

    static final double SQRT3 = 1.7320508075688772;

    /**
     * Arc tangent in (-pi/2, pi/2). The argument is folded into [0, 2 - sqrt(3)] by
     * atan(-x) = -atan(x), atan(x) = pi/2 - atan(1/x) and atan(x) = pi/6 + atan((x*sqrt(3) - 1) / (sqrt(3) + x)),
     * where the Taylor series converges fast.
     */
    public static double atan(double x) {
        boolean negative = x < 0.0;
        if (negative)
            x = -x;
        boolean inverted = x > 1.0;
        if (inverted)
            x = 1.0 / x;
        boolean shifted = x > 2.0 - SQRT3;
        if (shifted)
            x = (x * SQRT3 - 1.0) / (SQRT3 + x);
        double square = x * x;
        double term = x;
        double sum = 0.0;
        for (int n = 1; n < 30; n += 2) {
            sum += term / n;
            term = -term * square;
        }
        if (shifted)
            sum += Math.PI / 6.0;
        if (inverted)
            sum = Math.PI / 2.0 - sum;
        return negative ? -sum : sum;
    }
}
