package ru.beltabex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and returns no TabWidget; these
 * empty shadows (robolectric.properties) let the framework's real TabHost run instead.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Likewise for TabSpec: empty, so the real TabSpec code runs.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
