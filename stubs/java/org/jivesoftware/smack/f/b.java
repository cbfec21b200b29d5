// Stand-in for the renamed DNS helper (org.jivesoftware.smack.f.b). Smack 3.2.1's DNSUtil returns one
// host and falls back to the domain itself; the project wants every SRV record of the name it gives
// (e.g. "_xmpp-client._tcp.example.com"), best first, and an empty list when there are none. The
// lookup is done with dnsjava, which the project already uses.
package org.jivesoftware.smack.f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class b {

    private b() {
    }

    /** SRV lookup of the full record name, ordered by priority, then by weight (higher first). */
    public static ArrayList<a_2> a(String name) {
        ArrayList<a_2> hosts = new ArrayList<a_2>();
        Record[] records;
        try {
            records = new Lookup(name, Type.SRV).run();
        } catch (TextParseException e) {
            return hosts;
        }
        if (records == null) {
            return hosts;
        }
        SRVRecord[] srv = new SRVRecord[records.length];
        for (int i = 0; i < records.length; i++) {
            srv[i] = (SRVRecord) records[i];
        }
        Arrays.sort(srv, Comparator.comparingInt(SRVRecord::getPriority)
                .thenComparing(Comparator.comparingInt(SRVRecord::getWeight).reversed()));
        for (SRVRecord record : srv) {
            String host = record.getTarget().toString(true);
            hosts.add(new a_2(host, record.getPort()));
        }
        return hosts;
    }

    /** HostAddress: a() = host, b() = port. */
    public static class a_2 {
        private final String host;
        private final int port;

        a_2(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String a() {
            return host;
        }

        public int b() {
            return port;
        }
    }
}
