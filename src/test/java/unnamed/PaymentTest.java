package unnamed;

import org.junit.Test;

public class PaymentTest extends MidletHarness {

    static void dump(String tag) {
        System.out.println("=== " + tag + " ===\n" + text());
        int[][] c = view().getCounts();
        StringBuffer b = new StringBuffer();
        for (int i = 0; c != null && i < c.length; i++) { b.append(java.util.Arrays.toString(c[i])).append(' '); }
        System.out.println("counts: " + b);
    }

    @Test
    public void probe() throws Exception {
        waitFor(Strings.keyPrompt);
        setUpKeys();
        dump("main");
        choose("Платежи");
        dump("pay");
        choose("Мобильная связь");
        dump("dir");
        choose("МТС");
        dump("form");
        choose(Strings.primaryAction, "9161234567", "100", "00");
        dump("confirm");
        choose(Strings.confirm);
        Thread.sleep(3000);
        dump("after");
        System.out.println("history: " + SessionManager.instance.getHistory());
    }
}
