/*
 * Lists the BroadWorks Anywhere locations and edits them through an XSI client, keeping the server
 * and the screen in step. Each server call runs on a new background thread. Results come back to
 * the main thread through a Handler built in onCreate. A shared progress dialog covers each call.
 * showProgress opens it, and DismissProgressRunnable closes it once reloadData finishes or an
 * error occurs. When a write fails, the local state is flipped back and the widgets are redrawn.
 * When it succeeds, reloadData fetches the criteria again, so the server copy always wins. Item
 * details pass to BroadWorksAnywhereLocActivity through default SharedPreferences and an intent
 * extra.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.fragments.SafeListFragment;
import com.belrito.android.common.push.PushNotificationHelper;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallAppearance;
import com.belrito.android.xsilibrary.core.CallAppearanceState;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.display.XsiErrors;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Interface for broadworks anywhere switching
 */
public class BroadWorksAnywhereFragment extends SafeListFragment {

	/**
	 * Latest call criteria. It starts empty and is replaced as a whole by each successful
	 * reloadData. Background threads read and write it.
	 */
	private CallAppearanceState anywhereData;
	private CheckBox allAlertLocCheckBox;
	private BroadWorksAnywhereAdapter adapter;
	private XsiClient service;
	/**
	 * Left package-private so DismissProgressRunnable can reach it; it is null until the first
	 * showProgress.
	 */
	ProgressDialog progressDialog;
	private Handler handler;
	private TintableImageView addButton;
	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This Handler is created in onCreate on the main thread, so everything posted to it later
		// runs on that thread.
		handler = new Handler();
		// An empty placeholder, so onViewCreated has a state to bind before the first fetch
		// returns.
		anywhereData = new CallAppearanceState();
		service = ClientCommonApplication.getInstance().getXsiManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.broadworksanywhere, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		toolbar = (Toolbar) view.findViewById(R.id.broadworksanywhere_toolbar);
		final FragmentActivity activity = getActivity();
		// The toolbar becomes the action bar only when the host is an AppCompatActivity. With any
		// other host the toolbar is left as it is.
		if (toolbar != null && activity instanceof AppCompatActivity) {
			toolbar.setTitle(R.string.callsettings_broadworks_anywhere);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			((AppCompatActivity) activity).setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}

		final View descriptionView = view.findViewById(R.id.description_view);
		final TextView textView = (TextView) descriptionView.findViewById(R.id.description_text_view);
		textView.setText(R.string.callsettings_broadworks_anywhere_description);

		allAlertLocCheckBox = (CheckBox) view.findViewById(R.id.allalertlocenabled);
		allAlertLocCheckBox.setNextFocusDownId(R.id.broadworksanywhereaddbutton);
		allAlertLocCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// The dialog stays open on success until reloadData's posted refresh dismisses it.
				showProgress();
				new Thread(new Runnable() {
					public void run() {
						try {
							// The new checkbox state is written into the model before the call, so
							// the request carries the value the user just picked.
							anywhereData.setVisible(allAlertLocCheckBox.isChecked());
							service.updateCallCriteria(anywhereData);
						} catch (XsiException exception) {
							final FragmentActivity activity = getActivity();
							if (activity != null && !isDetached()) {
								XsiErrors.showXsiError(activity, exception);
							}
							runOnUiThreadSafely(new DismissProgressRunnable(BroadWorksAnywhereFragment.this));
							// On failure the model flag and the checkbox are both flipped back.
							// For example, ticking the box while the server is unreachable leaves
							// it unticked again.
							anywhereData.setVisible(!allAlertLocCheckBox.isChecked());
							handler.post(new Runnable() {
								public void run() {
									allAlertLocCheckBox.setChecked(!allAlertLocCheckBox.isChecked());
								}
							});
							return;
						}
						// Runs only after a successful update, and refreshes the screen from the
						// server's stored state.
						reloadData();
					}
				}).start();
			}
		});

		addButton = (TintableImageView) view.findViewById(R.id.broadworksanywhereaddbutton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// All seven alertloc_ keys are cleared and committed synchronously before the new
				// screen starts. As a result, no values written by an earlier item click remain
				// when a new location is added.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.remove("alertloc_tn");
				prefsEditor.remove("alertloc_description");
				prefsEditor.remove("alertloc_active");
				prefsEditor.remove("alertloc_outbound_alternative_number");
				prefsEditor.remove("alertloc_call_control");
				prefsEditor.remove("alertloc_diversion_inhibitor");
				prefsEditor.remove("alertloc_answer_confirmation");
				prefsEditor.commit();

				// No alertloc_tn extra is added here, so BroadWorksAnywhereLocActivity gives its
				// fragment no arguments.
				Intent intent = new Intent(getActivity(), BroadWorksAnywhereLocActivity.class);
				startActivity(intent);
			}
		});

		refreshCheckState();
		// With the placeholder state the list may be null, and updateList then leaves the list
		// without an adapter until reloadData fills it.
		updateList(anywhereData.getCallAppearances());
		getListView().setNextFocusUpId(R.id.broadworksanywhereaddbutton);
	}

	public void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The full entry is fetched again by the name of the tapped row, rather than
					// taken from the list data.
					final CallAppearance appearance = service.getDirectoryEntry(
							anywhereData.getCallAppearances().get(position).getName());
					handler.post(new Runnable() {
						public void run() {
							final FragmentActivity activity = getActivity();
							if (activity == null) {
								return;
							}
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
							SharedPreferences.Editor prefsEditor = prefs.edit();
							// Missing name or address values are removed instead of written, so a
							// value left by a previously opened entry cannot carry over.
							if (appearance.getName() != null) {
								prefsEditor.putString("alertloc_tn", appearance.getName());
							} else {
								prefsEditor.remove("alertloc_tn");
							}
							if (appearance.getAddress() != null) {
								prefsEditor.putString("alertloc_description", appearance.getAddress());
							} else {
								prefsEditor.remove("alertloc_description");
							}
							// The preference keys map to these getters: active takes isPrimary,
							// call control takes isActive, diversion inhibitor takes isHidden, and
							// answer confirmation takes isRegistered. The outbound alternative
							// number key is neither written nor removed here.
							prefsEditor.putBoolean("alertloc_active", appearance.isPrimary());
							prefsEditor.putBoolean("alertloc_call_control", appearance.isActive());
							prefsEditor.putBoolean("alertloc_diversion_inhibitor", appearance.isHidden());
							prefsEditor.putBoolean("alertloc_answer_confirmation", appearance.isRegistered());
							prefsEditor.commit();

							Intent intent = new Intent(activity, BroadWorksAnywhereLocActivity.class);
							intent.putExtra("alertloc_tn", anywhereData
									.getCallAppearances().get(position).getName());
							startActivity(intent);
						}
					});
				} catch (XsiException exception) {
					// lookup failed, so the entry is not opened
					final FragmentActivity activity = getActivity();
					if (activity != null && !isDetached()) {
						XsiErrors.showXsiError(activity, exception);
					}
				}
			}
		}).start();
	}

	public void onResume() {
		super.onResume();
		// Reloads on every resume, which includes returning from the location screen after an add
		// or an edit.
		reloadData();
		ClientCommonApplication.getInstance().getScreenStateManager().onResumed();
		if (toolbar != null) {
			AccessibilityAnnouncer.announceScreen(getActivity(), getView(), toolbar.getTitle());
		}
	}

	public void onStop() {
		ClientCommonApplication.getInstance().onActivityStateChanged();
		super.onStop();
	}

	final void refreshCheckState() {
		allAlertLocCheckBox.setChecked(anywhereData.isVisible());
	}

	/**
	 * Sets the entry's primary flag before sending it. If the send fails, the flag is flipped back
	 * and only the adapter is redrawn. If it succeeds, reloadData runs, and a push notice is shown
	 * when the entry is now primary and push is enabled.
	 */
	public final void setEntryEnabled(final boolean enabled, final CallAppearance appearance) {
		showProgress();
		new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				appearance.setPrimary(enabled);
				try {
					service.setDirectoryEntry(appearance.getName(), appearance);

					if (appearance.isPrimary() && AppPreferences.isPushEnabled()) {
						PushNotificationHelper.showLocationEnabledIfOwnNumber(appearance.getName());
					}

					success = true;
				} catch (XsiException exception) {
					final FragmentActivity activity = getActivity();
					if (activity != null && !isDetached()) {
						XsiErrors.showXsiError(activity, exception);
						// On the success path, the progress dialog is dismissed by reloadData
						// instead.
						runOnUiThreadSafely(new DismissProgressRunnable(BroadWorksAnywhereFragment.this));
					}
				}
				if (!success) {
					appearance.setPrimary(!enabled);
					handler.post(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} else {
					reloadData();
				}
			}
		}).start();
	}

	/**
	 * Runs on the UI thread. It returns early while a dialog is already showing, so back-to-back
	 * calls such as an update followed by its reload share one dialog. No dialog opens when the
	 * fragment has no activity or is detached.
	 */
	private void showProgress() {
		runOnUiThreadSafely(new Runnable() {
			@Override
			public void run() {
				final String message = getString(R.string.please_wait);
				if (progressDialog != null && progressDialog.isShowing()) {
					return;
				}
				final FragmentActivity activity = getActivity();
				if (activity != null && !isDetached()) {
					progressDialog = ProgressDialog.show(activity, "", message, true);
				}
			}
		});
	}

	/**
	 * Fetches the call criteria and also stores them in CallSettings. If the fetch fails, the
	 * previous anywhereData is kept. The posted UI refresh and the dismissal of the dialog run in
	 * both cases.
	 */
	public final void reloadData() {
		showProgress();
		new Thread(new Runnable() {
			public void run() {
				try {
					anywhereData = service.getCallCriteria();
					CallSettings.getInstance().setAnywhereData(anywhereData);
				} catch (XsiException exception) {
					final FragmentActivity activity = getActivity();
					if (activity != null && !isDetached()) {
						XsiErrors.showXsiError(activity, exception);
					}
				}
				handler.post(new Runnable() {
					public void run() {
						refreshCheckState();
						updateList(anywhereData.getCallAppearances());
						runOnUiThreadSafely(new DismissProgressRunnable(BroadWorksAnywhereFragment.this));
					}
				});
			}
		}).start();
	}

	/**
	 * The adapter is created once, when the first non-null list arrives while the fragment is
	 * attached. After that, a non-null list replaces the adapter's entries and redraws them. A
	 * null list drops the adapter and clears the ListView.
	 */
	private void updateList(ArrayList<CallAppearance> entries) {
		if (adapter == null) {
			if (entries != null) {
				final FragmentActivity activity = getActivity();
				if (activity != null && !isDetached()) {
					adapter = new BroadWorksAnywhereAdapter(activity, this, entries);
				}
			}
			// This runs even if no adapter was created, so the ListView keeps a null adapter until
			// a later call supplies entries.
			setListAdapter(adapter);
		} else {
			if (entries != null) {
				adapter.entries = entries;
				adapter.notifyDataSetChanged();
			} else {
				adapter = null;
				setListAdapter(adapter);
			}
		}
	}

	/**
	 * Binds each location row and passes checkbox clicks on to the fragment's setEntryEnabled. It
	 * holds its entries list directly, and updateList replaces that list.
	 */
	public static final class BroadWorksAnywhereAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<CallAppearance> entries;
		private BroadWorksAnywhereFragment fragment;

		public BroadWorksAnywhereAdapter(Context context, BroadWorksAnywhereFragment fragment, ArrayList<CallAppearance> entries) {
			this.entries = entries;
			this.fragment = fragment;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return entries.size();
		}

		public Object getItem(int position) {
			return entries.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids are stable only until the list is replaced.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			EntryHolder holder;

			// Rows are recycled. A new row caches its three child views in an EntryHolder tag, and
			// a recycled row reuses that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.broadworksanywhere_entry, null);
				holder = new EntryHolder();
				holder.label = (TextView) convertView.findViewById(R.id.label);
				holder.subLabel = (TextView) convertView.findViewById(R.id.label2);
				holder.enabledCheckBox = (CheckBox) convertView.findViewById(R.id.featureenabled);
				convertView.setTag(holder);
			} else {
				holder = (EntryHolder) convertView.getTag();
			}

			// An empty or null address falls back to the generic phone number label.
			if (TextUtils.isEmpty(entries.get(position).getAddress())) {
				holder.label.setText(R.string.phonenumber);
			} else {
				holder.label.setText(entries.get(position).getAddress());
			}

			holder.subLabel.setText(entries.get(position).getName());
			holder.enabledCheckBox.setChecked(entries.get(position).isPrimary());

			// The listener is set again on every bind, so a recycled row acts on its current
			// position rather than on the one it was first built for.
			holder.enabledCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					final CallAppearance appearance = entries.get(position);
					if (appearance != null && view instanceof CheckBox) {
						final CheckBox box = (CheckBox) view;
						fragment.setEntryEnabled(box.isChecked(), appearance);
					}
				}
			});

			return convertView;
		}

		static final class EntryHolder {
			TextView label;
			TextView subLabel;
			CheckBox enabledCheckBox;
		}
	}
}
