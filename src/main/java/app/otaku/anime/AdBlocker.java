package app.otaku.anime;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Ad/pop-under blocker for the app's WebView.
 *
 * Two layers:
 *   1. {@link #shouldBlock(Uri, String)} - navigation and sub-resource decisions;
 *      blocked sub-resources get {@link #emptyBlockedResponse()}.
 *   2. {@link #isSafeExternalLink(Uri)}   - outbound links that may still be opened.
 */
public final class AdBlocker {

    /**
     * Only static helpers, so no instances are ever created.
     */
    private AdBlocker() {}

    // ---- Known ad / pop-under / tracker / ad-network domains -----------------
    private static final Set<String> BLOCKED_DOMAINS = new HashSet<>(Arrays.asList(
        // pop-under / interstitial networks
        "popads.net", "popcash.net", "propellerads.com", "propellerclick.com",
        "adsterra.com", "highperformanceformat.com", "effectivegatecpm.com", "profitablegatecpm.com", "topcreativeformat.com", "pl16826521.effectivegatecpm.com",
        "monetag.com", "alwingulla.com",
        "a-ads.com", "exoclick.com", "exosrv.com", "realsrv.com",
        "juicyads.com", "trafficjunky.net", "trafficstars.com",
        "clickadu.com", "hilltopads.net", "admaven.com", "ad-maven.com",
        "adskeeper.co.uk", "adskeeper.com", "mgid.com", "galaksion.com",
        "richpush.co", "evadav.com", "pushame.com", "pushwhy.com",
        "pushno.com", "pushub.net",
        "onclkds.com", "onclickads.net", "onclickalgo.com", "onclickperformance.com",
        "acscdn.com", "acint.net", "dtscout.com", "tsyndicate.com", "tsdtocl.com",
        "bidgear.com", "adspyglass.com", "betterbanners.org",
        "spotscenered.info", "syndication.realsrv.com", "pemsrv.com", "magsrv.com",
        "cdn.runative-syndicate.com", "runative-syndicate.com", "traffichunt.com",
        "ero-advertising.com", "bidvertiser.com", "revenuehits.com",
        // general ad / content networks
        "infolinks.com", "taboola.com", "outbrain.com", "revcontent.com", "zergnet.com",
        "pubmatic.com", "rubiconproject.com", "openx.net", "adnxs.com", "criteo.com",
        "criteo.net", "casalemedia.com", "indexww.com", "smartadserver.com",
        "sharethrough.com", "33across.com", "triplelift.com", "sovrn.com",
        "lijit.com", "advertising.com", "amazon-adsystem.com",
        // Google ads / tracking
        "googlesyndication.com", "googleadservices.com", "doubleclick.net",
        "googletagservices.com", "googletagmanager.com", "google-analytics.com",
        "adservice.google.com", "pagead2.googlesyndication.com",
        "tpc.googlesyndication.com", "imasdk.googleapis.com",
        // trackers
        "scorecardresearch.com", "quantserve.com", "histats.com", "statcounter.com",
        "yandex.ru", "mc.yandex.ru", "an.yandex.ru", "hotjar.com", "clarity.ms",
        "fullstory.com", "facebook.net", "connect.facebook.net",
        "analytics.tiktok.com",
        // dev-tools detectors and further trackers / ad hosts
        "disable-devtool.min.js",
        "whos.amung.us", "amung.us", "dtscdn.com", "dolohen.com",
        "al5sm.com", "groleegni.net", "pippio.com",
        "adsco.re", "adtng.com", "adxadserv.com", "adxpremium.services",
        "blueduckredapple.com", "cdna.ads",
        // adult / gambling
        "chaturbate.com", "stripchat.com", "bongacams.com", "livejasmin.com",
        "bet365.com", "1xbet.com", "melbet.com"
    ));

    // ---- Hosts whose links may be opened externally ---------------------------
    private static final Set<String> SAFE_EXTERNAL_HOSTS = new HashSet<>(Arrays.asList(
        "webapp.example",
        "anilist.co", "myanimelist.net", "youtube.com", "www.youtube.com", "youtu.be",
        "github.com", "objects.githubusercontent.com",
        "release-assets.githubusercontent.com", "raw.githubusercontent.com"
    ));

    // ---- URL patterns that mark ad / pop-up / dev-tools-detector requests -----
    private static final Pattern BLOCKED_URL_PATTERN = Pattern.compile(
        "(?i)(" +
        "/ads/|/adserv|/adclick|/popunder|" +
        "/popup\\.js|/pop\\.js|/prebid|" +
        "/vast\\.xml|/vpaid|" +
        "doubleclick|googlesyndication|adsterra|popads|popcash|" +
        "propeller|monetag|exoclick|disable-devtool|devtools-detector|onclick|pagead|bannerad|interstitial" +
        ")"
    );

    /** True for localhost / 127.0.0.1 or the host of the loaded server URL. */
    public static boolean isAppOrigin(Uri uri, String loadedUrl) {
        // A null URI or a URI without a host (for example a data: or intent: URI) is never treated
        // as the app's origin.
        if (uri == null) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        // Loopback hosts count as the app even when no server URL is configured.
        if ("localhost".equals(host) || "127.0.0.1".equals(host)) {
            return true;
        }
        // With no loaded URL, only the loopback hosts above match.
        if (loadedUrl == null || loadedUrl.isEmpty()) return false;
        Uri loadedUri = Uri.parse(loadedUrl);
        // Only the host is compared, not scheme or port, so http and https on the loaded host are
        // both accepted.
        return loadedUri.getHost() != null && host.equals(loadedUri.getHost().toLowerCase(Locale.ROOT));
    }

    /** True if a link explicitly navigated by main-frame content may be opened externally. */
    public static boolean isSafeExternalLink(Uri uri) {
        // Anything that is not https, including a null scheme, is refused before the host is
        // checked.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        if (SAFE_EXTERNAL_HOSTS.contains(host)) return true;
        // Subdomains of listed hosts also pass. The leading dot means "a.b" passes for a listed
        // "b", but a host that merely ends in the same letters, such as "xb", does not.
        for (String safe : SAFE_EXTERNAL_HOSTS) {
            if (host.endsWith("." + safe)) return true;
        }
        return false;
    }

    /** Decides whether a navigation or request is blocked. */
    public static boolean shouldBlock(Uri uri, String loadedUrl) {
        if (uri == null) return false;
        // Checked first so that the app's own requests are never blocked, even when their path
        // matches the regex below.
        if (isAppOrigin(uri, loadedUrl)) return false;

        String scheme = uri.getScheme();
        if (scheme == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);

        // These schemes would hand control to other apps or the dialer, so they are always
        // refused.
        if ("intent".equals(scheme) || "market".equals(scheme) || "tel".equals(scheme)) {
            return true;
        }
        // Other non-web schemes such as data:, blob: or about: are let through untouched.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;

        String host = uri.getHost();
        // A missing host skips the domain check, and the URL still goes to the regex.
        if (host != null && isBlockedDomain(host.toLowerCase(Locale.ROOT))) return true;

        // The case-insensitive regex is searched anywhere in the full URL string, including the
        // query. For example, ".../js/popup.js?v=1" is blocked by "/popup\.js".
        return BLOCKED_URL_PATTERN.matcher(uri.toString()).find();
    }

    /** Checks the host and each of its parent domains against the block list. */
    private static boolean isBlockedDomain(String host) {
        // Tries the exact host first, then each suffix after a dot. For example,
        // "x.ads.example.com" tests "ads.example.com" and then "example.com".
        if (BLOCKED_DOMAINS.contains(host)) return true;
        int dot = host.indexOf('.');
        // The bounds stop at a leading dot (index 0) and a trailing dot, so the empty string is
        // never looked up as a parent.
        while (dot > 0 && dot < host.length() - 1) {
            String parent = host.substring(dot + 1);
            if (BLOCKED_DOMAINS.contains(parent)) return true;
            dot = host.indexOf('.', dot + 1);
        }
        return false;
    }

    /** Empty, no-cache response handed back for sub-resources we block. */
    public static WebResourceResponse emptyBlockedResponse() {
        Map<String, String> headers = new HashMap<>();
        // The wildcard CORS header lets a cross-origin fetch in the page receive this empty reply
        // instead of failing with a CORS error.
        headers.put("Access-Control-Allow-Origin", "*");
        // no-store keeps the empty reply out of the cache, so it never stands in for the resource
        // later.
        headers.put("Cache-Control", "no-store");
        // A 204 with an empty body. Each call builds its own headers and stream.
        return new WebResourceResponse(
            "text/plain", "utf-8", 204, "Blocked",
            headers, new ByteArrayInputStream(new byte[0]));
    }
}
