/*
 * Persists a plan step under the key plan in a private preferences file with a synchronous commit;
 * getPlanStep returns -1 until a step is stored, which differs from both RESTART (0) and DONE (1).
 */
package cn.renvario.holy;

import android.content.Context;
import android.content.SharedPreferences;

public class Failover {

    private static final String NAME = "Failover";
    public static final int RESTART = 0;
    public static final int DONE = 1;

    public static void setPlanStep(int step) {
        SharedPreferences.Editor ed = App.get().getSharedPreferences(
                NAME, Context.MODE_PRIVATE).edit();
        ed.putInt("plan", step);
        ed.commit();
    }

    public static int getPlanStep() {
        return App.get().getSharedPreferences(
                NAME, Context.MODE_PRIVATE).getInt("plan", -1);
    }
}
