package es.lanranor.iknsponsors;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost stand-in keeps its tabs apart from the real widget, so clearing and
 * adding tabs again (EventsFragment.updateList) doesn't switch tabs as on a device. This shadow
 * and its TabSpec implement nothing: the framework's TabHost runs as it is.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
