package fr.brirotec.journal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.AndroidKeyStoreStandIn;

/** Drives MainActivity as a user does: taps on texts, typing in labelled fields, waiting for its tasks. */
final class Ui {
  final MainActivity activity;

  private Ui(MainActivity activity) { this.activity = activity; }

  /** A new device: the keystore stand-in offered with no key yet. */
  static void newDevice() { AndroidKeyStoreStandIn.install(); }

  static Ui start() { return new Ui(Robolectric.buildActivity(MainActivity.class).setup().get()).settle(); }

  /** Waits for the background workers, then runs what they posted, until nothing is left. */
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

  Ui tap(String text) {
    find(text).performClick();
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
