package com.velvevik.acl.ui;

import com.velvevik.acl.AExceptionHandler;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APlatformUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Event queue that remaps Cmd+X/C/V/A to Ctrl on Mac and passes uncaught
 * exceptions to registered handlers or the log.
 */
public class OrbitUIEventQueue extends EventQueue {
    protected static boolean isMac = APlatformUtil.isMacPlatform();
    protected static Set<Integer> RemapCmdToCtlOnMac = null;

    protected HashMap<Class<? extends Throwable>, AExceptionHandler> mExceptionHandlers =
            new HashMap<>();

    @Override
    protected void dispatchEvent(AWTEvent event) {
        if (isMac && event instanceof KeyEvent) {
            // The set is built once, on the first key event dispatched on a Mac.
            if (RemapCmdToCtlOnMac == null) {
                int[] chars = {
                        KeyEvent.VK_X,
                        KeyEvent.VK_C,
                        KeyEvent.VK_V,
                        KeyEvent.VK_A,
                };
                RemapCmdToCtlOnMac = Arrays.stream(chars).boxed().collect(Collectors.toSet());
            }

            KeyEvent ke = (KeyEvent) event;
            // The modifier test is exact equality, so Cmd combined with another modifier (e.g.
            // Shift) is passed through unchanged.
            if (RemapCmdToCtlOnMac.contains(ke.getKeyCode())
                    && ke.getModifiersEx() == KeyEvent.META_DOWN_MASK
                    && ke.getSource() instanceof Component) {
                // The original event is consumed and a Ctrl copy is dispatched instead. Key code,
                // char, time and location are kept.
                ke.consume();
                    final int newModifiers = KeyEvent.CTRL_DOWN_MASK;
                    event = new KeyEvent((Component)ke.getSource(),
                            ke.getID(), ke.getWhen(), newModifiers,
                            ke.getKeyCode(), ke.getKeyChar(), ke.getKeyLocation());
            }
        }

        try {
            super.dispatchEvent(event);
        } catch (Throwable t) {
            boolean handled = false;
            // Lookup is by exact class, so a handler registered for a superclass does not catch
            // its subclasses.
            AExceptionHandler eh = mExceptionHandlers.get(t.getClass());
            if (eh != null) {
                handled = eh.handle(t);
            }
            // Throwables that have no handler, or that the handler does not handle, are logged and
            // not rethrown, so the event thread keeps running.
            if (!handled) {
                ALog.logError(t, "Unexpected %s: %s",
                        t.getClass().getSimpleName(), t.getMessage());                
            }
        }
    }

    /**
     * Register an exception handler for a particular type of exception.
     * If an uncaught exception of the specified type occurs, the handler's {@link AExceptionHandler#handle(Throwable)}
     * method will be called. If the exception is not handled, it will be added to the main log.
     * @param c the class of the exception to be handled
     * @param eh the exception handler
     * @return the previously installed exception handler, or null if none
     */
    public AExceptionHandler addExceptionHandler(Class<? extends Throwable> c, AExceptionHandler eh)  {
        // An existing handler for the same class is replaced.
        return mExceptionHandlers.put(c, eh);
    }

    /**
     * Removes an exception handler for a particular type of exception.
     * @param c the class of the exception to be handled
     * @return the previously installed exception handler, or null if none
     */
    public AExceptionHandler removeExceptionHandler(Class<? extends Throwable> c) {
        return mExceptionHandlers.remove(c);
    }
}
