package fr.brirotec.journal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreStandIn;

/** Drives MainActivity as a user does: taps on texts, typing in labelled fields, waiting for its tasks. */
final class Ui {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  private Ui(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
  }

  /** A new device: the keystore stand-in offered with no key yet. */
  static void newDevice() { AndroidKeyStoreStandIn.install(); }

  static Ui start() { return starting().settle(); }

  /** Opened, with its first task, reading the vault, still running. */
  static Ui starting() { return new Ui(Robolectric.buildActivity(MainActivity.class).setup()); }

  /** The app is closed, then opened again on the same device. */
  Ui restart() {
    controller.pause().stop().destroy();
    return start();
  }

  /** A journal already on this device, made with this passphrase, then the app opened with it. */
  static Ui open(String passphrase, JSONObject... notes) throws Exception {
    String salt = VaultCrypto.b64(VaultCrypto.random(16));
    new SecureStore(RuntimeEnvironment.getApplication()).save(VaultCrypto.encrypt(new JSONArray(notes), VaultCrypto.derive(passphrase.toCharArray(), salt), salt));
    return start().type("Phrase secrète", passphrase).tap("Ouvrir mon journal");
  }

  static JSONObject note(String id, String type, String when, String text) throws Exception {
    return new JSONObject().put("id", id).put("type", type).put("when", when).put("intensity", 4).put("hunger", JSONObject.NULL)
        .put("emotions", new JSONArray().put("Stress")).put("contexts", new JSONArray()).put("note", text).put("helped", "").put("updatedAt", when + ":00.000Z");
  }

  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  /** The vault file as this device stores it. */
  String vault() throws IOException { return read(new File(activity.getFilesDir(), "vault.enc.json")); }

  static String read(File file) throws IOException { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

  /** Waits for the background workers, then runs what they posted, a few rounds: a finished task may start another. */
  Ui settle() {
    try {
      for (int round = 0; round < 6; round++) {
        for (String name : new String[] {"worker", "updatesWorker"}) {
          Field field = MainActivity.class.getDeclaredField(name);
          field.setAccessible(true);
          ExecutorService executor = (ExecutorService) field.get(activity);
          if (!executor.isShutdown()) executor.submit(() -> {}).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
      }
    } catch (Exception exception) {
      throw new AssertionError(exception);
    }
    return this;
  }

  /** The views on screen, the dialogs on top first. */
  private List<View> views() {
    List<View> roots = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
    roots.add(activity.getWindow().getDecorView());
    List<View> views = new ArrayList<>();
    for (View root : roots) collect(root, views);
    return views;
  }

  private static void collect(View view, List<View> views) {
    if (!view.isShown()) return;
    views.add(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
  }

  /** Every text shown, one a line, the dialogs first: [button], [x] or [ ] checkbox. */
  String screen() {
    StringBuilder text = new StringBuilder();
    for (View view : views()) {
      if (!(view instanceof TextView) || ((TextView) view).getText().length() == 0) continue;
      CharSequence value = ((TextView) view).getText();
      text.append(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + value
          : view instanceof Button ? "[" + value + "]" : value).append('\n');
    }
    return text.toString();
  }

  boolean shows(String text) { return screen().contains(text); }

  TextView find(String text) {
    for (View view : views()) if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
    throw new AssertionError("« " + text + " » n’est pas à l’écran :\n" + screen());
  }

  /** A touch on a text goes to the first view that takes it, as the tab around a label. */
  Ui tap(String text) {
    View target = find(text);
    while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
    target.performClick();
    return settle();
  }

  /** Taps the button of the card, or other group, that shows this text. */
  Ui tapIn(String text, String button) {
    for (View group = (View) find(text).getParent(); group != null; group = (View) group.getParent()) {
      for (View view : views()) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(button) && isInside(view, group)) {
          view.performClick();
          return settle();
        }
      }
    }
    throw new AssertionError("« " + button + " » n’est pas près de « " + text + " »");
  }

  private static boolean isInside(View view, View group) {
    for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) if (parent == group) return true;
    return false;
  }

  Ui pickDate(String label, LocalDate date) {
    field(label).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return settle();
  }

  /**
   * Answers the system's document picker that the app started with a content Uri backed by this
   * file, or cancels it when file is null.
   */
  Ui pick(String action, int request, File file) {
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    if (started == null || !action.equals(started.intent.getAction()) || started.requestCode != request) throw new AssertionError("Pas de sélecteur " + action + " : " + started);
    if (file == null) {
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
      return settle();
    }
    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + file.getName());
    shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> { try { return new FileOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); } });
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> { try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); } });
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    return settle();
  }

  EditText field(String label) {
    TextView title = find(label);
    return (EditText) title.getRootView().findViewById(title.getLabelFor());
  }

  Ui type(String label, String value) {
    field(label).setText(value);
    return this;
  }
}
