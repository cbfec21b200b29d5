/*
 * Edits simultaneous ring settings held by one SimultaneousRingManager: an on/off flag, a ring-all
 * flag, and a list of ring numbers that each carry a confirmation-required flag. LoadSimRingTask
 * reads the settings in the background when the view is created and on every resume, then fills
 * the checkboxes and list. Each user change (toggling a checkbox, or adding, editing or deleting
 * an entry) first mutates the manager's in-memory state and then starts SyncSimRingTask. That task
 * disables the controls, saves in the background and redraws from the manager. Both tasks share
 * the adapter field, which displays the list returned by getRingNumbers.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.CustomDialog;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.callfeatures.SimultaneousRingManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.fragments.SafeListFragment;
import com.belrito.android.common.push.PushNotificationHelper;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.android.xsilibrary.core.ListingEntry;
import com.welmelin.android.common.display.CommonUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public class SimRingFragment extends SafeListFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.callsettings_sim_ring, viewGroup, false);
	}

	/**
	 * Created in onCreate, so it exists before onViewCreated starts the first load. It is shared
	 * by both tasks and every click handler.
	 */
	SimultaneousRingManager settings;

	private CheckBox enableCheckBox;
	private CheckBox doNotRingCheckBox;
	private TintableImageView addButton;

	/**
	 * Stays null until a load or sync returns a non-null number list. After that the same adapter
	 * is reused and only its items are swapped.
	 */
	private SimRingAdapter adapter = null;

	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SimultaneousRingManager();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The load starts before the fields below are assigned. Its onPostExecute runs on the main
		// thread only after this method returns, so those fields are set by then. On first
		// display, onResume starts a second load as well.
		loadSettings();

        toolbar = (Toolbar) view.findViewById(R.id.sim_ring_toolbar);
        if (toolbar != null) {
			toolbar.setTitle(R.string.callsettings_sim_ringing);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().onBackPressed();
				}
			});
		}

		TextView descriptionText = view.findViewById(R.id.description_view).findViewById(R.id.description_text_view);
		descriptionText.setText(R.string.callsettings_sim_ringing_description);

		enableCheckBox = (CheckBox) view.findViewById(R.id.chkbox_enable);
		enableCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// The manager takes the checkbox's new state before saving. When ringing is
				// switched on and push is enabled, each ring number's name is passed to
				// showLocationEnabledIfOwnNumber, once per entry.
				settings.setRingEnabled(enableCheckBox.isChecked());
				if (settings.isRingEnabled()) {
					if (AppPreferences.isPushEnabled()) {
						for (ListingEntry entry : settings.getRingNumbers()) {
							PushNotificationHelper.showLocationEnabledIfOwnNumber(entry.getName());
						}
					}
				}
                // The sync's onPreExecute disables the checkboxes, the add button and the list
                // until its onPostExecute enables them again.
                new SyncSimRingTask(getActivity()).execute();
			}
        });

		doNotRingCheckBox = (CheckBox) view.findViewById(R.id.chkbox_donotring);
		doNotRingCheckBox.setNextFocusDownId(R.id.add_button);
		doNotRingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// The checked state is stored with setRingAll, and loading sets the box back from
				// isRingAllEnabled.
				settings.setRingAll(doNotRingCheckBox.isChecked());
                new SyncSimRingTask(getActivity()).execute();
			}
        });

		addButton = (TintableImageView) view.findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pair (-1, null) is the signal for add mode that showEditDialog checks.
                showEditDialog(-1, null);
			}
        });

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
				// position indexes the adapter's items, which is the list getRingNumbers returned,
				// so this is the entry removed below.
				final ListingEntry entry = ((SimRingAdapter) getListAdapter()).getEntry(position);

				CustomDialog.DialogBuilder builder =
						new CustomDialog.DialogBuilder(getActivity());

				builder.setTitle(R.string.callsettings_sim_ringing_delete)
						.setMessage(R.string.callsettings_sim_ringing_delete_question)
						.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
								// Removal goes by the entry object, not by its position. Deleting
								// the last number also turns ringing off. For example, with one
								// number, a delete leaves size 0, so setRingEnabled(false) is
								// called before the sync.
								settings.getRingNumbers().remove(entry);
								if (settings.getRingNumbers().size() == 0) {
									settings.setRingEnabled(false);
								}
                                new SyncSimRingTask(getActivity()).execute();
                                dialogInterface.dismiss();
							}
                        }).setNegativeButton(R.string.call_cancel, null);

				CustomDialog dialog = builder.create();
				dialog.show();
				// Returning true consumes the long press, so onListItemClick does not also open
				// the edit dialog.
				return true;
			}
		});

		getListView().setNextFocusUpId(R.id.add_button);
	}

	private void loadSettings() {
        new LoadSimRingTask(getActivity()).execute();
	}

	@Override
	public void onListItemClick(ListView listView, View view, final int position, long id) {
		super.onListItemClick(listView, view, position, id);

		// A tap opens the same dialog in edit mode with the row's position and entry.
		ListingEntry entry = ((SimRingAdapter) getListAdapter()).getEntry(position);
		showEditDialog(position, entry);
	}

	/**
	 * Builds a dialog with a number or SIP URI field and a confirmation checkbox. In add mode OK
	 * appends a new entry; in edit mode the fields are prefilled and the entry is written back at
	 * its position. Empty text shows a toast and starts no sync.
	 */
	private void showEditDialog(final int position, final ListingEntry entry) {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout popupLayout =
				(LinearLayout) inflater.inflate(R.layout.callsettings_sim_ring_popup, null);

		// The same top and bottom padding comes from viewOffsetMedium, and the horizontal padding
		// is zero.
		int verticalOffsets = CommonUtils.getDimensionPixels(getActivity(), R.dimen.viewOffsetMedium);
		popupLayout.setPadding(0, verticalOffsets, 0, verticalOffsets);

		final CheckBox checkBox = (CheckBox) popupLayout.findViewById(R.id.answer_confirmation_required);
		final EditText phoneOrSipuri = (EditText) popupLayout.findViewById(R.id.phone_or_sipuri);

		CustomDialog.DialogBuilder builder =
				new CustomDialog.DialogBuilder(getActivity());

		// Only the exact pair (-1, null) selects add mode. Callers in this class pass either that
		// pair or a row position with its entry.
		if (position == -1 && entry == null) {
			builder.setTitle(R.string.callsettings_sim_ringing_add);
		}
		else {
			builder.setTitle(R.string.callsettings_sim_ringing_edit);
			checkBox.setChecked(entry.getSelected());
			phoneOrSipuri.setText(entry.getName());
		}

		builder.setCustomView(popupLayout)
				.setCancelable(true)
				.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
						boolean valid = true;
						// The only check is for zero length, so text made only of spaces, such as
						// " " with length 1, passes.
						if (TextUtils.isEmpty(phoneOrSipuri.getText().toString())) {
							valid = false;
						}

						if (valid) {
							if (position == -1 && entry == null) {
								ListingEntry e = new ListingEntry();
								e.setSelected(checkBox.isChecked());
								e.setName(phoneOrSipuri.getText().toString());
								settings.getRingNumbers().add(e);
							}
							else {
								entry.setSelected(checkBox.isChecked());
								entry.setName(phoneOrSipuri.getText().toString());
								// entry is the object already in the list, so set(position, entry)
								// writes it back in place and the list order does not change.
								settings.getRingNumbers().set(position, entry);
							}
						}
						else {
							Toast.makeText(getActivity(), getString(R.string.error) + " invalid input", Toast.LENGTH_SHORT).show();
						}

						if (valid) {
                            new SyncSimRingTask(getActivity()).execute();
                            dialogInterface.dismiss();
						}
					}
                }).setNegativeButton(R.string.call_cancel, null);

		CustomDialog dialog = builder.create();

		dialog.show();

	}

	/**
	 * Every return to the foreground notifies the screen state manager, re-reads the settings from
	 * the manager's store and announces the toolbar title.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().getScreenStateManager().onScreenResumed();
		loadSettings();

		if (toolbar != null) {
			AccessibilityAnnouncer.announce(getActivity(), getView(), toolbar.getTitle());
		}
	}

	@Override
	public void onStop() {
		ClientCommonApplication.getInstance().onActivityStateChanged();
		super.onStop();
	}

    /**
     * Raw AsyncTask. doInBackground returns whatever loadRingSettings returns, and onPostExecute
     * treats that value as a Boolean success flag.
     */
    private final class LoadSimRingTask extends AsyncTask {
        private Context context;

        public LoadSimRingTask(Context context) {
            this.context = context;
        }

        @Override
        protected final Object doInBackground(Object[] none) {
            return settings.loadRingSettings(context);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;

            FragmentActivity activity = getActivity();
            // The fragment may have been detached, or its activity gone, while the load ran. In
            // that case no view is touched.
            if (activity == null || isDetached()) {
                return;
            }

            // A failed load finishes the activity only if the manager has never loaded. After an
            // earlier success, the screen keeps showing the earlier state.
            if (!success) {
                if (!settings.isLoaded()) {
                    activity.finish();
                }
            }

            // Controls are enabled here as well, because a sync started earlier may have left them
            // disabled.
            enableCheckBox.setEnabled(true);
            doNotRingCheckBox.setEnabled(true);
            addButton.setEnabled(true);
            getListView().setEnabled(true);

            // This local variable shadows the field but holds the same reference.
            SimultaneousRingManager settings = SimRingFragment.this.settings;
            if (settings != null && settings.isLoaded()) {
                enableCheckBox.setChecked(SimRingFragment.this.settings.isRingEnabled());
                doNotRingCheckBox.setChecked(SimRingFragment.this.settings.isRingAllEnabled());
                ArrayList<ListingEntry> ringNumbers = SimRingFragment.this.settings.getRingNumbers();

                // The first non-null list creates the adapter, and later lists are put into it
                // with notifyDataSetChanged; a null list drops the adapter and clears the
                // ListView. For example, a load with 3 numbers creates a 3-row adapter, and a sync
                // that leaves 2 replaces items and redraws 2 rows.
                if (adapter == null) {
                    if (ringNumbers != null) {
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity != null && !isDetached()) {
                            adapter = new SimRingAdapter(fragmentActivity, ringNumbers);
                            setListAdapter(adapter);
                        }
                    } else {
                        setListAdapter(adapter);
                    }
                } else {
                    if (ringNumbers != null) {
                        adapter.items = ringNumbers;
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = null;
                        setListAdapter(adapter);
                    }
                }
            }

            addButton.setEnabled(true);
        }
    }

    /**
     * Saves the manager's current in-memory state. onPreExecute runs on the main thread before
     * doInBackground, so the controls are disabled before the save starts. onPostExecute does not
     * read the save's return value; it redraws from the manager's state using the same branches as
     * LoadSimRingTask.
     */
    private final class SyncSimRingTask extends AsyncTask {
        private Context context;

        public SyncSimRingTask(Context context) {
            this.context = context;
        }

        @Override
        protected final void onPreExecute() {
            enableCheckBox.setEnabled(false);
            doNotRingCheckBox.setEnabled(false);
            addButton.setEnabled(false);
            getListView().setEnabled(false);
        }

        @Override
        protected final Object doInBackground(Object[] none) {
            return settings.saveRingSettings(context);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The same guard as in the load task: the fragment may have been detached or its
            // activity gone while the save ran.
            if (getActivity() == null || isDetached()) {
                return;
            }

			enableCheckBox.setEnabled(true);
			doNotRingCheckBox.setEnabled(true);
			addButton.setEnabled(true);
			getListView().setEnabled(true);

			SimultaneousRingManager s = settings;
			if (s != null && s.isLoaded()) {
				enableCheckBox.setChecked(settings.isRingEnabled());
                doNotRingCheckBox.setChecked(settings.isRingAllEnabled());
                ArrayList<ListingEntry> ringNumbers = settings.getRingNumbers();

                if (adapter == null) {
                    if (ringNumbers != null) {
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity != null && !isDetached()) {
                            adapter = new SimRingAdapter(fragmentActivity, ringNumbers);
                            setListAdapter(adapter);
                        }
                    } else {
                        setListAdapter(adapter);
                    }
                } else {
                    if (ringNumbers != null) {
                        adapter.items = ringNumbers;
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = null;
                        setListAdapter(adapter);
                    }
                }
            }


            addButton.setEnabled(true);
        }
    }

    /**
     * A static nested adapter, so it holds no reference to the fragment. It shows the list it is
     * given, and the tasks replace its items field directly.
     */
    public final static class SimRingAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<ListingEntry> items;
        private Context context;

        public SimRingAdapter(Context context, ArrayList<ListingEntry> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getEntry(position);
        }

        public final ListingEntry getEntry(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions, so they shift when an entry above is removed.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row inflates the preference layout once and caches its title and summary views
            // in the tag. Recycled rows reuse those cached views instead of looking them up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();
				holder.title = convertView.findViewById(android.R.id.title);
				holder.summary = convertView.findViewById(android.R.id.summary);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(items.get(position).getName());

            String summaryString;
            // The entry's selected flag chooses the summary: true shows the confirmation-required
            // text, false shows the not-required text.
            if (items.get(position).getSelected()) {
                summaryString = context.getString(R.string.callsettings_sim_ringing_confirmation_required);
            }
            else {
                summaryString = context.getString(R.string.callsettings_sim_ringing_confirmation_not_required);
            }
            holder.summary.setText(summaryString);

            return convertView;
        }

        static final class ViewHolder {
			TextView title;
			TextView summary;
		}
	}
}
