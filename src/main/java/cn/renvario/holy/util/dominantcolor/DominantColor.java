package cn.renvario.holy.util.dominantcolor;

/**
 * One colour cluster of a picture: its mean colour and its share of the pixels (0..1).
 */
public class DominantColor {
    public int color;
    public float percentage;

    public DominantColor(int color, float percentage) {
        this.color = color;
        this.percentage = percentage;
    }
}
