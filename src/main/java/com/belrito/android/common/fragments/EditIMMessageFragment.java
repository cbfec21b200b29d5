/*
 * Edits a short message: newInstance stores a title and starting text, and onViewCreated shows
 * them in the toolbar and in a field capped at 160 characters. OK hides the keyboard, returns the
 * text to the host activity as the "extra_message" extra with RESULT_OK, and finishes the
 * activity. The back arrow hides the keyboard and goes back without calling setResult.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.support.ToastHelper;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class EditIMMessageFragment extends FocusFragment {

  private String title;

  private String message;

  EditText messageEdit;

  private Button okButton;

  private Toolbar toolbar;

  private LinearLayout focusLayout;

  public static EditIMMessageFragment newInstance(String title, String message) {
    EditIMMessageFragment result = new EditIMMessageFragment();
    // Stored in fields rather than fragment arguments, so they are not restored if the system
    // recreates the fragment.
    result.title = title;
    result.message = message; 
    return result;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.edit_im_message_fragment, container, false);
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
    toolbar.setVisibility(View.VISIBLE);
    refreshFocus();
    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    toolbar.setTitle(title);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        focusAndHideKeyboard(messageEdit);
        getActivity().onBackPressed();
      }
    });
    
    // Captured for the OK handler; a host that is not an AppCompatActivity throws
    // ClassCastException here.
    final AppCompatActivity activity = (AppCompatActivity) getActivity();
    
    focusLayout = (LinearLayout) view.findViewById(R.id.focusPool);

    messageEdit = (EditText) view.findViewById(R.id.edit_im_message);
    // Set before the watcher is attached, so a starting text of 160 characters raises no toast.
    messageEdit.setText(message);
    // LengthFilter stops input at 160 characters and truncates pasted text to fit.
    messageEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160)});
    messageEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      @Override
      public void afterTextChanged(Editable s) {
        // Shows the limit toast after any edit that leaves exactly 160 characters, such as typing
        // the 160th; each later edit at that length shows it again.
        if (messageEdit.getText().length() == 160) {
          ToastHelper.showToast(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.max_message_length_error,
              160));
        }
      }
    });

    okButton = (Button) view.findViewById(R.id.ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        focusAndHideKeyboard();
        Intent intent = new Intent();
        intent.putExtra("extra_message", getMessage());
        activity.setResult(Activity.RESULT_OK, intent);        
        activity.finish();
      }
    });
    showKeyboardDelayed(messageEdit);
  }
  @Override
  public void onResume() {
    super.onResume();
    if (toolbar != null) {
      AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
    }
  }

  @Override
  public void refreshFocus() {
    // invalidate options menu
    if (getActivity() != null && !isDetached()) {
      getActivity().supportInvalidateOptionsMenu();
    }

    if (toolbar != null) {
      onPrepareOptionsMenu(toolbar.getMenu());
    }
  }


  public String getMessage() {
    return messageEdit.getText().toString();
  }

  @Override
  protected View getFocusView() {
    // Gives FocusFragment the layout named focusPool.
    return focusLayout;
  }

}
