/*
 * Stand-in support for runs and tests: under Robolectric a TabActivity's tabs (UINavi) stay
 * empty, because its TabHost shadow only records the tab specs and never starts the activity a
 * tab names. This shadow does what the platform's TabHost and LocalActivityManager do: the first
 * tab added and each tab switched to has its activity created, started and resumed (embedded, not
 * given a window of its own) and shown in the layout's tab content frame; the tab left is paused.
 * Its views can be found by id from the tab activity, so a run can tap them.
 */
package com.jalsafen.stub;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(TabHost.class)
public class ShadowEmbeddingTabHost extends ShadowTabHost {
    /**
     * The TabHost this shadow belongs to, used to find the tab content frame.
     */
    @RealObject
    private TabHost host;
    /**
     * Specs in the order they were added, so setCurrentTab's index picks the matching spec.
     */
    private final List<TabHost.TabSpec> specs = new ArrayList<>();
    /**
     * One controller per tag, created on first show and then kept, so returning to a tab resumes
     * the same activity instead of building a new one.
     */
    private final Map<String, ActivityController<? extends Activity>> embedded = new HashMap<>();
    /**
     * Tag of the tab on screen; null until the first activity tab is shown.
     */
    private String shown;

    @Override
    @Implementation
    public void addTab(TabHost.TabSpec tabSpec) {
        super.addTab(tabSpec);
        specs.add(tabSpec);
        // The first tab is shown as soon as it is added, since tab 0 is current by default.
        if (specs.size() == 1) {
            show(tabSpec);
        }
    }

    @Override
    @Implementation
    public void setCurrentTab(int index) {
        super.setCurrentTab(index);
        // An out-of-range index does nothing beyond the superclass call.
        if (index >= 0 && index < specs.size()) {
            show(specs.get(index));
        }
    }

    @Override
    @Implementation
    public void setCurrentTabByTag(String tag) {
        super.setCurrentTabByTag(tag);
        // An unknown tag gives no spec and changes nothing.
        TabHost.TabSpec spec = getSpecByTag(tag);
        if (spec != null) {
            show(spec);
        }
    }

    /** The shown tab's view: its activity's window content. */
    @Override
    @Implementation
    public View getCurrentView() {
        Activity a = shown == null ? null : activityOf(shown);
        // Falls back to the superclass view until an activity tab has been shown.
        return a != null ? a.getWindow().getDecorView() : super.getCurrentView();
    }

    /** The embedded activity of a tab that has been shown, else null. */
    public Activity activityOf(String tag) {
        ActivityController<? extends Activity> c = embedded.get(tag);
        return c == null ? null : c.get();
    }

    private void show(TabHost.TabSpec spec) {
        String tag = spec.getTag();
        Intent intent = Shadows.shadowOf(spec).getContentAsIntent();
        // Tabs whose content is not an activity intent are left to the superclass, and showing the
        // current tab again neither pauses nor resumes it.
        if (intent == null || intent.getComponent() == null || tag.equals(shown)) {
            return;
        }
        // The tab being left is paused before the new one resumes; it is never stopped.
        if (shown != null && embedded.containsKey(shown)) {
            embedded.get(shown).pause();
        }
        ActivityController<? extends Activity> c = embedded.get(tag);
        if (c == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                // A new tab activity runs through create, start, postCreate and resume, with the
                // tab's intent.
                c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
            } catch (ClassNotFoundException e) {
                // A class name that cannot be loaded ends the run with IllegalStateException.
                throw new IllegalStateException("tab activity not in the build: " + intent, e);
            }
            embedded.put(tag, c);
        } else {
            c.resume();
        }
        shown = tag;
        View content = null;
        // With no hosting Activity, or no tabcontent ViewGroup, the activity still runs but
        // nothing is placed in the layout.
        if (host.getContext() instanceof Activity) {
            content = ((Activity) host.getContext()).findViewById(android.R.id.tabcontent);
        }
        if (content instanceof ViewGroup) {
            ViewGroup frame = (ViewGroup) content;
            // Only the shown tab's window content stays in the frame.
            frame.removeAllViews();
            View decor = c.get().getWindow().getDecorView();
            // Not a root namespace here, so that the start driver finds the tab's views by id
            // through the window it looks at (the tab activity's).
            decor.setIsRootNamespace(false);
            // addView throws if the view still has a parent, which happens when a tab is shown
            // again.
            if (decor.getParent() instanceof ViewGroup) {
                ((ViewGroup) decor.getParent()).removeView(decor);
            }
            frame.addView(decor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
