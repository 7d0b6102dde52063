/*
 * Holds one static list of listeners and hands each ComponentEvent to them in the order they
 * registered.
 */
package com.calbetra.agileplugin.component;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentEventHandler {
    public interface IEventHandler {
         void onEvent(ComponentEvent event);
    }

    /**
     * Dispatch iterates a snapshot of this list, so handlers added or removed during a dispatch
     * take effect from the next event.
     */
    private static final List<IEventHandler> sEventHandlers = new CopyOnWriteArrayList<>();

    public static void addEventHandler(IEventHandler eventHandler) {
        if(eventHandler == null) {
            return;
        }
        // The lock keeps the contains check and the add together, so two threads cannot register
        // the same handler twice.
        synchronized (sEventHandlers) {
            if(!sEventHandlers.contains(eventHandler)) {
                sEventHandlers.add(eventHandler);
            }
        }
    }

    public static void removeEventHandler(IEventHandler eventHandler) {
        if(eventHandler == null) {
            return;
        }
        synchronized (sEventHandlers) {
            sEventHandlers.remove(eventHandler);
        }
    }

    public static void dispatchEvent(ComponentEvent event) {
        // An exception from any handler is logged and ends this pass, so handlers after it do not
        // receive that event.
        try {
            for (IEventHandler handler : sEventHandlers) {
                handler.onEvent(event);
            }
        } catch (Exception e) {
            Log.e("APlugin[Event]", "dispatch event error: ", e);
        }
    }
}
