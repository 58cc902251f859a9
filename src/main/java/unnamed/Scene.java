/*
 * Base type for a screen or phase of the program: subclasses must supply isDone, update and
 * render, may override the start, key, focus and end hooks, and activate and deactivate set the
 * active flag.
 */
package unnamed;

import javax.microedition.a.e;

public abstract class Scene {
    public boolean active = false;

    public abstract boolean isDone();
    public void onStart()
    { //to be overriden
    }

    public void processKeys()
    { //to be overriden
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public void onFocusChanged(boolean focused) {
    }

    public void onEnd()
    { //to be overriden
    }

    public abstract void update();
    public abstract void render(e g);
}
