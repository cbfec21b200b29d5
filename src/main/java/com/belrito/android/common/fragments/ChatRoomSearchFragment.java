/*
 * Shows a searchable list of chat rooms and connects to the room the user taps. Each edit or
 * search action trims the field text and starts a RoomSearchTask, which asks the ChatManager for
 * matches on a background thread and, back on the UI thread, fills a ChatRoomAdapter bound to the
 * list, dropping any result whose query no longer matches the field. The searching flag is set by
 * startSearch when a roster refresh is forced or the cached data is stale, and cleared in
 * onSearchFinished, which then reruns the current query. While searching is true, an empty result
 * shows the progress bar and the refresh menu item shows a progress view. An empty query clears
 * the adapter instead of searching.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.adapters.ChatRoomAdapter;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.listeners.PresenceListener;
import com.belrito.android.contacts.XmppManager;
import com.welmelin.android.common.display.CommonUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

public final class ChatRoomSearchFragment extends Fragment implements PresenceListener {

    /**
     * Replaced on the UI thread by a RoomSearchTask result that matches the current search text,
     * and read on the UI thread in onPostExecute and item clicks.
     */
    ArrayList<org.jivesoftware.a.b.b> rooms;
    /**
     * Created by the first non-empty search result and reused for later ones; it stays null until
     * then, and showAllRooms does nothing while it is null.
     */
    ChatRoomAdapter roomsAdapter;

    private ListView resultsList;
    EditText searchField;
    private ImageButton clearButton;
    private LinearLayout progressBar;
    private TextView noMatchesText;

    /**
     * Captured in onPrepareOptionsMenu so updateRefreshIndicator can reach the refresh item; until
     * the menu is first prepared it is null and indicator updates are skipped.
     */
    private Menu optionsMenu;

    private ChatManager roomManager;
    private XmppManager connection;

    /**
     * True from a roster refresh started in startSearch until onSearchFinished.
     */
    private boolean searching;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below, including the refresh item handling, are not
        // invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_room_search_fragment, container, false);

        roomManager = ChatManager.getInstance();
        // Paired with removeUnreadListener in onDestroy, so callbacks such as onSearchFinished
        // stop once the fragment is destroyed.
        roomManager.addUnreadListener(this);

        // Used both to connect to a tapped room and to refresh the roster in startSearch.
        connection = ClientCommonApplication.getInstance().getSipManager();

        // Wire up our layouts.
        progressBar = (LinearLayout) view.findViewById(R.id.rooms_progressbar);
        // The progress bar and no-matches text start hidden; startSearch, onSearchFinished and
        // RoomSearchTask toggle them later.
        progressBar.setVisibility(View.GONE);

        noMatchesText = (TextView) view.findViewById(R.id.noMatchesMessage);
        noMatchesText.setVisibility(View.GONE);

        resultsList = (ListView) view.findViewById(R.id.roomsList);
        resultsList.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
        resultsList.setDividerHeight(1);
        resultsList.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hide the keyboard.
                CommonUtils.hideSoftKeyboard(getActivity(), searchField);

                // The position indexes rooms directly, so this relies on the adapter showing the
                // same list in the same order as rooms; the a() value of the picked element is
                // passed to connectWith.
                connection.connectWith(rooms.get(position).a());
            }
        });

        // Register a listener to respond to search text changes.
        final TextWatcher searchWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do.
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do.
            }

            // Also runs for the clear button's setText(""), so clearing the field hides the button
            // and empties the list through this same path.
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }

                // Trimming makes whitespace-only text count as empty, e.g. "  " becomes "" and
                // goes to showAllRooms rather than starting a search.
                String name = searchField.getText().toString().trim();
                if (name.length() > 0) {
                    noMatchesText.setVisibility(View.GONE);
                    // With force false this refreshes the roster only when the cached data is
                    // stale; the search below runs against whatever data is current.
                    startSearch(false);
                    // Each edit starts its own task, and only a result for the current text sets rooms.
                    new RoomSearchTask().execute(name);
                } else {
                    noMatchesText.setVisibility(View.GONE);
                    showAllRooms();
                }
            }
        };

        // Wire up our empty view for the rooms list.
        View emptyView = view.findViewById(R.id.emptyRoomsList);
        // The ListView shows this view whenever its adapter has no rows, including before any
        // adapter is set.
        resultsList.setEmptyView(emptyView);

        // Wire up our search field.
        searchField = (EditText) view.findViewById(R.id.search_chat_rooms_editfield);
        searchField.addTextChangedListener(searchWatcher);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is the action id reported for the Enter key, so both the keyboard's
                // search action and Enter run the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_NULL) {
                    clearButton.setVisibility(View.VISIBLE);

                    // Hide the keyboard.
                    CommonUtils.hideSoftKeyboard(getActivity(), searchField);

                    String name = searchField.getText().toString().trim();
                    if (name.length() > 0) {
                        noMatchesText.setVisibility(View.GONE);
                        startSearch(false);
                        new RoomSearchTask().execute(name);
                    } else {
                        noMatchesText.setVisibility(View.GONE);
                        showAllRooms();
                    }

                    // Returning true consumes the action so the default editor handling does not
                    // run; other action ids fall through with false.
                    return true;
                }
                return false;
            }
        });

        // The text watcher and editor listener read clearButton, which is only assigned here;
        // nothing in this method edits the field before this point.
        clearButton = (ImageButton) view.findViewById(R.id.clearbutton);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });
        clearButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onSearchFinished() {
        // The flag is cleared before posting, so updateRefreshIndicator inside the Runnable
        // removes the progress action view.
        searching = false;

        // Skipped when the fragment is detached or the activity is finishing, since getActivity
        // would then be null or going away.
        if (isActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRefreshIndicator();
                    progressBar.setVisibility(View.GONE);

                    String name = searchField.getText().toString().trim();
                    if (name.length() > 0) {
                        noMatchesText.setVisibility(View.GONE);
                        startSearch(false);
                        // Reruns the current query so the list reflects the refreshed data, with
                        // the same empty-text branch as the text watcher.
                        new RoomSearchTask().execute(name);
                    } else {
                        noMatchesText.setVisibility(View.GONE);
                        showAllRooms();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With force false this only refreshes when the cached data is stale, so returning to the
        // screen does not always trigger a roster refresh.
        startSearch(false);
    }

    @Override
    public void onDestroy(){
        roomManager.removeUnreadListener(this);
        super.onDestroy();
    }

    /**
     * Check if our activity is still alive which is the case unless we have been detached.
     * Call this if a fragment is receiving a callback from another activity or fragment where
     * the lifecycle of this fragment needs to be considered.
     * @return true if activity is available
     */
    private boolean isActivityAlive() {
        return (getActivity() != null) && (!getActivity().isFinishing());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Kept so later updateRefreshIndicator calls from searches and callbacks can reach the
        // refresh item.
        optionsMenu = menu;

        updateRefreshIndicator();

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        final int menuItem = item.getItemId();

        switch (menuItem) {
            case R.id.refresh:
                // Passing true refreshes the roster even when the cached data is not stale.
                startSearch(true);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Raw AsyncTask: params[0] must be the search string; the result is the matching room list,
     * applied only if the search text has not changed.
     */
    class RoomSearchTask extends AsyncTask {

        /**
         * Set in doInBackground and read in onPostExecute to tell whether this result still
         * matches the field; AsyncTask makes the background write visible to onPostExecute.
         */
        private String query;

        @Override
        protected Object doInBackground(Object...params) {
            // Each caller passes the trimmed field text as the single parameter; anything other
            // than a String here fails the cast.
            final String name = (String) params[0];
            query = name;

            return roomManager.searchContacts(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object dummy) {
            // Drops out-of-date results: if "ab" is typed and then "abc", a task for "ab"
            // finishing later sees "ab" not equal to "abc" and returns without touching rooms or
            // the list.
            if (!query.equals(searchField.getText().toString().trim())) {
                return;
            }
            rooms = (ArrayList<org.jivesoftware.a.b.b>) dummy;
            // An empty result shows the progress bar while a refresh is still running, otherwise
            // the no-matches text, and in both cases clears the adapter.
            if (rooms.isEmpty()) {
                if (searching) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    noMatchesText.setVisibility(View.VISIBLE);
                }
                showAllRooms();
            } else {
                progressBar.setVisibility(View.GONE);
                noMatchesText.setVisibility(View.GONE);

                if (isActivityAlive()) {
                    // The first non-empty result creates the adapter with rooms; later ones
                    // replace its contents with setRooms, passing the untrimmed field text.
                    if (roomsAdapter == null) {
                        roomsAdapter = new ChatRoomAdapter(getActivity(), rooms);
                    } else {
                        // onPostExecute already runs on the UI thread, so runOnUiThread executes
                        // this Runnable immediately rather than queuing it.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                roomsAdapter.setRooms(rooms, searchField.getText().toString());
                            }
                        });
                    }
                    resultsList.setAdapter(roomsAdapter);
                }
            }
        }
    }

    /**
     * Refresh the roster when forced or when the cached rooms are stale, showing the
     * refresh and progress indicators.
     */
    private void startSearch(boolean force) {
        // Nothing happens when not forced and the data is fresh, leaving the flag and indicators
        // as they are.
        if (force || roomManager.isContactsStale()) {
            searching = true;

            updateRefreshIndicator();

            connection.refreshRoster();

            // The progress bar stays visible until onSearchFinished or a non-empty search result
            // hides it.
            progressBar.setVisibility(View.VISIBLE);
            noMatchesText.setVisibility(View.GONE);
        }
    }

    /**
     * Check Menu and toggle Refresh Progress Indicator animation
     */
    public void updateRefreshIndicator() {
        if (optionsMenu != null) {
            MenuItem refreshMenu = optionsMenu.findItem(R.id.refresh);

            if (refreshMenu != null) {
                if (searching) {
                    // Replaces the refresh item's icon with an indeterminate progress layout while
                    // searching; passing null restores the normal item.
                    MenuItemCompat.setActionView(refreshMenu, R.layout.actionbar_indeterminate_progress);
                } else {
                    MenuItemCompat.setActionView(refreshMenu, null);
                }
            }
        }
    }

    // Clear the rooms shown by the adapter.
    private void showAllRooms() {
        // With no adapter yet the list is already showing its empty view, so there is nothing to
        // clear.
        if (roomsAdapter != null && isActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<org.jivesoftware.a.b.b> emptyList = new ArrayList<>();
                    // Passes a new empty list with empty filter text; the rooms field keeps its
                    // last search result.
                    roomsAdapter.setRooms(emptyList, "");
                }
            });
        }
    }

    /**
     * Nothing on reset of the session changes this screen.
     */
    @Override
    public void onSessionReset() {
        // Nothing to do.
    }
}
