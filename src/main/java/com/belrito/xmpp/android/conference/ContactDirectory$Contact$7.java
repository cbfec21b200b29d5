package com.belrito.xmpp.android.conference;

import org.jivesoftware.smack.f.g;

final class ContactDirectory$Contact$7 implements ContactDirectory.Step {
    final ContactDirectory.Contact contact;

    ContactDirectory$Contact$7(ContactDirectory.Contact contact) {
        this.contact = contact;
    }

    @Override
    public final void write() {
        // The name parts are written in the order FAMILY, GIVEN, MIDDLE. Each is taken from the
        // directory and passed through g.e.
        ContactDirectory.Contact contact = this.contact;
        ContactDirectory.Contact.access$3000(contact, "FAMILY", g.e(this.contact.directory.familyName));
        ContactDirectory.Contact.access$3000(this.contact, "GIVEN", g.e(this.contact.directory.givenName));
        ContactDirectory.Contact.access$3000(this.contact, "MIDDLE", g.e(this.contact.directory.middleName));
    }
}
