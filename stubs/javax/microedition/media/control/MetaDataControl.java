/*
 * Stand-in for JSR-135's javax.microedition.media.control.MetaDataControl, which the host
 * (MicroEmulator) lacks: the one member that TagFile calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {
    String getKeyValue(String key);
}
