/*
 * Stand-in for the device's graphics class under the name that the code imports: a thin class
 * that hands every call on to MicroEmulator's javax.microedition.lcdui.Graphics.
 */
package javax.microedition.a;

import javax.microedition.lcdui.Graphics;

public final class e {
    private final Graphics g;

    public e(Graphics g) {
        this.g = g;
    }

    public void a(int color) {
        g.setColor(color);
    }

    public void a(int x, int y) {
        g.translate(x, y);
    }

    public int e() {
        return g.getTranslateX();
    }

    public int f() {
        return g.getTranslateY();
    }

    public int c() {
        return g.getClipX();
    }

    public int d() {
        return g.getClipY();
    }

    public int b() {
        return g.getClipWidth();
    }

    public int a() {
        return g.getClipHeight();
    }

    public void e(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public void a(int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public void b(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void c(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void d(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void a(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void a(f image, int x, int y, int anchor) {
        g.drawImage(image.image, x, y, anchor);
    }

    public void a(f image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
