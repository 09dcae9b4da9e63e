package com.alnolix.mpos.sdk;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.internal.TextListener;
public class DbgMain {
    public static void main(String[] a) throws Exception {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        long t = System.currentTimeMillis();
        boolean ok = core.run(Request.method(Class.forName(a[0]), a[1])).wasSuccessful();
        System.out.println("took " + (System.currentTimeMillis() - t));
        System.exit(ok ? 0 : 1);
    }
}
