package com.lorranix.android.receivers;

import java.util.Observable;

/**
 * The one hub that passes notification data to the screens observing it (AppActivity, which
 * re-brands the app with the text code it receives).
 */
public class NotificationHub extends Observable {

    private static NotificationHub instance;

    public static synchronized NotificationHub getInstance() {
        if (instance == null) {
            instance = new NotificationHub();
        }
        return instance;
    }

    /**
     * Every call reaches the observers: the hub marks itself changed first.
     */
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}
