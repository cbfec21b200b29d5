/*
 * Groups sortable items under an id, a name and a sequence number. compareTo orders groups by
 * sequence alone, while equals and hashCode combine name, id and members, so two groups can sort
 * as equal without being equal. The member list is shared with callers: setMembers keeps the given
 * list and getMembers returns it, so changes through either reach the group.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.base.SortableItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ContactGroup implements Comparable<Object> {
    
    /**
     * -1 is what isUnassigned checks, and any lower value passes isSystem, including -101, which
     * isDeleted checks.
     */
    protected int id = -1;
    protected String name = "";
    
    private int sequence = -1;
    private List<SortableItem> members = new ArrayList<SortableItem>();

    public void setMembers(List<SortableItem> members) {
        this.members = members;
    }

    public void addMember(SortableItem member) {
        this.members.add(member);
    }

    public void removeMember(SortableItem member) {
        // Uses the members' equals and removes only the first match; for Contact that is the first
        // member with the same position.
        this.members.remove(member);
    }

    public List<SortableItem> getMembers() {
        return members;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
    
    public boolean isUnassigned() {
        return id == -1;
    }
    
    public boolean isDeleted() {
        return id == -101;
    }
    
    public boolean isSystem() {
        return id < -1;
    }
    
    @Override
    public int compareTo(Object o) {
        if(!(o instanceof ContactGroup)) {
            return 1;
        }
        
        ContactGroup other = (ContactGroup) o;
        
        if(sequence > other.sequence) {
            return 1;
        }
        
        // Sequences 2 and 5 give -1, and equal sequences give 0 even for different groups.
        return sequence < other.sequence ? -1 : 0;
    }
    
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        
        if(!(o instanceof ContactGroup)) {
            return false;
        }
        
        ContactGroup cg = (ContactGroup) o;
        
        // Sizes must match, then containsAll ignores order; for the name, null and "" count as
        // equal.
        boolean sameMembers = cg.members.size() == members.size() ? cg.members.containsAll(members) : false;
        String compareName = cg.name;
        boolean sameName = TextUtils.isEmpty(name) && TextUtils.isEmpty(compareName) ? true : 
            !TextUtils.isEmpty(name) ? name.equals(compareName) : false;
            
        return sameName && id == cg.id && sameMembers;
    }
    
    public int hashCode() {
        // Member hashes are summed, so member order does not change the result, matching equals.
        // An empty name, id 2 and no members give 13 * 169 + 2 = 2199.
        int h = (13 * ((TextUtils.isEmpty(name) ? 0 : name.hashCode()) + 169)) + id;
        Iterator<SortableItem> i = members.iterator();
        while(i.hasNext()) {
            SortableItem si = i.next();
            h = h + si.hashCode();
        }
        return h;
    }

    public int getGroupId() {
        return getId();
    }

    public void addBuddy(Contact contact) {
        addMember(contact);
    }

    public void removeBuddy(Contact contact) {
        removeMember(contact);
    }
}
