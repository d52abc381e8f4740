/*
 * Gson exclusion rule that matches on a field's declared type and name. It skips fields of type
 * Plan named startDay or progress, and fields of type PlanItem named checklistStatus or progress.
 * It never skips a class.
 */
package cn.renvario.holy.model.read;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;

public class SyncExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        if(f.getDeclaredClass() == Plan.class){
            if(f.getName().equals("startDay") || f.getName().equals("progress")) {
                return true;
            }
        }else if(f.getDeclaredClass() == PlanItem.class) {
            if (f.getName().equals("checklistStatus") || f.getName().equals("progress")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
        return false;
    }
}
