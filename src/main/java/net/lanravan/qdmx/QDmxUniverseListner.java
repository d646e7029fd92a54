/*
 * Callbacks for a new frame, given with an active count and its data, and for the end of
 * listening.
 */
package net.lanravan.qdmx;

public interface QDmxUniverseListner {

    void stoppedListening();

    void newFrame(int activeCount, short[] data);

}
