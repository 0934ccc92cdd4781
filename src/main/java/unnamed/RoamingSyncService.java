/*
 * A subtype that adds nothing to the sync operations it inherits.
 */
package unnamed;

public interface RoamingSyncService extends RoamingSyncApi{
}
