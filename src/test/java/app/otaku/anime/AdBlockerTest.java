/*
 * Checks the static AdBlocker rules under Robolectric, which supplies a working android.net.Uri
 * parser. The cases cover which URLs shouldBlock stops, which hosts isAppOrigin counts as the
 * app's own, and which links isSafeExternalLink lets leave the app. Each case passes a parsed Uri,
 * and for shouldBlock a server origin, then asserts a single boolean.
 */
package app.otaku.anime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

    private static boolean blocked(String url) {
        return AdBlocker.shouldBlock(Uri.parse(url), "https://localhost");
    }

    @Test
    public void listedDomainsAndTheirSubdomainsAreBlockedButNotLookAlikes() {
        assertTrue(blocked("https://taboola.com/feed"));
        assertTrue(blocked("https://a.cdn.TABOOLA.com/feed"));
        // Host matching works on whole labels and ignores case. nottaboola.com shares the text but
        // not a dot boundary, and taboola.com.example.org holds the listed name only as its
        // leading part.
        assertFalse(blocked("https://nottaboola.com/feed"));
        assertFalse(blocked("https://taboola.com.example.org/feed"));
    }

    @Test
    public void leadingAndTrailingDotsEndTheParentWalk() {
        // A leading or trailing dot leaves an empty label, and the expected result is no block
        // even when the rest is a listed name.
        assertFalse(blocked("https://.taboola.com/feed"));
        assertFalse(blocked("https://taboola.com./feed"));
        assertFalse(blocked("https://example./feed"));
    }

    @Test
    public void patternIsFoundAnywhereInWebUrlsOnly() {
        // Pattern matches ignore case, as /PopUnder in the query shows, and they look at the path
        // and the query alike.
        assertTrue(blocked("https://cdn.example.com/static/ads/banner.png"));
        assertTrue(blocked("http://cdn.example.com/x.js?next=/PopUnder"));
        assertFalse(blocked("https://cdn.example.com/video/ep1.mp4"));
        // data: and relative URLs carry the pattern but stay unblocked. The intent, market and tel
        // schemes are blocked whatever they contain.
        assertFalse(blocked("data:text/html,/ads/"));
        assertFalse(blocked("/ads/relative.js"));
        assertTrue(blocked("intent://open#Intent;end"));
        assertTrue(blocked("market://details?id=x"));
        assertTrue(blocked("tel:123"));
    }

    @Test
    public void appOriginIsLoopbackOrTheServerHostAndNeverBlocked() {
        assertTrue(AdBlocker.isAppOrigin(Uri.parse("https://localhost/ads/x"), null));
        assertTrue(AdBlocker.isAppOrigin(Uri.parse("http://127.0.0.1:8080/"), ""));
        assertFalse(AdBlocker.isAppOrigin(Uri.parse("https://app.example.com/"), null));
        // When a server URL is given, its host matches regardless of scheme and case, so http with
        // an upper-case host still counts as the app's own origin.
        assertTrue(AdBlocker.isAppOrigin(Uri.parse("http://APP.example.com/"), "https://app.example.com"));
        assertFalse(AdBlocker.isAppOrigin(Uri.parse("intent://x"), "https://app.example.com"));
        // The same ad path is allowed on the server host but blocked once no server URL is given,
        // so the app-origin check wins over the pattern check.
        assertFalse(AdBlocker.shouldBlock(Uri.parse("https://app.example.com/ads/x"), "https://app.example.com"));
        assertTrue(AdBlocker.shouldBlock(Uri.parse("https://app.example.com/ads/x"), null));
    }

    @Test
    public void onlyHttpsLinksToListedHostsOrTheirSubdomainsMayOpenOutside() {
        // Only https qualifies, and host case is ignored. A subdomain such as gist.github.com
        // passes, while evilgithub.com does not.
        assertTrue(AdBlocker.isSafeExternalLink(Uri.parse("https://AniList.co/anime/1")));
        assertTrue(AdBlocker.isSafeExternalLink(Uri.parse("https://gist.github.com/x")));
        assertFalse(AdBlocker.isSafeExternalLink(Uri.parse("https://evilgithub.com/x")));
        assertFalse(AdBlocker.isSafeExternalLink(Uri.parse("http://github.com/x")));
        assertFalse(AdBlocker.isSafeExternalLink(Uri.parse("mailto:a@github.com")));
    }
}
