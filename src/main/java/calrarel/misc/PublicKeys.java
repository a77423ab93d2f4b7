package calrarel.misc;

/**
 * Key handlers of a canvas, called by CalraRel.globalKeyPressed, globalKeyRepeated and
 * globalKeyReleased with the key code the host gave the canvas.
 */
public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyRepeated(int keyCode);

    void __keyReleased(int keyCode);
}
