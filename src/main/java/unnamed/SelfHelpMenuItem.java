/*
 * Menu entry built by SelfHelpMenu; all fields and accessors are inherited.
 */
package unnamed;

public class SelfHelpMenuItem extends BaseMenuItem {
}
