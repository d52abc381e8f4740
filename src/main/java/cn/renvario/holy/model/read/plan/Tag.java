package cn.renvario.holy.model.read.plan;

import java.io.Serializable;

/**
 * An online plan category (GET /plan/tags): its id, name and number of plans.
 */
public class Tag implements Serializable {
    public int id;
    public String name;
    public int count;
}
