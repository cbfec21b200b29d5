// Stand-in for the renamed smackx DataFormProvider (org.jivesoftware.a.e.c); the project only registers it.
package org.jivesoftware.a.e;

import org.jivesoftware.smackx.provider.DataFormProvider;

public class c extends DataFormProvider {
}
