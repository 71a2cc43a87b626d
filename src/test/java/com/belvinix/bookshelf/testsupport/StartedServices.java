package com.belvinix.bookshelf.testsupport;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import com.torvotro.bookshelf.services.AudioPlayService;
import com.torvotro.bookshelf.services.DBBookDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's startService calls, which Robolectric only records: an
 * IntentService handles each intent in a new instance; any other service is created once per
 * Application (as Android keeps it) and gets each intent through onStartCommand.
 */
public final class StartedServices {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApplication;

    private StartedServices() {
    }

    /** Hands every intent started since the last call to its service. */
    @SuppressWarnings("unchecked")
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApplication) {
            services.clear();
            servicesApplication = app;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
                    continue;
                }
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Hands each download request the app started to DBBookDownloadService (which passes it to its
     * executor); every other started service is dropped.
     */
    public static void runDownloads() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && DBBookDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(DBBookDownloadService.class, intent).create().handleIntent();
            }
        }
    }

    /**
     * Ends the audiobook player the test started, as the end of the app's process would: releases
     * AudioPlayService's player and drops the service and its event subscriptions, which would
     * otherwise outlive the test's Application; then ends the test's screen (if any).
     */
    public static void stopAudioPlayer(ActivityController<?> screen) {
        AudioPlayService service = AudioPlayService.Companion.getGService();
        if (service != null && service.getAudioPlayer() != null) {
            service.getAudioPlayer().releasePLayer();
        }
        AudioPlayService.Companion.setGService(null);
        if (service != null && EventBus.getDefault().isRegistered(service)) {
            EventBus.getDefault().unregister(service);
        }
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }
}
