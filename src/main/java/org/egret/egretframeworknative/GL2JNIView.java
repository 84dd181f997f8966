/*
 * Every renderer call that comes from UI-thread input is wrapped in queueEvent, so it runs on the
 * GL thread. Event values are copied into final locals first, because Android may recycle a
 * MotionEvent once the handler returns. Key callbacks run synchronously on the UI thread, before
 * the renderer sees the key. The constructor sets the static instance to the newest view.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.egret.runtime.keyevent.KeyEventCallback;
import org.egret.runtime.keyevent.KeyEventSource;

/**
 * The game's GL view: an EGL 2 surface drawn by MyRenderer. Touches, the back and menu keys,
 * pause and resume go to the renderer on the GL thread; every key pressed on the view also goes
 * to the registered key callbacks.
 */
public class GL2JNIView extends GLSurfaceView implements KeyEventSource {

    /**
     * Points to the most recently constructed view. EgretRuntime.destroy resets it to null only if
     * it still points at that runtime's view.
     */
    public static GL2JNIView instance;

    private MyRenderer renderer;

    /**
     * Registered callbacks, kept in registration order without duplicates.
     */
    private ArrayList<KeyEventCallback> keyEventCallbacks = new ArrayList<KeyEventCallback>();

    public GL2JNIView(Context context) {
        super(context);
        // GLSurfaceView requires this before setRenderer. It asks for an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);
        renderer = new MyRenderer();
        setRenderer(renderer);
        // MyRenderer asks for each next frame itself.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Lets the view take focus in touch mode, so it receives key events once EgretRuntime
        // requests focus.
        setFocusableInTouchMode(true);
        instance = this;
    }

    public MyRenderer getRenderer() {
        return renderer;
    }

    /** Reloads the game's entry in the engine. */
    public void reload() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.reloadGame();
            }
        });
    }

    @Override
    public void register(KeyEventCallback callback) {
        // Registering the same callback a second time has no effect.
        if (!keyEventCallbacks.contains(callback)) {
            keyEventCallbacks.add(callback);
        }
    }

    private void notifyKeyEvent(int keyCode, int action) {
        // Iterates over a copy, so a callback that registers another during notification does not
        // end the loop with a ConcurrentModificationException.
        for (KeyEventCallback callback : new ArrayList<KeyEventCallback>(keyEventCallbacks)) {
            callback.onKeyEvent(keyCode, action);
        }
    }

    @Override
    public void onPause() {
        // The pause is queued before super.onPause pauses the GL thread. onResume works the other
        // way round: it resumes the thread first, then queues handleOnResume.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.handleOnPause();
            }
        });
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.handleOnResume();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called directly on the UI thread, not queued, with the new size in pixels.
        renderer.setSurfaceSize(w, h);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Callbacks see every key-down, back and menu included, before the renderer does.
        notifyKeyEvent(keyCode, event.getAction());
        // Back and menu are consumed by returning true, so default key handling is skipped for
        // their key-down.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.handleReturnOrMenuKeyDown(keyCode);
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-ups go only to the callbacks. The renderer gets no key-up event.
        notifyKeyEvent(keyCode, event.getAction());
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All pointers are copied, because move and cancel report every pointer. Down and up
        // report only the pointer at the action index.
        final int count = event.getPointerCount();
        final int[] ids = new int[count];
        final float[] xs = new float[count];
        final float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        // For ACTION_DOWN and ACTION_UP the action index is 0. Example: with two fingers down,
        // lifting the second gives ACTION_POINTER_UP with index 1, so touchesEnd gets that
        // finger's id and position.
        final int index = event.getActionIndex();
        final int id = event.getPointerId(index);
        final float x = event.getX(index);
        final float y = event.getY(index);

        // Other actions, such as hover or outside, are not forwarded. True is still returned, so
        // the view keeps receiving the gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.touchesBegin(id, x, y);
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.touchesMove(ids, xs, ys);
                    }
                });
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.touchesEnd(id, x, y);
                    }
                });
                break;
            case MotionEvent.ACTION_CANCEL:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.touchesCancel(ids, xs, ys);
                    }
                });
                break;
        }
        return true;
    }
}
