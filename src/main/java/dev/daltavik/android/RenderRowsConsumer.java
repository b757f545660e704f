/*
 * Captures a profile, render, activity, title and completion callback. A later single-argument
 * call forwards them, together with the argument as a Profile.Render, to GameSettings.renderRows.
 */
package dev.daltavik.android;

import java.util.function.Consumer;

public final class RenderRowsConsumer implements Consumer {

    public final Profile profile;
    public final Profile.Render render;
    public final MainActivity activity;
    public final String title;
    public final Runnable onDone;

    public RenderRowsConsumer(
            Profile profile,
            Profile.Render render,
            MainActivity activity,
            String title,
            Runnable onDone
    ) {
        this.profile = profile;
        this.render = render;
        this.activity = activity;
        this.title = title;
        this.onDone = onDone;
    }

    @Override
    public final void accept(Object argument) {
        // The raw argument is cast, so anything other than a Profile.Render throws
        // ClassCastException.
        GameSettings.renderRows(profile, render, activity, title, onDone, (Profile.Render) argument);
    }

}
