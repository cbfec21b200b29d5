package com.belrito.xmpp.android.conference;

import org.jivesoftware.smack.f.g;

final class ContactDirectory$Contact$6 implements ContactDirectory.Step {
    final ContactDirectory.Contact contact;

    ContactDirectory$Contact$6(ContactDirectory.Contact contact) {
        this.contact = contact;
    }

    @Override
    public final void write() {
        // ORGNAME is written before ORGUNIT, and both come from the contact's directory through
        // g.e.
        ContactDirectory.Contact contact = this.contact;
        ContactDirectory.Contact.access$3000(contact, "ORGNAME", g.e(this.contact.directory.orgName));
        ContactDirectory.Contact.access$3000(this.contact, "ORGUNIT", g.e(this.contact.directory.orgUnit));
    }
}
