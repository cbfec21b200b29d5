/*
 * Lets the user pick contacts as participants and hands their JIDs to a listener. onViewCreated
 * turns the ring manager's contacts into RoomMember entries and selects the JID given to
 * newInstanceForJid. It marks done the JIDs given to newInstanceForSession and binds the list to a
 * BuddyListAdapter. Typing starts a FilterTask that replaces filteredContacts and the adapter's
 * rows. List taps and token removals keep selectedContacts, each member's flag and the token view
 * in step, and set doneEnabled, which refreshFocus pushes into the toolbar's done item. Choosing
 * done sends the session id and the selected JIDs to the listener given to setListener.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.listeners.ParticipantsChosenListener;
import com.belrito.android.common.view.TokenTextView;
import com.belrito.android.contacts.BuddyListAdapter;
import com.belrito.android.contacts.RoomMember;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.support.AccessibilityAnnouncer;
import com.belrito.xmpp.android.base.SortableItem;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.display.CommonUtils;
import com.welmelin.android.common.display.DisplayNames;
import com.welmelin.android.common.display.PresenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

import uk.co.hihi.connect.R;

/**
 * Choose participants fragment class.
 */

public final class ChooseParticipantsFragment extends FocusFragment
   implements TokenTextView.TokenListener {
   

   private Context context;
   private BuddyListAdapter adapter;
   private ParticipantsChosenListener listener;
   private ArrayList<RoomMember> contacts;
   
   /**
    * Contacts currently selected as participants.
    */
   private ArrayList<RoomMember> selectedContacts = new ArrayList<RoomMember>();
   /**
    * Read from EXTRA_BUDDY_JID; selected when the view is built, and created as a new member if no
    * unflagged contact has it.
    */
   private String preselectedJid;
   /**
    * Read from EXTRA_BUDDIES; members with these JIDs get markDone.
    */
   private ArrayList<String> buddyJids;
   /**
    * The list the adapter currently shows. It starts as the same object as contacts, and list
    * click positions index into it, so it must always match the adapter's rows.
    */
   private ArrayList<RoomMember> filteredContacts;
   private Toolbar toolbar;
   /**
    * Passed back unchanged to the listener; null when built with newInstanceForJid.
    */
   private String sessionId;
   TokenTextView tokenView;
   /**
    * Read by onPrepareOptionsMenu to enable the done item; starts false, becomes true on any tap
    * that adds a member.
    */
   private boolean doneEnabled;
   /**
    * Most recent filter task; cancelled before a newer one starts.
    */
   private FilterTask searchTask;
   
   public ChooseParticipantsFragment() {
      super();
   }
   
   /**
    * The fragment opens with this JID already selected.
    */
   public static ChooseParticipantsFragment newInstanceForJid(String buddyJid) {
      
      ChooseParticipantsFragment frag = new ChooseParticipantsFragment();
      
      Bundle args = new Bundle();
      args.putString("EXTRA_BUDDY_JID", buddyJid);
      
      frag.setArguments(args);
      
      return frag;
   }
   
   /**
    * The session id comes back with the chosen JIDs, and the given JIDs are shown as done in the
    * list.
    */
   public static ChooseParticipantsFragment newInstanceForSession(String sessionId, ArrayList<String> buddyJids) {
      
      ChooseParticipantsFragment frag = new ChooseParticipantsFragment();
      
      Bundle args = new Bundle();
      args.putString("EXTRA_SESSION_ID", sessionId);
      args.putStringArrayList("EXTRA_BUDDIES", buddyJids);
      
      frag.setArguments(args);
      
      return frag;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      
      super.onCreate(savedInstanceState);
      // Application context, used for the empty-list toast and for hiding the keyboard.
      this.context = getActivity().getApplicationContext();
      Bundle args = getArguments();
      // Without arguments all three fields stay null, so nothing is preselected or marked done.
      if (args != null) {
         this.preselectedJid = args.getString("EXTRA_BUDDY_JID");
         this.sessionId = args.getString("EXTRA_SESSION_ID");
         this.buddyJids = args.getStringArrayList("EXTRA_BUDDIES");
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.create_group_chat_fragment, vg, false);
   }
   
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      
      super.onViewCreated(view, savedInstanceState);

      toolbar = (Toolbar)view.findViewById(R.id.tool_bar);
      toolbar.setVisibility(View.VISIBLE);

      toolbar.inflateMenu(R.menu.choose_participants_menu);
      
      // Runs after the menu is inflated, so the done item starts disabled because doneEnabled is
      // false.
      refreshFocus();
      
      toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){
         public boolean onMenuItemClick(MenuItem item) {
            // Toolbar menu clicks go through onOptionsItemSelected, which handles only the done
            // item.
            return onOptionsItemSelected(item);
         }
      });
      
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
      
      toolbar.setTitle(R.string.group_chat_add_participants);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            getActivity().onBackPressed();
            focusAndHideKeyboard(tokenView);
         }
      });
      
      final FragmentActivity activity = getActivity();

      List<SortableItem> allContacts = ClientCommonApplication.getInstance().getRingManager().getContacts();
      allContacts = Collections.unmodifiableList(allContacts);

      // With no contacts the activity is finished, but the method still goes on and builds an
      // empty list.
      if (allContacts.size() == 0) {
         Toast.makeText(context, R.string.group_chat_no_contacts_found, Toast.LENGTH_SHORT).show();
         activity.finish();
      }
      
      this.contacts = new ArrayList<RoomMember>();
      this.filteredContacts = this.contacts;
      // For a Contact, only the first JID that yields an XmppContact becomes a member, found by
      // lookup or else created from presence; break skips the rest. A contact with JIDs a and b
      // where a resolves gives one member for a. Any other item must be an XmppContact, since it
      // is cast directly.
      for (SortableItem iContact : allContacts) {
         if (iContact instanceof Contact) {
            Contact contact = (Contact) iContact;

            ArrayList<String> jids = contact.getJids();

            if (!jids.isEmpty()) {
               for (String jid : jids) {
                  XmppContact luiContact = ClientCommonApplication.getInstance().getRingManager().getContact(jid);
                  if (luiContact == null) {
                     luiContact = ClientCommonApplication.getInstance().getRingManager().createContactFromPresence(contact);
                  }
                  if (luiContact != null) {
                     this.contacts.add(new RoomMember(luiContact.getUri(), luiContact, iContact.getLabel(), DisplayNames.formatVCardDisplayName(contact), contact.getFirstName(), contact.getLastName()));
                     break;
                  }
               }
            }
         } else {
            XmppContact luiContact = (XmppContact) iContact;
            this.contacts.add(new RoomMember(luiContact.getUri(), luiContact, luiContact.getKey()));
         }
      }
      
      

      tokenView = (TokenTextView)view.findViewById(R.id.searchView);
      tokenView.setListener(this);

      tokenView.addTextChangedListener(new TextWatcher() {
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
         
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }
         
         // Each edit cancels the running filter before starting one on the current token. A
         // cancelled AsyncTask skips onPostExecute, so a stale result does not overwrite the newer
         // one.
         public void afterTextChanged(Editable s) {
            if (searchTask != null) {
               searchTask.cancel(true);
            }
            
            if (contacts != null) {
               searchTask = new FilterTask(contacts);
               searchTask.execute(tokenView.getCurrentToken());
            }
         }
      });


      // selectedContacts is a field, so if the view is rebuilt its flagged members get tokens
      // again.
      for (RoomMember contact : this.selectedContacts) {
         if (contact.isFlagged()) {
            tokenView.addParticipant(contact);
         }
      }

      // Every unflagged member with this JID is selected. If none matched, a member is created
      // from the JID and put first in contacts.
      if (!TextUtils.isEmpty(preselectedJid)) {
         boolean jidMatch = false;
         for (RoomMember contact : this.contacts) {
            if ((contact.getJid().equals(preselectedJid)) && (!contact.isFlagged())) {
               contact.setFlagged(true);
               selectedContacts.add(contact);
               tokenView.addParticipant(contact);
               jidMatch = true;
            }
         }

         if (!jidMatch) {
            XmppContact con = ClientCommonApplication.getInstance().getRingManager().createContactByJid(preselectedJid); 
            RoomMember cont = new RoomMember(con.getUri(), con, preselectedJid);
            this.contacts.add(0, cont);
            cont.setFlagged(true);
            selectedContacts.add(cont);
            tokenView.addParticipant(cont);
         }
         
         // Sorting the selection also sets the order of the JIDs sent when done is chosen.
         DisplayNames.sortParticipants(selectedContacts);
      }

      // Nested scan, so the cost is the number of buddy JIDs times the number of contacts; each
      // matching member is marked done.
      if (this.buddyJids != null) {
         for (String jid : this.buddyJids) {
            for (RoomMember contact : this.contacts) {
               if (contact.getJid().equals(jid)) {
                  contact.markDone();
               }
            }
         }
      }
      
      // The sorted contacts give the row order until a filter replaces it.
      DisplayNames.sortParticipants(this.contacts);
      
      adapter = new BuddyListAdapter(activity, this.contacts, true);
      ListView lv = (ListView)view.findViewById(R.id.list);
      lv.setAdapter(adapter);

      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // position refers to the filtered rows, which is why filteredContacts is updated
            // together with the adapter.
            RoomMember contact = filteredContacts.get(position);
            
            BuddyListAdapter.toggleChecked(view);

            if (selectedContacts.contains(contact)) {
               selectedContacts.remove(contact);
               contact.setFlagged(false);
               tokenView.removeParticipant(contact);
               // After a removal, done stays enabled only if some remaining selected member is
               // still flagged.
               boolean flaggedFound = false;
               for (RoomMember iContact : selectedContacts) {
                  if (iContact.isFlagged()) {
                     flaggedFound = true;
                     break;
                  }
               }

               if (!flaggedFound) {
                  doneEnabled = false;
                  refreshFocus();
               }
            }
            else { /* Add new contact to selected contacts */
               selectedContacts.add(contact);
               contact.setFlagged(true);
               tokenView.addParticipant(contact);
               doneEnabled = true;
               refreshFocus();
            }
         }
      });

      showKeyboardDelayed(tokenView);
   }
   
   @Override
   public void onResume() {

      super.onResume();
      
      if (toolbar != null) {
         AccessibilityAnnouncer.announceScreen(getActivity(), getView(), toolbar.getTitle());
      }
   }
   
   @Override
   protected View getFocusView() {
      return null;
   }

   /**
    * Invalidating the activity menu does not reach the toolbar's own inflated menu, so
    * onPrepareOptionsMenu is also applied to it directly.
    */
   @Override
   public void refreshFocus() {
      if ((getActivity() != null) && !isDetached()) {
         getActivity().supportInvalidateOptionsMenu();
      }
      if (toolbar != null) {
         onPrepareOptionsMenu(toolbar.getMenu());
      }
   }
   
   @Override
   public void onPrepareOptionsMenu(Menu menu) {

      // The menu passed in may lack the done item, so the null check keeps that case from failing.
      MenuItem doneItem = menu.findItem(R.id.done);
      if (doneItem != null) {
         doneItem.setEnabled(this.doneEnabled);
         
         doneItem.setIcon(PresenceUtils.getPresenceDrawable(R.drawable.action_done_regular, PresenceUtils.getPrimaryIconColor()));
      }
      
      super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      super.onOptionsItemSelected(item);

      switch (item.getItemId()) {
     
      case R.id.done:
         
         // JIDs follow selectedContacts order. With no listener, done only hides the keyboard and
         // still reports the click as handled.
         ArrayList<String> jids = new ArrayList<String>();
         for (RoomMember contact : selectedContacts) {
            jids.add(contact.getJid());
         }
         
         CommonUtils.hideSoftKeyboard(context, tokenView);
         
         if (this.listener != null) {
            listener.onParticipantsChosen(this.sessionId, jids);
         }

         return true;
         
      default:
         // Any other item is not handled here; back navigation has its own click listener.
         return false;
      }
   }
   
   /**
    * Called by the token view when a token is removed. Tokens not in the selection are ignored.
    * Unlike the tap path, done is disabled only when the selection is empty, and
    * notifyDataSetChanged refreshes the rows' checked state.
    */
   @Override
   public void onTokenRemoved(Object token) {
      
      RoomMember contact = (RoomMember) token;
      
      if (selectedContacts.contains(contact)) {
         selectedContacts.remove(contact);
         contact.setFlagged(false);
         tokenView.removeParticipant(contact);
         adapter.notifyDataSetChanged();
         if (selectedContacts.isEmpty()) {
            doneEnabled = false;
            refreshFocus();
         }
      }
   }
   
   public void setListener(ParticipantsChosenListener listener) {
      this.listener = listener;
   }
   
   /**
    * Filters the full contact list off the main thread for the current token and swaps the result
    * into the adapter.
    */
   private final class FilterTask extends AsyncTask<String, Void, ArrayList<RoomMember>> {
      
      private ArrayList<RoomMember> contacts;
      public FilterTask(ArrayList<RoomMember> contacts) {
         this.contacts = contacts;
      }

      @Override
      protected ArrayList<RoomMember> doInBackground(String... params) {
         
         // An empty token returns the full list object itself, which restores the unfiltered rows.
         if (!TextUtils.isEmpty(params[0])) {
            return ClientCommonApplication.getInstance().getRingManager().filterContacts(params[0], Collections.unmodifiableList(this.contacts));
         } 
         
         return this.contacts;
      }

      @Override
      protected void onPostExecute(ArrayList<RoomMember> result) {
         
         // Set together with the adapter so click positions index the rows shown.
         filteredContacts = result;
         
         adapter.setBuddies(result, tokenView.getCurrentToken());
      }
   }
}
