/*
 * The constructor centres both sets on their centroids and builds the cross-covariance matrix S.
 * From S it forms Horn's symmetric 4x4 matrix, takes the eigenvector of its largest eigenvalue as
 * a unit quaternion, and turns that quaternion into a rotation matrix. apply and rms then reuse
 * the centroids and the rotation. The lists must pair the points by index.
 */
package beldetia.marvin.modelling.struc;

import java.util.List;

/**
 * Optimal rigid superposition of point sets (Horn's quaternion method): the rotation and
 * translation that move the "moving" points onto the "fixed" ones with least squares.
 */
public class Superposition {

    /**
     * Rotation matrix, applied to points after the moving centroid is subtracted.
     */
    private final double[][] rot = new double[3][3];
    private final double[] cm = new double[3];
    private final double[] cf = new double[3];

    /** Fits moving.get(i) onto fixed.get(i). */
    public Superposition(List<double[]> fixed, List<double[]> moving) {
        // Empty lists skip both loops, leaving the centroids and S at zero; the eigen step then
        // returns (1,0,0,0), which gives the identity rotation.
        int n = fixed.size();
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                // Dividing each term by n builds the mean directly.
                cf[k] += fixed.get(i)[k] / n;
                cm[k] += moving.get(i)[k] / n;
            }
        }
        double[][] s = new double[3][3];
        for (int i = 0; i < n; i++) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    // S[a][b] sums the centred moving coordinate a times the centred fixed
                    // coordinate b.
                    s[a][b] += (moving.get(i)[a] - cm[a]) * (fixed.get(i)[b] - cf[b]);
                }
            }
        }
        double[][] nm = {
            {s[0][0] + s[1][1] + s[2][2], s[1][2] - s[2][1], s[2][0] - s[0][2], s[0][1] - s[1][0]},
            {s[1][2] - s[2][1], s[0][0] - s[1][1] - s[2][2], s[0][1] + s[1][0], s[2][0] + s[0][2]},
            {s[2][0] - s[0][2], s[0][1] + s[1][0], -s[0][0] + s[1][1] - s[2][2], s[1][2] + s[2][1]},
            {s[0][1] - s[1][0], s[2][0] + s[0][2], s[1][2] + s[2][1], -s[0][0] - s[1][1] + s[2][2]}};
        // This eigenvector maximises the summed dot products of the rotated moving points with the
        // fixed points, which minimises the squared distances.
        double[] q = largestEigenvector(nm);
        double w = q[0], x = q[1], y = q[2], z = q[3];
        // Quaternion to matrix. The Jacobi rotations keep the eigenvectors at unit length, so the
        // matrix is orthonormal.
        rot[0][0] = w * w + x * x - y * y - z * z;
        rot[0][1] = 2 * (x * y - w * z);
        rot[0][2] = 2 * (x * z + w * y);
        rot[1][0] = 2 * (x * y + w * z);
        rot[1][1] = w * w - x * x + y * y - z * z;
        rot[1][2] = 2 * (y * z - w * x);
        rot[2][0] = 2 * (x * z - w * y);
        rot[2][1] = 2 * (y * z + w * x);
        rot[2][2] = w * w - x * x - y * y + z * z;
    }

    /** The moved position of a point of the moving set. */
    public double[] apply(double[] p) {
        // The order matters: move the moving centroid to the origin, rotate, then shift onto the
        // fixed centroid.
        double[] d = {p[0] - cm[0], p[1] - cm[1], p[2] - cm[2]};
        double[] r = new double[3];
        for (int a = 0; a < 3; a++) {
            r[a] = rot[a][0] * d[0] + rot[a][1] * d[1] + rot[a][2] * d[2] + cf[a];
        }
        return r;
    }

    /** RMS distance of the point sets after superposition; infinite for empty sets. */
    public static double rms(List<double[]> fixed, List<double[]> moving) {
        if (fixed.isEmpty()) {
            return Double.POSITIVE_INFINITY;
        }
        Superposition s = new Superposition(fixed, moving);
        double sum = 0;
        for (int i = 0; i < fixed.size(); i++) {
            double[] m = s.apply(moving.get(i));
            for (int k = 0; k < 3; k++) {
                double d = m[k] - fixed.get(i)[k];
                sum += d * d;
            }
        }
        // For example, two points left 1 and 3 apart along x give sqrt((1 + 9) / 2), about 2.24.
        return Math.sqrt(sum / fixed.size());
    }

    /** Jacobi eigenvalue iteration of a symmetric 4x4 matrix; unit eigenvector of the largest. */
    private static double[] largestEigenvector(double[][] a) {
        int n = 4;
        double[][] v = new double[n][n];
        for (int i = 0; i < n; i++) {
            v[i][i] = 1;
        }
        // At most 50 sweeps; off is the squared size of the upper triangle, and the loop stops
        // once the matrix is diagonal enough.
        for (int sweep = 0; sweep < 50; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++) {
                for (int r = p + 1; r < n; r++) {
                    off += a[p][r] * a[p][r];
                }
            }
            if (off < 1e-22) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int r = p + 1; r < n; r++) {
                    // An element that is already zero needs no rotation, and skipping it avoids
                    // dividing by zero in theta.
                    if (Math.abs(a[p][r]) < 1e-300) {
                        continue;
                    }
                    double theta = (a[r][r] - a[p][p]) / (2 * a[p][r]);
                    // t is the smaller root of t^2 + 2 theta t - 1 = 0, which keeps the rotation
                    // within 45 degrees. When theta is 0, signum gives 0, so t is set to 1, a 45
                    // degree turn.
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) {
                        t = 1;
                    }
                    double c = 1 / Math.sqrt(t * t + 1);
                    double s = t * c;
                    // The column update followed by the row update gives J^T A J, which keeps a
                    // symmetric.
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p], akr = a[k][r];
                        a[k][p] = c * akp - s * akr;
                        a[k][r] = s * akp + c * akr;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k], ark = a[r][k];
                        a[p][k] = c * apk - s * ark;
                        a[r][k] = s * apk + c * ark;
                    }
                    // v collects the product of the rotations; its columns become the
                    // eigenvectors.
                    for (int k = 0; k < n; k++) {
                        double vkp = v[k][p], vkr = v[k][r];
                        v[k][p] = c * vkp - s * vkr;
                        v[k][r] = s * vkp + c * vkr;
                    }
                }
            }
        }
        // After convergence the diagonal holds the eigenvalues.
        int best = 0;
        for (int i = 1; i < n; i++) {
            if (a[i][i] > a[best][best]) {
                best = i;
            }
        }
        return new double[] {v[0][best], v[1][best], v[2][best], v[3][best]};
    }
}
