package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;

import uk.co.hihi.connect.R;

/**
 * A text input that can disable the editing menu which appears on long click.
 * 
 */
public class SecureTextView extends TextInputEditText {

  public SecureTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The flag is read once here. onTouchEvent reads it again on every event.
    if (!getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)) {
      // Need to disable the context menu
      setLongClickable(false);
      // Returning false from onCreateActionMode stops the selection menu from appearing.
      this.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
          return false;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
          return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }
      });

      this.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

          // clear focus before any other actions:
          clearFocus();

          // Intentionally fall-through to not block future interactions
          return false;
        }
      });
    }
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)) {
      return super.onTouchEvent(event);
    } else {
      final int action = event.getAction();
      // This runs on ACTION_DOWN, before super handles the event, so the editor flag is already
      // off when the insertion handle would appear.
      if (action == MotionEvent.ACTION_DOWN) {
        // disable the insertion controller of the editor via reflection.
        // The setting of the field is optional so re-throwing an exception is not required.
        try {
          Field f1 = Class.forName("android.widget.Editor").getDeclaredField("mInsertionControllerEnabled");
          f1.setAccessible(true);
          Field f2 = TextView.class.getDeclaredField("mEditor");
          f2.setAccessible(true);
          // If the hidden fields are missing or cannot be accessed, the error is ignored and the
          // default insertion handle stays enabled.
          f1.set(f2.get(this), false);
        } catch (Exception e) {
          /* Fail safe */
        }

      }
      return super.onTouchEvent(event);
    }
  }

  @Override
  public boolean isSuggestionsEnabled() {
    // Always false, so the text never gets spelling suggestions.
    return false;
  }
}
