package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.helpers.ButtonDrawables;
import com.welmelin.android.common.display.CommonUtils;

import uk.co.hihi.connect.R;

/**
 * Represents a single row in the Presence rules activity action list.
 * 
 */
public class PresenceRulesAction extends RelativeLayout implements Checkable {

  private TextView titleView;
  private TextView paramView;
  private RadioButton radioButton;
  private ImageButton editButton;

  /**
   * Both strings start empty so that isEmpty calls never see null. setNumber must not be passed
   * null.
   */
  private String titleText = "";
  private String phoneNumber = "";

  /**
   * The state of the view. If VISIBLE, the editable {@link #paramView} contains the phone
   * number that will be used for forwarding calls and the {@link #editButton} is shown.
   * Otherwise, no phone number is displayed or entered.
   */
  private int paramState = View.INVISIBLE;

  private RelativeLayout paramLayout;

  private CustomDialog dialog;
  
  private Context context;

  /**
   * The listener responsible for triggering the appropriate edit dialog.
   * Currently shows the phone number selection/edit dialog.
   */
  private OnClickListener editClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      showNumberDialog();
    }
  };

  public PresenceRulesAction(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.presence_rules_action, this, true);
    titleView = (TextView) this.findViewById(androidx.appcompat.R.id.title);
    paramLayout = (RelativeLayout) this.findViewById(R.id.param_layout);
    paramView = (TextView) this.findViewById(R.id.param);
    // Hidden until refreshViews applies paramState.
    paramView.setVisibility(View.GONE);
    editButton = (ImageButton) this.findViewById(R.id.edit);
    editButton.setVisibility(View.GONE);
    radioButton = (RadioButton) this.findViewById(R.id.radiobutton);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Re-applies the title and number state once the view is attached.
    refreshViews();
  }

  /**
   * Updates the views based on the the action parameters.
   * The views are displayed depending on the value of paramState.
   * There are two options available:
   * 
   * <dl>
   * <dt>{@link View#VISIBLE}</dt>
   * <dd>Show the editText and the editButton.</dd>
   * <dt>any other value</dt>
   * <dd>Hide the editText and the editButton.</dd>
   * </dl>
   */
  private void refreshViews() {
    ((Activity) context).runOnUiThread(new Runnable() {

      @Override
      public void run() {

        if (titleView != null) {
          titleView.setText(titleText);
        }
        if (paramView != null) {
          // With no number, the row is disabled, so the hint text shows in its disabled look.
          paramView.setEnabled(!phoneNumber.isEmpty());
          if (paramState == View.VISIBLE) {
            paramView.setVisibility(View.VISIBLE);

            // setOnClickListener in the other branch also makes these views clickable. This branch
            // has to turn that off, so that the row cannot open the dialog without a number.
            if (phoneNumber.isEmpty()) {
              paramView.setText(R.string.presence_rule_enter_number);
              // Make sure we don't show the gear for editing the number when there is none.
              editButton.setClickable(false);
              editButton.setFocusable(false);
              paramLayout.setClickable(false);
              paramLayout.setFocusable(false);
              paramLayout.setBackgroundResource(android.R.color.transparent);
              if (editButton != null) {
                editButton.setVisibility(View.GONE);
              }
            } else {
              paramView.setText(phoneNumber);
              // setOnClickListener makes the button and the row clickable again.
              editButton.setOnClickListener(editClickListener);
              editButton.setFocusable(true);
              paramLayout.setOnClickListener(editClickListener);
              paramLayout.setFocusable(true);
              paramLayout.setBackground(ButtonDrawables.getRoundedButtonDrawable(context));
              if (editButton != null) {
                editButton.setVisibility(View.VISIBLE);
              }
            }
          } else {
            paramView.setVisibility(View.GONE);
            if (editButton != null) {
              editButton.setVisibility(View.GONE);
            }
          }
        }
      }
    });
  }

  /**
   * Shows a dialog for selecting the forward to phone number for this presence rule.
   */
  public void showNumberDialog() {
    // Repeated taps reuse the open dialog instead of stacking another one.
    if (dialog != null && dialog.isShowing()) {
      return;
    }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    LinearLayout customLayout = new LinearLayout(context);
    int pxVerticalPadding = CommonUtils.getPixelOffset(context, R.dimen.viewOffsetMedium);
    customLayout.setPadding(0, pxVerticalPadding, 0, pxVerticalPadding);

    final EditText input = new EditText(context);
    input.setText(phoneNumber);
    input.setHint(R.string.presence_rule_enter_number);
    input.setHintTextColor(ContextCompat.getColor(context, R.color.DimmedText));
    input.setInputType(InputType.TYPE_CLASS_PHONE);
    customLayout.addView(input, params);

    CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context);
    builder.setCustomView(customLayout).setTitle(R.string.presence_rule_forward_to_number).setCancelable(true)
        .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            CommonUtils.hideSoftKeyboard(context, input);
            // dismiss is only called for non-empty input. An empty entry only shows a reminder
            // toast.
            if (input.getText().toString().isEmpty()) {
              Toast.makeText(context, R.string.numberremind, Toast.LENGTH_SHORT).show();
            } else {
              setNumber(input.getText().toString());
              dialog.dismiss();
              // The row's own click listeners run after the new number is stored.
              performClick();
            }
          }
        }).setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            CommonUtils.hideSoftKeyboard(context, input);
            dialog.dismiss();
          }
        });
    dialog = builder.create();
    dialog.show();
  }

  public boolean hasNumber() {
    // TextUtils.isEmpty also treats null as empty.
    return !TextUtils.isEmpty(phoneNumber);
  }

  /**
   * Set the value for the text control.
   * 
   * @param title
   *          the action title resource
   */
  public void setTitle(int title) {
    // -1 means no title resource, and the previous title text is kept.
    if (title != -1) {
      titleText = getResources().getString(title);
    }
    refreshViews();
  }

  public String getNumber() {
    return phoneNumber;
  }

  public void setNumber(String paramText) {
    this.phoneNumber = paramText;
    refreshViews();
  }

  public void setParamState(int paramState) {
    this.paramState = paramState;
    refreshViews();
  }

  @Override
  public void setChecked(boolean checked) {
    // Checkable lets a list's checked state drive the radio button. Without a radio button the row
    // always reports unchecked.
    if (radioButton != null) {
      radioButton.setChecked(checked);
    }
  }

  @Override
  public boolean isChecked() {
    if (radioButton != null) {
      return radioButton.isChecked();
    } else {
      return false;
    }
  }

  @Override
  public void toggle() {
    if (radioButton != null) {
      radioButton.toggle();
    }
  }

}
