/*
 * Finds a picture's main colours by k-means on RGB. The bitmap is scaled down, count centres are
 * seeded from pixels at even steps, and in each of ROUNDS passes every pixel joins its nearest
 * centre by squared RGB distance, after which each centre with members moves to their mean. The
 * last pass's member counts become the shares, sorted largest first.
 */
package cn.renvario.holy.util.dominantcolor;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The main colours of a picture by k-means over its pixels (scaled down to at most 64x64 first).
 */
public class DominantColors {

    private static final int SIZE = 64;
    private static final int ROUNDS = 10;

    /**
     * count clusters, largest first; a cluster no pixel falls into keeps its seed colour with 0%.
     */
    public static DominantColor[] getDominantColors(Bitmap bitmap, int count) {
        int w = Math.min(SIZE, bitmap.getWidth()), h = Math.min(SIZE, bitmap.getHeight());
        // Each side is capped on its own, so the aspect ratio is not kept (200x100 becomes 64x64);
        // filter false samples without blending colours.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, false);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);

        float[][] centers = new float[count][3];
        for (int k = 0; k < count; k++) { // seeds spread evenly over the pixels
            // The long cast keeps k * length from overflowing; e.g. 4096 pixels and count 4 seed
            // from indexes 0, 1024, 2048 and 3072.
            int p = pixels[(int) ((long) k * pixels.length / count)];
            centers[k] = new float[]{Color.red(p), Color.green(p), Color.blue(p)};
        }
        int[] members = new int[count];
        for (int round = 0; round < ROUNDS; round++) {
            float[][] sums = new float[count][3];
            // Reset every round so the counts left after the loop belong to the final assignment.
            Arrays.fill(members, 0);
            for (int p : pixels) {
                int k = nearest(centers, Color.red(p), Color.green(p), Color.blue(p));
                // Only RGB is summed; alpha plays no part.
                sums[k][0] += Color.red(p);
                sums[k][1] += Color.green(p);
                sums[k][2] += Color.blue(p);
                members[k]++;
            }
            for (int k = 0; k < count; k++) {
                if (members[k] > 0) {
                    for (int c = 0; c < 3; c++) centers[k][c] = sums[k][c] / members[k];
                }
            }
        }
        DominantColor[] colors = new DominantColor[count];
        for (int k = 0; k < count; k++) {
            // Mean channels are truncated to int.
            colors[k] = new DominantColor(Color.rgb((int) centers[k][0], (int) centers[k][1], (int) centers[k][2]),
                    (float) members[k] / pixels.length);
        }
        Arrays.sort(colors, new Comparator<DominantColor>() {
            @Override
            public int compare(DominantColor lhs, DominantColor rhs) {
                // rhs before lhs sorts by share in descending order.
                return Float.compare(rhs.percentage, lhs.percentage);
            }
        });
        return colors;
    }

    private static int nearest(float[][] centers, int r, int g, int b) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int k = 0; k < centers.length; k++) {
            float dr = centers[k][0] - r, dg = centers[k][1] - g, db = centers[k][2] - b;
            float d = dr * dr + dg * dg + db * db;
            // The strict comparison keeps the lowest index on a tie.
            if (d < bestDistance) {
                bestDistance = d;
                best = k;
            }
        }
        return best;
    }
}
