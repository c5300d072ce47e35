/*
 * Keeps a short history of entered sums, each with a timestamp and an optional limit, held in
 * three parallel vectors where one index forms one entry. The constructor reads the entries back
 * from the "cm" setting, a flat list of timestamp;amount;limit; triples. add and clear rewrite
 * that setting and save it at once, and toString renders the entries newest first.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

final class RecentList {
    private Vector timestamps = new Vector(),
                amounts = new Vector(),
                limits = new Vector();
    public RecentList() {
        load();
    }
    private void load() {
        String list;
        if ((list = SessionManager.instance.getSetting("cm")) != null) {
            // Only tokens ended by ';' are read, and i is the position within the current triple:
            // 0 is the timestamp, 1 the amount and 2 the limit.
            for (int i = 0, j; (j = list.indexOf(';')) != -1;
                 list = list.substring(j + 1), i++)
            {
                if (i == 0)
                    timestamps.addElement(list.substring(0, j));
                else if (i == 1)
                    amounts.addElement(new Amount(list.substring(0, j)));
                else if (i == 2) {
                    final String limit = list.substring(0, j);
                    
                    // A third token that starts with '2' and is 14 characters long is taken as a
                    // timestamp, so the previous entry gets a zero limit and this token starts a
                    // new entry; i becomes 0 so the loop's increment moves on to the amount. With
                    // T1 and T2 being such timestamps, "T1;100;T2;50;20;" yields two entries with
                    // limits 0 and 20.
                    if (limit.charAt(0) == '2' && limit.length() == 14) {
                        // add empty field if needed
                        timestamps.addElement(limit);
                        limits.addElement(new Amount("0"));
                        i = 0;
                        continue;
                    }
                    limits.addElement(new Amount(list.substring(0, j)));
                    // Set to -1 so the increment restarts the triple at the timestamp.
                    i = -1;
                }
            }
            // A list that ends right after an amount leaves that entry without a limit, so a zero
            // limit keeps the three lists aligned.
            if(limits.size() < timestamps.size()) {
                limits.addElement(new Amount("0"));
            }
        }
    }
    /**
     * Each list is cut to its five newest entries before the new one goes in, so at most six
     * entries are kept and saved.
     */
    public final void add(String sum, String limit) {
        while(amounts.size() > 5) amounts.removeElementAt(0);
        while(limits.size() > 5) limits.removeElementAt(0);
        while(timestamps.size() > 5) timestamps.removeElementAt(0);
        timestamps.addElement(TextUtil.currentTimestamp());
        amounts.addElement(new Amount(sum));
        // A limit that is null, or the very same String object as sum, is stored as zero, and
        // toString treats zero as no limit.
        if(limit == null || limit == sum)
            limits.addElement(new Amount("0"));
        else
            limits.addElement(new Amount(limit));
        // The whole list is serialized again in the format load reads; on any failure the entries
        // stay in memory and Dialogs.reset is called.
        String list = "";
        for(int i = 0; i < timestamps.size(); i++)
            list = list + (String)timestamps.elementAt(i) + ";" + ((Amount)amounts.elementAt(i)).toString() + ";" + ((Amount)limits.elementAt(i)).toString() + ";";
        try {
            SessionManager.instance.setSetting("cm", list);
            SessionManager.instance.saveSettings();
        } catch(Exception e) {
            new StringBuffer("S0601:").append(e.getMessage());
            Dialogs.reset();
        }
    }
    public final void clear() {
        timestamps = new Vector();
        amounts = new Vector();
        limits = new Vector();
        try {
            SessionManager.instance.setSetting("cm", "");
            SessionManager.instance.saveSettings();
        } catch(Exception e) {
            new StringBuffer("S0601:").append(e.getMessage());
            Dialogs.reset();
        }
    }
    /**
     * Newest entry first, one per line. With no entries the text is empty.
     */
    public final String toString() {
        StringBuffer result = new StringBuffer();
        Amount amount = null;
        Amount limit = new Amount();
        for (int i = 0; i < timestamps.size(); i++) {
            amount = (Amount)amounts.elementAt(i);
            limit = (Amount)limits.elementAt(i);
            if(limit.equalTo(new Amount("0")) || limit.equalTo(amount))
                result.insert(0, TextUtil.formatTimestamp((String)timestamps.elementAt(i)) + ": " + amount + Strings.lineBreak);
            else
                result.insert(0, TextUtil.formatTimestamp((String)timestamps.elementAt(i)) + ": " + amount + " " + "[Доступных средств: " + limit + "]" + Strings.lineBreak);
        }
        // Drops the final character, which ends the oldest entry's line.
        if (result.length() > 0)
            result.deleteCharAt(result.length() - 1);
        return result.toString();
    }
}
