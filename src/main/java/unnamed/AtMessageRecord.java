/*
 * Describes an @-message record that yields ContentValues and accepts flag and status updates.
 */
package unnamed;

import android.content.ContentValues;

public interface AtMessageRecord extends Sizeable {

    public ContentValues getContentValues();

    public void setAtFlag(int flag);

    public void setAtStatus(int status);
}
