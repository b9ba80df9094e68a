package com.ixdaria.android.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.dependencies.DependencyInjector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Developer-facing performance &amp; leak HUD that is overlaid on the current foreground Activity
 * and wired for the dependency injector.
 *
 * <h3>Enable / disable</h3>
 * The HUD starts active when {@link AndroidDebugConstants#ShowDebugHud} is set. Toggle it from
 * anywhere:
 * <pre>
 *   DebugHud.setActive(true);   // turn on
 *   DebugHud.isActive();        // query
 * </pre>
 *
 * <h3>Timing laps</h3>
 * These do the same as {@link DebugTimeLogger} but also publish the lap statistics to the HUD
 * under the given section:
 * <pre>
 *   DebugHud.lapStart("game search");
 *   ... work ...
 *   DebugHud.lapEnd("game search", "network");
 * </pre>
 * A timed row shows {@code <key>(<times>):} on the left, then a faint leader of spaced dots, then
 * the value and the time since it was last set, right-justified. The time-since is computed at
 * render time, so it keeps ticking between sets. All HUD writes are marshalled to the main thread.
 *
 * <h3>Arbitrary values &amp; providers</h3>
 * <pre>
 *   DebugHud.setValue("network", "ping", "128ms", Color.GREEN);
 *   DebugHud.addProvider(() -> DebugHud.setValue("routers", "r1", readRouter().toString(), Color.WHITE));
 * </pre>
 * Providers run on the HUD worker thread on every refresh. The provider list is a
 * {@link CopyOnWriteArrayList}, so providers can be (un)registered from any thread.
 *
 * <h3>Built-in sections</h3>
 * <ul>
 *   <li><b>Memory</b> &mdash; {@link #ShowMemorySummary}: PSS, Java heap, GFX, native.</li>
 *   <li><b>Leaks</b> &mdash; {@link #ShowLeaks}: live Activities/WebViews/Bitmaps, highlighting
 *       WebViews and Activities beyond those currently attached/alive.</li>
 *   <li><b>Server hosts</b> &mdash; {@link #ShowServerHosts}: the Account API host and Room Server
 *       hosts configured in {@code AppConfig}.</li>
 *   <li><b>VIP status</b> &mdash; {@link #ShowVipStatus}: whether the user has an active VIP
 *       subscription, plus a {@code +forced} flag when {@link AndroidDebugConstants#VIPUser} is on.</li>
 * </ul>
 *
 * <h3>Worker thread</h3>
 * Live object counts and memory stats are collected on a dedicated worker thread, throttled to
 * {@link #MemoryCollectPeriodMs}.
 */
public final class DebugHud implements Application.ActivityLifecycleCallbacks {

    private static final Logger logger = LoggerFactory.getLogger("DebugHud");

    private static final String SectionMemorySummary = "memory_summary";
    private static final String SectionLeaks = "leaks";

    /** Config key for the Account API host. */
    private static final String AccountApiHostConfigKey = "AccountApiHost";

    /** Config key for the Room Server host:port pairs. */
    private static final String RoomServerHostPortPairsConfigKey = "RoomServerHostPortPairs";

    private static final String SectionServerHosts = "server_hosts";
    private static final String SectionVipStatus = "vip_status";

    // Resolved once. A method is null if the platform build doesn't expose it; callers
    // null-check so a missing API degrades gracefully instead of crashing.
    private static final Method DebugCountInstancesOfClassesMethod = resolveMethod(
            "android.os.Debug", "countInstancesOfClasses", Class[].class, boolean.class);
    private static final Method DebugCountInstancesOfClassMethod = resolveMethod(
            "android.os.Debug", "countInstancesOfClass", Class.class);
    private static final Method VmDebugCountInstancesOfClassMethod = resolveMethod(
            "dalvik.system.VMDebug", "countInstancesOfClass", Class.class, boolean.class);

    // --- Flags / tuning knobs ---

    /** Show the gameplay timing block. */
    public static boolean ShowGameplayTiming = true;

    /** Show the GL summary. */
    public static boolean ShowGlSummary = true;

    /** Show the lightweight Memory section (PSS + Java heap + GFX + native). */
    public static boolean ShowMemorySummary = true;

    /** Show the Leaks section (requires counting objects &mdash; see {@link #MemoryCollectPeriodMs}). */
    public static boolean ShowLeaks = false;

    /** Show the "Ad loads and shows" section. */
    public static boolean ShowAdLoadsAndShows = false;

    /** Show the "Game notifications" section. */
    public static boolean ShowGameNotificationTiming = false;

    /** Show the Server-hosts section (Account API host + Room Server hosts from {@code AppConfig}). */
    public static boolean ShowServerHosts = false;

    /** Show the VIP-status section (active-VIP entitlement, plus a {@code +forced} flag when the dev "pretend VIP" flag is on). */
    public static boolean ShowVipStatus = false;

    /** How often the worker thread may collect (<= 0 means collect every refresh). */
    public static long MemoryCollectPeriodMs = 1000L;
    // --- End flags ---

    // View id of the HUD panel, used to find and remove it from an Activity's content view.
    private static final int HudViewId = 0x44425547;


    // Faint white applied only to the dot glyphs of the timer leader, so the text on either side
    // stays full-strength.
    private static final int LeaderColor = Color.argb(90, 255, 255, 255);

    private static final CopyOnWriteArrayList<Runnable> providers = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread workerThread;
    private final Handler workerHandler;

    private volatile boolean active = false;
    /**
     * Identity-based, so each Activity instance is tracked once whatever its equals does. Entries
     * hold strong references from onActivityCreated until onActivityDestroyed.
     */
    private final Set<Activity> liveActivities = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
    private WeakReference<Activity> hostActivity = new WeakReference<Activity>(null);
    private FrameLayout hudView;
    private LinearLayout hudRows;

    // Authoritative state of every section, keyed by section name and then row key. Each Section
    // sorts its own rows and sections render in insertion order. The views are rebuilt from here
    // whenever the HUD view is (re)attached. Mutated on the main thread only.
    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<String, Section>();

    private final Runnable refreshLoop;
    private final Runnable collectAndPost = new Runnable() {
        @Override
        public void run() {
            final long now = SystemClock.elapsedRealtime();
            // With RefreshPeriodMs 100 and MemoryCollectPeriodMs 1000, only about every tenth tick
            // collects. lastMemoryCollectMs starts at 0, and elapsedRealtime counts from boot, so
            // the first tick always collects. The field is touched only on the worker thread.
            if (now - lastMemoryCollectMs >= MemoryCollectPeriodMs) {
                lastMemoryCollectMs = now;
                // Collect off the main thread; only the view update is handed back to the main thread.
                final HudData data = collect();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyText(data);
                        applyInfoSections();
                    }
                });
            }
            // Providers run on every tick, whatever the memory throttle decides.
            runProviders();
        }
    };
    private long lastMemoryCollectMs;
    private SubscriptionManager subscriptionManager;
    private AppConfig appConfig;
    private Application application;

    private static volatile DebugHud instance;

    public DebugHud()
    {
        refreshLoop = new Runnable() {
            @Override
            public void run() {
                if (!active) {
                    return;
                }
                workerHandler.post(collectAndPost);
                // The loop reschedules itself on the main thread and ends on the first tick that
                // sees active false. RefreshPeriodMs is re-read each tick, so a change takes
                // effect on the next one.
                mainHandler.postDelayed(this, RefreshPeriodMs);
            }
        };

        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "Application", "application");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "SubscriptionManager", "subscriptionManager");

        workerThread = new HandlerThread("debug-hud-counter");
        // As a daemon, the worker never keeps the process alive. It is never quit, and it lives as
        // long as this instance.
        workerThread.setDaemon(true);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // Needs the application field already set through setApplication; this registration is
        // what fills liveActivities and drives the attach and detach callbacks below.
        application.registerActivityLifecycleCallbacks(this);

        // Expose this instance so the static hooks can reach it.
        instance = this;
        if (AndroidDebugConstants.ShowDebugHud) {
            setActiveInternal(true);
        }
    }

    // --- Static facade: safe to call at any time, from any thread. ---

    /** HUD refresh period. */
    public static long RefreshPeriodMs = 100L;

    /** Turn the HUD on or off. Safe from any thread. */
    public static void setActive(final boolean on) {
        // The volatile is read once, so the null check and the use refer to the same instance.
        final DebugHud hud = instance;
        if (hud == null) {
            return;
        }
        hud.runOnMain(new Runnable() {
            @Override
            public void run() {
                hud.setActiveInternal(on);
            }
        });
    }

    public static boolean isActive() {
        final DebugHud hud = instance;
        return hud != null && hud.active;
    }

    /**
     * Set (or overwrite) one timed row's value in the given section. Rows within a section are
     * sorted by key; sections render in the order they were first added. Safe from any thread.
     */
    public static void setValue(String section, String key, String text, int color) {
        setValue(section, key, text, color, true);
    }

    /**
     * Set (or overwrite) one row's value. {@code tagged} rows get the {@code key(n):} prefix, a
     * dotted leader and a time-since suffix; untagged rows are plain left-aligned text. Safe from
     * any thread.
     */
    public static void setValue(final String section, final String key, final String text, final int color, final boolean tagged) {
        final DebugHud hud = instance;
        if (hud == null) {
            return;
        }
        hud.runOnMain(new Runnable() {
            @Override
            public void run() {
                hud.setValueInternal(section, key, text, color, tagged);
            }
        });
    }

    /** Register a provider run on the worker thread each refresh. Safe from any thread, any time. */
    public static void addProvider(Runnable provider) {
        if (provider != null) {
            // addIfAbsent compares with equals, so a Runnable registered twice still runs once per
            // tick.
            providers.addIfAbsent(provider);
        }
    }

    public static void removeProvider(Runnable provider) {
        providers.remove(provider);
    }

    /** Remove a whole section. Safe from any thread. */
    public static void clearSection(final String section) {
        final DebugHud hud = instance;
        if (hud == null) {
            return;
        }
        hud.runOnMain(new Runnable() {
            @Override
            public void run() {
                hud.removeSection(section);
            }
        });
    }

    /** Start a timer lap in {@link DebugTimeLogger}. */
    public static void lapStart(String lap) {
        DebugTimeLogger.lapStart(lap);
    }

    /**
     * End a timer lap in {@link DebugTimeLogger} and publish its statistics to the HUD under
     * {@code section}.
     */
    public static void lapEnd(String lap, String section) {
        DebugTimeLogger.lapEnd(lap);
        DebugTimeLogger.LapStats rec = DebugTimeLogger.getLapStats(lap);
        // With no recorded stats the row shows "n/a", but it still counts as a set in key(n).
        setValue(section, lap, rec != null ? rec.toHudString() : "n/a", Color.WHITE);
    }

    // --- Implementation ---

    private void runOnMain(Runnable r) {
        // On the main thread the change applies before the call returns. From other threads,
        // changes are queued in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    private void setActiveInternal(boolean on) {
        // A repeated call with the same value does nothing, so activation never schedules a second
        // loop.
        if (active == on) {
            return;
        }
        active = on;
        if (on) {
            // Attach to the already-resumed Activity, if one is known, and start collecting.
            Activity fg = AndroidActivityTracker.currentForeground();
            if (fg != null) {
                attachTo(fg);
            }
            scheduleRefresh();
        } else {
            Activity act = hostActivity.get();
            if (act != null) {
                detachFrom(act);
            }
            // Drops queued ticks and collects. A collect already running on the worker can still
            // post its update, but applyText and applyInfoSections return early once no HUD view
            // is attached.
            mainHandler.removeCallbacks(refreshLoop);
            workerHandler.removeCallbacks(collectAndPost);
        }
    }

    private void setValueInternal(String sectionName, String key, String text, int color, boolean tagged) {
        boolean newSection = false;
        Section section = sections.get(sectionName);
        if (section == null) {
            section = new Section();
            // New sections are appended. A section removed and later set again moves to the end,
            // so it renders last.
            sections.put(sectionName, section);
            newSection = true;
        }
        boolean newRow = false;
        Row row = section.rows.get(key);
        if (row == null) {
            row = new Row();
            row.key = key;
            section.rows.put(key, row);
            newRow = true;
        }
        row.text = text;
        row.color = color;
        row.tagged = tagged;
        row.lastSetMs = SystemClock.elapsedRealtime();
        if (tagged) {
            // Only tagged rows count their sets; untagged rows keep setCount at 0 and never
            // display it.
            row.setCount++;
        }
        // The state above is kept either way; buildHudView renders it on the next attach.
        if (hudView == null) {
            return; // no HUD attached yet; it gets built later from `sections`
        }
        // A section created in this call holds exactly this one row, so buildSectionView creates
        // the row's view along with the container.
        if (newSection) {
            buildSectionView(section);
        } else if (newRow) {
            row.view = makeRow(section.container.getContext());
            // Insert at the sorted position so row views stay in the same order as the TreeMap.
            section.container.addView(row.view, section.rows.headMap(key).size());
        }
        refreshAllRowsDisplay();
    }

    private void attachTo(Activity activity) {
        Activity current = hostActivity.get();
        // A repeated resume of the current host does nothing while its HUD view exists.
        if (current == activity && hudView != null) {
            return;
        }
        // Detach from the previous Activity's content so the HUD only lives on one at a time.
        if (current != null && current != activity) {
            detachFrom(current);
        }
        try {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            // Remove any stale HUD first (e.g. re-attach after re-creation).
            View stale = content.findViewById(HudViewId);
            if (stale != null) {
                content.removeView(stale);
            }
            FrameLayout hud = buildHudView(activity);
            hud.setId(HudViewId);
            content.addView(hud);
            // hudView and hostActivity change only once the panel is in the content view; an
            // exception above leaves both as they were.
            hudView = hud;
            hostActivity = new WeakReference<Activity>(activity);
        } catch (Throwable th) {
            logger.error("attachTo", th);
        }
    }

    private void detachFrom(Activity activity) {
        try {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content != null) {
                View stale = content.findViewById(HudViewId);
                if (stale != null) {
                    content.removeView(stale);
                }
            }
        } catch (Throwable th) {
            logger.error("detachFrom", th);
        }
        // The state in sections survives. Only view references are dropped, so the next attach
        // rebuilds every view.
        clearSectionViewRefs();
        hudRows = null;
        hudView = null;
        hostActivity = new WeakReference<Activity>(null);
    }

    /** Builds the panel, then renders every existing section into it from the authoritative state. */
    private FrameLayout buildHudView(Context context) {
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.START;
        lp.leftMargin = dp(context, 8);
        lp.bottomMargin = dp(context, 16);
        container.setLayoutParams(lp);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(180, 0, 0, 0));
        bg.setCornerRadius(dp(context, 6));
        container.setBackground(bg);
        int pad = dp(context, 8);
        container.setPadding(pad, pad, pad, pad);

        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        container.addView(col);
        hudRows = col;

        for (Section s : sections.values()) {
            // Sections always hold at least one row once created, so this skips nothing in
            // practice. It does guarantee that no empty container gets a divider.
            if (!s.rows.isEmpty()) {
                buildSectionView(s);
            }
        }
        return container;
    }

    /** Adds one section's divider + row container to the panel and creates a view per row. */
    private void buildSectionView(Section section) {
        Context context = hudRows.getContext();
        // Only a section that is not the panel's first child gets a divider above it.
        if (hudRows.getChildCount() > 0) {
            TextView divider = makeDivider(context);
            hudRows.addView(divider);
            section.divider = divider;
        }
        LinearLayout rowsView = new LinearLayout(context);
        rowsView.setOrientation(LinearLayout.VERTICAL);
        hudRows.addView(rowsView);
        section.container = rowsView;
        for (Row row : section.rows.values()) {
            row.view = makeRow(context);
            rowsView.addView(row.view);
        }
        refreshAllRowsDisplay();
    }

    /** Forgets a section entirely; if the first remaining section has a divider, it is dropped. */
    private void removeSection(String sectionName) {
        Section section = sections.remove(sectionName);
        // While detached, only the state is dropped, because there are no views to remove.
        if (section == null || hudRows == null) {
            return;
        }
        if (section.divider != null) {
            hudRows.removeView(section.divider);
        }
        if (section.container != null) {
            hudRows.removeView(section.container);
        }
        // If the removed section was first, the next one now leads the panel and loses its
        // divider, so the first section never has one.
        if (!sections.isEmpty()) {
            Section first = sections.values().iterator().next();
            if (first.divider != null) {
                hudRows.removeView(first.divider);
                first.divider = null;
            }
        }
    }

    /** Re-renders every row, padding timed rows to the widest row. */
    private void refreshAllRowsDisplay() {
        // One timestamp serves every row, so all timers in one render agree.
        long now = SystemClock.elapsedRealtime();
        int width = 0;
        for (Section section : sections.values()) {
            for (Row row : section.rows.values()) {
                int w = naturalWidthFor(row, now);
                // Width is the widest natural width across all sections, untagged rows included.
                // This makes the right part of every tagged row end in the same column.
                if (w > width) {
                    width = w;
                }
            }
        }
        for (Section section : sections.values()) {
            for (Row row : section.rows.values()) {
                if (row.view == null) {
                    continue;
                }
                // Untagged rows ignore width and show their text as is.
                row.view.setText(displayTextFor(row, now, width));
                row.view.setTextColor(row.color);
            }
        }
    }

    /** Minimum character width of a row: tagged rows need the label, one space and the value with its timer. */
    private static int naturalWidthFor(Row row, long now)
    {
        if (!row.tagged) {
            return row.text.length();
        }
        return leftPartFor(row).length() + 1 + rightPartFor(row, now).length();
    }

    private static CharSequence displayTextFor(Row row, long now, int width)
    {
        if (!row.tagged) {
            return row.text; // plain unpadded value, sized to its content
        }
        String left = leftPartFor(row);
        String right = rightPartFor(row, now);
        // Example: left "ping(3):" is 8 chars, right "128ms (0:05)" is 12, and width is 30. Fill
        // is 10: a space, eight leader chars (four dots), then a space. The widest tagged row gets
        // a fill of 1.
        int fill = Math.max(1, width - left.length() - right.length());
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(left);
        // A dotted leader is only drawn once the fill can hold a space on each side; otherwise plain spaces.
        if (fill >= 4) {
            sb.append(' ');
            int start = sb.length();
            for (int i = 0; i < fill - 2; i++) {
                sb.append(i % 2 == 0 ? '\u00B7' : ' ');
            }
            // Semi-transparent colour over the dots only.
            sb.setSpan(new ForegroundColorSpan(LeaderColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(' ');
        } else {
            for (int i = 0; i < fill; i++) {
                sb.append(' ');
            }
        }
        sb.append(right);
        return sb;
    }

    private static String leftPartFor(Row row)
    {
        return row.key + "(" + row.setCount + "):";
    }

    /**
     * The value, then how long ago it was last set &mdash; {@code (m:ss)} under ten minutes,
     * {@code (10+)} after &mdash; recomputed every render so it keeps ticking.
     */
    private static String rightPartFor(Row row, long now)
    {
        return row.text + " " + formatTimerSuffix(now - row.lastSetMs);
    }

    private static String formatTimerSuffix(long elapsedMs)
    {
        // Example: 125000 ms gives s = 125, shown as "(2:05)". A negative elapsed time shows as
        // "(0:00)". 600 s or more shows as "(10+)".
        long s = Math.max(0, elapsedMs / 1000L);
        if (s >= 600) {
            return "(10+)";
        }
        return String.format(Locale.US, "(%d:%02d)", s / 60, s % 60);
    }

    /** Drops every cached view (the content is being torn down); {@code sections} keeps the state. */
    private void clearSectionViewRefs() {
        for (Section section : sections.values()) {
            section.container = null;
            section.divider = null;
            for (Row row : section.rows.values()) {
                row.view = null;
            }
        }
    }

    private TextView makeRow(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setIncludeFontPadding(false);
        return tv;
    }

    private TextView makeDivider(Context context) {
        TextView tv = makeRow(context);
        tv.setText("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"); // ─
        tv.setTextColor(Color.argb(160, 255, 255, 255));
        return tv;
    }


    private void scheduleRefresh() {
        // Removing first keeps at most one refreshLoop chain queued, so repeated scheduling never
        // doubles the tick rate.
        mainHandler.removeCallbacks(refreshLoop);
        mainHandler.post(refreshLoop);
    }

    private void runProviders() {
        // Iteration uses a snapshot, so providers added or removed during a tick take effect on
        // the next one. One provider throwing does not stop the others.
        for (Runnable p : providers) {
            try {
                p.run();
            } catch (Throwable th) {
                logger.warn("DebugHud provider failed", th);
            }
        }
    }

    /** Snapshot of the collected, view-independent HUD data. */
    private static final class HudData {
        long javaUsedMb, javaMaxMb, totalPssMb, gfxMb, nativeMb;
        long webViewsLive, activitiesLive, bitmapsLive;
    }

    /** Gathers the view-independent numbers. Runs on the worker thread. */
    private HudData collect() {
        HudData d = new HudData();
        try {
            Runtime rt = Runtime.getRuntime();
            d.javaUsedMb = (rt.totalMemory() - rt.freeMemory()) / 1024L / 1024L;
            d.javaMaxMb = rt.maxMemory() / 1024L / 1024L;
            d.nativeMb = Debug.getNativeHeapAllocatedSize() / 1024L / 1024L;

            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
            // getTotalPss is in KB, so dividing by 1024 gives whole MB, truncated.
            d.totalPssMb = mi.getTotalPss() / 1024;
            String gfx = mi.getMemoryStats().get("summary.graphics");
            // The graphics stat is a KB string, and -1 marks it as absent. A non-numeric value
            // throws, and the catch below returns the snapshot with the remaining fields still 0.
            d.gfxMb = gfx == null ? -1 : (Integer.parseInt(gfx) / 1024);

            // With ShowLeaks off the counts stay 0, so applyText reports nothing as leaked.
            if (ShowLeaks) {
                d.webViewsLive = countInstances(WebView.class, true);
                d.activitiesLive = countInstances(Activity.class, true);
                d.bitmapsLive = countInstances(Bitmap.class, false);
            }
        } catch (Throwable t) {
            logger.error("collect", t);
        }
        return d;
    }

    /** Writes the collected data into the HUD rows. Runs on the main thread. */
    private void applyText(HudData d) {
        if (hudView == null) {
            return;
        }
        Activity act = hostActivity.get();
        int attachedWebViews = act == null ? 0 : countAttachedWebViews(act);
        int liveActivityCount = liveActivities.size();
        // Anything beyond what is currently attached/alive is counted as leaked.
        long leakedWebViews = Math.max(0L, d.webViewsLive - attachedWebViews);
        // A count of -1 from countInstances clamps to 0 leaked. Activities created before this
        // instance registered its callbacks never enter liveActivities, so they count as leaked.
        long leakedActivities = Math.max(0L, d.activitiesLive - liveActivityCount);

        if (ShowMemorySummary) {
            setValueInternal(SectionMemorySummary, "pss", String.format(Locale.US,
                    "PSS  %d MB    Java  %d/%d", d.totalPssMb, d.javaUsedMb, d.javaMaxMb), Color.WHITE, false);
            setValueInternal(SectionMemorySummary, "gfx", String.format(Locale.US,
                    "GFX  %d MB    Native %d", d.gfxMb, d.nativeMb), Color.WHITE, false);
        } else {
            removeSection(SectionMemorySummary);
        }

        if (ShowLeaks) {
            setValueInternal(SectionLeaks, "webviews", String.format(Locale.US,
                    "WebViews   live: %d   attached: %d   leaked: %d", d.webViewsLive, attachedWebViews, leakedWebViews),
                    leakedWebViews > 0 ? Color.RED : Color.WHITE, false);
            setValueInternal(SectionLeaks, "activities", String.format(Locale.US,
                    "Activities live: %d   leaked: %d", d.activitiesLive, leakedActivities),
                    leakedActivities > 0 ? Color.RED : Color.WHITE, false);
            setValueInternal(SectionLeaks, "bitmaps", String.format(Locale.US,
                    "Bitmaps    %d", d.bitmapsLive), Color.WHITE, false);
        } else {
            removeSection(SectionLeaks);
        }

        refreshAllRowsDisplay();
    }

    /** The static-config sections; each is removed unless its Show* flag is on. */
    private void applyInfoSections()
    {
        if (hudView == null) {
            return;
        }
        if (ShowServerHosts) {
            // Keys "1" and "2" sort the API row above the RS row.
            setValueInternal(SectionServerHosts, "1", "API: " + accountApiHost(), Color.WHITE, false);
            setValueInternal(SectionServerHosts, "2", "RS:  " + roomServerHosts(), Color.WHITE, false);
        } else {
            removeSection(SectionServerHosts);
        }

        if (ShowVipStatus) {
            // Yellow with a `+forced` flag when AndroidDebugConstants.VIPUser is on, so a forced
            // "VIP: true" can't be mistaken for a real entitlement; white otherwise.
            boolean forced = AndroidDebugConstants.VIPUser;
            // A missing SubscriptionManager reads as not VIP.
            boolean vip = subscriptionManager != null && subscriptionManager.hasActiveVIPSubscription();
            setValueInternal(SectionVipStatus, "1",
                    "VIP: " + (vip ? "true" : "false") + (forced ? "+forced" : ""),
                    forced ? Color.YELLOW : Color.WHITE,
                    false);
        } else {
            removeSection(SectionVipStatus);
        }

        refreshAllRowsDisplay();
    }

    /** The Account API host configured for this build, read from {@code AppConfig}, or {@code "?"}. */
    private String accountApiHost()
    {
        Object value = appConfig == null ? null : appConfig.getObject(AccountApiHostConfigKey);
        // Any non-String value, including null, shows as "?".
        return value instanceof String ? (String) value : "?";
    }

    /** The Room Server host(s) configured for this build (port stripped), joined with {@code ", "}. */
    private String roomServerHosts()
    {
        Object value = appConfig == null ? null : appConfig.getObject(RoomServerHostPortPairsConfigKey);
        if (!(value instanceof List)) {
            return "?";
        }
        List<String> hosts = new ArrayList<String>();
        for (Object o : (List<?>) value) {
            if (o instanceof String) {
                String s = (String) o;
                int colon = s.indexOf(':');
                // Example: "host:8080" becomes "host", since everything from the first colon on is
                // dropped. Non-String entries are skipped, and an empty result shows "?".
                hosts.add(colon >= 0 ? s.substring(0, colon) : s);
            }
        }
        return hosts.isEmpty() ? "?" : String.join(", ", hosts);
    }

    /**
     * Live instances of {@code cls}, or -1 if no counting API is available. Tries
     * {@code Debug.countInstancesOfClasses}, then {@code VMDebug.countInstancesOfClass}, then
     * {@code Debug.countInstancesOfClass} (which cannot include subclasses).
     */
    private static long countInstances(Class<?> cls, boolean includeSubclasses) {
        if (DebugCountInstancesOfClassesMethod != null) {
            try {
                Class<?>[] classes = new Class<?>[]{cls};
                long[] counts = (long[]) DebugCountInstancesOfClassesMethod.invoke(
                        null, (Object) classes, includeSubclasses);
                return counts[0];
            } catch (Throwable t) {
                logger.warn("Debug.countInstancesOfClasses failed", t);
            }
        }
        if (VmDebugCountInstancesOfClassMethod != null) {
            try {
                // VMDebug returns a boxed long, and this cast unboxes it.
                return (long) VmDebugCountInstancesOfClassMethod.invoke(null, cls, includeSubclasses);
            } catch (Throwable t) {
                logger.warn("VMDebug.countInstancesOfClass failed", t);
            }
        }
        // Debug.countInstancesOfClass counts the exact class only, so it is used only when
        // subclasses are excluded (here, Bitmap).
        if (DebugCountInstancesOfClassMethod != null && !includeSubclasses) {
            try {
                return ((Number) DebugCountInstancesOfClassMethod.invoke(null, cls)).longValue();
            } catch (Throwable t) {
                logger.warn("Debug.countInstancesOfClass failed", t);
            }
        }
        // The -1 shows as the live count in the Leaks rows.
        return -1;
    }

    /** Counts WebViews in the given Activity's decor view tree. */
    private static int countAttachedWebViews(Activity act) {
        try {
            View root = act.getWindow().getDecorView();
            return countWebViewsInTree(root);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static int countWebViewsInTree(View v) {
        if (v == null) {
            return 0;
        }
        // A WebView is itself a ViewGroup. Stopping here counts it once and skips its internal
        // children.
        if (v instanceof WebView) {
            return 1;
        }
        if (v instanceof ViewGroup) {
            int n = 0;
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                n += countWebViewsInTree(group.getChildAt(i));
            }
            return n;
        }
        return 0;
    }

    private static Method resolveMethod(String cls, String name, Class<?>... params) {
        try {
            Method m = Class.forName(cls).getDeclaredMethod(name, params);
            // setAccessible allows calling non-public methods. Any failure, including a refused
            // access, yields null.
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            // The matching feature simply degrades.
            logger.warn("DebugHud: could not resolve " + cls + "." + name + ": " + t);
            return null;
        }
    }

    private static int dp(Context context, int value) {
        // Example: 8 dp at density 2.75 gives 22 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // --- ActivityLifecycleCallbacks: track live Activities and attach the HUD to the resumed one ---

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        liveActivities.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The HUD follows the resumed Activity; attachTo first takes it off any previous host.
        if (active) {
            attachTo(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the host detaches, so pausing another Activity leaves the HUD in place. The next
        // resumed Activity picks it up through onActivityResumed while active.
        if (hostActivity.get() == activity) {
            detachFrom(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        liveActivities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    // --- Dependency-injector setters ---

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setAppConfig(AppConfig appConfig)
    {
        this.appConfig = appConfig;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager)
    {
        this.subscriptionManager = subscriptionManager;
    }

    /**
     * One named section: the authoritative set of its rows and the views currently showing them.
     * Rows sort themselves by key, no matter when their values arrive. {@code container} is null
     * while the HUD view is detached.
     */
    private static final class Section {
        // Sorted by key (natural String order).
        final TreeMap<String, Row> rows = new TreeMap<String, Row>();

        /** The row list; null while detached. Positions in {@code rows} == child indices. */
        LinearLayout container;

        /** The line above this section; null if it is the first section. */
        View divider;
    }

    /** One key/value line: its text, display colour, timer state, and its live view. */
    private static final class Row {
        String key;
        /** Tagged rows render as {@code key(n):}, a leader, then value and timer; untagged rows are plain text. */
        boolean tagged;
        /** How many times a tagged row has been set (the {@code n} in {@code key(n):}). */
        int setCount;
        /** elapsedRealtime of the last setValue, to render a live time-since. */
        long lastSetMs;
        /** The value part. */
        String text;
        int color;

        /** Present while attached; null otherwise. */
        TextView view;
    }
}
