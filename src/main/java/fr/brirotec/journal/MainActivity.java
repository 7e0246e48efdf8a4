/*
 * Runs an encrypted personal journal on Android: the user creates or opens a passphrase-protected
 * vault, writes typed entries in dialogs, browses and exports them, and can sync the encrypted
 * vault with a server after signing in with Google. Screens are built in code. Each one starts
 * with root() and is chosen by render() from the screen field. The shared state (key, salt,
 * entries, envelope) is filled on unlock, and every change goes through saveLocal(), which
 * re-encrypts the whole list. Slow work runs through task(), one job at a time on a worker thread,
 * with the result handed back to the UI thread. Dictation runs as a chain of recognizer sessions
 * guarded by a generation counter.
 */
package fr.brirotec.journal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Base address for every ApiClient call and for update downloads. onCreate drops the stored
     * cloud token when a previously stored server value differs from it.
     */
    private static final String SERVER_URL = "https://server.example";
    /**
     * Zero-padded and fixed width, always in UTC, with milliseconds and a literal Z. Because of
     * this, two stamps compare as strings in the same order as in time. Used for updatedAt values.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * Labels are stored in entries exactly as written here. other() and choices() match them by
     * exact text, so renaming one makes older entries show the old label as a free-text emotion.
     */
    private static final String[] EMOTIONS = {
            "Fatigue", "Ennui", "Solitude", "Stress", "Tristesse", "Colère", "Apaisement", "Joie", "Je ne sais pas"
    };
    /**
     * Same exact-text matching as EMOTIONS. Older entries keep whatever context labels were
     * current when they were saved.
     */
    private static final String[] CONTEXTS = {
            "Seul·e", "Après dîner", "Tard le soir", "À la maison", "Devant un écran", "Avec des proches", "Au travail"
    };

    /**
     * A single thread, so queued jobs run strictly one after another; the busy flag in task() also
     * stops a second job from being queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that carries the idle lock timer and the Credential Manager callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private SecureStore store;
    /**
     * Last encrypted vault object loaded or saved. Null means no journal exists on this device,
     * which puts unlockScreen into create mode.
     */
    private JSONObject envelope;
    /**
     * Decrypted entry list. Deleted entries stay in it as tombstones holding only id, deleted and
     * updatedAt, so deletions can be synced.
     */
    private JSONArray entries = new JSONArray();
    /**
     * Derived vault key. Null means locked: render() then falls back to the unlock screen, and
     * lock() zeroes the bytes before dropping the reference.
     */
    private byte[] key;
    /**
     * Salt of the open vault. synchronize() refuses a cloud vault whose salt differs, because the
     * same key could not decrypt it.
     */
    private String salt;
    /**
     * True when the key is stored under "remembered-key". The idle lock and the background lock
     * are then skipped.
     */
    private boolean remembered = false;
    /**
     * Set by task() while a job runs. task() ignores new calls and lock() refuses to run while it
     * is true.
     */
    private boolean busy = false;
    private AlertDialog spinner;
    /**
     * Entry dialog that is open, kept so lock() can close it. The dialog's dismiss listener clears
     * it.
     */
    private AlertDialog entryEditor;
    /**
     * One of "today", "history", "export" or "settings". render() sends any other value to the
     * today screen.
     */
    private String screen = "today";
    /**
     * Kept in memory only, so each launch starts from this default text. Sync and save steps
     * change it.
     */
    private String syncStatus = "Journal sur cet appareil";
    /**
     * Text waiting for the user to pick a destination file. onActivityResult uses it once; a
     * cancelled picker clears it.
     */
    private String pendingExport;
    private SpeechRecognizer speech;
    private EditText voiceDraft;
    private AlertDialog voiceDialog;
    private Button voiceStart;
    /**
     * Draft text present when the current recognizer session started. Partial and final results
     * are written after it, so each session appends instead of overwriting.
     */
    private String voicePrefix = "";
    /**
     * True from tapping Parler until stopSpeech(). It blocks adding the text while a transcription
     * may still arrive.
     */
    private boolean voiceRunning = false;
    /**
     * Whether a session that ends should start a new one. Clearing it is how Arrêter ends the
     * chain.
     */
    private boolean voiceContinuous = false;
    /**
     * Separate from handler so stopSpeech() can clear every pending voice callback without
     * removing the idle lock timer.
     */
    private final Handler voiceHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped whenever a recognizer session starts, ends or is cancelled. Each callback compares
     * its captured value with this one and ignores itself when they differ.
     */
    private int voiceGeneration = 0;
    /**
     * Separate from worker, so an update check neither waits behind nor blocks journal jobs and is
     * not subject to busy. onDestroy interrupts it with shutdownNow.
     */
    private final ExecutorService updatesWorker = Executors.newSingleThreadExecutor();
    private LinearLayout updateBanner;
    private AppUpdate availableUpdate;
    /**
     * Time of the last check attempt, success or not. Automatic checks are skipped for six hours
     * after it.
     */
    private long updateCheckedAt = 0;
    private boolean updateChecking = false;
    private static final int GREEN = 0xff244d43;
    private static final int CREAM = 0xfff8f9f5;
    private static final int MUTED = 0xff748078;
    /**
     * Fires after inactivity. It does nothing when already locked or when the key is remembered.
     * While a job runs it retries every 10 seconds instead of locking, because lock() would return
     * early while busy.
     */
    private final Runnable idleLock = () -> {
        if (key == null || remembered) return;
        if (busy) handler.postDelayed(this.idleLock, 10_000); else lock();
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = new SecureStore(this);
        // A missing "server" value defaults to SERVER_URL and compares equal, so the token is
        // kept. Only a different stored server drops it.
        if (!store.get("server", SERVER_URL).equals(SERVER_URL)) store.forget("cloud-token");
        store.forget("server");
        store.forget("client-id");
        // FLAG_SECURE blocks screenshots and hides the journal in the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(CREAM);
        getWindow().setNavigationBarColor(CREAM);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Key is still null here, so root() draws no navigation bar. The import button lets a user
        // with only a backup file start from it.
        root("Ouverture de ton espace…");
        button(content, "Importer une sauvegarde chiffrée", false, this::chooseImport);
        // Loads the envelope on the worker thread and tries the remembered key. The done callback
        // then shows the unlock screen, or the journal if a key was restored.
        task("Ouverture de ton espace…", () -> {
            envelope = store.load();
            String rememberedKey = null;
            try { rememberedKey = store.getSecret("remembered-key"); } catch (Exception ignored) { store.forget("remembered-key"); }
            if (rememberedKey != null && envelope != null) {
                // Any failure while parsing the stored secret or decrypting resets key and forgets
                // the secret, so the passphrase is asked for instead.
                try {
                    JSONObject stored = new JSONObject(rememberedKey);
                    // The remembered key is used only when its salt matches the current envelope.
                    // A vault replaced by import or restore therefore does not open with an old
                    // key.
                    if (stored.getString("salt").equals(envelope.getString("salt"))) {
                        key = VaultCrypto.decode(stored.getString("key"));
                        entries = VaultCrypto.decrypt(envelope, key);
                        salt = stored.getString("salt");
                        remembered = true;
                    }
                } catch (Exception exception) { key = null; store.forget("remembered-key"); }
            }
        }, () -> { if (key == null) unlockScreen(); else render(); });
    }

    /**
     * Every touch restarts the 10-minute idle countdown. The previous callback is removed first,
     * so only one timer stays pending.
     */
    @Override public void onUserInteraction() {
        super.onUserInteraction();
        handler.removeCallbacks(idleLock);
        handler.postDelayed(idleLock, 10 * 60 * 1000L);
    }
    /**
     * Leaving the screen stops dictation and, unless the key is remembered, arms a 60-second lock.
     * onResume replaces that timer with the 10-minute one.
     */
    @Override public void onStop() { super.onStop(); stopSpeech(); if (!remembered) handler.postDelayed(idleLock, 60_000); }
    /**
     * Also starts an update check, which the six-hour throttle usually skips.
     */
    @Override public void onResume() { super.onResume(); handler.removeCallbacks(idleLock); handler.postDelayed(idleLock, 10 * 60 * 1000L); checkForUpdate(false); }
    /**
     * Removes every handler callback, including the idle lock. shutdown lets a running journal job
     * finish, while shutdownNow interrupts an update check.
     */
    @Override public void onDestroy() { stopSpeech(); handler.removeCallbacksAndMessages(null); worker.shutdown(); updatesWorker.shutdownNow(); super.onDestroy(); }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(10) gives round(27.5)
     * = 28.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String now() { return STAMP.format(Instant.now()); }
    /**
     * Local date as yyyy-MM-dd. Entry "when" values are compared against it by prefix.
     */
    private String today() { return LocalDate.now().toString(); }
    private void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Jobs throw exceptions whose messages are user-facing French text, so the message is shown as
     * is. A null message falls back to a generic reassurance.
     */
    private void error(Exception exception) {
        new AlertDialog.Builder(this).setTitle("Un instant…")
                .setMessage(exception.getMessage() == null ? "L’opération n’a pas abouti. Tes notes déjà enregistrées sont conservées." : exception.getMessage())
                .setPositiveButton("D’accord", null).show();
    }

    /**
     * Like Runnable but allowed to throw checked exceptions. task() catches them and shows them
     * through error().
     */
    private interface Job { void run() throws Exception; }

    /**
     * A manual check bypasses the six-hour throttle, but any call is skipped while a check is in
     * flight. The timestamp is set before the request, so a failed check also counts. For example,
     * an automatic check made at time T blocks further automatic checks until T plus 21,600,000
     * ms.
     */
    private void checkForUpdate(boolean manual) {
        if (updateChecking || (!manual && System.currentTimeMillis() - updateCheckedAt < 6 * 60 * 60 * 1000L)) return;
        updateChecking = true;
        updateCheckedAt = System.currentTimeMillis();
        updatesWorker.execute(() -> {
            AppUpdate result = null;
            boolean checked = false;
            try {
                JSONObject manifest = ApiClient.call(SERVER_URL, "/app-update.json", "GET", null, null, null);
                // A null result from AppUpdate.newer is treated below as "up to date". A non-null
                // one is offered through the banner.
                result = AppUpdate.newer(manifest, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                checked = true;
            } catch (Exception ignored) {
                // A failed check leaves the banner unchanged.
            }
            // Copies into final locals so the UI lambda can capture them.
            final boolean ok = checked; final AppUpdate found = result;
            runOnUiThread(() -> {
                // Cleared on the UI thread, the same thread that tests it in checkForUpdate.
                updateChecking = false;
                if (isFinishing() || isDestroyed()) return;
                // Only a successful check replaces availableUpdate. A failure keeps whatever
                // banner was shown before.
                if (ok) { availableUpdate = found; showUpdateBanner(); }
                if (manual) message(!ok ? "Vérification indisponible. Réessaie plus tard."
                        : found == null ? "Ton application est à jour." : "Une mise à jour est disponible.");
            });
        });
    }

    /**
     * root() creates a new banner panel on every screen. This refills it from the last known
     * update, hiding it when there is none.
     */
    private void showUpdateBanner() {
        if (updateBanner == null) return;
        updateBanner.removeAllViews();
        updateBanner.setVisibility(availableUpdate == null ? View.GONE : View.VISIBLE);
        if (availableUpdate == null) return;
        updateBanner.addView(text("Petit Pas " + availableUpdate.version + " est disponible", 14, GREEN));
        // The update path from the manifest is appended to SERVER_URL. Without a browser able to
        // open it, a toast tells the user where to go.
        button(updateBanner, "Télécharger la mise à jour", true, () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(SERVER_URL + availableUpdate.path)));
            } catch (ActivityNotFoundException exception) {
                message("Ouvre server.example pour télécharger la mise à jour.");
            }
        });
    }

    /**
     * Runs job on the worker thread behind a non-cancelable spinner. Back on the UI thread it
     * clears busy, then shows the error or runs done. A call made while busy is dropped silently.
     * Jobs write shared fields such as key and entries on the worker thread, and done reads them
     * afterwards. If the activity is finishing, neither the error nor done runs.
     */
    private void task(String status, Job job, Runnable done) {
        if (busy) return; busy = true;
        spinner = new AlertDialog.Builder(this).setMessage(status).setCancelable(false).create();
        spinner.show();
        worker.execute(() -> {
            Exception failure = null;
            try { job.run(); } catch (Exception exception) { failure = exception; }
            final Exception finished = failure;
            runOnUiThread(() -> {
                busy = false; if (spinner != null) spinner.dismiss();
                if (isFinishing()) return;
                if (finished != null) error(finished); else if (done != null) done.run();
            });
        });
    }

    /**
     * Size is in sp, the TextView default unit. Lines get 3dp of extra spacing.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextColor(color); view.setTextSize(size); view.setLineSpacing(dp(3), 1);
        return view;
    }
    /**
     * Vertical spacer, one pixel wide and height dp tall.
     */
    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }
    private TextView heading(LinearLayout parent, String value, int size) {
        TextView view = text(value, size, GREEN); view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        parent.addView(view); return view;
    }
    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }
    /**
     * Full-width button with a 10dp top margin and a 49dp minimum height. A primary button is
     * white on green; any other is green on a light background.
     */
    private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(label); button.setTextSize(14);
        button.setTextColor(primary ? 0xffffffff : GREEN); button.setBackground(background(primary ? GREEN : 0xffe9eee5, 12));
        button.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10); button.setMinHeight(dp(49)); parent.addView(button, params);
        button.setOnClickListener(view -> action.run()); return button;
    }
    /**
     * Any type other than "episode" or "bilan", including "envie", gets GREEN.
     */
    private int entryColor(String type) {
        if (type.equals("episode")) return 0xff527446;
        if (type.equals("bilan")) return 0xffb9d6c4;
        return GREEN;
    }
    private int entryInk(String type) { return type.equals("bilan") ? 0xff173e35 : 0xffffffff; }
    /**
     * Wraps the type's colored rounded background in a ripple, so touches still show feedback.
     */
    private Button entryButton(LinearLayout parent, String label, String type, Runnable action) {
        Button button = button(parent, label, true, action);
        button.setTextColor(entryInk(type));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24ffffff), background(entryColor(type), 12), null));
        return button;
    }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Adds a label and an input. setSaveEnabled(false) stops the system from restoring typed text,
     * passphrases included, after the activity is recreated. The generated id is what setLabelFor
     * needs to link the label for accessibility. Multiline inputs get sentence capitalisation and
     * at least three lines.
     */
    private EditText field(LinearLayout parent, String label, String value, boolean multiline) {
        TextView title = text(label, 13, GREEN); parent.addView(title);
        EditText input = new EditText(this); input.setSaveEnabled(false); input.setId(View.generateViewId()); title.setLabelFor(input.getId()); input.setText(value); input.setTextSize(15); input.setTextColor(GREEN); input.setHintTextColor(MUTED);
        input.setPadding(dp(12), dp(10), dp(12), dp(10)); input.setBackground(background(0xffffffff, 10));
        input.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0));
        input.setMinLines(multiline ? 3 : 1); input.setGravity(Gravity.TOP | Gravity.START);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(7); params.bottomMargin = dp(18); parent.addView(input, params); return input;
    }
    /**
     * Rounded card with 18dp padding and a 15dp top margin, added to parent and returned.
     */
    private LinearLayout panel(LinearLayout parent) {
        LinearLayout card = column(); card.setPadding(dp(18), dp(18), dp(18), dp(18)); card.setBackground(background(0xffe8eedf, 15));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(15); parent.addView(card, params); return card;
    }

    /**
     * Replaces the whole content view, so every screen builder starts here and earlier views are
     * discarded. It returns the scrollable column that screens fill, also kept in content. System
     * insets become root padding. The bottom navigation appears only when unlocked. It also
     * rebuilds the update banner and asks for a throttled check.
     */
    private LinearLayout root(String subtitle) {
        LinearLayout root = column(); root.setBackgroundColor(CREAM);
        root.setFitsSystemWindows(true);
        root.setOnApplyWindowInsetsListener((view, values) -> {
            view.setPadding(values.getSystemWindowInsetLeft(), values.getSystemWindowInsetTop(),
                    values.getSystemWindowInsetRight(), values.getSystemWindowInsetBottom());
            return values;
        });
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(20), dp(12), dp(20), dp(12));
        ImageView logo = new ImageView(this); logo.setImageResource(R.mipmap.launcher); logo.setContentDescription("Petit pas"); header.addView(logo, new LinearLayout.LayoutParams(dp(37), dp(37)));
        TextView brand = text("  Petit pas", 22, GREEN); brand.setTypeface(Typeface.create("serif", Typeface.NORMAL)); header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); content = column(); content.setPadding(dp(22), dp(20), dp(22), dp(30)); scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (key != null) {
            View divider = new View(this); divider.setBackgroundColor(0xffe0e6df); root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            LinearLayout nav = new LinearLayout(this); nav.setBackgroundColor(0xfffdfefb); nav.setPadding(dp(8), dp(8), dp(8), dp(6));
            String[][] items = {{"today", "Aujourd’hui"}, {"history", "Historique"}, {"settings", "Mon espace"}};
            int[] icons = {R.drawable.nav_today, R.drawable.nav_history, R.drawable.nav_space};
            for (int index = 0; index < items.length; index++) {
                String[] item = items[index];
                // The export screen is reached from history, so it keeps the history tab
                // highlighted.
                final boolean selected = screen.equals(item[0]) || screen.equals("export") && item[0].equals("history");
                LinearLayout tab = column(); tab.setGravity(Gravity.CENTER); tab.setPadding(dp(2), dp(4), dp(2), dp(4));
                tab.setClickable(true); tab.setFocusable(true); tab.setSelected(selected);
                tab.setContentDescription(item[1]); tab.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                // Keeps GREEN's color bits and sets the alpha byte to 0x24, giving a translucent
                // green ripple. The mask layer is white so the ripple stays inside the rounded
                // shape.
                int touch = (GREEN & 0x00ffffff) | 0x24000000; tab.setBackground(new RippleDrawable(ColorStateList.valueOf(touch),
                        background(0, 18), background(0xffffffff, 18)));
                LinearLayout dot = new LinearLayout(this); dot.setGravity(Gravity.CENTER); dot.setBackground(background(selected ? 0xffdce9d8 : 0, 18));
                ImageView icon = new ImageView(this); icon.setImageResource(icons[index]);
                icon.setColorFilter(selected ? GREEN : 0xff66756c); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                dot.addView(icon, new LinearLayout.LayoutParams(dp(23), dp(23))); tab.addView(dot, new LinearLayout.LayoutParams(dp(56), dp(32)));
                TextView label = text(item[1], 11, selected ? GREEN : 0xff66756c); label.setGravity(Gravity.CENTER); label.setMaxLines(2); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                label.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); labelParams.topMargin = dp(4);
                tab.addView(label, labelParams);
                // Each tab captures its own item, sets screen and rebuilds through render().
                tab.setMinimumHeight(dp(60)); tab.setOnClickListener(view -> { screen = item[0]; render(); });
                nav.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            root.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The content field already points at the new column, so the subtitle and banner are added
        // below into it.
        setContentView(root);
        if (subtitle != null) { heading(content, subtitle, 31); gap(content, 12); }
        // The banner is the first panel of every screen. showUpdateBanner hides it when no update
        // is known.
        updateBanner = panel(content); showUpdateBanner(); checkForUpdate(false);
        return content;
    }

    /**
     * Create mode when no envelope exists, with a confirmation field. Open mode otherwise. Both
     * paths derive the key from the passphrase and store the result in the shared fields.
     */
    private void unlockScreen() {
        root(envelope == null ? "Un espace pour toi." : "Heureux de te retrouver.");
        content.addView(text(envelope == null ? "Crée une phrase secrète. Tes notes seront chiffrées sur le téléphone avant leur sauvegarde." :
                "Ta phrase secrète ouvre le journal. Elle n’est envoyée ni à Google ni au serveur.", 14, MUTED));
        gap(content, 20); EditText passphrase = field(content, "Phrase secrète", "", false); passphrase.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText confirm = envelope == null ? field(content, "Confirmer la phrase", "", false) : null;
        if (confirm != null) confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox rememberBox = new CheckBox(this); rememberBox.setText("Mémoriser sur cet appareil personnel"); rememberBox.setChecked(true); content.addView(rememberBox);
        content.addView(text("Une personne ayant accès à ton téléphone pourra alors ouvrir le journal. Garde la phrase en lieu sûr : elle n’est pas récupérable.", 12, MUTED));
        button(content, envelope == null ? "Créer mon journal" : "Ouvrir mon journal", true, () -> {
            String phrase = passphrase.getText().toString();
            // The length and match checks run on the UI thread before any key derivation starts.
            if (phrase.length() < 8) { message("Choisis une phrase d’au moins 8 caractères."); return; }
            if (confirm != null && !phrase.equals(confirm.getText().toString())) { message("Les deux phrases doivent être identiques."); return; }
            task("Ouverture du journal chiffré…", () -> {
                // A new vault gets 16 random bytes, base64-encoded, as its salt. An existing vault
                // reuses its stored salt, so the same phrase derives the same key.
                String newSalt = envelope == null ? VaultCrypto.b64(VaultCrypto.random(16)) : envelope.getString("salt");
                byte[] newKey = VaultCrypto.derive(phrase.toCharArray(), newSalt);
                JSONArray list;
                // Any decryption failure is reported as a wrong passphrase. A new journal starts
                // empty.
                try { list = envelope == null ? new JSONArray() : VaultCrypto.decrypt(envelope, newKey); }
                catch (Exception exception) { throw new Exception("Cette phrase n’ouvre pas le journal. Vérifie-la et réessaie."); }
                // Shared state is set only after decryption succeeded. saveLocal then writes the
                // envelope again, which for a new journal creates the first one.
                key = newKey; salt = newSalt; entries = list; remembered = rememberBox.isChecked(); saveLocal();
                // The salt is stored next to the key so onCreate can check that it still matches
                // the envelope before using the key.
                if (remembered) store.putSecret("remembered-key", new JSONObject().put("key", VaultCrypto.b64(key)).put("salt", salt).toString());
                else store.forget("remembered-key");
            }, () -> { passphrase.setText(""); if (confirm != null) confirm.setText(""); render(); });
        });
        button(content, "Retrouver ma sauvegarde cloud", false, this::restoreCloud);
        button(content, "Importer une sauvegarde chiffrée", false, this::chooseImport);
    }

    /**
     * Refuses to run while a job is busy. It stops dictation, closes dialogs and forgets the
     * remembered key. If forgetting fails it shows the error and stays unlocked. Otherwise it
     * zeroes the key and clears the entries, which also turns off automatic opening.
     */
    private void lock() {
        if (busy) return;
        stopSpeech(); if (voiceDialog != null && voiceDialog.isShowing()) voiceDialog.dismiss();
        if (entryEditor != null && entryEditor.isShowing()) entryEditor.dismiss(); entryEditor = null;
        try { store.forget("remembered-key"); }
        catch (Exception exception) { error(exception); return; }
        // The key array is overwritten with zeros before the reference is dropped.
        if (key != null) Arrays.fill(key, (byte) 0); key = null; salt = null; entries = new JSONArray(); remembered = false;
        unlockScreen();
    }

    /**
     * Re-encrypts the whole entry list with the current key and salt; both must be set. envelope
     * is updated only after store.save returns, so a failing save leaves it as before. The dirty
     * flag and status then record that the cloud copy is behind.
     */
    private void saveLocal() throws Exception {
        JSONObject newEnvelope = VaultCrypto.encrypt(entries, key, salt); store.save(newEnvelope); envelope = newEnvelope;
        store.put("dirty", "true");
        syncStatus = "Note enregistrée sur cet appareil · Cloud à synchroniser";
    }

    /**
     * Locked state always wins over the selected screen.
     */
    private void render() {
        if (key == null) { unlockScreen(); return; }
        switch (screen) {
            case "history": historyScreen(); break;
            case "export": exportScreen(); break;
            case "settings": settingsScreen(); break;
            default: todayScreen();
        }
    }

    private void todayScreen() {
        root("Comment tu te sens, aujourd’hui ?");
        content.addView(text("Un moment pour t’écouter. Ici, il n’y a rien à réussir.", 14, MUTED));
        LinearLayout intro = panel(content);
        heading(intro, "Chaque ressenti a sa place ici.", 25);
        intro.addView(text("Quelques mots, écrits ou dictés, à ton rythme.", 13, MUTED));
        entryButton(content, "Noter une envie", "envie", () -> entryDialog("envie", null));
        entryButton(content, "Noter un épisode", "episode", () -> entryDialog("episode", null));
        entryButton(content, "Mon bilan quotidien", "bilan", () -> {
            JSONObject todayBilan = null;
            // Picks the first visible bilan whose "when" starts with today's yyyy-MM-dd, so the
            // daily review reopens that entry instead of adding a second one. When none is found,
            // null opens a new entry.
            for (JSONObject entry : Journal.visible(entries)) if (entry.optString("type").equals("bilan") && entry.optString("when").startsWith(today())) { todayBilan = entry; break; }
            entryDialog("bilan", todayBilan);
        });
        gap(content, 23); heading(content, "Les notes d’aujourd’hui", 23);
        // Shows only visible entries dated today, matched by the date prefix of "when".
        boolean any = false; for (JSONObject entry : Journal.visible(entries)) if (entry.optString("when").startsWith(today())) { noteCard(content, entry); any = true; }
        if (!any) content.addView(text("Quelques mots, ou rien pour le moment. À toi de choisir.", 13, MUTED));
        syncFooter();
    }
    private void syncFooter() {
        gap(content, 20); content.addView(text(syncStatus, 12, MUTED));
        button(content, "Synchroniser mon journal", false, this::syncClick);
    }
    /**
     * Builds one card for an entry. A null intensity or hunger shows "non renseignée", and the
     * intensity and hunger line is left out for bilan entries.
     */
    private void noteCard(LinearLayout parent, JSONObject entry) {
        LinearLayout card = panel(parent); card.setBackground(background(0xffffffff, 13));
        String type = entry.optString("type"); TextView title = heading(card, Journal.type(type), 18); title.setTextColor(entryInk(type));
        // The time is shown with the T separator replaced by a space.
        title.setBackground(background(entryColor(type), 10)); title.setPadding(dp(12), dp(5), dp(12), dp(5)); gap(card, 8); card.addView(text(entry.optString("when").replace('T', ' '), 12, MUTED));
        if (!entry.optString("type").equals("bilan")) card.addView(text("Intensité : " + (entry.isNull("intensity") ? "non renseignée" : entry.optInt("intensity") + "/10") + " · Faim : " + (entry.isNull("hunger") ? "non renseignée" : entry.optInt("hunger") + "/10"), 12, MUTED));
        // The loop variable named key shadows the key field; here it holds a JSON property name.
        for (String key : new String[]{"emotions", "contexts"}) { String value = Journal.joined(entry.optJSONArray(key)); if (!value.isEmpty()) card.addView(text(value, 13, MUTED)); }
        if (!entry.optString("note").isEmpty()) card.addView(text(entry.optString("note"), 15, GREEN));
        if (!entry.optString("helped").isEmpty()) card.addView(text("Ce qui m’a aidé\n" + entry.optString("helped"), 14, GREEN));
        button(card, "Modifier", false, () -> entryDialog(entry.optString("type"), entry));
        // Asks for confirmation first. Deleting swaps the matching entry for a tombstone, so the
        // deletion can reach the cloud on the next sync.
        button(card, "Supprimer", false, () -> new AlertDialog.Builder(this).setTitle("Supprimer cette note ?")
                .setMessage("Elle sera retirée du journal et de la prochaine synchronisation.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Supprimer", (dialog, result) -> task("Enregistrement…", () -> {
                    JSONArray updated = new JSONArray();
                    // Keeps list order. The tombstone keeps only the id, deleted=true and a fresh
                    // updatedAt, dropping the note text.
                    for (int index = 0; index < entries.length(); index++) { JSONObject existing = entries.getJSONObject(index); if (existing.optString("id").equals(entry.optString("id"))) existing = new JSONObject().put("id", existing.getString("id")).put("deleted", true).put("updatedAt", now()); updated.put(existing); }
                    entries = updated; saveLocal();
                }, this::render)).show());
    }

    /**
     * Shows every visible entry at first. The button then redraws the results column with the type
     * filter and the optional inclusive date bounds applied.
     */
    private void historyScreen() {
        root("Mon historique");
        button(content, "Exporter mon journal", false, () -> { screen = "export"; render(); });
        content.addView(text("Retrouver tes ressentis, sans compter les réussites ou les échecs.", 14, MUTED));
        Spinner filter = new Spinner(this); String[] labels = {"Toutes les notes", "Envies", "Épisodes", "Bilans"};
        filter.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); content.addView(filter);
        EditText start = field(content, "Du (facultatif)", "", false); EditText end = field(content, "Au (facultatif)", "", false); dateField(start); dateField(end);
        LinearLayout results = column(); button(content, "Afficher la période", false, () -> {
            // Dates come from dateField in yyyy-MM-dd form, so string order equals date order.
            String s = start.getText().toString(), e = end.getText().toString(); if (!s.isEmpty() && !e.isEmpty() && s.compareTo(e) > 0) { message("La date de début doit précéder la date de fin."); return; }
            results.removeAllViews(); String[] types = {"", "envie", "episode", "bilan"}; int count = 0;
            // day is the first 10 characters of "when". The types array follows the spinner
            // labels, so position 0 ("all") skips the type test. Both bounds are inclusive, and an
            // empty bound is not checked.
            for (JSONObject entry : Journal.visible(entries)) { String day = entry.optString("when").substring(0, 10); if ((filter.getSelectedItemPosition() != 0 && !entry.optString("type").equals(types[filter.getSelectedItemPosition()])) || (!s.isEmpty() && day.compareTo(s) < 0) || (!e.isEmpty() && day.compareTo(e) > 0)) continue; noteCard(results, entry); count++; }
            if (count == 0) results.addView(text("Aucune note pour cette période.", 14, MUTED));
        });
        content.addView(results);
        // Initial unfiltered list, shown before any filtering is applied.
        for (JSONObject entry : Journal.visible(entries)) noteCard(results, entry);
        if (Journal.visible(entries).isEmpty()) results.addView(text("Ton historique peut commencer quand tu veux.", 14, MUTED));
    }

    /**
     * Not focusable, so no keyboard opens. A tap opens a date picker set to today, and a long
     * press clears the field. DatePickerDialog months start at 0, hence the plus and minus one.
     */
    private void dateField(EditText input) {
        input.setHint("AAAA-MM-JJ"); input.setFocusable(false);
        input.setOnClickListener(view -> { LocalDate date = LocalDate.now();
            new DatePickerDialog(this, (picker, year, month, day) -> input.setText(LocalDate.of(year, month + 1, day).toString()), date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth())
                    .show(); });
        input.setOnLongClickListener(view -> { input.setText(""); return true; });
    }

    /**
     * Lays out one checkbox per label in two columns. A box is checked when its label appears in
     * the selection joined and split again on comma-space.
     */
    private List<CheckBox> choices(LinearLayout parent, String title, String[] values, JSONArray selected) {
        gap(parent, 14); parent.addView(text(title, 14, GREEN)); GridLayout grid = new GridLayout(this); grid.setColumnCount(2);
        List<CheckBox> boxes = new ArrayList<>(); String current = Journal.joined(selected);
        for (String value : values) { CheckBox box = new CheckBox(this); box.setText(value); box.setTextSize(12); box.setChecked(Arrays.asList(current.split(", ")).contains(value)); grid.addView(box); boxes.add(box); }
        parent.addView(grid);
        return boxes;
    }
    /**
     * Returns the selected values that are not fixed labels, joined with comma-space. For example,
     * ["Joie","Peur"] against EMOTIONS gives "Peur". Null gives an empty string.
     */
    private String other(JSONArray selected, String[] fixed) { List<String> values = new ArrayList<>(); if (selected != null) for (int index = 0; index < selected.length(); index++) if (!Arrays.asList(fixed).contains(selected.optString(index))) values.add(selected.optString(index)); return String.join(", ", values); }
    /**
     * Checked labels come first in box order, then the free text split on commas, trimmed, with
     * empty parts dropped. For example, "a, , b" adds "a" and "b". Duplicates are kept.
     */
    private JSONArray selected(List<CheckBox> boxes, EditText other) {
        JSONArray values = new JSONArray(); for (CheckBox box : boxes) if (box.isChecked()) values.put(box.getText().toString());
        for (String value : other.getText().toString().split(",")) if (!value.trim().isEmpty()) values.put(value.trim());
        return values;
    }

    /**
     * A null previous opens a new entry. Otherwise the form is filled from it and saving replaces
     * it by id. Single-element arrays let the picker lambdas change the chosen time and its
     * button.
     */
    private void entryDialog(String type, JSONObject previous) {
        LinearLayout form = column(); form.setPadding(dp(20), dp(16), dp(20), dp(20)); ScrollView scroll = new ScrollView(this); scroll.addView(form);
        heading(form, type.equals("bilan") ? "Un moment pour ma journée." : type.equals("episode") ? "Noter un épisode" : "Noter une envie", 26); gap(form, 12);
        // New entries start at the current minute. Edited entries parse their stored "when".
        LocalDateTime[] when = { previous == null ? LocalDateTime.now().withSecond(0).withNano(0) : LocalDateTime.parse(previous.optString("when")) };
        Button[] whenButton = new Button[1]; whenButton[0] = button(form, when[0].toString().replace('T', ' '), false, () -> {
            LocalDateTime initial = when[0];
            // The date choice opens a time picker in 24-hour mode, and "when" changes only after
            // both are chosen.
            new DatePickerDialog(this, (view, year, month, day) -> new TimePickerDialog(this, (time, hour, minute) -> { when[0] = LocalDateTime.of(year, month + 1, day, hour, minute); whenButton[0].setText(when[0].toString().replace('T', ' ')); }, initial.getHour(), initial.getMinute(), true).show(), initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth())
                    .show(); });
        // Bilan entries have no scales, so their intensity and hunger are saved as JSON null.
        Scale intensity = type.equals("bilan") ? null : new Scale(form, type.equals("episode") ? "Intensité ressentie" : "Intensité de l’envie", previous, "intensity");
        Scale hunger = type.equals("bilan") ? null : new Scale(form, "Faim ressentie", previous, "hunger");
        List<CheckBox> emotionBoxes = choices(form, "Quelles émotions sont présentes ?", EMOTIONS, previous == null ? null : previous.optJSONArray("emotions"));
        EditText emotionOther = field(form, "Autre émotion", previous == null ? "" : other(previous.optJSONArray("emotions"), EMOTIONS), false);
        List<CheckBox> contextBoxes = choices(form, "Dans quel contexte ?", CONTEXTS, previous == null ? new JSONArray() : previous.optJSONArray("contexts"));
        EditText contextOther = field(form, "Autre contexte", previous == null ? "" : other(previous.optJSONArray("contexts"), CONTEXTS), false);
        EditText note = field(form, type.equals("bilan") ? "Ce que je retiens de ma journée" : "Ce que j’ai envie de noter", previous == null ? "" : previous.optString("note"), true);
        button(form, "🎙 Dicter ma note", false, () -> voice(note));
        EditText helped = field(form, "Ce qui m’a aidé, même un peu", previous == null ? "" : previous.optString("helped"), true);
        button(form, "🎙 Dicter ce qui m’a aidé", false, () -> voice(helped));
        gap(form, 12); form.addView(text("Tu peux aussi écrire « je ne sais pas encore ». Il n’y a rien à réussir ici.", 12, MUTED));
        // The positive button gets its own listener after the dialog is shown. This keeps the
        // dialog open until the save job succeeds, so a failed save keeps what was typed.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(scroll).setNegativeButton("Annuler", null).setPositiveButton("Enregistrer", null).create();
        // Tracked so lock() can close it. Dismissing stops any dictation started from the form.
        entryEditor = dialog; dialog.setOnDismissListener(ignored -> { stopSpeech(); entryEditor = null; });
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // An edit keeps the previous id so the save replaces the entry. "when" is stored to
            // the minute, and updatedAt takes the current stamp.
            JSONObject entry; try { entry = new JSONObject().put("id", previous == null ? UUID.randomUUID().toString() : previous.getString("id")).put("type", type)
                    .put("when", when[0].format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))).put("intensity", intensity == null ? JSONObject.NULL : intensity.result())
                    .put("hunger", hunger == null ? JSONObject.NULL : hunger.result()).put("emotions", selected(emotionBoxes, emotionOther)).put("contexts", selected(contextBoxes, contextOther))
                    .put("note", note.getText().toString().trim()).put("helped", helped.getText().toString().trim()).put("updatedAt", now()); }
            catch (Exception exception) { error(exception); return; }
            // After a successful save the dialog closes, the screen redraws, and a quiet sync
            // starts if a cloud token exists.
            task("Enregistrement chiffré…", () -> {
                // Drops any entry with the same id and appends the new one, so an edited entry
                // moves to the end of the list.
                JSONArray updated = new JSONArray(); for (int index = 0; index < entries.length(); index++) if (!entries.getJSONObject(index).getString("id").equals(entry.getString("id"))) updated.put(entries.getJSONObject(index));
                updated.put(entry); entries = updated; saveLocal();
            }, () -> { dialog.dismiss(); render(); message("Ta note est enregistrée."); syncQuietly(); });
        }));
        dialog.show();
    }

    /**
     * Collapsible group that starts hidden. Tapping the header toggles it and flips the arrow in
     * the title.
     */
    private LinearLayout settingsGroup(String title) {
        Button header = button(content, title + " ▾", false, () -> {}); LinearLayout group = panel(content); group.setVisibility(View.GONE);
        header.setOnClickListener(view -> { boolean open = group.getVisibility() == View.VISIBLE; group.setVisibility(open ? View.GONE : View.VISIBLE); header.setText(title + (open ? " ▾" : " ▴")); });
        return group;
    }

    /**
     * First, the worker fetches the OAuth client id and a fresh nonce from the server. Then the UI
     * thread asks Credential Manager for a Google ID token bound to that nonce. A second job sends
     * token and nonce to the server, stores the session token and expiry, and, when the device has
     * no vault at all, saves the cloud vault as the local envelope.
     */
    private void connectGoogle() {
        // Single-element arrays carry values from the first job to its done callback.
        final String[] nonce = {null}; final String[] clientId = {null};
        task("Préparation de la connexion Google…", () -> {
            JSONObject config = ApiClient.call(SERVER_URL, "/v1/config", "GET", null, null, null);
            clientId[0] = config.getString("googleWebClientId");
            nonce[0] = ApiClient.call(SERVER_URL, "/v1/auth/challenge", "POST", null, new JSONObject(), null).getString("nonce");
        }, () -> {
            try {
                GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId[0]).setNonce(nonce[0]).build();
                GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
                CredentialManager.create(this).getCredentialAsync(this, request, new CancellationSignal(),
                        command -> handler.post(command), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse response) {
                        try {
                            Credential credential = response.getCredential();
                            // Only a custom credential of the Google ID token type is accepted;
                            // anything else goes to error().
                            if (!(credential instanceof CustomCredential) || !credential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"))
                                throw new Exception("Google n’a pas renvoyé la connexion attendue.");
                            String googleToken = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData()).getIdToken();
                            // Starts from a callback after the first job has finished, so busy is
                            // already false and this job is accepted.
                            task("Connexion au serveur privé…", () -> {
                                JSONObject session = ApiClient.call(SERVER_URL, "/v1/auth/google", "POST", null,
                                        new JSONObject().put("idToken", googleToken).put("nonce", nonce[0]), null);
                                store.putSecret("cloud-token", session.getString("accessToken")); store.put("cloud-expiry", String.valueOf(session.getLong("expiresAt")));
                                // Runs only with no key and no local envelope. A downloaded vault
                                // is validated before it becomes the envelope, so unlockScreen
                                // then opens it in open mode.
                                if (key == null && envelope == null) { JSONObject vault = ApiClient.call(SERVER_URL, "/v1/vault", "GET", session.getString("accessToken"), null, null); if (!vault.isNull("vault")) { JSONObject remote = vault.getJSONObject("vault"); VaultCrypto.validate(remote); store.save(remote); envelope = remote; } }
                            }, () -> { message("Compte Google connecté."); if (key == null) unlockScreen(); else syncClick(); });
                        } catch (Exception exception) { error(exception); }
                    }
                    // A cancel or a failure only shows a toast; the local journal is untouched.
                    @Override public void onError(GetCredentialException exception) { message("Connexion Google annulée ou indisponible. Le journal local reste accessible."); }
                });
            } catch (Exception exception) { error(new Exception("La connexion Google n’est pas disponible ici. Vérifie les services Google Play et la configuration OAuth de l’application.")); }
        });
    }

    /**
     * Without a token this starts sign-in and asks the user to tap again. With one, after
     * confirmation, it replaces the local vault with the validated cloud copy and locks. The user
     * must then enter the cloud vault's passphrase.
     */
    private void restoreCloud() {
        try { String token = store.getSecret("cloud-token");
            if (token == null) { connectGoogle(); message("Après la connexion, appuie à nouveau sur Retrouver la sauvegarde cloud si nécessaire."); return; }
            new AlertDialog.Builder(this).setTitle("Ouvrir le journal du cloud ?")
                    .setMessage("La copie locale sera remplacée par la sauvegarde cloud, sans modifier le cloud. Exporte d’abord toute note locale non synchronisée à conserver. La phrase secrète du journal cloud sera nécessaire.")
                    .setNegativeButton("Annuler", null).setPositiveButton("Ouvrir la sauvegarde", (dialog, result) -> task("Récupération de la sauvegarde chiffrée…", () -> {
                        JSONObject vault = ApiClient.call(SERVER_URL, "/v1/vault", "GET", token, null, null); if (vault.isNull("vault")) throw new Exception("Aucune sauvegarde cloud pour ce compte. Crée un journal ou importe ta sauvegarde chiffrée.");
                        JSONObject cloudVault = vault.getJSONObject("vault"); VaultCrypto.validate(cloudVault); store.save(cloudVault); store.forget("remembered-key");
                        // Clearing both flags means the next sync merges normally instead of
                        // forcing the local set onto the cloud.
                        if (key != null) Arrays.fill(key, (byte) 0); key = null; salt = null; entries = new JSONArray(); remembered = false; envelope = cloudVault; store.put("dirty", "false"); store.put("restore-pending", "false");
                    }, this::unlockScreen)).show();
        } catch (Exception exception) { error(exception); }
    }

    /**
     * A missing token or a locked journal both lead to sign-in. When connectGoogle is called while
     * unlocked, its done callback returns here to sync.
     */
    private void syncClick() {
        try { String token = store.getSecret("cloud-token"); if (token == null) { connectGoogle(); return; } if (key == null) { connectGoogle(); return; }
            task("Synchronisation chiffrée…", this::synchronize, () -> { render(); message("Journal chiffré synchronisé."); }); }
        catch (Exception exception) { error(exception); }
    }
    /**
     * Syncs only when a token exists. An error while reading the token just updates the status
     * text. A call made while a job runs is dropped by task().
     */
    private void syncQuietly() { try { if (store.getSecret("cloud-token") != null) task("Note enregistrée · Synchronisation chiffrée…", this::synchronize, this::render); } catch (Exception exception) { syncStatus = "Note conservée sur cet appareil · Reconnexion cloud nécessaire"; } }

    /**
     * Uses the revision from each GET as an optimistic lock, with up to three attempts. Each
     * attempt reads the cloud vault, combines it with a copy of the local entries, encrypts the
     * result and PUTs it with that revision. A 409 conflict repeats the attempt with fresh data.
     * Any other API error ends the loop.
     */
    private void synchronize() throws Exception {
        String token = store.getSecret("cloud-token"); if (token == null) throw new Exception("Connecte-toi avec Google pour synchroniser.");
        try {
            for (int attempt = 0; attempt < 3; attempt++) {
                JSONObject remote = ApiClient.call(SERVER_URL, "/v1/vault", "GET", token, null, null);
                // Deep copy through the JSON text, so entries stays unchanged until the upload
                // succeeds.
                JSONArray combined = new JSONArray(entries.toString());
                if (!remote.isNull("vault")) {
                    // A different salt means a different passphrase, so the cloud vault is not
                    // decrypted and local notes stay as they are.
                    JSONObject remoteVault = remote.getJSONObject("vault"); if (!salt.equals(remoteVault.getString("salt"))) throw new Exception("La sauvegarde cloud utilise une autre phrase secrète. Tes notes locales sont conservées : exporte-les avant d’utiliser « Ouvrir la sauvegarde cloud » dans Mon espace.");
                    JSONArray cloud = VaultCrypto.decrypt(remoteVault, key);
                    boolean restorePending = store.get("restore-pending", "false").equals("true");
                    // After an import, the local set wins. Every cloud id missing locally gets a
                    // tombstone instead of being merged. For example, local {a,b} against cloud
                    // {b,c} uploads a, b and a tombstone for c.
                    if (restorePending) {
                        Set<String> local = new HashSet<>(); for (int index = 0; index < combined.length(); index++) local.add(combined.getJSONObject(index).getString("id"));
                        for (int index = 0; index < cloud.length(); index++) { String id = cloud.getJSONObject(index).getString("id"); if (!local.contains(id)) combined.put(new JSONObject().put("id", id).put("deleted", true).put("updatedAt", now())); }
                    } else {
                        combined = Journal.merge(combined, cloud);
                    }
                }
                JSONObject encrypted = VaultCrypto.encrypt(combined, key, salt);
                try {
                    // The revision read by this attempt's GET. A concurrent writer makes the
                    // server answer 409.
                    ApiClient.call(SERVER_URL, "/v1/vault", "PUT", token, encrypted, remote.getLong("revision"));
                    // Local state and store change only after the upload succeeded.
                    entries = combined; store.save(encrypted); envelope = encrypted; store.put("dirty", "false"); store.put("restore-pending", "false");
                    syncStatus = "Journal chiffré · Synchronisé avec ton serveur"; return;
                } catch (ApiClient.ApiException exception) { if (exception.status != 409) throw exception; }
            }
            // Reached after three consecutive conflicts.
            throw new Exception("Le journal change sur un autre appareil. Réessaie la synchronisation.");
        } catch (Exception exception) {
            // Every failure leaves the status as pending before it is rethrown.
            syncStatus = "Notes conservées sur cet appareil · Synchronisation en attente";
            // An expired session drops the stored token, so the next sync starts sign-in.
            if (exception instanceof ApiClient.ApiException && ((ApiClient.ApiException) exception).status == 401) { store.forget("cloud-token"); throw new Exception("Ta session a expiré. Reconnecte-toi avec Google ; tes notes sont conservées."); }
            throw exception;
        }
    }

    /**
     * Export options: the end date defaults to today and the start is empty. The encrypted backup
     * is the envelope JSON written as is.
     */
    private void exportScreen() {
        root("Préparer mon rendez-vous"); button(content, "Retour à l’historique", false, () -> { screen = "history"; render(); });
        content.addView(text("Choisis la période et le texte à partager avec ton diététicien. Aucun export n’est envoyé automatiquement.", 14, MUTED));
        EditText start = field(content, "Du (facultatif)", "", false); EditText end = field(content, "Au", today(), false); dateField(start); dateField(end);
        CheckBox includeNotes = new CheckBox(this); includeNotes.setText("Inclure mes notes personnelles et ce qui m’a aidé"); includeNotes.setChecked(true); content.addView(includeNotes);
        button(content, "Exporter le journal lisible", true, () -> exportJournal(start, end, includeNotes, true));
        button(content, "Exporter en CSV", false, () -> exportJournal(start, end, includeNotes, false));
        gap(content, 15);
        content.addView(text("Ces exports sont déchiffrés. Choisis un emplacement privé. Le journal lisible peut être imprimé en PDF depuis l’outil de ton choix.", 12, MUTED));
        // Without an envelope there is nothing to save and the tap does nothing.
        button(content, "Sauvegarder le fichier chiffré", false, () -> { JSONObject current = envelope; if (current == null) return;
            pendingExport = current.toString(); createDocument("application/json", "Petit_pas_sauvegarde_chiffree_" + today() + ".json"); });
    }

    /**
     * Checks the date order, then builds the whole decrypted export in memory before the file
     * picker opens.
     */
    private void exportJournal(EditText start, EditText end, CheckBox includeNotes, boolean html) {
        String s = start.getText().toString(), e = end.getText().toString(); if (!s.isEmpty() && !e.isEmpty() && s.compareTo(e) > 0) { message("La date de début doit précéder la date de fin."); return; }
        pendingExport = html ? Journal.html(entries, s, e, includeNotes.isChecked()) : Journal.csv(entries, s, e, includeNotes.isChecked());
        String name = "Petit_pas_journal_" + today() + (html ? ".html" : ".csv"); createDocument(html ? "text/html" : "text/csv", name);
    }

    /**
     * Request code 80 marks a save of pendingExport. With no document picker available, the
     * pending text is dropped.
     */
    private void createDocument(String mime, String name) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name);
        try { startActivityForResult(intent, 80); } catch (ActivityNotFoundException exception) { pendingExport = null; error(new Exception("Aucun gestionnaire de fichiers disponible pour enregistrer l’export.")); }
    }
    /**
     * Request code 81 marks an import of an encrypted backup.
     */
    private void chooseImport() { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(intent, 81); } catch (Exception exception) { error(exception); } }

    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data);
        // A cancelled or empty result clears pendingExport for both request codes.
        if (result != RESULT_OK || data == null || data.getData() == null) { pendingExport = null; return; }
        Uri uri = data.getData();
        // The text is moved into a local and the field cleared before the job, so a later result
        // cannot write it again. Mode "wt" truncates an existing file.
        if (request == 80 && pendingExport != null) { String value = pendingExport; pendingExport = null; task("Enregistrement du fichier…", () -> {
            try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) { if (stream == null) throw new IOException("Impossible d’ouvrir le fichier."); stream.write(value.getBytes(StandardCharsets.UTF_8)); }
        }, () -> message("Fichier enregistré à l’emplacement choisi."));
        } else if (request == 81) { JSONObject[] imported = new JSONObject[1]; task("Lecture de la sauvegarde chiffrée…", () -> {
            // Reads in 8192-byte chunks and fails as soon as the total would pass 7 MiB (7,340,032
            // bytes). It then parses the JSON and validates it before the passphrase dialog opens.
            try (InputStream stream = getContentResolver().openInputStream(uri)) { if (stream == null) throw new IOException("Impossible de lire ce fichier."); ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read; while ((read = stream.read(buffer)) != -1) { if (output.size() + read > 7 * 1024 * 1024) throw new IOException("Le fichier est trop volumineux."); output.write(buffer, 0, read); } imported[0] = new JSONObject(output.toString(StandardCharsets.UTF_8.name())); VaultCrypto.validate(imported[0]); }
        }, () -> importDialog(imported[0]));
        }
    }

    /**
     * Derives a key from the typed phrase and the backup's own salt. On success it replaces the
     * local vault, key and salt, and sets restore-pending. The next sync then pushes the imported
     * set and turns cloud-only entries into tombstones.
     */
    private void importDialog(JSONObject imported) {
        LinearLayout form = column(); form.setPadding(dp(20), dp(12), dp(20), dp(12));
        form.addView(text("L’import remplace le journal local. Si une sauvegarde cloud utilise la même clé, elle sera remplacée lors de la synchronisation. Exporte d’abord le journal actuel si tu souhaites le conserver.", 13, MUTED));
        EditText phrase = field(form, "Phrase secrète de la sauvegarde", "", false); phrase.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox rememberBox = new CheckBox(this); rememberBox.setText("Mémoriser sur cet appareil personnel"); rememberBox.setChecked(true); form.addView(rememberBox);
        new AlertDialog.Builder(this).setTitle("Importer mon journal").setView(form).setNegativeButton("Annuler", null)
                .setPositiveButton("Importer", (dialog, result) -> { String typed = phrase.getText().toString(); task("Ouverture de la sauvegarde…", () -> {
                    byte[] importedKey = VaultCrypto.derive(typed.toCharArray(), imported.getString("salt")); JSONArray importedEntries;
                    // Any decryption failure is reported as a wrong passphrase.
                    try { importedEntries = VaultCrypto.decrypt(imported, importedKey); } catch (Exception exception) { throw new Exception("Cette phrase n’ouvre pas la sauvegarde."); }
                    // Each imported entry gets the current updatedAt.
                    for (int index = 0; index < importedEntries.length(); index++) importedEntries.getJSONObject(index).put("updatedAt", now());
                    key = importedKey; salt = imported.getString("salt"); entries = importedEntries; remembered = rememberBox.isChecked(); saveLocal();
                    store.put("restore-pending", "true");
                    if (remembered) store.putSecret("remembered-key", new JSONObject().put("key", VaultCrypto.b64(key)).put("salt", salt).toString()); else store.forget("remembered-key");
                }, () -> { phrase.setText(""); render(); message("Journal importé sur cet appareil."); }); }).show();
    }

    /**
     * Builds the cloud panel and two collapsible groups for backups and settings.
     */
    private void settingsScreen() {
        root("Mon espace");
        content.addView(text("Ton journal reste disponible sur ce téléphone, même sans connexion.", 14, MUTED));
        LinearLayout cloud = panel(content); heading(cloud, "Ma sauvegarde en ligne", 23);
        // If the token cannot be read, the screen shows the disconnected state.
        boolean connected; try { connected = store.getSecret("cloud-token") != null; } catch (Exception exception) { connected = false; }
        cloud.addView(text(connected ? syncStatus : "Connecte-toi avec Google pour retrouver ton journal sur tes autres appareils.", 13, MUTED));
        button(cloud, connected ? "Synchroniser maintenant" : "Continuer avec Google", true, this::syncClick); content.addView(text("Tes notes sont chiffrées sur ton téléphone. La connexion Google ne permet pas de les lire.", 12, MUTED));

        LinearLayout data = settingsGroup("Sauvegardes");
        button(data, "Enregistrer une copie chiffrée", false, () -> { JSONObject current = envelope; if (current == null) return; pendingExport = current.toString();
                createDocument("application/json", "Petit_pas_sauvegarde_chiffree_" + today() + ".json"); });
        button(data, "Importer une copie chiffrée", false, this::chooseImport);
        button(data, "Retrouver mon journal en ligne", false, this::restoreCloud);

        LinearLayout privacy = settingsGroup("Réglages");
        button(privacy, "Vérifier les mises à jour", false, () -> checkForUpdate(true));
        privacy.addView(text(remembered ? "L’ouverture automatique est activée sur cet appareil." : "Ta phrase secrète est demandée à l’ouverture.", 13, MUTED));
        button(privacy, "Verrouiller et oublier cet appareil", false, this::lock);
        // The token is forgotten in a finally block, so it is removed even when the logout request
        // fails. The failure still reaches error() through task.
        button(privacy, "Déconnecter la sauvegarde en ligne", false, () -> task("Déconnexion…", () -> { String token = store.getSecret("cloud-token"); if (token != null) try { ApiClient.call(SERVER_URL, "/v1/auth/logout", "POST", token, new JSONObject(), null); } finally { store.forget("cloud-token"); } else store.forget("cloud-token"); }, () -> { syncStatus = "Cloud déconnecté · Journal local conservé"; render(); }));
        LinearLayout speechPanel = panel(privacy); heading(speechPanel, "Ma voix, mes mots", 23);
        speechPanel.addView(text("La dictée utilise Android directement, sans navigateur. Petit pas ne crée ni ne stocke de fichier audio. Le service de reconnaissance Android peut transmettre la voix à son fournisseur et dépend de ses règles.", 13, MUTED));

        // Asks for confirmation first. Every entry, already-deleted ones included, becomes a
        // tombstone with a fresh stamp. The list is then saved and a quiet sync is attempted.
        button(privacy, "Effacer toutes mes notes", false, () -> new AlertDialog.Builder(this).setTitle("Effacer toutes les notes ?")
                .setMessage("Les notes locales seront retirées. La suppression cloud sera appliquée à la prochaine synchronisation. Tes fichiers exportés ne seront pas effacés.")
                .setNegativeButton("Annuler", null).setPositiveButton("Effacer", (dialog, result) -> task("Enregistrement de la suppression…", () -> {
                    JSONArray cleared = new JSONArray();
                    for (int index = 0; index < entries.length(); index++) cleared.put(new JSONObject().put("id", entries.getJSONObject(index).getString("id")).put("deleted", true).put("updatedAt", now()));
                    entries = cleared; saveLocal();
                }, () -> { render(); syncQuietly(); })).show());
    }

    /**
     * Without microphone permission it requests it (request code 91) and asks the user to tap
     * again. If no recognizer is available it shows an error. Otherwise it shows a disclosure
     * before opening the dictation dialog.
     */
    private void voice(EditText target) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 91);
            message("Après autorisation, appuie à nouveau sur Dicter."); return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            error(new Exception("La reconnaissance Android n’est pas disponible sur ce téléphone. Active un service de reconnaissance vocale dans les réglages Android.")); return;
        }
        new AlertDialog.Builder(this).setTitle("Dictée Android")
                .setMessage("La voix peut être transmise au fournisseur du service de reconnaissance Android. Sa conservation dépend de ce service. Petit pas ne crée ni ne stocke de fichier audio. Tu pourras relire et corriger le texte avant de l’ajouter.")
                .setNegativeButton("Annuler", null).setPositiveButton("Continuer", (ignored, decision) -> openVoice(target)).show();
    }

    /**
     * Can be called repeatedly; with nothing running it only resets state. Bumping the generation
     * invalidates pending listener callbacks and delayed restarts. The recognizer is detached from
     * the field before it is cancelled and destroyed.
     */
    private void stopSpeech() {
        voiceRunning = false; voiceContinuous = false; voiceHandler.removeCallbacksAndMessages(null); voiceGeneration++;
        SpeechRecognizer recognizer = speech; speech = null;
        if (recognizer != null) { try { recognizer.cancel(); recognizer.destroy(); } catch (Exception ignored) {} }
        if (voiceDraft != null) voiceDraft.setEnabled(true);
        if (voiceStart != null) { voiceStart.setText("Parler"); voiceStart.setEnabled(true); }
    }

    /**
     * Called when a session ends with results, no match or a timeout. A stale generation does
     * nothing. The old recognizer is destroyed. If stopping was requested the chain ends here;
     * otherwise a new session starts after 400 ms, but only if nothing changed meanwhile and the
     * dialog is still open.
     */
    private void nextVoiceSession(TextView status, int generation) {
        if (generation != voiceGeneration) return;
        voiceGeneration++;
        final int next = voiceGeneration;
        if (speech != null) { speech.destroy(); speech = null; }
        if (!voiceContinuous) { stopSpeech(); status.setText("Relis et corrige le texte."); return; }
        status.setText("Je t’écoute. Tu peux faire une pause. Appuie sur Arrêter pour terminer.");
        voiceHandler.postDelayed(() -> { if (next == voiceGeneration && voiceContinuous && voiceDialog != null && voiceDialog.isShowing()) startVoiceSession(status); }, 400);
    }

    /**
     * Each session captures its own generation number.
     */
    private void startVoiceSession(TextView status) {
        // A delayed callback from the preceding session must not be able to
        // select, stop, or write into the newer recognizer below.
        final int generation = ++voiceGeneration;
        // For example, with the prefix "Bonjour" and heard text "ça va", the draft becomes
        // "Bonjour", a newline, then "ça va".
        voicePrefix = voiceDraft.getText().toString().trim();
        try {
            speech = SpeechRecognizer.createSpeechRecognizer(this);
            speech.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) { if (generation == voiceGeneration) status.setText("Je t’écoute. Appuie sur Arrêter pour terminer."); }
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() { if (generation == voiceGeneration) status.setText("Transcription en cours…"); }
                @Override public void onError(int error) {
                    if (generation != voiceGeneration) return;
                    // No match and speech timeout are treated as a pause and lead to a restart.
                    // Any other error ends dictation and keeps the draft.
                    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        nextVoiceSession(status, generation);
                    } else {
                        stopSpeech();
                        status.setText(error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                            ? "Le microphone n’est pas autorisé." : "La dictée a rencontré une erreur. Le texte est conservé ; appuie sur Parler pour réessayer.");
                    }
                }
                private void updateText(Bundle results, String key) {
                    ArrayList<String> heard = results.getStringArrayList(key);
                    if (heard != null && !heard.isEmpty() && !heard.get(0).isEmpty()) {
                        voiceDraft.setText(voicePrefix.isEmpty() ? heard.get(0) : voicePrefix + "\n" + heard.get(0));
                    }
                }
                // Final results count only while the dialog is open. Applying them then moves to
                // the next session or ends the chain.
                @Override public void onResults(Bundle results) {
                    if (generation == voiceGeneration && voiceDialog != null && voiceDialog.isShowing()) {
                        updateText(results, SpeechRecognizer.RESULTS_RECOGNITION);
                        nextVoiceSession(status, generation);
                    }
                }
                @Override public void onPartialResults(Bundle partialResults) {
                    if (generation == voiceGeneration) updateText(partialResults, SpeechRecognizer.RESULTS_RECOGNITION);
                }
                @Override public void onEvent(int eventType, Bundle params) {}
            });
            // French, free-form, a single best result, with partial results so the draft updates
            // while the user speaks.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR").putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            speech.startListening(intent);
        } catch (Exception exception) {
            // A recognizer that cannot be created or started ends dictation and keeps the draft.
            stopSpeech(); status.setText("Impossible de démarrer la dictée. Vérifie le service de reconnaissance Android.");
        }
    }

    /**
     * The single button toggles between Parler and Arrêter. Stopping clears voiceContinuous and
     * calls stopListening, so the final result arrives, nextVoiceSession sees the cleared flag and
     * calls stopSpeech. A 3-second timer forces the stop if no result arrives.
     */
    private void openVoice(EditText target) {
        stopSpeech();
        LinearLayout form = column(); form.setPadding(dp(20), dp(14), dp(20), dp(12));
        form.addView(text("Service de reconnaissance Android · Aucun audio stocké par Petit pas", 12, MUTED));
        voiceDraft = field(form, "Texte à relire et corriger", "", true);
        TextView status = text("Appuie sur Parler. Les pauses sont permises ; appuie sur Arrêter pour terminer.", 13, MUTED); form.addView(status);
        voiceStart = button(form, "Parler", true, () -> {
            if (voiceRunning) {
                voiceContinuous = false; voiceStart.setEnabled(false); status.setText("Fin de la transcription…");
                if (speech != null) speech.stopListening();
                else { stopSpeech(); status.setText("Relis et corrige le texte."); }
                // If a result arrives first, the generation moves on and the timer does nothing.
                final int stopping = voiceGeneration;
                voiceHandler.postDelayed(() -> { if (stopping == voiceGeneration && !voiceContinuous) { stopSpeech(); status.setText("Relis et corrige le texte."); } }, 3000);
                return;
            }
            voiceContinuous = true; voiceRunning = true; voiceDraft.setEnabled(false); voiceStart.setText("Arrêter");
            startVoiceSession(status);
        });
        voiceDialog = new AlertDialog.Builder(this).setTitle("Parler, puis relire.").setView(form)
                .setNegativeButton("Annuler", null).setPositiveButton("Ajouter le texte", null).create();
        // Closing the dialog in any way stops dictation and clears the draft.
        voiceDialog.setOnDismissListener(ignored -> { stopSpeech(); if (voiceDraft != null) voiceDraft.setText(""); });
        // Adding waits until dictation has ended. The text is appended to the target field on a
        // new line, and an empty draft is refused.
        voiceDialog.setOnShowListener(ignored -> voiceDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (voiceRunning) { message("Attends la fin de la transcription avant d’ajouter le texte."); return; }
            String added = voiceDraft.getText().toString().trim();
            if (added.isEmpty()) { message("Il n’y a pas encore de texte à ajouter."); return; }
            String previous = target.getText().toString().trim();
            target.setText(previous.isEmpty() ? added : previous + "\n" + added); voiceDialog.dismiss();
        }));
        voiceDialog.show();
    }

    /**
     * A 0–10 slider with a checkbox that records whether a value was given. Unchecked saves as
     * JSON null.
     */
    private final class Scale {
        TextView value; SeekBar slider; CheckBox use;
        Scale(LinearLayout parent, String label, JSONObject entry, String key) {
            // Checked only when the entry has a non-null value under key.
            use = new CheckBox(MainActivity.this); use.setText(label + " (0 à 10)"); use.setChecked(entry != null && !entry.isNull(key)); parent.addView(use);
            value = text(use.isChecked() ? entry.optInt(key) + "/10" : "Non renseignée", 12, MUTED); parent.addView(value);
            // Starts at 5 when there is no stored value.
            slider = new SeekBar(MainActivity.this); slider.setMax(10); slider.setProgress(entry == null || entry.isNull(key) ? 5 : entry.optInt(key)); parent.addView(slider);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags tick the checkbox. A change made from code updates the label
                // without checking it.
                @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { if (fromUser) use.setChecked(true); value.setText(use.isChecked() ? progress + "/10" : "Non renseignée"); }
                @Override public void onStartTrackingTouch(SeekBar bar) { use.setChecked(true); }
                @Override public void onStopTrackingTouch(SeekBar bar) {}
            });
            use.setOnCheckedChangeListener((button, checked) -> value.setText(checked ? slider.getProgress() + "/10" : "Non renseignée"));
        }
        /**
         * Returns an Integer or JSONObject.NULL, ready to put into the entry JSON.
         */
        Object result() { return use.isChecked() ? slider.getProgress() : JSONObject.NULL; }
    }
}
