/*
 * Mutable node of a template view tree, filled field by field by FlexGridTemplateMsg in the same
 * package. Unset strings stay null and radius stays 0; children is created empty and never
 * replaced, so it is never null.
 */
package com.alibaba.mobileim.gingko.model.message.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of a flex-grid template view tree. Keys of the template JSON: "cs" kind ("box",
 * "img"...), "f" frame (numbers or keywords such as "FIT"), "ds" display ("fix", "flex"), "fd" flex
 * direction, "bc" background colour, "rds" corner radius, "url" image, "ac" actions, "sv" children.
 */
public class Box implements Serializable {

    String kind;
    String[] frame;
    String display;
    String direction;
    String background;
    double radius;
    String url;
    String[] actions;
    final List<Box> children = new ArrayList<Box>();
}
